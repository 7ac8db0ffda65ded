/*
 * Fetches frames from a still CGI over one HTTP connection and parses them as an MJPEG stream,
 * using an end marker read from the response headers. The connection lives in _s and _is across
 * calls and is dropped by lostFocus.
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

public class CameraGrandtecMegaCam extends CameraInterface.Stub {

	public static final String CAMERA_MAKE_MODEL = "Grandtec Mega Cam";
	static final int CAPABILITIES = 1;

	static final String URL_PATH_MJPEG = "/cgi-bin/still.cgi";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	/**
	 * Taken from the response headers, with END_MARKER passed to the helper as the default.
	 */
	byte endMarker[];
	
	public CameraGrandtecMegaCam(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider,strUrlRoot,strUsername,strPassword);
	}

	@Override
	public Bitmap getBitmap(int w, int h, boolean bForeground) {
		Bitmap bm = null;

		// The stream is opened on demand and kept between calls while foreground frames keep arriving
		// successfully.
		if(_s==null) {
			
			String strUrl = m_strUrlRoot+URL_PATH_MJPEG;
			try {
				// Sends a browser-style request header. If this fails the error is logged, _s
				// stays null and the method returns null.
				_s = WebCamUtils.createSocketResponse(strUrl, this.getUsername(), this.getPassword(), WebCamUtils.getFirefoxRequestHeader(), WebCamUtils.READ_TIMEOUT, (String) null, true);
				_is = _s.getInputStream();
				endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
			} catch(Exception e) {
				Log.d(TAG, "create mjpeg connection failed", e);
			}
		}
		
		if(_s!=null) {
			// The scale-down factor depends on whether the frame is for the foreground.
			int scaleDown = this.getScaleState().getScaleDown(bForeground);
			try {
				bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
			} catch(Exception e) {
			}
			// The stream is closed after any background frame, a failed read or an interrupt, so
			// the next call reconnects.
			if(!bForeground || bm==null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}

		return bm;
	}

	@Override
	public void lostFocus() {
		// Both fields are set back to null so that the next getBitmap opens a new connection.
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
	

}
