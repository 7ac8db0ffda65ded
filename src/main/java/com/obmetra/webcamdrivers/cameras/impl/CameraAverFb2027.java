package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAverFb2027 extends CameraStubRtsp {
	public static final String CAMERA_AVER_FB2027 = "AVer FB2027";

	static final String TAG = "CameraAverFb2027";

	static final int CAPABILITIES = 4113;

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}

		@Override
		public boolean isDvr() {
			return false;
		}
	}

	public CameraAverFb2027(CameraProviderInterface provider, String urlRoot, String username, String password) {
		super(provider, urlRoot, username, password);
	}

	static final String URL_PATH_RTSP = "/live_st%1$d";

	/**
	 * width, height and bForeground are unused. The stream number comes from the Ch.# field with
	 * 1 as the default, so "2" gives /live_st2 on the URL root before it is converted to rtsp.
	 */
	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		int channel = StringUtils.toint(m_strCamInstance, 1);

		String urlMpeg = m_strUrlRoot + String.format(URL_PATH_RTSP, channel);
		return convertHttpUrlToRtsp(urlMpeg, getUsername(), getPassword(), true, false);
	}
}
