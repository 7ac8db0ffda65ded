/*
 * Fetches frames from a camera over HTTP. Foreground frames are read from a persistent MJPEG
 * stream held in _s and _is, and the code falls back to single JPEG snapshots for background
 * requests or once m_bUseMjpeg has been cleared. The flag starts true and is cleared when a new
 * stream fails to connect or yields no first frame; nothing in this class sets it back, so every
 * later call uses snapshots. lostFocus closes the stream, and getBitmap calls it after a failed
 * read or an interrupt so the next foreground call reopens the connection.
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

public class CameraLumeneraIpCamera extends CameraInterface.Stub {

    //========================================================================================
    //== camera info                                                                        ==
    //========================================================================================
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String _make, String _model) {
            super(_make, _model, CAPABILITIES);
        }
    }
    public static final String CAMERA_MAKE_MODEL = "Lumenera IP Camera";
    static final int CAPABILITIES = 1;
    static final String URL_PATH_MJPEG = "/cgi-usr/nph-video";
    static final String URL_PATH_IMAGE = "/cgi-usr/nph-image";
    /**
     * Default frame boundary, used when the stream's response headers do not supply one.
     */
    static final byte[] END_MARKER = "--lu".getBytes();

    //========================================================================================
    //== instance data                                                                      ==
    //========================================================================================

 
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;
    /**
     * Once this is false, getBitmap takes the snapshot path even for foreground calls.
     */
    boolean m_bUseMjpeg;

    public CameraLumeneraIpCamera(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername,
            String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
        
        getScaleState().setInitialScaleDown(4, 8);
        
        // may need to switch to jpeg on startup if mjpeg not working on certain models
        m_bUseMjpeg = true;
    }
    
    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        
        Bitmap bitmap;
        
        // foreground request and mjpeg streaming working with this camera
        if (bForeground && m_bUseMjpeg) {
            InputStream is = _is;
            boolean bCreated;
            // The stream is opened only when none is held; bCreated records whether this call
            // opened it, which decides the retry below.
            if (is == null) {
                // URL_PATH_MJPEG has no format specifiers, so width and height leave the path
                // unchanged; the same holds for URL_PATH_IMAGE further down.
                String strPath = m_strUrlRoot + String.format(URL_PATH_MJPEG,width,height);
                bCreated = true;
                try {
                    _s = WebCamUtils.createSocketResponse(strPath,getUsername(),getPassword(),null,
                            WebCamUtils.READ_TIMEOUT,(String) null, true);
                    _is = is = _s.getInputStream();
                    endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
                }
                catch (Exception e) {
                    Log.d(TAG,"create mjpeg connection failed",e);
                    // A connect failure clears the flag and leaves is null, so this call returns
                    // null and the next call uses a snapshot.
                    m_bUseMjpeg = false;
                }
            }
            else {
                bCreated = false;
            }
            
            bitmap = null;
            if (is != null) {
                try {
                    int scaleDown = getScaleState().getScaleDown(bForeground);
                    bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(is, false, scaleDown, endMarker, null, 0);
                }
                catch (Exception e) {
                }
                
                if (bitmap == null || Thread.currentThread().isInterrupted()) {
                // not sure why some mjpeg streams stops, just re-open by exiting
                    lostFocus();
                }
    
                // if just created, retry with jpeg
                if (bCreated && bitmap == null) {
                    m_bUseMjpeg = false;
                    // check for interrupt to avoid infinite loop
                    if (!Thread.currentThread().isInterrupted()) {
                        // With m_bUseMjpeg now false, the recursive call takes the snapshot
                        // branch, so the retry goes only one level deep. For example, a new stream
                        // that yields no frame still returns a snapshot from this same call.
                        return getBitmap(width, height, bForeground);
                    }
                }
            }
        }
        
        // if a background request OR mjpeg streaming not working
        else {
            // Any open stream is closed before the snapshot request so no connection stays open
            // for background requests or while MJPEG is off.
            lostFocus();
            
            String strPath = m_strUrlRoot + String.format(URL_PATH_IMAGE,width,height);
            
            // just grab a bitmap
            int scaleDown = getScaleState().getScaleDown(bForeground);
            bitmap = WebCamUtils.loadWebCamBitmapManual(strPath,getUsername(),getPassword(), scaleDown);
        }
        
        return bitmap;
    }
    
    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        
        WebCamUtils.close(_s);
        _s = null;
    }

}
