/*
 * Drives StarDot NetCam SC and XL cameras over HTTP. Foreground getBitmap calls open one MJPEG
 * stream, keep it in _s and _is, and read one frame per call. A failed or interrupted read calls
 * lostFocus, which closes and nulls both fields so that the next foreground call reconnects.
 * Background calls close any open stream and fetch a single JPEG each time. The preset, pan, zoom
 * and relay calls each send one request and report success when a text response comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import java.util.List;
import java.util.Map;

public class CameraStarDotNetcamSCnXL extends CameraInterface.Stub {

	public static final String CAMERA_STARDOT_NETCAM_SC = "StarDot NetCam SC";
	public static final String CAMERA_STARDOT_NETCAM_XL = "StarDot NetCam XL";

	static final int CAPABILITIES = 781;

	static final String URL_PATH_IMAGE = "/jpeg.cgi";
	static final String URL_PATH_MJPEG = "/nph-mjpeg.cgi";

	static final String TAG = "CameraStarDotNetcamSCnXL";

	/**
	 * Set from the MJPEG response headers each time the stream opens, then passed to every frame
	 * read on that stream.
	 */
	byte endMarker[];

	public CameraStarDotNetcamSCnXL(CameraProviderInterface camClassInst, String strUrlRoot, String strUsername, String strPassword) {
		super(camClassInst, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * getBitmap reconnects whenever _is is null.
	 */
	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;

	@Override
	public Bitmap getBitmap(int wantedWidth, int wantedHeight, boolean bForeground) {
		Bitmap bitmap = null;

		if (bForeground) {
			// Connect only when no stream is open; otherwise keep reading frames from the stream
			// opened on an earlier call.
			if (_is == null) {
				String urlStr = m_strUrlRoot + String.format(URL_PATH_MJPEG);
				try {
					_s = WebCamUtils.createSocketResponse(urlStr, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
					_is = _s.getInputStream();
					{
						List<Header> headers = _s.getResponseHeadersMap();
						endMarker = CameraUtils.getEndMarkerFromHeaders(headers, END_MARKER_BINARY);
					}
				}
				catch (Exception e) {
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
				// An empty read or an interrupt drops the connection, so a broken stream is not
				// read again and the next foreground call opens a fresh one.
				if (bitmap == null || Thread.currentThread().isInterrupted()) {
					lostFocus();
				}
			}
		}
		else {
			// Close any open stream first, so background snapshots never leave a foreground
			// connection open.
			lostFocus();

			String urlStr = m_strUrlRoot + String.format(URL_PATH_IMAGE);
			int scaleDown = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(urlStr, getUsername(), getPassword(), scaleDown);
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
	public boolean gotoPreset(int preset) {
		// presets are 1-based in the app, 0-based on the camera
		String urlStr = m_strUrlRoot + "/ptz.cgi?go&" + (preset-1);
		// Waits up to 15000 ms; any text response counts as success, and null counts as failure.
		Object result = WebCamUtils.loadWebCamTextManual(urlStr, getUsername(), getPassword(), 15000);
		return result != null;
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		String strCommand = null;

		switch (panDirection) {
			case Left: strCommand = "left"; break;
			case Right: strCommand = "right"; break;
			case Up: strCommand = "up"; break;
			case Down: strCommand = "down"; break;
			default: break;
		}

		// Directions other than the four mapped above send nothing and return false.
		if (strCommand != null) {
			int iTimeMs = 750;
			// Each press moves for 750 ms; for example, Left gives /ptz.cgi?left&750.
			String urlStr = m_strUrlRoot + "/ptz.cgi?" + strCommand + "&" + iTimeMs;
			Object result = WebCamUtils.loadWebCamTextManual(urlStr, getUsername(), getPassword(), 15000);
			return result != null;
		}
		return false;
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoomDirection) {
		String strCommand = null;

		switch (zoomDirection) {
			case IN: strCommand = "in"; break;
			case OUT: strCommand = "out"; break;
			default: break;
		}

		if (strCommand != null) {
			int iTimeMs = 750;
			// For example, IN gives /ptz.cgi?in&750.
			String urlStr = m_strUrlRoot + "/ptz.cgi?" + strCommand + "&" + iTimeMs;
			Object result = WebCamUtils.loadWebCamTextManual(urlStr, getUsername(), getPassword(), 15000);
			return result != null;
		}
		return false;
	}

	@Override
	public boolean setRelay(int iRelay, boolean bEnable) {
		// Sends relay=1 to enable and relay=0 to disable.
		String urlStr = m_strUrlRoot + "/io.cgi?relay=" + (bEnable ? "1" : "0");
		Object result = WebCamUtils.loadWebCamTextManual(urlStr, getUsername(), getPassword(), 15000);
		return result != null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

	static public class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String categoryName, String strModel) {
			super(categoryName, strModel, CAPABILITIES);
		}
	};

}
