/*
 * Streams frames from a server camera selected by Ch.#. Foreground calls keep one MJPEG HTTP
 * stream open in _s and _is and read one frame per call, while background calls close that stream
 * and fetch a single image through a separate request. A failed read or an interrupted thread
 * closes the stream so that the next foreground call reconnects. Pan, tilt and zoom are sent as
 * /ptz requests with a value of 3, wrapped in the inherited downCmdStart and downCmdEnd, and every
 * key release sends one request that sets pan, tilt and zoom to 0.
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

public class CameraJdldsCore extends CameraInterface.Stub {
    public final static String CAMERA_JDLDS_CORE = "JDL CORE Server";
    public final static String CAMERA_AIRSHIP_4711 = "Airship Server 4.711+";

    final static String URL_PATH_MJPEG = "/live?codec=mjpeg&camera=%1$s&width=%2$d&height=%3$d";
    final static String URL_PATH_IMAGE = "/live?camera=%1$s&framerate=5&width=%2$d&height=%3$d";

    final static int CAPABILITIES = 281;

    public CameraJdldsCore(CameraProviderInterface provider, String url, String user, String password) {
        super(provider, url, user, password);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }
    }

    /**
     * Input stream of _s; getBitmap sets both together and lostFocus clears both, and a null _is
     * is what makes the next foreground call reconnect.
     */
    InputStream _is;

    WebCamUtils.CreateSocketResponse _s;
    /**
     * Default multipart boundary, used when the response headers name none.
     */
    static final byte[] END_MARKER = "--im".getBytes();

    byte[] endMarker;

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        // Background requests close any open stream and fetch one image sized to width and height,
        // at framerate 5.
        if (!bForeground) { {
                lostFocus();

                String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), width, height);

                int scaleDown = getScaleState().getScaleDown(bForeground);
                return WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), scaleDown);
            }
        }

        // A stream is opened only when none is held; on failure the error is logged and _is stays
        // null, so this call returns null and the next one retries.
        if (_is == null) { {
                String url = m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance(), width, height);

                try {
                    _s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);

                    _is = _s.getInputStream();

                    endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
                } catch (Exception e) {
                    Log.d(TAG, "create mjpeg connection failed", e);
                }
            }
        }

        Bitmap retBitmap = null;

        if (_is != null) { {
                int scaleDown = getScaleState().getScaleDown(bForeground);

                try {
                    // Read errors are swallowed and leave retBitmap null, which closes the stream
                    // below.
                    retBitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, endMarker, null, 0);
                } catch (Exception ignored) {
                }

                if (retBitmap == null || Thread.currentThread().isInterrupted()) { {
                        lostFocus();
                    }
                }
            }
        }

        return retBitmap;
    }

    /**
     * Closes the stream and the socket and clears both, so the next foreground getBitmap
     * reconnects.
     */
    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;

        WebCamUtils.close(_s);
        _s = null;
    }

    /**
     * True because background and foreground frames use different URLs: a one-shot image versus
     * the persistent MJPEG stream.
     */
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }

    @Override
    public boolean panKeyDown(PanDirection pd) {
        String szReq = null;

        // Left and up send +3, while right and down send -3; any other direction leaves szReq null
        // and returns false.
        switch (pd) {
        case Left:

            szReq = "/ptz?camera=%1$s&pan=3";
            break;

        case Right:

            szReq = "/ptz?camera=%1$s&pan=-3";
            break;

        case Up:

            szReq = "/ptz?camera=%1$s&tilt=3";
            break;

        case Down:

            szReq = "/ptz?camera=%1$s&tilt=-3";
            break;
        }

        if (szReq != null) { {
                boolean bRet = true;

                // downCmdStart and downCmdEnd, both inherited, wrap the request, and downCmdEnd is
                // told whether the server answered.
                downCmdStart();

                String szUrl = m_strUrlRoot + String.format(szReq, getCamInstance());
                String szPostData = WebCamUtils.loadWebCamTextManual(szUrl, getUsername(), getPassword(), 15000);
                if (szPostData == null)
                    bRet = false;

                downCmdEnd(bRet);

                return bRet;
            }
        }

        return false;
    }

    @Override
    public boolean panKeyUp(PanDirection pd) {
        // Every key release sends the same stop for all three axes; the direction is not used.
        String szReq = "/ptz?camera=%1$s&tilt=0&zoom=0&pan=0";

        if (szReq != null) { {
                boolean bRet = true;

                upCmdStart(200);

                String szUrl = m_strUrlRoot + String.format(szReq, getCamInstance());
                String szPostData = WebCamUtils.loadWebCamTextManual(szUrl, getUsername(), getPassword(), 15000);
                if (szPostData == null)
                    bRet = false;

                return bRet;
            }
        }

        return false;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        String szReq = null;

        switch (zoom) {
        case IN:

            // Zoom in sends +3 and zoom out sends -3, in the same form as the pan commands.
            szReq = "/ptz?camera=%1$s&zoom=3";
            break;

        case OUT:

            szReq = "/ptz?camera=%1$s&zoom=-3";
            break;
        }

        if (szReq != null) { {
                boolean bRet = true;

                downCmdStart();

                String szUrl = m_strUrlRoot + String.format(szReq, getCamInstance());
                String szPostData = WebCamUtils.loadWebCamTextManual(szUrl, getUsername(), getPassword(), 15000);
                if (szPostData == null)
                    bRet = false;

                downCmdEnd(bRet);

                return bRet;
            }
        }

        return false;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
        // This is the same stop request as panKeyUp, so releasing zoom also halts any pan or tilt.
        String szReq = "/ptz?camera=%1$s&tilt=0&zoom=0&pan=0";

        if (szReq != null) { {
                boolean bRet = true;

                upCmdStart(200);

                String szUrl = m_strUrlRoot + String.format(szReq, getCamInstance());
                String szPostData = WebCamUtils.loadWebCamTextManual(szUrl, getUsername(), getPassword(), 15000);
                if (szPostData == null)
                    bRet = false;

                return bRet;
            }
        }

        return false;
    }

    /**
     * Log tag for connection failures in getBitmap.
     */
    final static String TAG = "CameraJdldsCore";

}
