/*
 * Produces the RTSP live-stream URL for a camera by mapping the configured camera instance to a
 * zero-based channel index in the path. The result is then rewritten into an RTSP URL that carries
 * the credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraPlanetIca4150 extends CameraStubRtsp {
	public static final String CAMERA_PLANET_ICA4150 = "Planet ICA-4150";

	static final String URL_PATH_RTSP = "/stander/livestream/0/%1$d";
	
	static final int CAPABILITIES = 4113;

	public CameraPlanetIca4150(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	protected String getRtspUrl(int nWidth, int nHeight, boolean bForeground) {
		// The instance string is parsed with 1 as the fallback and then decremented, so "3" gives
		// /stander/livestream/0/2, and the fallback gives channel 0.
		int nCurChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strRtspUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, nCurChannel);
		strRtspUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);
		return strRtspUrl;
	}
	
	public static class CameraProvider extends CameraStubRtsp.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		/**
		 * The provider reports itself as a single camera, not a DVR.
		 */
		public boolean isDvr() {
			return false;
		}
	}
}
