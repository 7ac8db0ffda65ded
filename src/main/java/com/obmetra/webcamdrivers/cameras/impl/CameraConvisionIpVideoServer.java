/*
 * Serves frames from a video server that takes the camera number as a query parameter. Background
 * frames are single JPEG fetches, and each one first closes any open stream. Foreground frames
 * come from a persistent MJPEG push connection, opened on first use and dropped after any failed
 * or interrupted read so that the next call reconnects. Zoom and presets are single pantilt
 * requests for the same camera instance.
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

public class CameraConvisionIpVideoServer extends CameraInterface.Stub {

    public static final String CAMERA_MAKE_MODEL = "Convision IP Video Server";

    static final String TAG = "CameraConvisionIpVideoServer";

    /**
     * Passed unchanged to the provider.
     */
    static final int CAPABILITIES = 277;

    static final String URL_PATH_IMAGE = "/camera.jpg?camera=%1$s";
    static final String URL_PATH_MJPEG = "/camera.push?camera=%1$s";

    // boundary used when the response headers don't provide one
    static final byte[] END_MARKER = "--co".getBytes();

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
    }


    public CameraConvisionIpVideoServer(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
    }

    /**
     * _is is the stream from _s, kept between calls. Both are non-null only while a foreground
     * stream is open.
     */
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;

    @Override
    public Bitmap getBitmap(int iRefWidth, int iRefHeight, boolean bForeground) {
        Bitmap bitmap = null;
        if(!bForeground) {
            // Closing first keeps no foreground stream open while only background snapshots are
            // wanted.
            lostFocus();
            String strFullUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
            int iScaleDown = getScaleState().getScaleDown(bForeground);
            bitmap = WebCamUtils.loadWebCamBitmapManual(strFullUrl, getUsername(), getPassword(), iScaleDown);
            return bitmap;
        }
        // The stream opens lazily. On failure the error is logged, _is stays null, this call
        // returns null and the next call tries again.
        if (_is == null) {
            String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
            try {
                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
                _is = _s.getInputStream();
                endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
            } catch (Exception e) {
                Log.d(TAG, "create mjpeg connection failed", e);
            }
        }
        if (_is != null) {
            int iScaleDown = getScaleState().getScaleDown(bForeground);
            try {
                bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
            } catch (Exception e) {
            }
            // Dropping the connection here avoids reading a broken or interrupted stream on the
            // next call.
            if (bitmap == null || Thread.currentThread().isInterrupted()) {
                lostFocus();
            }
        }
        return bitmap;
    }

    @Override
    public void lostFocus() {
        // Closes the stream before its connection. It is safe to call when nothing is open.
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public boolean gotoPreset(int iPresetNum) {
        // Success means only that the server answered within 15 seconds.
        String strUrl = m_strUrlRoot + String.format("/pantilt?showpreset=%1$d&camera=%2$s", iPresetNum, getCamInstance());
        return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        boolean bRet = true;
        String strUrl = null;
        switch (zoom) {
            case IN:
                // The server value 50 zooms in and 49 zooms out.
                strUrl = m_strUrlRoot + String.format("/pantilt?camera=%1$s&pzoom=50", getCamInstance());
                break;
            case OUT:
                strUrl = m_strUrlRoot + String.format("/pantilt?camera=%1$s&pzoom=49", getCamInstance());
                break;
        }
        if (strUrl != null) {
            bRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
        } else {
            bRet = false;
        }
        return bRet;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // Returns true because getBitmap uses single snapshots in the background and the MJPEG
        // stream in the foreground.
        return true;
    }

}
