/*
 * Drives a network camera through its HTTP CGI endpoints, taking each frame first from a running
 * audio/ffmpeg session and otherwise from the camera itself. Stream 1 and background requests
 * fetch one JPEG per call over HTTP. Other streams in the foreground read from a persistent MJPEG
 * socket that is kept in _s until a read fails or lostFocus closes it. After a failed frame the
 * driver switches to a snapshot URL and keeps using it until setBitOptions resets the flag.
 * Movement, preset, relay, focus, patrol, brightness and IR-light commands each send one
 * authenticated request and report success when the response is non-null. The TN500 model scrapes
 * its settings page once and resends those cached values with every change.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraCompro extends CameraInterface.Stub {

    public static final String CAMERA_COMPRO_IP50_70 = "Compro IP50/70";
    public static final String CAMERA_COMPRO_IP350 = "Compro IP350";
    public static final String CAMERA_COMPRO_IP530 = "Compro IP530";
    public static final String CAMERA_COMPRO_IP540 = "Compro IP540";
    public static final String CAMERA_COMPRO_IP550 = "Compro IP550";
    public static final String CAMERA_COMPRO_IP570 = "Compro IP570";
    public static final String CAMERA_PROCCTV_P_SERIES = "PROCCTV CamView P Series";
    public static final String CAMERA_COMPRO_TN50 = "Compro TN50";
    public static final String CAMERA_COMPRO_IP55_60 = "Compro IP55/60";
    public static final String CAMERA_ZYXEL_IPC2605N = "ZyXEL IPC2605N";
    public static final String CAMERA_ZYXEL_IPC36XX_46XX = "ZyXEL IPC36xx/46xx";
    public static final String CAMERA_COMPRO_NC150_420_500 = "Compro NC150/420/500";
    public static final String CAMERA_COMPRO_TN500 = "Compro TN500";

    /**
     * The order of this array fixes which label each extra-button index gets. LIGHT_OPTIONS does
     * not send a request itself; getExtraButtonList answers it with g_extraLabelsLight.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[]{
            ExtraButtons.EXTRA_LABEL.BRIGHTNESS_DECR,
            ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR,
            ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
            ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
            ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
            ExtraButtons.EXTRA_LABEL.PATROL
    };

    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = new ExtraButtons.EXTRA_LABEL[]{
            ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
            ExtraButtons.EXTRA_LABEL.LIGHT_ON,
            ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
    };

    /**
     * Passed unchanged to every CameraProvider built by this class.
     */
    static final int CAPABILITIES = 21279;


    static final String URL_PATH_IMAGE_MJPEG_MODE = "/mjpegStreamer.cgi";
    /**
     * Used only on the fallback path, after the request to ss.cgi has returned a non-null
     * response.
     */
    static final String URL_PATH_IMAGE_H264_MODE = "/snapshot.jpg";
    static final String URL_PATH_STREAM2_MJPEG = "/cgi-bin/push_mjpeg.cgi";

    /**
     * Lets the listed makes and models reuse this driver under the camera constants declared
     * above.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("APER", "APER IP60/70/540", CAMERA_COMPRO_IP50_70),
                new CameraProviderInterface.CompatibleMakeModel("SecureForLess", "SecureForLess SFL1818", CAMERA_COMPRO_IP350),
        };
    }

    /**
     * True once the snapshot fallback is in use. It is set from PREFER_QUALITY_OVER_SPEED or after a failed
     * frame read.
     */
    boolean _bUseBackupUrl = false;
    /**
     * This is a local estimate and is never read back from the camera. Each press moves it by 10
     * within 0..100, so the first BRIGHTNESS_INCR sends b=20.
     */
    int m_iBrightness = 10;


    /**
     * Gives every model the same capability mask, a setup hint and one port override.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field. Select g711u audio codec in camera settings.";
        }


        @Override
        public int getPortOverrideCount() {
            // The single override is labelled RTSP whatever the index. Overrides reach the audio
            // object through getPortOverrides in createAudio.
            return 1;
        }

        @Override
        public String getPortOverrideName(int index) {
            return "RTSP";
        }

        @Override
        public boolean isDvr() {
            return false;
        }
    }

    public CameraCompro(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public void setBitOptions(long bitOptions) {
        super.setBitOptions(bitOptions);
        // This overwrites any fallback switched on by a failed read, so clearing the option sends
        // the next frame back to the normal stream URL.
        _bUseBackupUrl = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);

    }

    /**
     * Persistent MJPEG connection, used only for foreground streams other than 1. It is null until
     * the first such frame and again after lostFocus.
     */
    WebCamUtils.CreateSocketResponse _s;
    /**
     * Boundary taken from _s's response headers, or END_MARKER_BINARY when the headers give none.
     */
    byte[] endMarker;

    @Override
    public Bitmap getBitmap(int iRefWidth, int iRefHeight, boolean bForeground) {
        Bitmap bitmap = getLastFrameFromAudioFfmpeg();
        if( bitmap != null )
            return bitmap;

        String strUrl = null;
        // m_strCamInstance picks the stream and defaults to 1. For example, "2" in the foreground
        // reads push_mjpeg.cgi over the socket, while the same camera in the background fetches
        // mjpegStreamer.cgi once over HTTP.
        int iStream = StringUtils.toint(m_strCamInstance, 1);
        if (bForeground == false)
            iStream = 1;

        String strUrlSuffix = (iStream == 1) ? URL_PATH_IMAGE_MJPEG_MODE : URL_PATH_STREAM2_MJPEG;
        boolean bUseHttp = iStream == 1;

        strUrl = m_strUrlRoot + strUrlSuffix;

        if (_bUseBackupUrl) {
            strUrl = m_strUrlRoot + URL_PATH_IMAGE_H264_MODE;
            // Only the null check of this response is used. A null result ends the call with no
            // frame and leaves _bUseBackupUrl unchanged.
            String html = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/view/ss.cgi",
                    getUsername(), getPassword(), 15000);
            if (html == null)
                return null;
            bUseHttp = true;
        }
        if (bUseHttp) {
            int iScaleDown = getScaleState().getScaleDown(bForeground);
            bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        } else {
            // The socket opens lazily on the first non-HTTP frame. Exceptions are swallowed, so _s
            // stays null, this call returns null and the next call tries to open it again.
            if (_s == null) {
                try {
                    _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
                    endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER_BINARY);
                } catch (Exception e) {
                }
            }

            if (_s != null) {
                int iScaleDown = getScaleState().getScaleDown(bForeground);
                try {
                    bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(_s.getInputStream(), false, iScaleDown, endMarker, null, 0);
                } catch (Exception e) {
                }
                // Closing here makes the next call open a fresh connection instead of reading a
                // broken or interrupted stream.
                if (bitmap == null || Thread.currentThread().isInterrupted()) {
                    lostFocus();
                }
            }

        }

        // A single retry: the flag is set before recursing, so the nested call cannot recurse
        // again. The flag then stays set for later calls.
        if (bitmap == null && !_bUseBackupUrl && !Thread.currentThread().isInterrupted()) {
            _bUseBackupUrl = true;
            return getBitmap(iRefWidth, iRefHeight, bForeground);
        }
        return bitmap;
    }

    @Override
    public void lostFocus() {
        // Safe to call when no stream is open. Dropping _s makes getBitmap reconnect on its next
        // socket frame.
        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public boolean gotoHomePosition() {
        String strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=home";
        // Like the other movement commands, success means only that the camera answered within 15
        // seconds.
        return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
    }

    @Override
    public boolean gotoPreset(int iPresetNum) {
        String strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?gotoPresetPoint=" + iPresetNum;
        return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
    }

    @Override
    public boolean panKeyDown(PanDirection dir) {
        boolean bRet = true;
        String strUrl = null;
        // A direction other than the four handled here sends no request and returns false.
        switch (dir) {
            case Left:
                strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=left";
                break;
            case Right:
                strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=right";
                break;
            case Up:
                strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=up";
                break;
            case Down:
                strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=down";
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
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        boolean bRet = true;
        String strUrl = null;
        switch (zoom) {
            case IN:
                strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=rZoomIn";
                break;
            case OUT:
                strUrl = m_strUrlRoot + "/cgi-bin/view/cammove.cgi?move=rZoomOut";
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
    public boolean setRelay(int iRelayNo, boolean bOn) {
        // iRelayNo is not used, so every call switches device 0.
        String strUrl = m_strUrlRoot + "/cgi-bin/view/digitalio.cgi?device=0&Enable=";
        strUrl += bOn ? "1" : "0";
        return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
    }

    @Override
    public AudioStub createAudio() {
        String strUrl = m_strUrlRoot + "/cgi-bin/fifo.cgi";
        // Audio comes from fifo.cgi and takes the RTSP port override from the provider.
        return new AudioComproIpSeries(m_strUrlRoot, strUrl, getUsername(), getPassword(), getPortOverrides());
    }

    /**
     * @return label of the extra button at the given index
     */
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iExtraButtonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtraButtonIndex);
    }

    /**
     * @return list of valid labels for dialog
     */
    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        // Only the light dialog has a sub-list. Any other label gives null.
        if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
            return g_extraLabelsLight;
        }
        return null;
    }

    /**
     * Reads camera.cgi on the first call only and caches the flip state in _iFlipMode, which
     * getTn500GetString shares. It returns "flip=0\r\n" when the flip checkbox is checked, for
     * appending to the POST body, and an empty string otherwise.
     */
    String getFlipModeAppend() {
        if (_iFlipMode < 0) {
            String strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/camera/camera.cgi", getUsername(), getPassword(), 15000);
            String strFlipChecked = StringUtils.getValueBetween(strHtml, "flip\" type=\"checkbox\" value=\"0\" ", "/>");
            _iFlipMode = StringUtils.equals(strFlipChecked, "checked") ? 1 : 0;
        }
        return (_iFlipMode == 1) ? "flip=0\r\n" : "";
    }


    /**
     * _iFlipMode < 0 marks the first call, which scrapes the flip state and four image settings. A
     * setting that is not found stays -1 and is left out of the query. Brightness is shifted by
     * iBrightInc and clamped to 0..100. For example, brig 95 with +10 gives
     * "brig=100&shar=..&cont=..&satu=..", followed by "flip=0" when flip is checked and by
     * "ir_control=N" when ir_control is 0 or more.
     */
    String getTn500GetString(int iBrightInc, int ir_control) {
        StringBuilder strGet = new StringBuilder();
        if (_iFlipMode < 0) {
            String strHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/camera/camera.cgi", getUsername(), getPassword(), 15000);
            String strFlipChecked = StringUtils.getValueBetween(strHtml, "flip\" type=\"checkbox\" value=\"0\" ", "/>");
            _iFlipMode = StringUtils.equals(strFlipChecked, "checked") ? 1 : 0;

            _iBrig = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"brig\" size=\"2\" value=\"", "\""), -1);
            _iShar = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"shar\" size=\"2\" value=\"", "\""), -1);
            _iCont = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"cont\" size=\"2\" value=\"", "\""), -1);
            _iSatu = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"satu\" size=\"2\" value=\"", "\""), -1);
        }
        if (_iBrig >= 0) {
            _iBrig += iBrightInc;
            _iBrig = Math.max(0, Math.min(100, _iBrig));
            StringUtils.appendWithSeparator(strGet, "&", "brig=" + _iBrig);
        }
        if (_iShar >= 0) {
            StringUtils.appendWithSeparator(strGet, "&", "shar=" + _iShar);
        }
        if (_iCont >= 0) {
            StringUtils.appendWithSeparator(strGet, "&", "cont=" + _iCont);
        }
        if (_iSatu >= 0) {
            StringUtils.appendWithSeparator(strGet, "&", "satu=" + _iSatu);
        }
        if (_iFlipMode == 1) {
            StringUtils.appendWithSeparator(strGet, "&", "flip=0");
        }

        if (ir_control >= 0) {
            StringUtils.appendWithSeparator(strGet, "&", "ir_control=" + ir_control);
        }

        return strGet.toString();
    }

    /**
     * -1 means not yet read, or not found on the settings page.
     */
    int _iFlipMode = -1;
    int _iBrig = -1;
    int _iShar = -1;
    int _iCont = -1;
    int _iSatu = -1;

    /**
     * @return true if successful
     */
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra_label) {
        boolean bRet = true;
        String strUrl = null;
        String strPost = null;
        boolean bDoBrightnessUrl = false;
        switch (extra_label) {
            case BRIGHTNESS_DECR:
            case BRIGHTNESS_INCR: {
                int iInc = (extra_label == ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR) ? 10 : -10;
                // The TN500 sends its full cached settings with the new brightness. Other models
                // only change the local m_iBrightness.
                if (CAMERA_COMPRO_TN500.equals(getProvider().getCameraMakeModel())) {
                    strUrl = "/cgi-bin/camera/camera_setting.cgi?";
                    strUrl += getTn500GetString(iInc, -1);
                } else {
                    m_iBrightness += iInc;
                    m_iBrightness = Math.max(0, Math.min(100, m_iBrightness));
                    bDoBrightnessUrl = true;
                }
                break;
            }

            case LIGHT_OFF:
            case LIGHT_ON:
            case LIGHT_AUTO: {
                // The light value is 0 for off, 1 for on and 2 for auto. It goes out as ir_control
                // in either the TN500 query or the POST body.
                int iValue = 0;
                if (extra_label == ExtraButtons.EXTRA_LABEL.LIGHT_AUTO) {
                    iValue = 2;
                } else if (extra_label == ExtraButtons.EXTRA_LABEL.LIGHT_ON) {
                    iValue = 1;
                }
                if (CAMERA_COMPRO_TN500.equals(getProvider().getCameraMakeModel())) {
                    strUrl = "/cgi-bin/camera/camera_setting.cgi?" + getTn500GetString(0, iValue);
                } else {
                    strPost = "ir_control=" + iValue + "\r\n" + getFlipModeAppend();
                }
                break;
            }

            case FOCUS_DECR:
                strUrl = "/cgi-bin/view/cammove.cgi?move=nFocus";
                break;
            case FOCUS_INCR:
                strUrl = "/cgi-bin/view/cammove.cgi?move=fFocus";
                break;
            case PATROL:
                strUrl = "/cgi-bin/view/cammove.cgi?move=patrol";
                break;
        }
        // Brightness is checked first because its URL is built here with the root, while strUrl
        // from the switch is a relative path.
        if (bDoBrightnessUrl) {
            strUrl = m_strUrlRoot + "/cgi-bin/view/bright.cgi?b=" + m_iBrightness;
            if (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) == null) {
                bRet = false;
            }
        } else if (strUrl != null) {
            if (WebCamUtils.loadWebCamTextManual(m_strUrlRoot + strUrl, getUsername(), getPassword(), 15000) == null) {
                bRet = false;
            }
        } else if (strPost != null) {
            if (WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/cgi-bin/camera/camera_setting.cgi", getUsername(), getPassword(), 15000, strPost) == null) {
                bRet = false;
            }
        } else {
            bRet = false;
        }
        return bRet;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // Returns true because getBitmap handles background calls differently: they always use
        // stream 1 over HTTP.
        return true;
    }


}
