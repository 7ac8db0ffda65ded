/*
 * Streams AVN80X-family cameras, and the models listed in getCompatibleMakeModels, over RTSP from
 * one fixed path with no channel selection. Its provider uses port 80 by default and the
 * WEB_HOST_PORT protocol, and leaves stream handling to the CameraStubRtsp base.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvn80x extends CameraStubRtsp {
	public static final String CAMERA_AVTECH_AVN362 = "AVTECH AVN362";
	public static final String CAMERA_AVTECH_AVN80X = "AVTECH AVN80X";
	public static final String CAMERA_DIGITUS_DN16059 = "Digitus DN-16059/16070";
	public static final String CAMERA_LOGILINK_WC0022 = "Logilink WC0022";
	static final String TAG = "CameraAvTechAvn80x";
	static final int CAPABILITIES = 4097;
	final static String URL_PATH_VIDEO = "/live/h264_ulaw";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] arrCompatibleMakeModels = new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("AVTECH", "AVTECH AVN812", CAMERA_AVTECH_AVN80X), 
			new CameraProviderInterface.CompatibleMakeModel("AVTECH", "AVTECH AVM357", CAMERA_AVTECH_AVN80X), 
		};
		return arrCompatibleMakeModels;
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String makeIn, String modelIn) {
			super(makeIn, modelIn, CAPABILITIES);
		}

		@Override
		public int getDefaultPort() {
			return 80;
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return PROTOCOL.WEB_HOST_PORT;
		}
	}

	public CameraAvTechAvn80x(CameraProviderInterface provider, String strIp, String strUsername, String strPassword) {
		super(provider, strIp, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int bitmapWidth, int bitmapHeight, boolean bForeground) {
		// The camera instance is ignored, so every Ch.# value gives the same "/live/h264_ulaw"
		// stream. The credentials are added by convertHttpUrlToRtsp.
		String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
		return strUrl;
	}
}
