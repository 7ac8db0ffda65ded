/*
 * RTSP-only driver that resolves any HTTP 302 redirect of the root on first use, then builds
 * /rtsp_liveN from Ch.# and converts it to an rtsp URL carrying the credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

@SuppressWarnings("ALL")
public class CameraTenvisJpt3815w2016Rtsp extends CameraStubRtsp {
	static final String TAG = "CameraTenvisJpt3815w2016Rtsp";

	public static final String CAMERA_MUSTCAM_H80x_RTSP = "Mustcam H80x (rtsp)";

	static final String URL_PATH_RTSP = "/rtsp_live%1$d";

	String _strRealUrlRoot;

	static final int CAPABILITIES = 4113;

	public CameraTenvisJpt3815w2016Rtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
		// A null root makes getRtspUrl return null, and the redirect lookup is tried again on the
		// next call.
		if (_strRealUrlRoot == null)
			_strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);

		if (_strRealUrlRoot == null)
			return null;

		// N is Ch.# minus one with a fallback of 1, so Ch.# 2 gives /rtsp_live1 and the fallback
		// gives /rtsp_live0.
		int iCodec = StringUtils.toint(m_strCamInstance, 1) - 1;
		String strUrl = _strRealUrlRoot + String.format(URL_PATH_RTSP, iCodec);
		strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
		return strUrl;
	}

    /**
     * This provider extends the RTSP base provider, passes CAPABILITIES to it, and reports that
     * the camera is not a DVR.
     */
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        public String getComment() {
            return "Enter stream number in Ch.# field.";
        }

        public boolean isDvr() {
            return false;
        }

    }

}
