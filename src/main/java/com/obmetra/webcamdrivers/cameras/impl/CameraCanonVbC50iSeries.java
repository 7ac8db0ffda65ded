/*
 * Fetches frames from a Canon network camera over HTTP and drives its pan, tilt, zoom, presets,
 * relay and audio. getBitmap picks a frame source per call. Foreground frames go through the base
 * class when _bUseFfmpeg is set, or else through a kept-open MJPEG stream. Background frames, or
 * foreground frames once MJPEG is off, come from single-shot JPEG requests. The open stream lives
 * in _s, _is and endMarker across calls, and lostFocus is what closes and clears it.
 * getPanTiltMultiplier refreshes the zoom fields that panKeyDown and zoomKeyDown then read.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;
import java.util.List;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import java.util.Map;

public class CameraCanonVbC50iSeries extends CameraStubRtsp {
    public static final String CAMERA_MAKE_MODEL = "Canon VB-C50i/C50iR Series";
    public static final String CAMERA_CANON_VB_C10 = "Canon VB-C10";

    static final int CAPABILITIES = 21263;
    /**
     * Width fills %1$d and height fills %2$d, so 320 by 240 gives image_size=320x240; the MJPEG
     * form adds frame_count=0 to the same request.
     */
    static final String URL_PATH_IMAGE = "/-wvhttp-01-/GetOneShot?image_size=%1$dx%2$d";
    static final String URL_PATH_MJPEG = "/-wvhttp-01-/GetOneShot?image_size=%1$dx%2$d&frame_count=0";
    static final String URL_PATH_IMAGE2 = "/-wvhttp-01-/image.cgi";

    static public class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
    }

    /**
     * Starts with MJPEG enabled and a 1:1 initial scale-down, and sets the pan, tilt and zoom step
     * sizes that subclass constructors may overwrite.
     */
    public CameraCanonVbC50iSeries(CameraProviderInterface provider, String strUrlRoot,
            String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1,1);
        m_bUseMjpeg = true;
        _iPanOffset = 500;
        _iTiltOffset = 400;
        _zoomOffset = 400;
    }

    boolean _bUseFfmpeg;
    /**
     * Stays -1 until a snapshot URL index returns a bitmap; after that only that index is
     * requested.
     */
    int _iSnapType = -1;
    /**
     * These three hold -1 until getPanTiltMultiplier parses them from GetCameraInfo, and they keep
     * -1 when a value is missing from the reply.
     */
    int _iZoomLow = -1;
    int _iZoomHigh = -1;
    int _iZoomCurr = -1;
    /**
     * Once cleared by a failed connect or a failed first frame, nothing here sets it true again.
     */
    boolean m_bUseMjpeg;
    /**
     * Stream state kept between getBitmap calls so each foreground call reads the next frame
     * instead of reconnecting; endMarker is the frame delimiter taken from the response headers.
     */
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;
    byte[] endMarker;

    /**
     * Index 0 requests a JPEG at the given size and index 1 requests image.cgi; any other index
     * builds no URL and returns null without touching _iSnapType.
     */
    Bitmap getSnapshot(int iUrlIndex, int iWidth, int iHeight, boolean bForeground) {
        String strUrl = null;
        switch (iUrlIndex) {
        case 0:
            strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iWidth, iHeight);
            break;

        case 1:
            strUrl = m_strUrlRoot + URL_PATH_IMAGE2;
            break;
        }

        Bitmap bm = null;

        if (strUrl != null) {
            int iScaleDown = getScaleState().getScaleDown(bForeground);

            bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);

            // Remember the type that succeeded for future calls.
            if (bm != null) {
                _iSnapType = iUrlIndex;
            }
        }

        return bm;
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        // The base-class path handles only foreground frames, so a background call on that path
        // still falls through to the snapshot branch.
        if (_bUseFfmpeg && bForeground) {
            return super.getBitmap(iWidth, iHeight, bForeground);
        } else if (bForeground && m_bUseMjpeg) {

            // Make connection if necessary.
            boolean bFirst = false;

            // A null _s means no stream is open, either because none was opened yet or because
            // lostFocus cleared it. bFirst marks that this call opened the connection. If the
            // connect throws before _s is set, this call returns null and later calls go to
            // snapshots.
            if (_s == null) {

                bFirst = true;

                String strUrl = m_strUrlRoot + String.format(URL_PATH_MJPEG, iWidth, iHeight);

                try {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,
                            WebCamUtils.READ_TIMEOUT, null, true);
                    _is = _s.getInputStream();
                    List<Header> mapHeaders = _s.getResponseHeadersMap();
                    endMarker = CameraUtils.getEndMarkerFromHeaders(mapHeaders, END_MARKER_BINARY);

                } catch (Exception e) {
                    Log.d(TAG, "create mjpeg connection failed", e);
                    m_bUseMjpeg = false;
                }
            }

            // Read frame if connection succeeded.
            Bitmap bm = null;

            if (_s != null) {

                int iScaleDown = getScaleState().getScaleDown(bForeground);

                try {
                    bm = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, iScaleDown, endMarker, null, 0);
                } catch (Exception e) {
                }
                
                // Closing after a bad frame or an interrupt means the next foreground call opens a
                // fresh connection instead of reading from a stream in an unknown state.
                if (bm == null || Thread.currentThread().isInterrupted()) {
                    lostFocus();
                }

                // If there was a failure, disables this method and try others.
                if (bFirst && bm == null) {
                    m_bUseMjpeg = false;
                    
                    // Don't try other methods if we're cancelled.
                    if (!Thread.currentThread().isInterrupted()) {
                        // The flag is now cleared, so this call skips the MJPEG branch and lands
                        // in the snapshot branch.
                        bm = getBitmap(iWidth, iHeight, bForeground);
                    }
                }
            }

            return bm;
        } else {
            // Closes any stream left from earlier foreground calls so it isn't held open while
            // snapshots are used.
            lostFocus();

            Bitmap bm = null;

            // If type is not be determined, try each type.
            if (_iSnapType == -1) {
                // Tries index 0 then index 1, stopping at the first bitmap; getSnapshot caches the
                // index that worked.
                for (int i=0;i<2&&bm==null;i++) {
                    bm = getSnapshot(i, iWidth, iHeight, bForeground);
                }
            } else {
                bm = getSnapshot(_iSnapType, iWidth, iHeight, bForeground);
            }

            return bm;
        }
    }

    @Override
    public void lostFocus() {
        // Both fields are nulled after closing so getBitmap sees _s == null and reconnects next
        // time.
        CloseUtils.close(_is);
        _is = null;
        WebCamUtils.close(_s);
        _s = null;
        super.lostFocus();
    }

    @Override
    public boolean gotoHomePosition() {
        // Success only means some text came back; the reply content is not checked.
        String strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?pan=0&tilt=0&zoom=6000";
        String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
        return (str != null);
    }

    /**
     * Built once from GetPresetList; each entry is a query string such as
     * pan=100&tilt=-50&zoom=4000, or null when that position's block was missing.
     */
    String _arrPresets[];

    @Override
    public boolean gotoPreset(int iIndex) {
        if (_arrPresets == null) {
            String strUrl = m_strUrlRoot + "/-wvhttp-01-/GetPresetList";

            String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);

            // A failed request or a missing count gives -1, which returns false and leaves the
            // cache null so the list is fetched again on the next call. A count of 0 caches an
            // empty array, so every later call returns false.
            int iCount = StringUtils.toint(StringUtils.getValueBetween(str, "number_of_camera_positions=", "\n"), -1);

            if (iCount < 0) {
                return false;
            }

            _arrPresets = new String[iCount];

            for (int i=0;i<iCount;i++) {
                String strStart = "position_" + (i + 1);
                String strEnd = ((i + 1) < iCount) ? "position_" : null;

                // Takes the text from position_N up to the next position_ marker, passing no end
                // marker for the last position. Of pan, tilt and zoom, only the keys found in the
                // block are joined with &.
                String strBlock = StringUtils.getValueBetween(str, strStart, strEnd);

                if (strBlock != null) {
                    String strPan = StringUtils.getValueBetween(strBlock, "pan=", "\n");
                    String strTilt = StringUtils.getValueBetween(strBlock, "tilt=", "\n");
                    String strZoom = StringUtils.getValueBetween(strBlock, "zoom=", "\n");

                    StringBuilder sb = new StringBuilder();

                    if (strPan != null) {
                        StringUtils.appendWithSeparator(sb, "&", "pan=" + strPan);
                    }

                    if (strTilt != null) {
                        StringUtils.appendWithSeparator(sb, "&", "tilt=" + strTilt);
                    }

                    if (strZoom != null) {
                        StringUtils.appendWithSeparator(sb, "&", "zoom=" + strZoom);
                    }

                    _arrPresets[i] = sb.toString();
                }
            }
        }

        // Sanity.
        if (iIndex > _arrPresets.length) {
            return false;
        }

        // Preset numbers are one-based, so preset 1 reads entry 0.
        String strValue = _arrPresets[iIndex - 1];

        if (strValue != null) {
            String strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?" + strValue;
            String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            return (str != null);
        } else {
            return false;
        }
    }

    /**
     * Returns a factor for pan and tilt steps and, as a side effect, refreshes _iZoomLow,
     * _iZoomHigh and _iZoomCurr. The factor stays 1 unless all three values parse as positive.
     */
    float getPanTiltMultiplier() {
        String strUrl = m_strUrlRoot + "/-wvhttp-01-/GetCameraInfo";
        String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);

        _iZoomLow = StringUtils.toint(StringUtils.getValueBetween(str, "zoom_tele_limit=", "\n"), -1);
        _iZoomHigh = StringUtils.toint(StringUtils.getValueBetween(str, "zoom_wide_limit=", "\n"), -1);
        _iZoomCurr = StringUtils.toint(StringUtils.getValueBetween(str, "zoom_current_value=", "\n"), -1);

        float fPanTiltAdjust = 1;

        // Scale pan/tilt steps by the current zoom position within the zoom range.
        if ((_iZoomLow > 0) && (_iZoomHigh > 0) && (_iZoomCurr > 0)) {
            int iRange = _iZoomHigh - _iZoomLow;

            // With low 1000, high 5000 and current 2000, the factor is (2000 - 1000) / 4000 =
            // 0.25, so a 500 pan step becomes 125.
            fPanTiltAdjust = ((float)(_iZoomCurr - _iZoomLow)) / iRange;

            // The factor is floored at 0.05, so at current equal to low a 500 step still moves 25
            // instead of 0.
            fPanTiltAdjust = Math.max(fPanTiltAdjust, (float)0.05);
        }

        return fPanTiltAdjust;
    }

    int _iPanOffset = 500;
    int _iTiltOffset = 400;
    int _zoomOffset = 400;

    @Override
    public boolean panKeyDown(PanDirection pd) {
        // The factor scales the step, and the int cast truncates the result, so 400 × 0.33 becomes
        // 132.
        float fMultiplier = getPanTiltMultiplier();

        String strUrl = null;

        switch (pd) {
        case Left:
            strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?pan=d-" + (int)(_iPanOffset * fMultiplier);
            break;

        case Right:
            strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?pan=d+" + (int)(_iPanOffset * fMultiplier);
            break;

        case Up:
            strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?tilt=d+" + (int)(_iTiltOffset * fMultiplier);
            break;

        case Down:
            strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?tilt=d-" + (int)(_iTiltOffset * fMultiplier);
            break;
        }

        if (strUrl != null) {
            String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
            return (str != null);
        } else {
            return false;
        }
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        // Refreshes the current zoom limits and position.
        getPanTiltMultiplier();

        String strUrl = null;

        switch (zoom) {
        case OUT:

            int iZoomOffsetOut = _zoomOffset;

            // With current 5800, high 6000 and step 400, the step is cut to 200 so the request
            // stops at the limit; a current value already past the limit returns false without a
            // request.
            if (_iZoomCurr + iZoomOffsetOut > _iZoomHigh) {
                iZoomOffsetOut = _iZoomHigh - _iZoomCurr;

                if (iZoomOffsetOut < 0) {
                    return false;
                }
            }

            strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?zoom=d+" + iZoomOffsetOut;
            break;

        case IN:

            int iZoomOffsetIn = _zoomOffset;

            // With current 1200, low 1000 and step 400, the step is cut to 200; a current value
            // already below low returns false.
            if (_iZoomCurr - iZoomOffsetIn < _iZoomLow) {
                iZoomOffsetIn = _iZoomCurr - _iZoomLow;

                if (iZoomOffsetIn < 0) {
                    return false;
                }
            }

            strUrl = m_strUrlRoot + "/-wvhttp-01-/CameraControl?zoom=d-" + iZoomOffsetIn;
            break;
        }

        if (strUrl != null) {
            String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
            return (str != null);
        } else {
            return false;
        }
    }

    @Override
    public boolean setRelay(int iIndex, boolean bState) {
        // The on or off state rides on a still.jpg request as b=ON or b=OFF, and any text reply
        // counts as success.
        String strUrl = m_strUrlRoot + "/-wvhttp-01-/still.jpg?b=" + (bState ? "ON" : "OFF");
        String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), null, 15000);
        return (str != null);
    }

    @Override
    public AudioStub createAudio() {
        // Sending goes to the send URL through AudioCanonVbc60. Receiving is handed to a
        // RecordPart on the recv URL that is attached as the record-only delegate.
        String strAudioSendUrl = m_strUrlRoot + "/-wvaudio-01-/send?t=win-n-300";
        String strAudioRecordUrl = m_strUrlRoot + "/-wvaudio-01-/recv?t=win-a-300&l=100";

        AudioCanonVbc60 audioStub = new AudioCanonVbc60(strAudioSendUrl, getUsername(), getPassword());

        AudioCanonVbc60.RecordPart recordingPart = new AudioCanonVbc60.RecordPart(audioStub, strAudioRecordUrl, getUsername(), getPassword());
        audioStub.setRecordOnlyDelegate(recordingPart);

        return audioStub;
    }
}
