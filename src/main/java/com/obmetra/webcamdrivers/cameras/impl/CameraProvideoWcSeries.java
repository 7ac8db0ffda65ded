/*
 * Builds the RTSP URL for one of two streams, chosen by the camera instance, and leaves the
 * streaming itself to the parent RTSP stub.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraProvideoWcSeries extends CameraStubRtsp
{
	public static final String CAMERA_PROVIDEO_WC_SERIES = "Provideo SD-65/75XMP";
	final static int CAPABILITIES = 4113;
	final static String URL_PATH_RTSP_HIGH = "/";
	final static String URL_PATH_RTSP_LOW = "/v2";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "Enter stream number in Ch.# field. Stream 2 is better for mobile. May require admin account or disable RTSP authentication.";
		}

		@Override
		public boolean isDvr()
		{
			return false;
		}
	}
	
	public CameraProvideoWcSeries(CameraProviderInterface providerInterface, String strHost, String strUsername, String strPassword)
	{
		super(providerInterface, strHost, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int surfaceWidth, int surfaceHeight, boolean bForeground)
	{
		// Only an instance of exactly "1" selects the root path; any other value, including null,
		// selects /v2.
		boolean fHigh = "1".equals(m_strCamInstance);
		String strUrl = m_strUrlRoot + (fHigh ? URL_PATH_RTSP_HIGH : URL_PATH_RTSP_LOW);
		// The user name is fixed to root here; the stored username is not used, only the password.
		return convertHttpUrlToRtsp(strUrl, "root", getPassword(), false, true);
	}
}
