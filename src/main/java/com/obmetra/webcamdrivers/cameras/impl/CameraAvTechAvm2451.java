/*
 * Streams an AVM2451 camera over RTSP, where the Ch.# field picks a stream profile rather than a
 * DVR channel. The provider reports that the model is not a DVR and shows a hint to enter the
 * stream number.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvm2451 extends CameraStubRtsp {
	static final String TAG = "CameraAvTechAvm2451";

	public static final String CAMERA_AVTECH_AVM2451 = "AVTECH AVM2451";

	static final int CAPABILITIES = 4113;
	final static String URL_PATH_RTSP = "/live/video_audio/profile%1$d";

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String makeIn, String modelIn) {
			super(makeIn, modelIn, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	}

	public CameraAvTechAvm2451(CameraProviderInterface provider, String strIp, String strUsername, String strPassword) {
		super(provider, strIp, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int bitmapWidth, int bitmapHeight, boolean bForeground) {
		int nChannel = StringUtils.toint(m_strCamInstance, 1);
		// For instance "2" the path is "/live/video_audio/profile2". Unlike the DVR drivers,
		// convertHttpUrlToRtsp gets the flags true, false here.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, nChannel);
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}
}
