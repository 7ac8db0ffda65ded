/*
 * Drives Merit Lilin H.264 HD and iMEGAPRO cameras through two fetch paths, chosen by bForeground.
 * Background requests close any open stream and load a single JPEG from /snap. Foreground requests
 * keep an MJPEG stream open across calls in the _s, _is and endMarker fields and read one frame
 * each time. lostFocus releases the stream, and isBackgroundForegroundBitmapMethodsDifferent
 * reports that the two paths differ. Everything else is inherited from CameraLorexLNxSeries.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraMeritHdCamera extends CameraLorexLNxSeries {
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, 21261);
        }        
    }

    /**
     * Lists the Acumen series as using this driver under the iMEGAPRO model name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {                
                new CameraProviderInterface.CompatibleMakeModel("Acumen", "Acumen B/I/J/K/L/M/O/P/R/U/V/Y/Z Series", CAMERA_MERIT_IMEGAPRO),                                
        };
    }

    public static final String CAMERA_MERIT_H264_HD = "Merit Lilin H.264 HD Camera";
    public static final String CAMERA_MERIT_IMEGAPRO = "Merit Lilin iMEGAPRO Camera";
    
    static final String URL_PATH_IMAGE = "/snap";
    /**
     * The stream path always names camera 0 in VGA format, so the camera instance plays no part in
     * streaming.
     */
    static final String URL_PATH_MJPEG = "/getimage?camera=0&fmt=vga";    
    
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;
    
    public CameraMeritHdCamera(CameraProviderInterface cameraProviderInterface, String strUrlRoot,
            String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
    }
    
    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        Bitmap bitmap = null;
        int sd;
        if (!bForeground) {
            // Closing first makes sure the foreground stream is released before snapshots are
            // loaded in the background.
            lostFocus();
            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            sd = getScaleState().getScaleDown(bForeground);
            // The snapshot goes through a plain HTTP load, scaled down by the background scale
            // setting.
            bitmap = WebCamUtils.loadWebCamBitmapManual(
                    strUrl, getUsername(), getPassword(), sd);
        }
        else {
            if (_s == null) {
                String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
                try {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
                    _is = _s.getInputStream();
                    // The end marker comes from the response headers, with END_MARKER passed as
                    // the default.
                    endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);    
                }
                catch (Exception ex) {
                    // If the connection fails, _s stays null, so this foreground call returns null
                    // and the next one tries again.
                    Log.d(TAG, "create mjpeg connection failed", ex);
                }
            }
            if (_s != null) {
                sd = getScaleState().getScaleDown(bForeground);
                try {
                    bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, sd, endMarker, null, 0);
                }
                catch (Exception ex) {
                }         
                // A good foreground frame keeps the stream open for the next call; only a null
                // frame or an interrupt closes it.
                if ((bitmap == null) || Thread.currentThread().isInterrupted()) {
                    lostFocus();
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
    }
    
    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // True because the snapshot path and the stream path above differ.
        return true;
    }
    
}
