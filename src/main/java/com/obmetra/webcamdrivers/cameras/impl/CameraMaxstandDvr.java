/*
 * Loads one JPEG per call from a CGI path holding the camera instance. Redirects are turned off
 * during the load so a 302 status stays visible. When the load fails with 302, login is tried, and
 * on success the load is repeated once.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.List;

public class CameraMaxstandDvr extends CameraInterface.Stub {
	public static final String CAMERA_MAXSTAND_DVR = "Maxstand DVR4/8/16";
	static final int CAPABILITIES = 17;
	/**
	 * %1$s takes getCamInstance(); the rest of the query is fixed text.
	 */
	static final String URL_PATH_IMAGE = "/cgi-bin/muxcamera.cgi?%1$s&0.666";

	public CameraMaxstandDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	Bitmap internalGetBitmap(int iWidth, int iHeight, boolean bForeground) {
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		int scaleDown = getScaleState().getScaleDown(bForeground);
		try {
			WebCamUtils.setAllowRedirect(false); // keep a 302 visible so getBitmap can log in
			return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
		} finally {
			// Runs even if the load throws, so redirects are never left disabled.
			WebCamUtils.setAllowRedirect(true);
		}
	}

	/**
	 * Sends the password in the query string and judges success only by the Location header.
	 * "/senhainvalida" records status 401 in the last response and returns false, "/cam" returns
	 * true, and no headers or any other location returns false.
	 */
	boolean login() {
		String strUrl = m_strUrlRoot + String.format("/cgi-bin/login.cgi?SENHA=%1$s", getPassword());
		List<Header> headers = WebCamUtils.getHeaders(strUrl, null, null, null, null);
		if (headers != null) {
			String strLocation = WebCamUtils.getHeaderValue(headers, "Location");
			if (strLocation != null && strLocation.contains("/senhainvalida")) {
				WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
			} else if (strLocation != null && strLocation.contains("/cam"))  {
				return true;
			}
		}

		return false;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bm = internalGetBitmap(iWidth, iHeight, bForeground);
		// Retries only once, and only when the first failure carried a 302 status.
		if (bm == null && WebCamUtils.getLastUrlResponse().getStatusCode() == 302)  {
			if (login())
				bm = internalGetBitmap(iWidth, iHeight, bForeground);
		}	
		return bm;
	}
	
	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}
}
