/*
 * Fetches frames from a camera in two ways. Background requests load a single JPEG from a fixed
 * path. Foreground requests keep one MJPEG socket open across calls and read the next frame from
 * it. The socket, its stream and the frame end marker are fields shared by getBitmap and
 * lostFocus. lostFocus closes and nulls them, so the next foreground call reconnects.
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

public class CameraNetMediaIViewHD extends CameraInterface.Stub {
	public static final String CAMERA_IVIEWHD = "NetMedia iViewHD";
	static final String URL_PATH_MJPEG = "/image.cgi?CAPTURE=YES&STREAM=1&COMMAND=";
	static final String URL_PATH_IMAGE = "/Image.jpg";
	static final int CAPABILITIES = 1;
	byte[] endMarker;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String strMake, String strModel) {
    		super(strMake, strModel, CAPABILITIES);
    	}
    }	
    
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}
	
	public CameraNetMediaIViewHD(CameraProviderInterface provider, String strUrlProvider, String strUsername, String strPassword) {
		super(provider, strUrlProvider, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int maxWidth, int maxHeight, boolean foreground) {
		Bitmap ret = null;
		if (!foreground) {
			// A background request first closes any open stream, so no MJPEG socket stays open
			// while only snapshots are taken.
			lostFocus();
			String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int scaleDown = getScaleState().getScaleDown(foreground);
			ret = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
		}
		else {
			if (_is == null) {
				String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
				try {
					_s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
					_is = _s.getInputStream();
					// The end marker is taken from the response headers, with END_MARKER_BINARY as
					// the fallback, and reused for every frame read on this connection.
					endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
				}
				catch (Exception err) {Log.d(TAG, "create mjpeg connection failed", err);}
			}
			if (_is != null) {
				int scaleDown = getScaleState().getScaleDown(foreground);
				try {
					ret = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0); 
				}
				catch (Exception err) {}
				// Read errors are swallowed. A null frame or an interrupted thread closes the
				// stream, so the next foreground call opens a new one.
				if (ret == null || Thread.currentThread().isInterrupted())
					lostFocus();
			}
		}
		return ret;
	}

	WebCamUtils.CreateSocketResponse _s;
	InputStream _is;
	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		WebCamUtils.close(_s);
		_s = null;
	}
}
