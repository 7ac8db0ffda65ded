/*
 * Gets background frames as single JPEG requests and foreground frames from one MJPEG stream kept
 * open across calls. Both use the same nph-stream CGI, with the URL-encoded credentials in the
 * query and only the stream type changing. The connection, input stream and end marker are shared
 * between getBitmap, which opens and reads them, and lostFocus, which closes them and sets them to
 * null.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraAvsSysMPixSeries extends CameraInterface.Stub {
	static final String TAG = CameraAvsSysMPixSeries.class.getSimpleName();

	public static final String CAMERA_MAKE_MODEL = "AVS Systems MPix Series";

	static final int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

	}

	public CameraAvsSysMPixSeries(CameraProviderInterface camProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
	}

	static final String URL_PATH_IMAGE = "/cgi-bin/stream/nph-stream.cgi?id=%1$s&pw=%2$s&streamtype=jpeg&truenph=1";
	static final String URL_PATH_MJPEG = "/cgi-bin/stream/nph-stream.cgi?id=%1$s&pw=%2$s&streamtype=mjpeg&truenph=1";

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	byte[] endMarker;

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		if (bForeground == false) {
			// Closes any open stream before the single-image request so that no connection is left
			// idle.
			lostFocus();

			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(),
							getPasswordUrlEncoded());
			int nScaleDown = getScaleState().getScaleDown(bForeground);
			return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), nScaleDown);
		}

		// A failed open is logged and leaves the connection null, so this call returns null and
		// the next foreground call tries again.
		if (_s == null) {
			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(),
							getPasswordUrlEncoded());
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, getUsername(),
						getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null,
						true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(
						_s.getResponseHeadersMap(), END_MARKER);
			} catch (Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		Bitmap bmp = null;
		if (_s != null) {
			int nScale = getScaleState().getScaleDown(bForeground);
			try {
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,
						false, nScale, endMarker, null, 0);
			} catch (Exception e) {
			}
			// A failed read or an interrupt closes the stream so that the next foreground call
			// reconnects.
			if (bmp == null
					|| Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		return bmp;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
