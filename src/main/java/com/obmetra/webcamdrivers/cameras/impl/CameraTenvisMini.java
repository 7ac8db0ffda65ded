/*
 * Pulls single frames from a camera's MJPEG HTTP stream, keeping one socket response and its input
 * stream open between calls. getBitmap connects lazily, takes the frame separator from the
 * response headers, and reads one scaled frame. It keeps the stream only for foreground calls that
 * succeed. lostFocus closes and clears both fields, so the next getBitmap reconnects.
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

public class CameraTenvisMini extends CameraInterface.Stub {

	static final int CAPABILITIES = 1;
	static final String URL_PATH_MJPEG = "/mjpeg";
	static final byte[] END_MARKER = "--bo".getBytes();

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Separator for the multipart stream, set on each connect and used by every frame read until
	 * the stream is closed.
	 */
	byte[] endMarker;

	public CameraTenvisMini(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		this.getScaleState().setInitialScaleDown(2, 4);
	}

	public Bitmap getBitmap(int width, int height, boolean bForeground) {

		Bitmap bm = null;

		// A null stream means not connected. A failed connect is only logged, so this call returns
		// null and the next call tries again.
		if ( _is == null ) {
			String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
			try {
				_s = WebCamUtils.createSocketResponse(strUrl, this.getUsername(), this.getPassword(), null,
						WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				// END_MARKER is passed along with the headers, so it serves as the fallback
				// separator.
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch ( Exception e ) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}

		if ( _is != null ) {
			int scaleDown = getScaleState().getScaleDown(bForeground);
			try {
				// Read errors are swallowed, which leaves bm null and closes the stream below.
				bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
			} catch ( Exception e ) {}

			// The stream is kept only after a foreground call that produced a frame on an
			// uninterrupted thread; otherwise it is closed so the next call reconnects.
			if ( ! bForeground || bm == null || Thread.currentThread().isInterrupted()) {
				this.lostFocus();
			}
		}

		return bm;
	}

	public static final String CAMERA_TENVIS_MINI_IP = "Tenvis Mini IP Camera";
	public static final String CAMERA_CELIUS_IP18W = "Celius IP18W";
	public static final String CAMERA_CELIUS_IP61W = "Celius IP61W";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		public String getComment() {
			return ("You must setup your camera to use MJPEG for Mobile stream.");
		}
    }

	public void lostFocus() {
		// The stream is closed before its response, and both are nulled because a null _is is what
		// triggers the reconnect.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}

}
