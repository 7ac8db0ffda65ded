/*
 * Fetches frames from a networked camera over HTTP and picks the transport by visibility. When the
 * view is not visible, getBitmap drops any open stream and downloads one JPEG per call. When
 * visible, it opens an MJPEG connection once and keeps the socket, its input stream and the frame
 * end marker in fields, then reads one frame per call. lostFocus closes that shared connection,
 * and getBitmap calls it itself after a failed or interrupted read so the next visible call
 * reconnects.
 */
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

public class CameraBaslerIpCamera extends CameraInterface.Stub {

    static final String TAG = CameraBaslerIpCamera.class.getSimpleName();

    public static final String CAMERA_MAKE_MODEL = "Basler IP Camera";

    final static String URL_PATH_IMAGE = "/cgi-bin/jpeg?stream=%1$d";
    final static String URL_PATH_MJPEG = "/cgi-bin/mjpeg?stream=%1$d";

    static final int CAPABILITIES = 17;

    // zero-based stream number taken from the Ch.# field
    int m_iCamInstance;

    public CameraBaslerIpCamera(CameraProviderInterface cameraProvider, String strUrlRoot, String username, String password) {
        super(cameraProvider, strUrlRoot, username, password);
        
        // Both the visible and the not-visible starting scale-down are 2; every fetch asks
        // getScaleState for the current factor.
        getScaleState().setInitialScaleDown(2, 2);
    }

    @Override
    public void setCamInstance(String camInstance) {
        super.setCamInstance(camInstance);
        // Converts the 1-based Ch.# text to the zero-based stream index used in both URL paths, so
        // a Ch.# of 3 requests stream=2.
        m_iCamInstance = StringUtils.toint(camInstance, 1) - 1;
    }
    
    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean isVisible) {
        if (!isVisible) {
            // Closes any open MJPEG stream first, so a later visible call opens a fresh
            // connection.
            lostFocus();
            String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
            int scaledown = getScaleState().getScaleDown(isVisible);
            Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), scaledown);
            return bmp;
        }
        
        
        // Opens the stream only when no connection is cached; if opening throws, the error is only
        // logged, and the read below runs only when _s was set.
        if (_s == null) {
            String url = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_iCamInstance);
            try {
                _s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null,
                        WebCamUtils.READ_TIMEOUT, (String) null, true);
                _is = _s.getInputStream();
                // Takes the frame end marker from the response headers, passing END_MARKER to
                // getEndMarkerFromHeaders.
                endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
            } catch (Exception ex) {
                Log.d(TAG, "create mjpeg connection failed", ex);
            }
        }

        Bitmap bmp = null;
        if (_s != null) {
            int scaledown = getScaleState().getScaleDown(isVisible);
            try {
                // Reads one frame; any exception is swallowed and leaves bmp null.
                bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaledown,
                        endMarker,
                        null,
                        0);
            } catch (Exception ex) {
            }
            // A missing frame or an interrupted thread tears the connection down, so the next
            // visible call reconnects.
            if (bmp == null || Thread.currentThread().isInterrupted())
                lostFocus();
        }
        
        return bmp;
    }


    /**
     * Connection state shared by getBitmap and lostFocus; all three are set when the stream opens,
     * and _is and _s are cleared together.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;
    
    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }



    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // Returns true because the visible and not-visible paths fetch images through different
        // URLs.
        return true;
    }
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field.";
        }

        @Override
        public boolean isDvr() {
            return false;
        }
    }
}
