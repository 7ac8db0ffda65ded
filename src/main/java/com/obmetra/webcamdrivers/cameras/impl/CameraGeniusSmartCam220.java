/*
 * Streams channel 1 of the camera over RTSP: a fixed path is appended to the root URL and
 * converted with the credentials, and CameraStubRtsp does the rest.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGeniusSmartCam220 extends CameraStubRtsp
{
	public static final String CAMERA_GENIUS_SMARTCAM220 = "Genius SmartCam 220";
	
	final static int CAPABILITIES = 4097;
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		public String getComment()
		{
			return "Lower resolution/framerate if video/audio stutters.";
		}
	}

	
	final static String URL_PATH_RTSP = "/channel1";

	public CameraGeniusSmartCam220(CameraProviderInterface cameraProvider, String urlRoot, String username, String password)
	{
		super(cameraProvider, urlRoot, username, password);
	}
	
	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground)
	{
		String strUrl = m_strUrlRoot + URL_PATH_RTSP;
		return convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
	}

}
