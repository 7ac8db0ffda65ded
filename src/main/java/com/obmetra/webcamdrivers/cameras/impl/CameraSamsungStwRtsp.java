/*
 * Builds an RTSP URL by appending URL_PATH_RTSP to the HTTP root and converting it with the
 * credentials through convertHttpUrlToRtsp; CameraStubRtsp does all the streaming.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSamsungStwRtsp extends CameraStubRtsp
{
	public static final String CAMERA_SAMSUNG_SNP3370 = "Samsung SNP-3370 (rtsp)";
	static final String URL_PATH_RTSP = "/mpeg4unicast";
	static final int CAPABILITIES = 4097;
	
	public CameraSamsungStwRtsp(CameraProviderInterface cp, String urlRoot, String username,
			String password)
	{
		super(cp, urlRoot, username, password);
	}
	
	/**
	 * Width, height and bForeground are ignored, so every call returns the same URL.
	 */
	@Override protected String getRtspUrl(
			int width, int height, boolean bForeground)
	{
		String srcUrl = convertHttpUrlToRtsp(
				m_strUrlRoot + URL_PATH_RTSP,
				getUsername(), getPassword(), true,
				false);
		return srcUrl;
	}
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
	}

}
