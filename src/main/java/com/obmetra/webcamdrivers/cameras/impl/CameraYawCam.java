/*
 * Gets frames from a Yawcam server, first from an MJPEG stream and, once that stream yields no
 * frame, from per-call snapshots guarded by a login request. _bUseMjpeg starts true and, in this
 * class, is only ever cleared. A successful login is remembered in _lastLogin for 15 s; successful
 * snapshots refresh it and failed ones reset it to 0 to force a new login.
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

public class CameraYawCam extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Yawcam Webcam";

	static final int CAPABILITIES = 1;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel)			{ super(strMake, strModel, CAPABILITIES);	}
	}

	static final String URL_PATH_IMAGE = "/out.jpg?id=0.5";
	static final String URL_PATH_MJPEG = "/video.mjpg?q=30&fps=33&id=0.5";
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	byte[] endMarker;
	boolean _bUseMjpeg = true;
	long _lastLogin;

	public CameraYawCam(CameraProviderInterface provider, String strUrl, String strUsername, String strPassword) {
		super(provider, strUrl, strUsername, strPassword);
	}

	/**
	 * Returns true without any request if the last success was under 15000 ms ago; for example, a
	 * last login at 10000 and a current time of 20000 gives 10000 < 15000. Otherwise it sends GET
	 * /get with u and p query parameters when the username is not blank, and without HTTP
	 * credentials.
	 */
	public boolean loginOk() {
		long timeNow = System.currentTimeMillis();
		if (timeNow - _lastLogin < 15000) {
			return true;
		}
		String url = m_strUrlRoot + "/get?id=0.5";
		if (getUsername() != null && getUsername().trim().length() > 0) {
			url += String.format("&u=%1$s&p=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
		}
		String strLine = WebCamUtils.loadWebCamTextManual(url, /*strUserName*/null, /*strPassword*/null, 15000);
		// A null response, or a response containing "404" or "ok", counts as success, and only
		// success records the time.
		boolean ok = strLine == null || strLine.contains("404");
		if (!ok) {
			if (strLine.contains("ok")) {
				ok = true;
			}
		}
		if (ok) {
			_lastLogin = timeNow;
		}
		return ok;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = null;


		if (_bUseMjpeg) {
		if (_s == null) {
			String url = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), /*ptrValidator*/null, WebCamUtils.READ_TIMEOUT, /*strExpectedContentType*/null, /*bRetry*/true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
			} catch (Exception ex) {
				Log.d(TAG, "create mjpeg connection failed", ex);
			}
		}

		if (_s != null) {
			int iScale = getScaleState().getScaleDown(bForeground);
			// get a frame from the mjpeg stream
			try {
				// Exceptions are swallowed, so a failed read just leaves bitmap null.
				bitmap = WebCamUtils.readBitmapFromInputStream(_is, /*lNotCloseMarkerOffset*/false, iScale, endMarker, /*sis*/null, /*lHintImageCompressedSizeGuess*/-1);
			} catch (Exception e) {					
			}
		}
		}
		
		// mjpeg failed, fall back to snapshots
		if (_bUseMjpeg && bitmap == null) {
			// Snapshot mode is switched on for good and the stream is closed. The method then
			// calls itself once, and that inner call takes the snapshot path because the flag is
			// now false.
			_bUseMjpeg = false;
			lostFocus();
			if (!Thread.currentThread().isInterrupted()) {
				bitmap = getBitmap(iWidth, iHeight, bForeground);
			}
			return bitmap;
		}

		
		// A failed login returns null without requesting an image.
		if (!loginOk()) {
			return bitmap;
		}
		
		String url = m_strUrlRoot + URL_PATH_IMAGE;
		bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), getScaleState().getScaleDown(bForeground));
		if (bitmap != null) {
			// A successful image extends the login window as though the login had just succeeded.
			_lastLogin = System.currentTimeMillis();
		} else {
			// force a new login on the next attempt
			_lastLogin = 0;
		}
		return bitmap;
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
