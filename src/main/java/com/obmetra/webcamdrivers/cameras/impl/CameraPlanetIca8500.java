/*
 * Streams live video from an RTSP path numbered by the camera instance. Background image requests
 * go first to a snapshot CGI. When that snapshot returns null, and on every foreground request,
 * the superclass bitmap path is used instead.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraPlanetIca8500 extends CameraStubRtsp {
	public static final String CAMERA_PLANET_ICA8500 = "Planet ICA-8500";
	public static final String CAMERA_AIRLIVE_FE_501DM = "AirLive FE-501DM";
	
	static final String URL_PATH_RTSP = "/live%1$d.sdp";
	static final String URL_PATH_IMAGE = "/cgi-bin/admin/dump_snapshot.lua";

	static final int CAPABILITIES = 4113;

	public CameraPlanetIca8500(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	protected String getRtspUrl(int nWidth, int nHeight, boolean bForeground) {
		// Unlike a zero-based channel, the parsed instance is used unchanged, with 3 as the
		// fallback, so "1" gives /live1.sdp.
		int nCurChannel = StringUtils.toint(m_strCamInstance, 3);
		String strRtspUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, nCurChannel);
		strRtspUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), false, true);
		return strRtspUrl;
	}

	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		// Only background requests try the snapshot CGI. The open stream is closed first. A null
		// snapshot falls through to the superclass path, and foreground requests always go there.
		if (!bForeground) {
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			// The scale-down factor comes from the shared scale state for background use, so the
			// snapshot is decoded at that reduced size.
			int nScaleDown = getScaleState().getScaleDown(bForeground);
			Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nScaleDown);
			if (bm != null)
				return bm;
		}
		return super.getBitmap(nWidth, nHeight, bForeground);
	}
	
	/**
	 * This provider extends ClassStub directly rather than the RTSP stub's provider, passing
	 * CAPABILITIES as the capability value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		public boolean isDvr() {
			return false;
		}
	}
}
