/*
 * Drives public Canon and NuSpectra web cams through their "-wvhttp-01-" HTTP interface, with no
 * login for the control calls. In the foreground, images come from one MJPEG stream that stays
 * open across calls. Otherwise each image is a single-shot JPEG from one of two paths. Pan, tilt
 * and zoom need a session opened lazily in a fixed order: OpenCameraServer, then GetNotice, then
 * GetCameraControl. After that the current position and limits are read once, and OperateCamera
 * commands follow. All control calls share the session string, the established flag and the
 * control start time, and disconnected() resets them.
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

public class CameraCanonSharedCam extends CameraInterface.Stub {

    
    public static final String CAMERA_CANON_SHARED_WEB_CAM = "Canon Public WebCam";
    public static final String CAMERA_NUSPECTRA_SHARED_CAM = "NuSpectra Shared WebCam";
    
    static final int
    CAPABILITIES = 267;
    
    
    
    /**
     * Registers the make and model with the CAPABILITIES flags for this driver.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }


        /**
         * Returns fixed guidance text steering cameras that have credentials to a dedicated
         * driver.
         */
        public String getComment() {
            
            return "Only use this driver if it's a public web cam with no username/password. If you have a "
            +"username/password, then use a dedicated driver like the Canon Canon VB-C50/C60.";
        }
    }
    
    /**
     * Starts with MJPEG enabled, but the first getBitmap still goes single-shot because
     * m_iWhichImagePath is -1 until then.
     */
    public CameraCanonSharedCam(CameraProviderInterface iface, String strUrlRoot, String strUsername, String strPassword) {
        super(iface, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1,1);
        m_bUseMjpeg = true;
    }
    
    
    
    /**
     * -1 means no image fetched yet, 0 selects URL_PATH_IMAGE and 1 selects URL_PATH_IMAGE2. The
     * MJPEG branch is only taken once this is at least 0.
     */
    int m_iWhichImagePath = -1;
    boolean m_bUseMjpeg;
    InputStream _is;
    WebCamUtils.CreateSocketResponse _s;
    
    
    
    /**
     * %1$d is the width and %2$d the height. The MJPEG URL differs from the single-shot one only
     * by frame_count=0.
     */
    static final String URL_PATH_IMAGE = "/-wvhttp-01-/GetOneShot?image_size=%1$dx%2$d";
    static final String URL_PATH_IMAGE2 = "/-wvhttp-01-/GetStillImage?image_size=%1$dx%2$d";
    static final String URL_PATH_MJPEG = "/-wvhttp-01-/GetOneShot?image_size=%1$dx%2$d&frame_count=0";
    
    /**
     * Holds the trimmed OpenCameraServer reply, which is appended verbatim as query parameters to
     * every later control URL.
     */
    String _strConnectionString;
    boolean _bConnectionEstablished;
    /**
     * Counter for GetNotice requests, reset to 1 each time a new connection string is obtained.
     */
    int _iSeq;
    /**
     * Time at which camera control was granted. 0 means control has not been obtained.
     */
    long _lStartOfControl;
    /**
     * Integer.MAX_VALUE marks the position as not yet read, so GetCameraInfo is fetched only once
     * per object.
     */
    int _iPan = Integer.MAX_VALUE, _iTilt, _iZoom;
    /**
     * Position read at first contact, restored by gotoHomePosition.
     */
    int _iPanOrig, _iTiltOrig, _iZoomOrig ;
    
    int
    _iLeftEnd,
    _iRightEnd,
    _iUpEnd,
    _iDownEnd,
    _iTeleEnd,
    _iWideEnd;
    
    /**
     * Zoom position as a fraction from the tele end (0) to the wide end (1), used to scale pan and
     * tilt steps.
     */
    float _fPanTiltFactor;
    
    
    /**
     * Forces the GetStillImage path and turns off MJPEG. Returns this so it can be chained after
     * construction.
     */
    public CameraCanonSharedCam useGetStillImage() {
        m_iWhichImagePath = 1;
        m_bUseMjpeg = false;
        return this;
    }
    
    byte[] endMarker;
    
    /**
     * Two stages, each retried on a later call until it succeeds. If the first reply lacks
     * "connection_id", the string stays null and the second stage is skipped.
     */
    synchronized void connectIfNeeded() {
        
        if (_strConnectionString == null) {
            String strUrl = m_strUrlRoot+ "/-wvhttp-01-/OpenCameraServer?client_version=LiveApplet_4125&image_size=320x240";
            String s = WebCamUtils.loadWebCamTextManual(strUrl, null, null, null, 15000);
            
            if (s != null && s.contains("connection_id"))   {
                _strConnectionString = s.trim();
                _iSeq = 1;
            }
        }
        
        if (_strConnectionString != null && !_bConnectionEstablished) {
            String strUrl = m_strUrlRoot+ "/-wvhttp-01-/GetNotice?timeout=1800&"+_strConnectionString+"&seq="+(_iSeq++);
            String s = WebCamUtils.loadWebCamTextManual(strUrl, null, null, null, 15000);
            if (s != null && s.contains("connection_established"))  {
                _bConnectionEstablished = true;
            }
        }
    }
    
    /**
     * Returns true once control was granted in this session. When GetCameraControl is refused, the
     * whole session is cleared so the next call starts again from OpenCameraServer.
     */
    synchronized boolean startControlIfNeeded() {
        long l = System.currentTimeMillis();
        if (!_bConnectionEstablished) {
            connectIfNeeded();
        }
        
        if (_bConnectionEstablished) {
            if (_lStartOfControl <= 0) {
                
                String strUrl = m_strUrlRoot+ "/-wvhttp-01-/GetCameraControl?"+_strConnectionString;
                String s = WebCamUtils.loadWebCamTextManual(strUrl, null, null, null, 15000);
                if (s != null && s.contains("OK.")) {

                    _lStartOfControl = l;

                    // Reads position and limits only on the first grant. The OperateCamera that
                    // follows resends the known position, so a re-granted session resumes where
                    // the view was.
                    getCurrentPtzValies();
                    
                    strUrl = m_strUrlRoot+ "/-wvhttp-01-/OperateCamera?pan="+_iPan+"&tilt="+_iTilt+"&zoom="+_iZoom+"&"+_strConnectionString;
                    WebCamUtils.loadWebCamTextManual(strUrl, null, null, null, 15000);
                    
                }
                else    {
                    _strConnectionString = null;
                    _bConnectionEstablished = false;
                }
            }
            
        }
        return _lStartOfControl > 0;
    }
    
    /**
     * Clears control. The connection string is dropped only if the session was established, so a
     * half-open session keeps its string and retries GetNotice with the next seq.
     */
    synchronized void disconnected() {
        _lStartOfControl = 0;
        if (_bConnectionEstablished) {
            _strConnectionString = null;
        }
        _bConnectionEstablished = false;
        
    }
    
    
    /**
     * Parses "key=value" lines from GetCameraInfo. Tilt and zoom are taken by position right after
     * the pan line. The limits are found by searching forward from the previous value, so they
     * must appear in the order left, right, up, down, tele, wide.
     */
    void getCurrentPtzValies() {
        
        
        if (_iPan == Integer.MAX_VALUE) {
            String strUrl = m_strUrlRoot+ "/-wvhttp-01-/GetCameraInfo?"+_strConnectionString;
            
            String s = WebCamUtils.loadWebCamTextManual(strUrl, null, null, null, 15000);
            
            int i = -1;
            if (s != null)
                i = s.indexOf("pan_current_value=");
            
            if (i >= 0) {
                // 18 is the length of "pan_current_value=". The same rule gives 13, 14, 12, 14, 14
                // and 14 for the limit keys below.
                i += 18;
                int i0 = s.indexOf('\n', i);
                _iPanOrig = _iPan = Integer.parseInt(s.substring(i, i0));
                
                // tilt and zoom current values follow on the next lines, each key being 19 chars long
                i = i0+1+19;
                i0 = s.indexOf('\n', i);
                _iTiltOrig = _iTilt = Integer.parseInt(s.substring(i, i0));
                
                i = i0+1+19;
                i0 = s.indexOf('\n', i);
                _iZoomOrig = _iZoom = Integer.parseInt(s.substring(i, i0));
                
                i = s.indexOf("pan_left_end=", i0)+13;
                i0 = s.indexOf('\n', i);
                _iLeftEnd = Integer.parseInt(s.substring(i, i0));
                
                i = s.indexOf("pan_right_end=", i0)+14;
                i0 = s.indexOf('\n', i);
                _iRightEnd = Integer.parseInt(s.substring(i, i0));
                
                i = s.indexOf("tilt_up_end=", i0)+12;
                i0 = s.indexOf('\n', i);
                _iUpEnd = Integer.parseInt(s.substring(i, i0));
                
                i = s.indexOf("tilt_down_end=", i0)+14;
                i0 = s.indexOf('\n', i);
                _iDownEnd = Integer.parseInt(s.substring(i, i0));
                
                i = s.indexOf("zoom_tele_end=", i0)+14;
                i0 = s.indexOf('\n', i);
                _iTeleEnd = Integer.parseInt(s.substring(i, i0));
                
                i = s.indexOf("zoom_wide_end=", i0)+14;
                i0 = s.indexOf('\n', i);
                _iWideEnd = Integer.parseInt(s.substring(i, i0));
                
                // Computes the pan and tilt step factor from the zoom just read.
                zoomChanged();
                
            }
        }
        
        
    }
    
    
    /**
     * A new MJPEG connection also supplies the end marker and content length. On later frames
     * iContentLength stays 0.
     */
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        
        if (bForeground && m_bUseMjpeg && m_iWhichImagePath >= 0) {
            
            boolean bNewConnect = false;
            int iContentLength = 0;
            if (_s == null) {
                bNewConnect = true;
                String strUrl = m_strUrlRoot+String.format(URL_PATH_MJPEG, iWidth, iHeight);
                try {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                    
                    _is = _s.getInputStream();
                    
                    endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
                    
                    iContentLength = _s.getContentLength();
                    
                } catch (Exception e) {
                    Log.d(TAG, "create mjpeg connection failed", e);
                    m_bUseMjpeg= false;
                }
                
            }
            
            Bitmap bmp = null;
            if (_s != null) {
                int i = getScaleState().getScaleDown(bForeground);
                try {
                    bmp = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, i, endMarker, null, iContentLength);
                } 
                catch (Exception e)
                {
                }
                    
                // Any failed or interrupted read closes the stream, so the next foreground call
                // reconnects.
                if (bmp == null || Thread.currentThread().isInterrupted()) {
                    lostFocus();
                }
                
                // If the first frame of a fresh stream fails, MJPEG is switched off and the
                // recursion takes the single-shot path. It cannot loop, because m_bUseMjpeg is now
                // false.
                if (bNewConnect && bmp == null) {
                    m_bUseMjpeg= false;
                    if (!Thread.currentThread().isInterrupted()) {
                        return getBitmap(iWidth, iHeight, bForeground);
                    }
                }
            }
            
            return bmp;
            
        }
        
        // Closes any open MJPEG stream, since background or single-shot fetches do not use it.
        lostFocus();
        
        if (m_iWhichImagePath < 0)
            m_iWhichImagePath = 0;

        String strUrl = m_iWhichImagePath == 0 ?
                m_strUrlRoot+String.format(URL_PATH_IMAGE, iWidth, iHeight) :
                    m_strUrlRoot+String.format(URL_PATH_IMAGE2, iWidth, iHeight);
                int i = getScaleState().getScaleDown(bForeground);
                
                long l = System.currentTimeMillis();
                
                Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), i);

                // A fetch slower than 4 s flips between the two paths and disables MJPEG for good.
                // For example, path 0 taking 5 s makes the next fetch use path 1.
                if (System.currentTimeMillis() - l > 4000) {
                    m_iWhichImagePath = (m_iWhichImagePath+1)%2;
                    m_bUseMjpeg = false;
                }
                
                
                
                return bmp;
    }
    
    
    /**
     * Nulling both fields is what tells getBitmap to open a new stream next time.
     */
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
    }
    
    /**
     * A null reply returns false but keeps the session. Any other reply without "OK." resets it
     * through disconnected().
     */
    public boolean gotoHomePosition() {
        if (!startControlIfNeeded())
            return false;
        
        
        _iPan = _iPanOrig;
        _iTilt = _iTiltOrig;
        _iZoom = _iZoomOrig;
        
        boolean b = false;
        String strUrl = m_strUrlRoot+ "/-wvhttp-01-/OperateCamera?pan="+_iPan+"&tilt="+_iTilt+"&zoom="+_iZoom+"&"+_strConnectionString;
        
        String s = WebCamUtils.loadWebCamTextManual(strUrl, null, null,  15000);
        
        if (s != null) {
            if (s.contains("OK."))  {
                b = true;
                zoomChanged();
            }
            else    {
                disconnected();
            }
        }
        return b;
    }
    
    public boolean panKeyDown(PanDirection dir) {
        if (!startControlIfNeeded())
            return false;
        
        String strUrl = null;
        switch (dir) {
        case Left:  {
            // Step grows with zoom-out: a factor of 0.5 gives 400, and a factor of 0.05 gives 40,
            // which is raised to the minimum of 80. The result is clamped to the left end.
            int i = Math.max(80, (int)(800*_fPanTiltFactor));
            _iPan = Math.max(_iPan-i, _iLeftEnd);
            strUrl = m_strUrlRoot+ "/-wvhttp-01-/OperateCamera?pan="+_iPan+"&"+_strConnectionString;
        }
        break;
        case Right: {
            int i = Math.max(80, (int)(800*_fPanTiltFactor));
            _iPan = Math.min(_iPan+i, _iRightEnd);
            strUrl = m_strUrlRoot+ "/-wvhttp-01-/OperateCamera?pan="+_iPan+"&"+_strConnectionString;
        }
        break;
        case Up:    {
            int i = Math.max(60, (int)(600*_fPanTiltFactor));
            // Tilt up increases the value, and Down below decreases it, each clamped to its end.
            _iTilt = Math.min(_iTilt+i, _iUpEnd);
            strUrl = m_strUrlRoot+ "/-wvhttp-01-/OperateCamera?tilt="+_iTilt+"&"+_strConnectionString;
        }
        break;
        case Down:  {
            int i = Math.max(60, (int)(600*_fPanTiltFactor));
            _iTilt = Math.max(_iTilt-i, _iDownEnd);
            strUrl = m_strUrlRoot+ "/-wvhttp-01-/OperateCamera?tilt="+_iTilt+"&"+_strConnectionString;
        }
        break;
        }
        
        // Same reply rule as gotoHomePosition: null keeps the session, and any reply without "OK."
        // resets it.
        boolean b = false;
        if (strUrl != null) {
            
            String s = WebCamUtils.loadWebCamTextManual(strUrl, null, null,  15000);

            if (s != null) {
                if (s.contains("OK."))  {
                    b = true;
                }
                else    {
                    disconnected();
                }
            }
        }
        return b;
    }
    
    /**
     * Fixed step of 400. IN moves toward the tele end (lower values) and OUT toward the wide end,
     * each clamped. The step factor is recomputed only after the camera accepts the move.
     */
    public boolean zoomKeyDown(ZOOM iZoom) {
        
        if (!startControlIfNeeded())
            return false;

        switch (iZoom) {
        case IN: {
            _iZoom = Math.max(_iZoom-400, _iTeleEnd);
        }
        break;
        case OUT:   {
            _iZoom = Math.min(_iZoom+400, _iWideEnd);
        }
        break;
        }
        String strUrl = strUrl = m_strUrlRoot+ "/-wvhttp-01-/OperateCamera?zoom="+_iZoom+"&"+_strConnectionString;
        
        boolean b = false;
        if (strUrl != null) {
            String s = WebCamUtils.loadWebCamTextManual(strUrl, null, null,  15000);

            if (s != null) {
                if (s.contains("OK.")) {
                    zoomChanged();
                    b = true;
                }
                else    {
                    disconnected();
                }
            }
        }
        return b;
    }
    
    /**
     * Example: tele 500, wide 4500 and zoom 2500 give (2500-500)/(4500-500) = 0.5.
     */
    void zoomChanged() {
        int i = _iZoom;
        int i0 = _iTeleEnd;
        
        float f = (float)(i-i0)/(_iWideEnd-i0);
        _fPanTiltFactor = f;
    }
    
}
