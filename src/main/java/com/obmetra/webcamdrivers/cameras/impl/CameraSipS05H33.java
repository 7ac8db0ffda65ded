/*
 * Drives a pan/tilt camera. Video comes over RTSP, and everything else is an HTTP GET to
 * control.cgi with a numbered PTZCTRL.action. The RTSP URL is built from the Ch.# stream number
 * and a port. That port is read from the HostInfo cache, or fetched from login.cgi and then
 * cached. Pan and zoom key-down calls start a motion and key-up calls send action 0 to stop it, so
 * each press needs a matching release. Each command counts as a success when the camera returns
 * any response text. The single extra button opens the shared light on/off list.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraSipS05H33 extends CameraStubRtsp
{		
	public static final String CAMERA_SIP_S05H33 = "SIP-S05H33";
		
	final static int CAPABILITIES = 37149;

	final static String URL_PATH_RTSP = "/0/0/%1$d";
	final static String TAG = CameraSipS05H33.class.getSimpleName();
	
/**
 * Declares one port override named "RTSP", which getRtspPort reads by that name.
 */
public static class CameraProvider extends CameraProviderInterface.ClassStub {
	
	public CameraProvider(String strMake, String strModel) 
	{
		super(strMake, strModel, CAPABILITIES);
	}
	
	@Override
	public int getPortOverrideCount()
	{
		return(1);
	}
	
	@Override
	public String getPortOverrideName(int iIndex)
	{
		return("RTSP");
	}
	
	@Override
	public boolean isDvr() { return(false); }
		
	@Override
	public String getComment() { return("Enter stream number in Ch.# field."); }
}	
	
	public CameraSipS05H33(CameraProviderInterface spi, String strUrlRoot, String strUsername, String strPassword) {
		super(spi, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Returns the cached port when it is positive. Otherwise it reads "root.LOGIN.rtspPort=" up to
	 * "\r" from login.cgi, and a positive "RTSP" override replaces that value. Only a positive
	 * port is cached, so once one is stored, later calls skip both the HTTP request and the
	 * override. The result is -1 when nothing could be found.
	 */
	int getRtspPort()
	{
		int iPort = -1;
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		iPort = hi._iMediaPort;
		if(iPort<=0)
		{
			final String kstrSearchString = "root.LOGIN.rtspPort=";
			final String kstrUrl = m_strUrlRoot + "/cgi-bin/login.cgi?action=list&group=LOGIN";
			String strPortData = WebCamUtils.loadWebCamTextManual(kstrUrl, getUsername(), getPassword(), 15000);
			iPort = StringUtils.toint(StringUtils.getValueBetween(strPortData, kstrSearchString, "\r") , -1);
			int iOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
			if(iOverride>0)
				iPort = iOverride;
			if(iPort>0)
				hi._iMediaPort = iPort;
		} 
		return(iPort);
	}
	
	@Override
	protected String getRtspUrl(int iDesiredWidth, int iDesiredHeight, boolean bForeground) 
	{
		String strRet = null;
		int iRtspPort = getRtspPort();
		// A port of -1 means it could not be resolved, and then no URL is built and null is
		// returned.
		if(iRtspPort>=0)
		{
			// Ch.# values count from 1 and the path counts from 0. So "1" gives "/0/0/0", and an
			// empty field defaults to 2, which gives "/0/0/1".
			int iChannelDigit = StringUtils.toint(m_strCamInstance, 2) - 1;
			String strRtspUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iChannelDigit);  
			// The RTSP port is added to the URL first, and the http URL is then turned into an
			// rtsp URL that includes the credentials.
			strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strRtspUrl, iRtspPort);
			strRet = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);
		}
		return(strRet);
	}
	
	@Override
	public boolean gotoPreset(int iPresetId) 
	{
		// The base URL ends in "PTZCTRL.", so preset 5 becomes "PTZCTRL.no=5". Action 11 recalls
		// the preset, and setPreset uses action 10 to store it.
		final String kstrUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=11&PTZCTRL.";
		return(WebCamUtils.loadWebCamTextManual(kstrUrl + "no=" + iPresetId, getUsername(), getPassword(), 15000) != null);
	}
	
	@Override
	public boolean setPreset(int iPresetId)
	{
		final String kstrUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=10&PTZCTRL.";
		return WebCamUtils.loadWebCamTextManual(kstrUrl + "no=" + iPresetId, getUsername(), getPassword(), 15000) != null;
	}	

	@Override
	public boolean panKeyDown(PanDirection panDir) 
	{
		boolean bRet = false;
		
		String strUrl = null;
		// 0 = stop, 2 = left, 3 = right, 4 = up, 5 = down
		switch(panDir)
		{
		// Each direction is sent at speed 20. A direction with no case leaves strUrl null, and the
		// method returns false without sending a request.
		case Left: strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=2&PTZCTRL.speed=20"; break; 
		case Right: strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=3&PTZCTRL.speed=20"; break; 
		case Up: strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=4&PTZCTRL.speed=20"; break; 
		case Down: strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=5&PTZCTRL.speed=20"; break; 
		}
		
		if(strUrl!=null)
		{
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strResponse!=null)
				bRet = true;
		}
		return(bRet);
	}

	@Override
	public boolean panKeyUp(PanDirection panDir)
	{
		boolean bRet = false;
		
		// 0 = stop
		String strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=0";
		
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if(strResponse!=null)
			bRet = true;
		return(bRet);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom) 
	{
		boolean bRet = false;
		
		String strUrl = null;
		// 13 = zoom in, 14 = zoom out
		switch(zoom)
		{
		// Any zoom value other than IN or OUT sends nothing and returns false.
		case IN: strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=13"; break; 
		case OUT: strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=14"; break; 
		}
		
		if(strUrl!=null)
		{
			String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strResponse!=null)
				bRet = true;
		}
		return(bRet);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		boolean bRet = false;
		
		// 0 = stop
		String strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=0";
		
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		if(strResponse!=null)
			bRet = true;
		return(bRet);
	}

	/**
	 * This single button is looked up by index in getExtraButtonLabel. Choosing it expands into
	 * the list returned by getExtraButtonList.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = 
	{ 
		ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, 
	};	
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
		return(ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex));
	}

	@Override
	public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) 
	{
		ExtraButtons.EXTRA_LABEL[] switchList = null;
		// Only the LIGHT_OPTIONS label has a sub-list, and any other label gives null.
		if(ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
		{
			switchList = ExtraButtons.g_extraLabelsLight;
		}
		return(switchList);
	}

	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL el) 
	{
		boolean bRet = false;
		
		String strUrl = null;
		// 19 = off, 20 = on
		switch(el)
		{
		// Only LIGHT_OFF (action 19) and LIGHT_ON (action 20) send a request, and any other label
		// returns false.
		case LIGHT_OFF: strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=19"; break; 
		case LIGHT_ON: strUrl = m_strUrlRoot + "/cgi-bin/control.cgi?action=update&group=PTZCTRL&channel=0&PTZCTRL.action=20"; break; 
		}
		
		if(strUrl!=null)
		{
			String strReturn = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
			if(strReturn!=null)
				bRet = true;
		}
		return(bRet);
	}  
}
