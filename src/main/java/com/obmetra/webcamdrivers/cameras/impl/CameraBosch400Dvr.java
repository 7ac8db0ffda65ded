/*
 * Supplies the RTSP address for Bosch 440/480/600 DVR channels, built from the HTTP root URL; the
 * rest of the streaming comes from CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraBosch400Dvr extends CameraStubRtsp
{
	public static final String CAMERA_BOSCH_400_600 = "Bosch DVR RTSP 440/480/600";
	/**
	 * %1$s takes the channel, so channel 3 yields /cgi-bin/rtspStream/3 before the scheme is
	 * converted.
	 */
	static final String URL_PATH_RTSP = "/cgi-bin/rtspStream/%1$s";
	static final int CAPABILITIES = 4113;
	static final String TAG = CameraBosch400Dvr.class.getSimpleName();

	/**
	 * The provider hands this class's CAPABILITIES to the RTSP base provider.
	 */
	public static class CameraProvider extends CameraStubRtsp.CameraProvider
	{
		public CameraProvider(String strMake, String strModel)
		{ super(strMake, strModel, CAPABILITIES); }
	}

	public CameraBosch400Dvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{ super(cameraProvider, strUrlRoot, strUsername, strPassword); }

	/**
	 * Width, height and bForeground are ignored. The channel number from getCamInstance goes into
	 * the path before conversion to rtsp.
	 */
	protected String getRtspUrl(int scaleWidth, int scaleHeight, boolean bForeground)
	{ return convertHttpUrlToRtsp(m_strUrlRoot+String.format(URL_PATH_RTSP, getCamInstance()), getUsername(), getPassword(), true, false); }
}
