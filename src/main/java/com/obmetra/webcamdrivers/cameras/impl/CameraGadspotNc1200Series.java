/*
 * Fetches frames from an HTTP camera through getimage.cgi and picks the access path from the
 * bForeground flag of each getBitmap call. Background calls close any open stream via lostFocus
 * and download one JPEG. Foreground calls reuse one MJPEG connection kept in _s and _is, opening
 * it on first use and reading the next frame from it. A failed read or an interrupted thread tears
 * the connection down, so the next foreground call reconnects.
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

/**
 * Single JPEG snapshots in the background, and a persistent MJPEG stream in the foreground.
 */
public class CameraGadspotNc1200Series extends com.obmetra.webcamdrivers.cameras.CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Gadspot NC-1200 Series";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strMake, final String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}
    
    static final int CAPABILITIES = 1;

    static final String URL_PATH_IMAGE = "/cgi-bin/getimage.cgi?motion=0";
    static final String URL_PATH_MJPEG = "/cgi-bin/getimage.cgi?motion=1";
    
    public CameraGadspotNc1200Series(final CameraProviderInterface provider, final String strUrlRoot, final String strUserName, final String strPassword) {
		super(provider, strUrlRoot, strUserName, strPassword);
    }
	
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
    	return true;
    }
    
    /**
     * Foreground stream state kept between getBitmap calls; a null _s means no connection is open.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;
	@Override
	public Bitmap getBitmap(final int iLastWidth, final int iLastHeight, final boolean bForeground) {
		Bitmap bmp = null;
		
        if (!bForeground) {
        	// Closes any open foreground stream so its connection is not held while snapshots are
        	// taken.
        	lostFocus();
            final String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            final int iScaleDown = getScaleState().getScaleDown(bForeground);
            bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        } else {
        	if (_s == null) {
	            final String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
	            try {
		            _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
		            _is = _s.getInputStream();
		            final WebCamUtils.CreateSocketResponse s = _s;
			        // The frame boundary is taken from the response headers, with
			        // END_MARKER_BINARY passed as the default.
			        endMarker = CameraUtils.getEndMarkerFromHeaders(s.getResponseHeadersMap(), CameraInterface.END_MARKER_BINARY);
	            } catch(Exception e) {
	            	Log.d(TAG, "create mjpeg connection failed", e);
	            }
        	}
        	
        	if (_s != null) {
                final int iScaleDown = getScaleState().getScaleDown(bForeground);
	            try {
	            	bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
	            } catch (Exception e) {}
	            
	            // Dropping the stream here means a broken or interrupted stream is never read
	            // again; the next foreground call opens a new one.
	            if (bmp == null || Thread.currentThread().isInterrupted()) {
    				lostFocus();
	            }
        	}
        }

        return bmp;
	}

    @Override
	public void lostFocus() {
    	// Closes the input stream before the socket response and sets both to null, which is the
    	// state getBitmap checks before it reconnects.
    	CloseUtils.close(_is);
    	_is = null;
    	WebCamUtils.close(_s);
    	_s = null;
	}
}
