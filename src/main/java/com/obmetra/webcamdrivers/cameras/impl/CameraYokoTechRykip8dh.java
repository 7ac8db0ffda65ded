/*
 * Picks one of two RTSP paths by requested width and leaves streaming to the RTSP base class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraYokoTechRykip8dh extends CameraStubRtsp {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCameraMake, final String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
	}

	public final static String CAMERA_YOKOTECH_RYKIP_8DH = "Yoko Tech RYK-IP 8/D/H Series";
	
	final static String TAG = "CameraYokoTechRykip8dh";
	final static String URL_PATH_RTSP_LOW = "/3gpp";
	final static String URL_PATH_RTSP_HIGH = "/h264";

	final static int CAPABILITIES = 4097;
	
	public CameraYokoTechRykip8dh(final CameraProviderInterface provider, final String strUrlRoot, final String strUsername,
			final String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	protected String getRtspUrl(final int nWidth, final int nHeight, final boolean bForeground) {
		// Widths above 320 select the H.264 path and widths of 320 or less the 3GPP path. For
		// example, 640 gives /h264 and 320 gives /3gpp.
		String strUse = nWidth > 320 ? URL_PATH_RTSP_HIGH : URL_PATH_RTSP_LOW;
		strUse = m_strUrlRoot + strUse;
		// The http-style root plus path is turned into an RTSP URL carrying this camera's
		// credentials.
		strUse = CameraStubRtsp.convertHttpUrlToRtsp(strUse, getUsername(), getPassword(), false, true);
		return strUse;
	}
}
