/*
 * Drives a networked video server that delivers images over HTTP. Background calls to getBitmap
 * fetch one JPEG per call. Foreground calls keep a single MJPEG stream open across calls and read
 * one frame from it each time. The open stream lives in _is and _s, and lostFocus closes both and
 * clears them so that the next foreground call reconnects. Pan, tilt, zoom, home and preset
 * commands each send one HTTP GET whose response text is ignored.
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

public class CameraConvisionV100VideoServer extends CameraInterface.Stub {
    static final String TAG = CameraConvisionV100VideoServer.class.getSimpleName();

    public static final String CAMERA_CONVISION_V_VS = "Convision V Series Video Server";
    public static final String CAMERA_CONVISION_V100_VS = "Convision V100/200 Video Server";

    static final String URL_PATH_IMAGE = "/fullsize.jpg?camera=%1$s";
    static final String URL_PATH_IMAGE_HIGH = "/hugesize.jpg?camera=%1$s";
    static final String URL_PATH_MJPEG = "/fullsize.push?camera=%1$s";
    static final String URL_PATH_MJPEG_HIGH = "/hugesize.push?camera=%1$s";
    static final int CAPABILITIES = 287;

    /**
     * Stream of the open MJPEG connection. Null means there is no connection, and the foreground
     * branch of getBitmap takes that as its cue to connect.
     */
    InputStream _is;
    /**
     * Socket response that owns _is. It is opened and closed together with _is.
     */
    WebCamUtils.CreateSocketResponse _s;

    /**
     * Passed with the response headers to CameraUtils.getEndMarkerFromHeaders each time a stream
     * is opened.
     */
    static final byte[] END_MARKER = "--co".getBytes();
    /**
     * Frame separator used by every read on the current stream. It is set once per connection and
     * is only meaningful while _is is non-null.
     */
    byte[] endMarker;

    public CameraConvisionV100VideoServer(CameraProviderInterface cp, String strUrlBase, String strUsername, String strPassword) {
        super(cp, strUrlBase, strUsername, strPassword);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }
    }

    /**
     * True because getBitmap takes separate paths: single snapshots in the background, a kept-open
     * stream in the foreground.
     */
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }

    @Override
    public boolean needsPossibleDeinterlace() {
        return true;
    }

    @Override
    public Bitmap getBitmap(int availableWidth, int availableHeight, boolean bForeground) {
        Bitmap bitmap = null;

        if (!bForeground) {
            // Closes any foreground stream before a snapshot, so a stream is not left open while
            // the view is in the background.
            lostFocus();

            String url = m_strUrlRoot;

            // A width of 640 or more picks the larger image. For example, 800 selects hugesize.jpg
            // and 320 selects fullsize.jpg.
            boolean bUseHigh = (availableWidth >= 640);

            if (bUseHigh)
                url += String.format(URL_PATH_IMAGE_HIGH, getCamInstance());
            else
                url += String.format(URL_PATH_IMAGE, getCamInstance());
            int iScaleDownDuringLoad = getScaleState().getScaleDown(bForeground);
            bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), iScaleDownDuringLoad);
        } else {
            // Connects only when no stream is open. Later foreground calls read the next frame from
            // the same stream, which keeps the size chosen at connect time.
            if (_is == null) {
                String url = m_strUrlRoot;

                boolean bUseHigh = (availableWidth >= 640);

                if (bUseHigh)
                    url += String.format(URL_PATH_MJPEG_HIGH, getCamInstance());
                else
                    url += String.format(URL_PATH_MJPEG, getCamInstance());

                // A failed connect is only logged. _is stays null, so this call returns null and
                // the next foreground call tries again.
                try {
                    int iTimeoutMs = WebCamUtils.READ_TIMEOUT;
                    boolean bBuffered = true;

                    _s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, iTimeoutMs, null, bBuffered);
                    _is = _s.getInputStream();
                    endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
                } catch (Exception ex) {
                    Log.d(TAG, "create mjpeg connection failed", ex);
                }
            }

            if (_is != null) {
                int iScaleDownDuringLoad = getScaleState().getScaleDown(bForeground);
                try {
                    bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDownDuringLoad, endMarker, null, 0);
                } catch (Exception ex) {
                    bitmap = null;
                }

                // After a failed read or a thread interrupt, the stream is dropped. The next call
                // then opens a fresh connection instead of reading from a broken or part-read
                // stream.
                if (bitmap == null || Thread.currentThread().isInterrupted()) {
                    lostFocus();
                }
            }
        }

        return bitmap;
    }

    @Override
    public boolean gotoHomePosition() {
        // Returns true whether or not the request succeeded, because the response is not checked.
        String url = m_strUrlRoot + String.format("/view/pt_1/pantilt?camera=%1$s&move=home", getCamInstance());
        WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
        return true;
    }

    @Override
    public void lostFocus() {
        // Both fields are nulled after closing, because getBitmap uses _is == null to decide
        // whether to reconnect.
        CloseUtils.close(_is);
        _is = null;

        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        /* format url based on url base and preset */
        String url = m_strUrlRoot + String.format("/view/pt_1/pantilt?showpreset=%1$d&camera=%2$s", iPreset, getCamInstance());

        WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);

        return true;
    }

    @Override
    public boolean panKeyDown(PanDirection dir) {
        String url = null;

        // Any direction not handled here leaves url null, so false is returned and no request is
        // sent.
        switch (dir) {
            case Left:
                url = m_strUrlRoot + String.format("/view/pt_1/pantilt?camera=%1$s&move=left", getCamInstance());
                break;
            case Right:
                url = m_strUrlRoot + String.format("/view/pt_1/pantilt?camera=%1$s&move=right", getCamInstance());
                break;
            case Up:
                url = m_strUrlRoot + String.format("/view/pt_1/pantilt?camera=%1$s&move=up", getCamInstance());
                break;
            case Down:
                url = m_strUrlRoot + String.format("/view/pt_1/pantilt?camera=%1$s&move=down", getCamInstance());
                break;
        }

        if (url != null) {
            WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
            return true;
        }

        return false;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        String url = null;

        // Any other zoom value leaves url null, so false is returned and no request is sent.
        switch (zoom) {
            case IN:
                url = m_strUrlRoot + String.format("/view/pt_1/pantilt?zoom=in&camera=%1$s", getCamInstance());
                break;
            case OUT:
                url = m_strUrlRoot + String.format("/view/pt_1/pantilt?zoom=out&camera=%1$s", getCamInstance());
                break;
        }

        if (url != null) {
            WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);
            return true;
        }

        return false;
    }
}
