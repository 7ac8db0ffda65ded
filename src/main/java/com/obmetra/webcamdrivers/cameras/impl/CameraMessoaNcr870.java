/*
 * Reads frames from a Messoa NCR870 camera, using either CIF-size JPEG snapshots or an MJPEG
 * stream. Snapshots serve background calls and every call made while m_bUseMjpeg is false.
 * Otherwise the stream held in _s, _is and endMarker is opened on demand and read one frame per
 * call, skipping "loading" placeholder frames. If a freshly opened stream gives no frame, MJPEG is
 * turned off and getBitmap calls itself once to fall back to snapshots. lostFocus closes the
 * stream and then runs the parent's lostFocus.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraMessoaNcr870 extends CameraMessoaNdf831 {

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }        
    }

    public static final String CAMERA_MESSOA_NCR870 = "Messoa NCR870";

    static final String URL_PATH_IMAGE = "/ipcam/jpegcif.cgi";
    static final String URL_PATH_MJPEG = "/ipcam/mjpegcif.cgi";
    
    static final int CAPABILITIES = 4097;

    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;
    
    public CameraMessoaNcr870(CameraProviderInterface cameraProviderInterface, String strUrlRoot,
            String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 2);
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        Bitmap bitmap = null;
        int sd;
        // m_bUseMjpeg is inherited from CameraMessoaNdf831; nothing in this class sets it back to
        // true, so once it is cleared below, later calls take this snapshot path.
        if (!bForeground || !m_bUseMjpeg) {
            lostFocus();
            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            sd = getScaleState().getScaleDown(bForeground);
            bitmap = WebCamUtils.loadWebCamBitmapManual(
                    strUrl, getUsername(), getPassword(), sd);
        }
        else {
            // Marks a stream opened by this call, so that a failure on its first read can be told
            // apart from a long-lived stream that dropped.
            boolean bJustCreated = false;
            if (_s == null) {
                bJustCreated = true;
                String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
                try {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
                    _is = _s.getInputStream();
                    endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);    
                }
                catch (Exception ex) {
                    Log.d(TAG, "create mjpeg connection failed", ex);
                    // A failed connection turns MJPEG off for later calls; this call then returns
                    // null.
                    m_bUseMjpeg = false;
                }
            }
            if (_s != null) {
                sd = getScaleState().getScaleDown(bForeground); 
                // skip placeholder "loading" frames, up to 100 of them
                int nTry = 0;
                // The loop also stops on any result that is not the placeholder, including null,
                // and on an exception or an interrupt; the placeholder check compares references.
                while (nTry++ < 100) {
                    try {
                        if (Thread.currentThread().isInterrupted())
                            break;
                        bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, sd, endMarker, _customBitmapReader, 0);
                        if (bitmap != LastBitmapCache.getBitmapLoading(null)) {
                            break;
                        }
                    }
                    catch (Exception ex) {
                        break;
                    }         
                }
                // After 100 placeholders, bitmap is still the placeholder and the stream stays
                // open.
                if ((bitmap == null) || Thread.currentThread().isInterrupted()) {
                    lostFocus();
                }
                // The recursion goes at most one level deep: with m_bUseMjpeg now false, the
                // nested call goes straight to the snapshot branch.
                if (bJustCreated && (bitmap == null)) {
                    m_bUseMjpeg = false;
                    if (!Thread.currentThread().isInterrupted())
                        bitmap = getBitmap(width, height, bForeground);
                }

            }
        }
        return bitmap;
    }

    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
        super.lostFocus();
    }
    
}
