/*
 * Streams this camera family over RTSP, building a URL with its credentials embedded in the path.
 * getRtspUrl forms "/snl/live/1/<channel>/<auth>", where auth is the base64 of the encoded
 * username, a dash, and the base64 of the encoded password. It then hands the URL to the RTSP
 * stub's converter. The two providers differ only in whether they report a DVR.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSunellSnIpr54 extends CameraStubRtsp {
	public static final String CAMERA_SUNELL_IPR54 = "Sunell SN-IPR54";
	public static final String CAMERA_DIGIMERGE_DND13TL2 = "Digimerge DND13TL2";

	static final String URL_PATH_RTSP = "/snl/live/1/%1$s/%2$s";

	static final int CAPABILITIES = 4113;

	public CameraSunellSnIpr54(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
	}

	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return (false);
		}

		@Override
		public String getComment() {
			return ("Enter stream number in Ch.# field.");
		}
	}

	/**
	 * Same as CameraProvider except that isDvr is true.
	 */
	public static class DvrProvider extends CameraProvider {
		public DvrProvider(String make, String model) {
			super(make, model);
		}

		@Override
		public boolean isDvr() {
			return (true);
		}

		@Override
		public String getComment() {
			return ("Enter stream number in Ch.# field.");
		}
	}

	@Override
	protected String getRtspUrl(int width, int height, boolean bForeground) {
		String auth;
		String strChannel;
		
		auth = EncodingUtils.base64Encode(PasswordUtils
				.encodeSunellSn(getUsername()))
				+ "-"
				+ EncodingUtils.base64Encode(PasswordUtils
						.encodeSunellSn(getPassword()));

		// An empty instance selects stream "2"; for example, instance "1" gives the path
		// "/snl/live/1/1/<auth>".
		strChannel = (StringUtils.isEmpty(m_strCamInstance) ? "2"
				: getCamInstance());

		String url = convertHttpUrlToRtsp(
				m_strUrlRoot + String.format(URL_PATH_RTSP, strChannel, auth),
				getUsername(), getPassword(), true, false);
		
		return (url);
	}
}
