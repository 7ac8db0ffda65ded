/*
 * Drives D-Link DCS-2230-family cameras by reusing the CameraApproLc74xx base and replacing only
 * the relay and extra-button handling. Each command is an authenticated GET to vb.htm under
 * m_strUrlRoot, and it counts as successful when loadWebCamTextManual returns non-null text. The
 * UI gets the three group labels from getExtraButtonLabel and then the buttons of a group from
 * getExtraButtonList. extraButtonKeyDown turns the chosen button into a vb.htm query.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraDlinkDcs2230 extends CameraApproLc74xx 
{

	public static final String CAMERA_DLINK_DCS_2230 = "DLink DCS-2230";
	public static final String CAMERA_DLINK_DCS2130 = "DLink DCS-2130/2210";
	public static final String CAMERA_DLINK_DCS2103 = "DLink DCS-2103";
	public static final String CAMERA_DLINK_2330 = "DLink DCS-2330";
	public static final String CAMERA_DLINK_DCS_2132_2332 = "DLink DCS-2132/2332";
	public static final String CAMERA_ENEO_GXD_1710M = "eneo GXD-1710M/IR";
	
	/**
	 * Capability bit flags handed unchanged to the provider's ClassStub constructor.
	 */
	static final int CAPABILITIES = 21009;
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		// Lets make "DLink" with model "DLink DCS-7413" be served by this driver under the
		// DCS-2230 name.
		return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("DLink", "DLink DCS-7413", CAMERA_DLINK_DCS_2230) };
	}

	public CameraDlinkDcs2230(CameraProviderInterface provider, String strUrlRoot, String username, String password) { super(provider, strUrlRoot, username, password); }
	
	@Override
	public boolean setRelay(int nRelay, boolean bValue) 
	{
		// true yields giooutalwayson=1:1 and false yields 1:0.
		String url = m_strUrlRoot+"/vb.htm?language=ie&giooutalwayson=1:"+(bValue ? "1" : "0");				
		String szResult = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
		return (szResult != null);
	}
	
	/**
	 * Top-level group labels; getExtraButtonLabel maps an index nID onto this array through
	 * ExtraButtons.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {	ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, 
																ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS,
																ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nID) { return ExtraButtons.getExtraButtonLabel(g_extraLabels, nID); }
	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsAcMode = {	ExtraButtons.EXTRA_LABEL.MODE_DEFAULT,									
																	ExtraButtons.EXTRA_LABEL.DAY_MODE,
																	ExtraButtons.EXTRA_LABEL.NIGHT_MODE};	
	
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String szLabel)	
	{
		// A label outside the three groups gets null, so there is no sub-list to show.
		if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(szLabel))
			return ExtraButtons.g_extraLabelsLight;
		else
		if(ExtraButtons.EXTRA_LABEL.AC_MODE_OPTIONS.getLabel().equals(szLabel))
			return g_extraLabelsAcMode;
		else
		if(ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(szLabel))
			return ExtraButtons.g_extraLabelsMotion;
		
		return null;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) 
	{
		String url = null;
		switch(extraLabel)
		{
		case MODE_DEFAULT:
			// Default mode returns day/night control to automatic and also sets irledmode=2, while
			// the forced day and night modes leave the IR LED setting alone.
			url = m_strUrlRoot+"/vb.htm?dncontrolmode=0&irledmode=2";
			break;
		case DAY_MODE:
			url = m_strUrlRoot+"/vb.htm?dncontrolmode=1";
			break;
		case NIGHT_MODE:
			url = m_strUrlRoot+"/vb.htm?dncontrolmode=2";
			break;
		case LIGHT_ON:
		case LIGHT_OFF:
			url = m_strUrlRoot+"/vb.htm?irledmode="+((extraLabel == ExtraButtons.EXTRA_LABEL.LIGHT_ON) ? 1 : 0);	
			break;
		case MOTION_ON:
		case MOTION_OFF:
			// Motion detection and the PIR sensor are switched together with the same value, e.g.
			// MOTION_OFF sends motionenable=0&pirenable=0.
			int enable = (extraLabel == ExtraButtons.EXTRA_LABEL.MOTION_ON) ? 1 : 0;			
			url = m_strUrlRoot+String.format("/vb.htm?language=ie&motionenable=%1$d&pirenable=%2$d", enable, enable);		
			break;			
		}		
		// Labels not handled above leave url null, so false is returned without contacting the
		// camera.
		if(url != null)
		{
			String szResult = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
			return (szResult != null);
		}
		
		return false;
	}	
	
		
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String szCameraMake, String szCameraModel) 
		{ 
			super(szCameraMake, szCameraModel, CAPABILITIES); 
		}	
		
		@Override public boolean isDvr() { return false; }
		@Override public String getComment() { return "Lower resolution/fps if audio stutters. Enter stream number in Ch.# field.";}
	}	
}
