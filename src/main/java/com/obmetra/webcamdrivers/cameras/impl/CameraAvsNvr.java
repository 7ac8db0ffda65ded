/*
 * Driver for an NVR where every request carries a session key obtained by logging in through
 * jpeg.fcgi. The key and its timestamp live in the HostInfo object looked up by URL root and
 * class, and every read or write of them synchronizes on that object. Successful frames refresh
 * the key once it is older than two minutes, and failures clear it so that the next call logs in
 * again. Background frames are single JPEG requests, and foreground frames come from an MJPEG
 * stream kept open across calls. Each pan and zoom command reports success only when the reply
 * contains "OK".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class CameraAvsNvr extends CameraInterface.Stub {
	public static final String CAMERA_AVS_NVR = "AVS NVR";

	static final int CAPABILITIES = 287;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	public CameraAvsNvr(CameraProviderInterface camProvider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * The still and stream URLs differ only in fps, 0 versus 1. The caller's width and height are
	 * passed through, and quality is fixed at 7.
	 */
	static final String URL_PATH_IMAGE = "/jpeg.fcgi?mode=real&si=%1$s&mon=1&ch=%2$s&width=%3$d&height=%4$d&quality=7&fps=0";
	static final String URL_PATH_MJPEG = "/jpeg.fcgi?mode=real&si=%1$s&mon=1&ch=%2$s&width=%3$d&height=%4$d&quality=7&fps=1";

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	byte[] endMarker;

	/**
	 * Logs in only when no key is stored, and returns the stored key, or null when login failed.
	 */
	String getSessionKey() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			if (hostInfo._strSessionKey == null) {
				String strApi = String.format(
						"/jpeg.fcgi?mode=login&id=%1$s&pwd=%2$s",
						getUsernameUrlEncoded(), getPasswordUrlEncoded());
				String strUrl = m_strUrlRoot + strApi;
				// Credentials go in the query, so the loader gets null for username and password.
				String strPage = WebCamUtils.loadWebCamTextManual(strUrl, null,
						null, 15000);
				if (strPage != null) {
					// A reply containing "authority error" counts as a rejected login and records
					// HTTP 401 as the last URL response. A page that fails to load records nothing
					// here and leaves the key null.
					strPage = strPage.contains("authority error") ? null
							: strPage;
					if (strPage != null) {
						// The trimmed response body becomes the key, and its time is stamped so
						// the refresh in updateSessionIfNeeded is measured from login.
						hostInfo._strSessionKey = strPage.trim();
						hostInfo._miscTime = System.currentTimeMillis();
					} else
						WebCamUtils.getLastUrlResponse().set(null,
								HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
				}
			}
		}
		return hostInfo._strSessionKey;
	}

	/**
	 * Forces the next getSessionKey call to log in again, for every caller that shares this
	 * HostInfo.
	 */
	void clearSession() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			hostInfo._strSessionKey = null;
		}
	}

	void updateSessionIfNeeded() {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			if (hostInfo._strSessionKey != null) {
				// Refreshes only when more than 2 * 60 * 1000 = 120000 ms have passed. For
				// example, with a key stamped at t, a frame at t+90 s sends nothing, while one at
				// t+130 s sends an update.
				if (System.currentTimeMillis() - hostInfo._miscTime > 2 * 60 * 1000) {
					String strApi = String.format(
							"/jpeg.fcgi?mode=update&si=%1$s",
							hostInfo._strSessionKey);
					String strUrl = m_strUrlRoot + strApi;
					String strPage = WebCamUtils.loadWebCamTextManual(strUrl,
							null, null, 15000);
					// A missing reply, or one without "OK", drops the key instead of retrying; a
					// success restarts the two-minute window.
					if (strPage == null || strPage.contains("OK") == false) {
						clearSession();
					} else {
						hostInfo._miscTime = System.currentTimeMillis();
					}
				}
			}
		}
	}

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		Bitmap bmp = null;
		String strSessionKey = getSessionKey();
		// Without a session key no request is made at all.
		if (strSessionKey == null)
			return null;
		// Background calls close any foreground stream, fetch one still, and refresh the session
		// on success or clear it on failure.
		if (bForeground == false) {
			lostFocus();

			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_IMAGE, strSessionKey,
							getCamInstance(), nWidth, nHeight);
			int nScaleDown = getScaleState().getScaleDown(bForeground);
			bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), nScaleDown);
			if (bmp != null) {
				updateSessionIfNeeded();
			} else {
				clearSession();
			}
			return bmp;
		}

		// The stream is opened with the current key only when none is open, and a failure to open
		// clears the session.
		if (_s == null) {
			String strUrl = m_strUrlRoot
					+ String.format(URL_PATH_MJPEG, strSessionKey,
							getCamInstance(), nWidth, nHeight);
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
			if (_s == null) {
				clearSession();
			}
		}
		if (_s != null) {
			int nScale = getScaleState().getScaleDown(bForeground);
			try {
				bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false,
						nScale, endMarker, null, 0);
			} catch (Exception e) {
			}
			// A failed read or an interrupt closes the stream so that the next foreground call
			// reconnects; the session is kept, because only a failure to open clears it.
			if (bmp == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}
		if (bmp != null) {
			updateSessionIfNeeded();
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
	public void logout() {
		clearSession();
		super.logout();
	}

	@Override
	public boolean gotoHomePosition() {
		// Like every PTZ method here, this fetches or creates the session key first and returns
		// false when there is none.
		String strSessionKey = getSessionKey();
		if (strSessionKey == null)
			return false;
		String strUrl = m_strUrlRoot
				+ String.format(
						"/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=Home",
						strSessionKey, getCamInstance());
		boolean bOk = false;
		String strPage = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (strPage != null && strPage.contains("OK")) {
			bOk = true;
		}
		return bOk;
	}

	@Override
	public boolean gotoPreset(int nIndex) {
		String strSessionKey = getSessionKey();
		if (strSessionKey == null)
			return false;
		String strUrl = m_strUrlRoot
				+ String.format(
						"/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=Preset&value=%3$d",
						strSessionKey, getCamInstance(), nIndex);
		boolean bOk = false;
		String strPage = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (strPage != null && strPage.contains("OK")) {
			bOk = true;
		}
		return bOk;
	}

	@Override
	public boolean panKeyDown(PanDirection pan) {
		String strSessionKey = getSessionKey();
		if (strSessionKey == null)
			return false;
		String strUrl = null;
		// Horizontal moves use speed 10 and vertical moves speed 5. Any other direction leaves the
		// URL null and returns false without a request.
		switch (pan) {
		case Left:
			strUrl = m_strUrlRoot
					+ String.format(
							"/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=WW&speed=10",
							strSessionKey, getCamInstance());
			break;
		case Right:
			strUrl = m_strUrlRoot
					+ String.format(
							"/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=EE&speed=10",
							strSessionKey, getCamInstance());
			break;
		case Up:
			strUrl = m_strUrlRoot
					+ String.format(
							"/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=NN&speed=5",
							strSessionKey, getCamInstance());
			break;
		case Down:
			strUrl = m_strUrlRoot
					+ String.format(
							"/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=SS&speed=5",
							strSessionKey, getCamInstance());
			break;
		}
		boolean bOk = false;
		if (strUrl != null) {
			String strPage = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (strPage != null && strPage.contains("OK")) {
				bOk = true;
			}
		}
		return bOk;
	}

	@Override
	public boolean panKeyUp(PanDirection pan) {
		String strSessionKey = getSessionKey();
		if (strSessionKey == null)
			return false;
		String strUrl = m_strUrlRoot
				+ String.format(
						"/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=PtStop",
						strSessionKey, getCamInstance());
		boolean bOk = false;
		String strPage = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (strPage != null && strPage.contains("OK")) {
			bOk = true;
		}
		return bOk;
	}

	@Override
	public boolean zoomKeyDown(ZOOM zoom) {
		String strSessionKey = getSessionKey();
		if (strSessionKey == null)
			return false;
		String strUrl = null;
		// Both zoom directions use speed 1. Any other value returns false without a request, and
		// zoomKeyUp sends ZoomStop for either direction.
		switch (zoom) {
		case IN:
			strUrl = m_strUrlRoot
					+ String.format(
							"/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=ZI&speed=1",
							strSessionKey, getCamInstance());
			break;
		case OUT:
			strUrl = m_strUrlRoot
					+ String.format(
							"/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=ZO&speed=1",
							strSessionKey, getCamInstance());
			break;
		}
		boolean bOk = false;
		if (strUrl != null) {
			String strPage = WebCamUtils.loadWebCamTextManual(strUrl,
					getUsername(), getPassword(), 15000);
			if (strPage != null && strPage.contains("OK")) {
				bOk = true;
			}
		}
		return bOk;
	}

	@Override
	public boolean zoomKeyUp(ZOOM zoom) {
		String strSessionKey = getSessionKey();
		if (strSessionKey == null)
			return false;
		String strUrl = m_strUrlRoot
				+ String.format(
						"/jpeg.fcgi?mode=command&si=%1$s&mon=1&ch=%2$s&cmd=ptzf&msg=ZoomStop",
						strSessionKey, getCamInstance());
		boolean bOk = false;
		String strPage = WebCamUtils.loadWebCamTextManual(strUrl,
				getUsername(), getPassword(), 15000);
		if (strPage != null && strPage.contains("OK")) {
			bOk = true;
		}
		return bOk;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
}
