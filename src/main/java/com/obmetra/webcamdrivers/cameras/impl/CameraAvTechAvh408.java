/*
 * Builds an RTSP-over-HTTP URL for a channel of the AVH408P and hands it to the
 * CameraStubRtspManualOverHttp base, which does the streaming.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAvTechAvh408 extends CameraStubRtspManualOverHttp {
	public static final String CAMERA_AVTECH_AVH408P = "AVTECH AVH408P";

	static final int CAPABILITIES = 4113;
	final static String URL_PATH_RTSP = "/live/video/ch%1$s%2$s";

	public CameraAvTechAvh408(CameraProviderInterface provider, String strIp, String strUsername, String strPassword) {
		super(provider, strIp, strUsername, strPassword);
	}

	@Override
	protected String getRtspHttpUrl(int bitmapWidth, int bitmapHeight, boolean bForeground) {
		String strAuthEtc = WebCamUtils.getBasicAuthString(getUsername(), getPassword());

		// Credentials travel as an "&authbasic=" parameter only when getBasicAuthString returns a
		// value.
		if (strAuthEtc != null)
			strAuthEtc = "&authbasic=" + strAuthEtc;
		else
			strAuthEtc = "";

		// For instance "3" and token T the path is "/live/video/ch3&authbasic=T", with the
		// instance used as text rather than parsed.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance(), strAuthEtc);
		strUrl = convertHttpUrlToRtspHttp(strUrl);
		return strUrl;
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String makeIn, String modelIn) {
			super(makeIn, modelIn, CAPABILITIES);
		}
	}
}
