/*
 * Drives D-Link DCS-3110-type cameras through the MJPEG stub base, supplying it with a size-capped
 * snapshot URL and a fixed MJPEG URL. Audio uses AudioFfmpeg with this object as its
 * PlaybackUrlCallback. getRtspPlaybackUrl reads the RTSP port and stream name from
 * getparam_cache.cgi, lets a user RTSP port override win, and builds an authenticated RTSP URL.
 * Zoom and focus are GETs to camctrl.cgi with channel 0 and camid 1.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;

public class CameraDlinkDcs3110  extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback
{
	static final String TAG = "CameraDlinkDcs3110";

	public static final String CAMERA_3110 = "DLink DCS-3110 Series";
	public static final String CAMERA_3415 = "DLink DCS-3415";
	public static final String CAMERA_ALARM_ADC_V510 = "Alarm.com ADC-V510";
	
	/**
	 * Capability bit flags passed unchanged to the provider's ClassStub constructor.
	 */
	static final int CAPABILITIES = 4353;
	
	static final String URL_PATH_IMAGE 	= "/cgi-bin/viewer/video.jpg?resolution=%1$dx%2$d";
	static final String URL_PATH_MJPEG 	= "/video2.mjpg";
	
	boolean m_bUseMjpeg = true;
	
	public CameraDlinkDcs3110(CameraProviderInterface provider, String strUrlRoot, String username, String password) 	{ super(provider, strUrlRoot, username, password); }
	

	@Override
	protected String getJpegUrl(int nWidth, int nHeight, boolean bForeground) 
	{ 
		// Any width above 640 becomes 640x480 whatever the requested height, e.g. 1280x720
		// requests resolution=640x480, while 320x240 is sent as is.
		if(nWidth > 640)
		{
			nWidth = 640;	// don't get larger
			nHeight = 480;
		}
		
		return m_strUrlRoot+String.format(URL_PATH_IMAGE, nWidth, nHeight);
	}	
	
	@Override
	protected String getMjpegUrl(int nWidth, int nHeight, boolean bForeground) 
	{ 
		// The MJPEG path is fixed; requested size and foreground flag do not change it.
		return m_strUrlRoot+URL_PATH_MJPEG;
	}		
	
	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomMode) 
	{						
		String szUrlCamctrl = m_strUrlRoot+"/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1"; 
		String szUrl = null;

		switch (zoomMode) 
		{
			case IN:     	szUrl = szUrlCamctrl+"&zoom=tele"; 	break;
		    case OUT:    	szUrl = szUrlCamctrl+"&zoom=wide";	break;	            
		}
		
		// The response is not checked: IN and OUT return true once the request is made, and other
		// modes return false.
		if(szUrl != null)
			WebCamUtils.loadWebCamTextManual(szUrl, getUsername(), getPassword(), 15000);

		return (szUrl != null);		
	}	
	
	@Override
	public String getRtspPlaybackUrl()
	{
		String strConfig = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/cgi-bin/viewer/getparam_cache.cgi?network_rtsp_port&network_rtsp_s0_accessname&network_rtsp_s1_accessname&network_http_s0_accessname&network_http_s1_accessname", getUsername(), getPassword(), 15000);

		// A missing or unparsable port becomes -1, and a positive RTSP override from the provider
		// replaces it.
		int nPort = StringUtils.toint(StringUtils.getValueBetween(strConfig, "network_rtsp_port='", "'"), -1);		
		int nPortOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
		if(nPortOverride > 0)
			nPort = nPortOverride;	
		
		String strPath = StringUtils.getValueBetween(strConfig, "network_rtsp_s0_accessname='", "'");
		// Without a usable port or an s0 access name there is no URL; e.g. port '554' with access
		// name 'live.sdp' gives m_strUrlRoot/live.sdp on port 554 before the RTSP conversion.
		if(nPort < 0 || strPath == null)
			return null;
		String url = m_strUrlRoot+"/"+strPath;				
		url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, nPort);
		return CameraStubRtsp.convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);
	}
	
	@Override
	public AudioStub createAudio()
	{
		// this is passed as the PlaybackUrlCallback, the interface that getRtspPlaybackUrl
		// implements.
		AudioFfmpeg a = new AudioFfmpeg(this, getUsername(), getPassword());
		a.setRetrieveVideo(true);
		return a;
	}	

	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {	ExtraButtons.EXTRA_LABEL.FOCUS_DECR, 																
																ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
	};
	
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nID) { return ExtraButtons.getExtraButtonLabel(g_extraLabels, nID); }	
	
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) 
	{	
		String szUrl = null;
		String szUrlCamctrl = m_strUrlRoot+"/cgi-bin/viewer/camctrl.cgi?channel=0&camid=1"; 
		switch(extraLabel)
		{
		case FOCUS_DECR:
			szUrl = szUrlCamctrl+"&focus=near";
			break;
		case FOCUS_INCR:
			szUrl = szUrlCamctrl+"&focus=far";
			break;
		}
		// Labels other than the two focus buttons leave szUrl null and return false.
		if(szUrl != null)
		{
			String szResult = WebCamUtils.loadWebCamTextManual(szUrl, getUsername(), getPassword(), 15000);
			return (szResult != null);
		}
		return false;
	}	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String szCameraMake, String szCameraModel) { super(szCameraMake, szCameraModel, CAPABILITIES); }
		@Override public String getComment() { return "Set stream 2 to JPEG mode in the camera settings."; }
		/**
		 * One override slot, named RTSP for any index, which is the key getRtspPlaybackUrl reads
		 * from getPortOverrides.
		 */
		@Override public int 		getPortOverrideCount() { return 1; }
		@Override public String 	getPortOverrideName(int nIndex) { return "RTSP"; }		
	}
}
