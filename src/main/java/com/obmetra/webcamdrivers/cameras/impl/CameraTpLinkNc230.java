/*
 * Builds on CameraTpLinkNc200 by giving JPEG and MJPEG URLs on the session's media host and port,
 * and leaves fetching and decoding to inherited code. Each URL getter and createAudio calls
 * getToken first, then reads the HostInfo looked up by root URL and class. Each of them returns
 * null when that HostInfo has no _miscData. Pan commands post the session key to
 * setTurnDirection.fcgi, and audio uses a WAV PCM path except for the NC450.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraTpLinkNc230 extends CameraTpLinkNc200
{
	static final String TAG = "CameraTpLinkNc230";
	public static final String CAMERA_TPLINK_NC230 = "TP-Link NC230";
	public static final String CAMERA_TPLINK_NC450 = "TP-Link NC450";
	
	static final String URL_PATH_IMAGE = "/stream/snapshot.jpg";
	static final String URL_PATH_MJPEG = "/stream/video/mjpeg";

	static final int CAPABILITIES = 4097; 

	public CameraTpLinkNc230(CameraProviderInterface provider, String host, String strUsername, String strPassword)
	{
		super(provider, host, strUsername, strPassword);
	}

	@Override
	public String getJpegUrl(final int width, final int height, final boolean bForeground)
	{
		// getToken is called for its effect on the shared HostInfo; its return value is not used.
		getToken();

		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if (hostInfo._miscData == null)
			return null;

		// The width, height and foreground arguments are ignored, so every request gets the same
		// fixed snapshot path.
		return "http://" + hostInfo._miscString + ":" + hostInfo._iMediaPort + URL_PATH_IMAGE;
	}

	@Override
	public String getMjpegUrl(final int width, final int height, final boolean bForeground)
	{
		getToken();

		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if (hostInfo._miscData == null)
			return null;

		return "http://" + hostInfo._miscString + ":" + hostInfo._iMediaPort + URL_PATH_MJPEG;
	}

	/**
	 * Same direction mapping as the h264 variant, but the post sends this instance's _headers
	 * rather than headers from HostInfo. Any other PanDirection returns false without a request.
	 */
	boolean sendPtCmd(String operation, PanDirection dir)
	{
		String direction = null;
		switch(dir)
		{
		case Up: direction = "n"; break;
		case Down: direction = "s"; break;
		case Left: direction = "w"; break;
		case Right: direction = "e"; break;
		}
		
		boolean success = false;
		if (direction != null)
		{
			String strUrl = m_strUrlRoot + "/setTurnDirection.fcgi";
			String strPostData = String.format("operation=%1$s&direction=%2$s&token=%3$s", operation, direction, HostInfo.getHostInfo(m_strUrlRoot, getClass())._strSessionKey);
			String strResponse = 
					WebCamUtils.postWebCamTextManual(strUrl, null, null, _headers, 15*1000, strPostData);
			
			success = strResponse != null; 
		}
		
		return success;
	}

	@Override
	public boolean panKeyDown(PanDirection direction)
	{
		return sendPtCmd("start", direction);
	}
	
	@Override
	public boolean panKeyUp(PanDirection direction)
	{
		return sendPtCmd("stop", direction);
	}

	@Override
	public AudioStub createAudio()
	{
		getToken();

		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if (hostInfo._miscData == null)
			return null;

		String strPath = "/stream/audio/wavpcm";

		// The NC450 model streams AAC blocks instead of WAV PCM.
		if (CAMERA_TPLINK_NC450.equals(getProvider().getCameraMakeModel()))
		{
			strPath = "/stream/audio/mpegaacblock";
		}
		return new AudioWavePcmMjpegBoundaries("http://" + hostInfo._miscString + ":" + hostInfo._iMediaPort + strPath, getUsername(),
				getPassword());
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		/**
		 * The NC450 model gets its own capability value; every other model uses CAPABILITIES.
		 */
		public CameraProvider(String strMake, String strModel) { super(strMake, strModel,
				CAMERA_TPLINK_NC450.equals(strModel) ? 4105 : CAPABILITIES); }
		
		@Override
		public String getComment()
		{
			return "Must enable UPnP in camera's settings. UPnP may fail so make sure stream port is accessible from outside (check setup using IE Browser from outside WAN).";
		}

		@Override
		public int getPortOverrideCount()
		{
			// One port override, which is always named "Stream".
			return 1;
		}
		@Override
		public String getPortOverrideName(int index)
		{
			return "Stream";
		}
	}
}
