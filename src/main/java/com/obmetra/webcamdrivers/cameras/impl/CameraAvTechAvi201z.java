/*
 * Driver that always streams the fixed /live/mpeg4_ulaw path as RTSP over HTTP, with connection
 * handling inherited from CameraStubRtspManualOverHttp. Its nested CameraProvider passes make,
 * model and the CAPABILITIES mask, and shows a setup hint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvi201z extends CameraStubRtspManualOverHttp
{
	static final String TAG = "CameraAvTechAvi201z";
	public static final String CAMERA_AVTECH_AVI201Z = "AVTECH AVI201Z";
	public static final String CAMERA_AVTECH_ALL2292 = "Allnet ALL2292";
	public static final String CAMERA_DIGITUS_DN16050 = "Digitus DN-16050";

	static final String URL_PATH_VIDEO = "/live/mpeg4_ulaw";

	static final int CAPABILITIES = 4097;

	@Override
	protected String getRtspHttpUrl(int iRequestWidth, int iRequestHeight, boolean bForeground)
	{
		// Width, height and bForeground are ignored, so every request gets the same stream.
		return convertHttpUrlToRtspHttp(m_strUrlRoot +	URL_PATH_VIDEO);
	}

	public CameraAvTechAvi201z(CameraProviderInterface camProvider,String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider,strUrlRoot, strUsername, strPassword);

		// Set after the base constructor, so it replaces any value that constructor assigned.
		_iRetryType = 0;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Select MPEG4 video format in camera settings.";
		}
	}
}
