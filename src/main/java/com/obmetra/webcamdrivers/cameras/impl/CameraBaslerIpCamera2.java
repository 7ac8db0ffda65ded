/*
 * Fetches frames from a networked camera that needs a login session and a chosen image buffer
 * before any image URL works. getBitmap first posts the credentials to get a session id, then asks
 * the camera for its buffer list and keeps the first live JPEG buffer; both values stay cached in
 * fields across calls. Once both are set, a not-visible call downloads one JPEG and a visible call
 * reads one frame from a kept MJPEG connection. Any call that yields no bitmap clears the session
 * so the next call logs in again, and lostFocus closes the shared connection.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraBaslerIpCamera2 extends CameraInterface.Stub {

    static final String TAG = CameraBaslerIpCamera2.class.getSimpleName();

    public static final String CAMERA_BASLER_IPCAM2 = "Basler IP Camera (2)";

    final static String URL_PATH_IMAGE = "/cgi-bin/jpeg?session_id=%1$s&buffer=%2$d&prio=high&frame=4";
    final static String URL_PATH_MJPEG = "/cgi-bin/mjpeg?session_id=%1$s&buffer=%2$d&prio=high&frame=4";

    static final int CAPABILITIES = 1;
    /**
     * Index of the selected image buffer; it is -1 until the buffer list has been scanned and is
     * never reset once a buffer is found.
     */
    int m_iBuffer = -1;

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Basler", "Basler BIP-D1300c", CAMERA_BASLER_IPCAM2), };
    }

    public CameraBaslerIpCamera2(CameraProviderInterface cameraProvider, String strUrlRoot, String username,
            String password) {

        super(cameraProvider, strUrlRoot, username, password);
        getScaleState().setInitialScaleDown(2, 2);
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean isVisible) {
        // Logs in only when no session is cached, with both credentials URL-encoded into the
        // posted form body.
        if (m_strSession == null) {
            String allInfo = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/cgi-bin/auth_if.cgi?Login", null, null, 15000,
                    "Auth.Username=" + EncodingUtils.urlEncode(getUsername()) + "&Auth.Password="
                            + EncodingUtils.urlEncode(getPassword()));
            if (allInfo != null) {
                int i, j;
                // Copies the session id from the position StringUtils.indexOf returns up to the
                // next single quote; a reply without the marker ends the call with null, and a
                // null reply leaves the session unset.
                i = StringUtils.indexOf(allInfo, "session_id: '", 0, true);
                if (i < 0)
                    return null;
                j = allInfo.indexOf('\'', i);
                m_strSession = allInfo.substring(i, j);
            }
        }
        if (m_strSession == null)
            return null;

        // find the first live jpeg buffer
        if (m_iBuffer < 0) {
            // Posts a list request for the session; the reply is scanned for entries named
            // buffer_0, buffer_1 and so on.
            String allInfo = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/cgi-bin/mjpeg?session_id=" + m_strSession, null, null,
                    15000, "session_id=" + m_strSession + "&rcnt=0&list");
            if (allInfo != null) {
                int i, j;
                int iBufferStart = 0;
                // Each entry runs from its name to the next ')', and the next search starts after
                // that ')'; the first entry mentioning both image/jpeg and LIVE wins, so if
                // buffer_0 is another type and buffer_1 is a live JPEG, m_iBuffer becomes 1. The
                // loop stops at the first buffer number not found.
                for (int iBuffer = 0;; iBuffer++) {
                    i = allInfo.indexOf("buffer_" + iBuffer, iBufferStart);
                    if (i < 0)
                        break;
                    j = allInfo.indexOf(')', i);
                    String line = allInfo.substring(i, j);
                    if (line.contains("image/jpeg") && line.contains("LIVE")) {
                        m_iBuffer = iBuffer;
                        break;
                    }
                    iBufferStart = j + 1;
                }
            }
        }
        if (m_iBuffer < 0)
            return null;

        if (!isVisible) {
            lostFocus();
            String url = m_strUrlRoot
                    + String.format(URL_PATH_IMAGE, m_strSession, m_iBuffer);
            int scaledown = getScaleState().getScaleDown(isVisible);
            // Passes no username or password; the session id in the URL is the only login data for
            // this request.
            Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(url, null, null, scaledown);
            // A failed download clears the session, which forces a fresh login on the next call
            // while the buffer index is kept.
            if (bmp == null)
                m_strSession = null;
            return bmp;
        }

        if (_s == null) {
            String url = m_strUrlRoot + String.format(URL_PATH_MJPEG,
                    m_strSession, m_iBuffer);
            try {
                // The stream request sends the account credentials in addition to the session id.
                _s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,
                        (String) null, true);
                _is = _s.getInputStream();
                endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
            } catch (Exception ex) {
                Log.d(TAG, "create mjpeg connection failed", ex);
            }
        }

        Bitmap bmp = null;
        if (_s != null) {
            int scaledown = getScaleState().getScaleDown(isVisible);
            try {
                bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaledown,
                        endMarker,
                        null,
                        0);
            } catch (Exception ex) {
            }
            // A missing frame or an interrupted thread closes the connection so the next visible
            // call reopens it.
            if (bmp == null || Thread.currentThread().isInterrupted())
                lostFocus();
        }

        // Clears the session on a visible-path failure too, so the next call runs the login post
        // again.
        if (bmp == null)
            m_strSession = null;
        return bmp;
    }

    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    byte[] endMarker;
    /**
     * Session id from the login reply; null means the next getBitmap call must log in first.
     */
    String m_strSession;

    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

    }
}
