/*
 * Streams an RTSP camera whose stream path is built from the user's credentials. getRtspUrl
 * formats the username and password into the path, prefixes the root URL, and converts the result
 * to an RTSP URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraEdimaxIc9000Rtsp extends CameraStubRtsp
{
	public final static String CAMERA_EDIMAX_IC9000_RTSP = "Edimax IC-9000 RTSP";

	/**
	 * For example, username "3" and password "abc" give the path "/3.abc.mp2".
	 */
	final static String URL_PATH_RTSP = "/%1$s.%2$s.mp2";

	final static int CAPABILITIES = 1;

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(final String strClassMake, final String strClassModel)
		{
			super(strClassMake, strClassModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			// The username field holds the numeric ID that becomes the first path segment in
			// URL_PATH_RTSP.
			return "Enter numeric rtsp ID as username and video playback password in password field.";
		}
	};
	
	public CameraEdimaxIc9000Rtsp(CameraProviderInterface classObj, String urlRoot, String name, String pass)
	{
		super(classObj, urlRoot, name, pass);
	}
	
	
	@Override
	protected String getRtspUrl(int screenWidth, int screenHeight, boolean bForeground)
	{
		String url = m_strUrlRoot + String.format(URL_PATH_RTSP, getUsername(), getPassword());
		url = convertHttpUrlToRtsp(url, getUsername(), getPassword(), true, false);			
		return url;
	}
}
