package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import java.util.List;
import java.util.Map;

/**
 * Driver for the StarDot Express Video Server. Foreground calls keep one MJPEG stream open across
 * calls, while background calls fetch a single JPEG per call.
 */
public class CameraStarDotExpressVideoServer extends CameraInterface.Stub {

	public static final String CAMERA_MAKE_MODEL = "StarDot Express Video Server";

	static final int CAPABILITIES = 17;

	static final String URL_PATH_IMAGE = "/jpeg.cgi?%1$d";
	static final String URL_PATH_MJPEG = "/nph-mjpeg.cgi?%1$d";

	static final String TAG = "CameraStarDotExpressVideoServer";

	byte endMarker[];

	public CameraStarDotExpressVideoServer(CameraProviderInterface camClassInst, String strUrlRoot, String strUsername, String strPassword) {
		super(camClassInst, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String camInstance) {
		super.setCamInstance(camInstance);
		// camera instances are 1-based in settings, 0-based in the URL
		m_iCamInstance = StringUtils.toint(camInstance, 1)-1;
	}
	int m_iCamInstance;

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	@Override
	public Bitmap getBitmap(int wantedWidth, int wantedHeight, boolean bForeground) {
		Bitmap bitmap = null;

		if (bForeground) {
			if (_is == null) {
				// Connect only when no stream is open, so an open stream is reused until
				// lostFocus() drops it.
				String urlStr = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iCamInstance);
				try {
					_s = WebCamUtils.createSocketResponse(urlStr, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
					_is = _s.getInputStream();
					{
						List<Header> headers = _s.getResponseHeadersMap();
						// The frame end marker comes from this connection's response headers, with
						// END_MARKER_BINARY as the fallback.
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
					}
				}
				catch (Exception e) {
					// _is stays null here, so this call returns null and the next foreground call
					// tries to connect again.
					Log.d(TAG, "create mjpeg connection failed", e);
				}
			}

			if (_is != null) {
				int scaleDown = getScaleState().getScaleDown(bForeground);
				try {
					bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
				}
				catch (Exception e) {
				}
				// A failed read or an interrupt drops the stream so that the next call reconnects.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		else {
			// Close any open stream first, so background snapshots never leave a foreground
			// connection open.
			lostFocus();

			String urlStr = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
			int scaleDown = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(urlStr, getUsername(), getPassword(), scaleDown);
		}

		return bitmap;
	}

	@Override
	public void lostFocus() {
		// Nulling the fields makes repeated calls harmless and forces a fresh connection on the
		// next foreground call.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String categoryName, String strModel) {
			super(categoryName, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Must enable HTTP Port on server (default is 22810)";
		}
	};

}
