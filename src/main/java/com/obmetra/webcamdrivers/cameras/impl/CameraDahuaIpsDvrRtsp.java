/*
 * Streams from the same DVRs over RTSP, building the URL from the root and the cam instance and
 * leaving transport to CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDahuaIpsDvrRtsp extends CameraStubRtsp
{
    static final String TAG = CameraDahuaIpsDvrRtsp.class.getSimpleName();

	static final int CAPABILITIES = 4113;
	
	static final String URL_PATH_RTSP = "/H264?ch=%1$s&subtype=0";
	
	public static final String CAMERA_IPS_N812_RTSP = "IPS N812 (rtsp)";
	public static final String CAMERA_QSEE_QT878_RTSP = "Q-See QT878 (rtsp)";


	public CameraDahuaIpsDvrRtsp(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground)
	{
		// The size and foreground arguments are unused and subtype is fixed at 0. With cam
		// instance 2 the path is /H264?ch=2&subtype=0, and the URL is then switched to rtsp with
		// the credentials.
		String rtspUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());

		return convertHttpUrlToRtsp(rtspUrl, getUsername(), getPassword(), true, false);
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake, String strCameraMakeModelsKey)
		{
			super(strMake, strCameraMakeModelsKey, CAPABILITIES);
		}
	}

}
