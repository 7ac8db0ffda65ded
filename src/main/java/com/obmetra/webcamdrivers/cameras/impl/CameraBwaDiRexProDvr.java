/*
 * Fetches frames from a DVR's mjpegstream CGI in two ways. A background call closes any open
 * stream and loads a single frame with single=1. A foreground call reuses a persistent MJPEG
 * connection held in _s and _is and reads one frame per call, with endMarker as the frame
 * delimiter. lostFocus closes and clears both, so the next foreground call reconnects.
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

public class CameraBwaDiRexProDvr extends CameraInterface.Stub {

	public static final String CAMERA_MAKE_MODEL  = "BWA DiREX-Pro DVR";

	final static int CAPABILITIES = 17;

	final static String TAG = "CameraBwaDiRexProDvr";

	final static String URL_PATH_IMAGE = "/cgi-bin/mjpegstream?cam=%1$s&single=1";
	final static String URL_PATH_MJPEG = "/cgi-bin/mjpegstream?cam=%1$s";

    /**
     * Open stream state for foreground reads; all three fields are set together when a connection
     * is made.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;

	public CameraBwaDiRexProDvr(CameraProviderInterface provider, String url,
			String username, String password) {
		super(provider, url, username, password);
	}

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
	    // Background calls first drop any open stream, then fetch one frame with single=1.
	    if (!bForeground) {
	        lostFocus();
	        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
	        int nScale = getScaleState().getScaleDown(bForeground);
	        Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nScale);
	        return bm;
	    }

	    // A connection is opened only when none is held. If connecting fails, the exception is
	    // logged and _is stays null, so the call returns null and the next call tries again.
	    if (_is == null) {
            String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
            try {
                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
                _is = _s.getInputStream();
                // The frame delimiter is read from the response headers, with the inherited
                // END_MARKER passed in as well.
                endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
            } catch (Exception e) {
                Log.d(TAG, "create mjpeg connection failed", e);
            }
        }

        if (_is != null) {
            Bitmap bm = null;
            // The scale-down factor comes from the shared scale state for the foreground case.
            int nScale = getScaleState().getScaleDown(bForeground);
            try {
                bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is,false,nScale, endMarker, null, 0);
            } catch (Exception e) {
                // suppressed
            }
            // A failed read or an interrupt closes the connection, so the next foreground call
            // reconnects instead of reusing a broken stream.
            if (bm == null || Thread.currentThread().isInterrupted()) {
                lostFocus();
            }

            return bm;
        }
        return null;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		// Returning true tells callers that foreground and background calls take different paths
		// in getBitmap.
		return true;
	}

    @Override
    public void lostFocus() {
        // The stream and the socket response are both closed and nulled, so that getBitmap opens a
        // new connection on its next foreground call.
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}
}
