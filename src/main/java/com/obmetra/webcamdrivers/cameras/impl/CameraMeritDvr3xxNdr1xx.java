/*
 * Fetches frames from one channel of a Merit Lilin DVR3xx/NDR1xx recorder over a long-lived MJPEG
 * stream. setCamInstance turns the user's one-based channel into the zero-based, two-digit form
 * that goes into the stream path. getBitmap opens the connection on first use, drops a fixed chunk
 * of leading bytes, then reads one frame per call. The socket, stream and end marker are shared
 * fields that lostFocus clears, so the next getBitmap call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.InputStream;

public class CameraMeritDvr3xxNdr1xx extends CameraInterface.Stub {
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }        
    }

    public static final String CAMERA_MERIT_DVR3XX_NDR1XX = "Merit Lilin DVR3xx/NDR1xx";
    public static final String CAMERA_MERIT_DVR5XX = "Merit Lilin DVR5xx";
    
    static final int CAPABILITIES = 17; 
    
    static final String URL_PATH_MJPEG = "/getimage%1$s";
    
    /**
     * _s, _is and endMarker are set together when the stream opens and cleared together by
     * lostFocus; a non-null _s is the test for an open stream.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;

    public CameraMeritDvr3xxNdr1xx(CameraProviderInterface cameraProviderInterface, String strUrlRoot,
            String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Channel text put into URL_PATH_MJPEG; only setCamInstance sets it.
     */
    String m_strRealCamInstance;
    
    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        // the device numbers channels from zero, written with two digits
        int instance = StringUtils.toint(strCamInstance, 1) - 1;
        // Example: "3" parses to 3 and becomes 2, giving "02"; "12" becomes 11 and is used as
        // "11". When parsing fails, the fallback passed to StringUtils.toint is 1.
        m_strRealCamInstance = (instance > 9 ? "" : "0") + instance;
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        Bitmap bm = null;
        if (_s == null) {
            // For camera instance "1" the path appended to the root is "/getimage00".
            String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, m_strRealCamInstance);
            try {
                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String)null, true);
                _is = _s.getInputStream();
                // The frame boundary is taken from the response headers, with END_MARKER passed as
                // the default.
                endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER); 
                
                // skip the leading bytes of the stream
                byte[] abStartup = ResourceUtils.getReadBuf();
                // A negative count ends the call at once with a null result.
                if (ResourceUtils.readIntoBuffer(_is, abStartup, 0, 160) < 0)
                    return null;
            }
            catch (Exception ex) {
                // If the connection itself fails, _s stays null, so this call returns null and the
                // next call tries to connect again.
                Log.d(TAG, "create mjpeg connection failed", ex);
            }
        }
        if (_s != null) {
            int sd = getScaleState().getScaleDown(bForeground);
            try {
                // Read errors are swallowed, which leaves bm null so that the check below closes
                // the stream.
                bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, sd, endMarker, null, 0);
            }
            catch (Exception ex) {
            }         
            // Background calls also close the stream, so each background frame comes from a fresh
            // connection and only foreground calls keep the stream open.
            if (!bForeground || (bm == null) || Thread.currentThread().isInterrupted()) {
                lostFocus();
            }
        }
        return bm;
    }
    
    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }
    
}
