/*
 * Streams a DVR channel over RTSP by giving the CameraStubRtsp base a URL built from the root URL
 * and "/live/h264_ulaw/ch<N>". getCompatibleMakeModels lists the AVC792 as a model served by this
 * driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvc791 extends CameraStubRtsp {
	public static final String CAMERA_AVTECH_AVC791 = "AVTECH AVC791 DVR";
	public static final String CAMERA_AVTECH_DVR_RTSP = "AVTECH DVR (rtsp)";
	public static final String CAMERA_CCTVFACTORY_DVR083 = "CCTVFACTORY DVR083";

	static final int CAPABILITIES = 4113;
	static final String TAG = "CameraAvTechAvc791";
	final static String URL_PATH_RTSP = "/live/h264_ulaw/ch%1$d";

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		CameraProviderInterface.CompatibleMakeModel[] arrCompatibleMakeModels = new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("AVTECH", "AVTECH AVC792", CAMERA_AVTECH_AVC791), 
		};
		return arrCompatibleMakeModels;
	}

	public CameraAvTechAvc791(CameraProviderInterface provider, String strIp, String strUsername, String strPassword) {
		super(provider, strIp, strUsername, strPassword);
		_fMaxAnalyzeDurationMultiplier = 3;
	}

	@Override
	protected String getRtspUrl(int bitmapWidth, int bitmapHeight, boolean bForeground) {
		int nChannel = StringUtils.toint(m_strCamInstance, 1);
		// For instance "2" the path is "/live/h264_ulaw/ch2", and instance 1 is used as the
		// fallback. convertHttpUrlToRtsp then adds the credentials, with the flags false, true.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, nChannel);
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
		return strUrl;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String makeIn, String modelIn) {
			super(makeIn, modelIn, CAPABILITIES);
		}
	}
}
