/*
 * Drives Axis video servers and encoders through the camera's HTTP CGI interface, reusing the
 * parent's root URL, credentials, camera instance and PTZ headers. A preset move queries the
 * server's preset list once, caches the numbers, then maps the 1-based choice onto them. A pan key
 * starts a continuous pan-tilt move, and the key-up call stops it with zero velocity. Extra
 * buttons open a trigger list that toggles I/O ports 1 and 2.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.util.ArrayList;
import java.util.List;

public class CameraAxis241Server extends CameraAxis2400Server
{
	/**
	 * The only top-level extra button; getExtraButtonLabel resolves ids against this array.
	 */
	static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {
		ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS
	};
	
	public static final String CAMERA_MAKE_MODEL = "Axis 241S Server";
	
    public static final String CAMERA_AXIS_M7014 = "Axis M7014 Video Encoder";
    public static final String CAMERA_AXIS_P7214 = "Axis P7214 Video Encoder";
    public static final String CAMERA_AXIS_VIDEO_ENCODER_RTSP_2 = "Axis Video Enc. (rtsp type2)";
    public static final String CAMERA_AXIS_Q7XXX = "Axis Q7xxx Video Encoder";
		
	
	
	
	/**
	 * Cached server preset numbers, null until a preset query returns a response; once set it is
	 * not reloaded, even if it stays empty.
	 */
	ArrayList<Integer> _presets;
	
	public CameraAxis241Server(CameraProviderInterface provider, String strUrlRootIp, String strUsername, String strPassword)
	{
		super(provider, strUrlRootIp, strUsername, strPassword);

		// Only the "rtsp type2" make/model turns RTSP on; every other model sets the flag false.
		_bUseRtsp = (CAMERA_AXIS_VIDEO_ENCODER_RTSP_2.equals(provider.getCameraMakeModel()));
	}

	@Override
	public boolean gotoPreset(int iChoice)
	{
		List<Header> headers = getHeadersPtz();

		// A null response leaves _presets null, so the next call queries again.
		if (_presets == null)
		{
			String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&query=presetposcam", getCamInstance());
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), headers, 15000);
			if (strResponse != null)
			{
				_presets = new ArrayList<Integer>();
				String strToFind = "presetposno";
				int index = 0;
				// At most ten presets are read, stopping early when no further match is found.
				for (int i = 0; i < 10; i++)
				{
					// index points past the matched text, so the substring is the preset number
					index = StringUtils.indexOf(strResponse, strToFind, index, true);
					if (index < 0)
						break;
					String subString = strResponse.substring(index, strResponse.indexOf("=", index));
					
					// The 1-based position i+1 is passed to toint as the default value.
					int nInt = StringUtils.toint(subString, i+1);
					_presets.add(nInt);
				}
			}
		}
		// Choices beyond the cached list, or with no list at all, are sent unchanged; with cache
		// [3,7], choice 2 sends 7 and choice 5 sends 5.
		if (_presets != null && iChoice-1 < _presets.size())
			iChoice = _presets.get(iChoice-1);
		// lets send a ptz command 
		String strUrl = m_strUrlRoot + String.format("/axis-cgi/com/ptz.cgi?camera=%1$s&gotoserverpresetno=" + iChoice, getCamInstance());
		WebCamUtils.loadWebCamTextManual(strUrl, 
				getUsername(), getPassword(), headers, 15000);
		
		// The result is true whatever the server answered.
		return true;
	}

	
	@Override
	public boolean panKeyDown(PanDirection direction)
	{
		// Up sends +yVel and Down -yVel on tilt; Left sends -xVel and Right +xVel on pan; Q7xxx
		// models use the smaller 10 and 7.
		int xVel = 75;
		int yVel = 50;
		if (CameraAxis241Server.CAMERA_AXIS_Q7XXX.equals(getProvider().getCameraMakeModel()))
		{
			xVel = 10;
			yVel = 7;					
		}

		boolean bResult = true;
		String url = null;
		switch(direction)
		{
		case Up:		url = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,"+yVel+"&camera=" + getCamInstance();	break;
		case Down:		url = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,-"+yVel+"&camera=" + getCamInstance();	break;
		case Left:		url = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=-"+xVel+",0&camera=" + getCamInstance();	break;
		case Right:		url = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove="+xVel+",0&camera=" + getCamInstance();	break;
		}			
		// A direction outside the four handled cases sends nothing and returns false.
		if (url != null)
		{
			List<Header> headers = getHeadersPtz();
			WebCamUtils.loadWebCamTextManual(url, 
					getUsername(), getPassword(), headers, 15000);
		}
		else
			bResult = false;
		return bResult;
		
	}
	
	@Override
	public boolean panKeyUp(PanDirection direction)
	{
		// A zero velocity stops the move, so the released direction is ignored.
		String url = m_strUrlRoot + "/axis-cgi/com/ptz.cgi?continuouspantiltmove=0,0&camera=" + getCamInstance();
		List<Header> headers = getHeadersPtz();
		WebCamUtils.loadWebCamTextManual(url, 
				getUsername(), getPassword(), headers, 15000);

		return true;
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int id)
	{	return ExtraButtons.getExtraButtonLabel(g_extraLabels, id);
	}
	
	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		ExtraButtons.EXTRA_LABEL[] ids = null; 
		// Only the trigger-options label opens a sub-list; any other label returns null.
		if (ExtraButtons.EXTRA_LABEL.TRIGGER_OPTIONS.getLabel().equals(strLabel))
			ids = ExtraButtons.g_extraLabelsTriggers;
		return ids;
	}
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL id)
	{
		boolean bResult = false;
		String url = null;
		switch(id)
		{
		case TRIGGER_ON:	
		case TRIGGER_OFF:
			{
				// ON sends "/" and OFF sends "\" to port 1; the second trigger does the same on
				// port 2.
				int n = (id == ExtraButtons.EXTRA_LABEL.TRIGGER_ON) ? 1 : 0;
				url = m_strUrlRoot + "/axis-cgi/io/port.cgi?action=1:" + (n == 0 ? "\\" : "/");
			}
			break;
		case TRIGGER2_ON:	
		case TRIGGER2_OFF:
			{
				int n = (id == ExtraButtons.EXTRA_LABEL.TRIGGER2_ON) ? 1 : 0;
				url = m_strUrlRoot + "/axis-cgi/io/port.cgi?action=2:" + (n == 0 ? "\\" : "/");
			}
			break;
		}
		if (url != null)
			bResult = (WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null);
		
		return bResult;
	}

	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{	return true;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{	super(make, model, 21279);
		}

	}
	
}
