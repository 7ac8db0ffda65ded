/*
 * Driver that serves frames over MJPEG by default and switches to the inherited RTSP path for
 * foreground requests when Ch.# is above 1. For RTSP, Ch.# 2 uses the HTTP ASF stream and higher
 * numbers use /rtsp_liveN. Pan, presets, patrol and light are plain GET commands to
 * /media/?action=cmd with a code and a value. Motion detection is changed by reading the alarm
 * settings page and posting them back with only the motion flag changed. getBitmap sets
 * _strRealUrlRoot and _iCamInstance on first use, and the URL builders, PTZ calls and createAudio
 * read those fields, so getBitmap has to run first. playbackFailed sets a per-host flag that moves
 * later audio onto the ASF stream.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraTenvisJpt3815w2013 extends CameraStubRtsp implements CameraStubMjpeg.PathProvider {
    static final String TAG = "CameraTenvisJpt3815w2013";

    public static final String CAMERA_TENVIS_JPT3815W_2013 = "Tenvis JPT3815W 2013";
    public static final String CAMERA_MUSTCAM_H80x = "Mustcam H80x";

    /**
     * The value stays -1 until getBitmap reads Ch.# (default 1), and it is then cached for the
     * life of the object. Before that, createAudio sees -1 and does not take the Ch.# 2 branch.
     */
    int _iCamInstance = -1;

    static final String URL_PATH_MJPEG = "/media/?action=stream";

    /**
     * This field is null until getBitmap resolves any HTTP 302 redirect of m_strUrlRoot.
     */
    String _strRealUrlRoot;

    /**
     * All three entries map to CAMERA_TENVIS_JPT3815W_2013.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("OmniVision", "OmniVision OV9712", CAMERA_TENVIS_JPT3815W_2013),
                new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "Spy Module CM332C", CAMERA_TENVIS_JPT3815W_2013),
                new CameraProviderInterface.CompatibleMakeModel("FREDI", "FREDI Mini WLAN Kamera", CAMERA_TENVIS_JPT3815W_2013),
        };
    }

    static final int CAPABILITIES = 53277;

    /**
     * The top-level extra buttons open three submenus, and the patrol submenu lists
     * g_extraLabelsPatrol.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS, ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS};
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PAN_VERT, ExtraButtons.EXTRA_LABEL.STOP};

    public CameraTenvisJpt3815w2013(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Ch.# 2 reads the ASF stream over HTTP with the credentials added to the URL. Any other value
     * uses /rtsp_live followed by Ch.# minus 3, so Ch.# 3 gives /rtsp_live0 and Ch.# 4 gives
     * /rtsp_live1. The RTSP port comes from the "RTSP" port override, falling back to DEFAULT_PORT
     * when that override is missing or not a number.
     */
    @Override
    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
        String strUrl = null;
        String strPort;
        switch (_iCamInstance) {
            case 2: {
                strUrl = _strRealUrlRoot + "/videostream.asf";
                strUrl = addAuthToHttpUrl(strUrl, getUsername(), getPassword());
            }
            break;

            default: {
                final String FMT = "/rtsp_live%1$d";
                strUrl = _strRealUrlRoot + String.format(FMT, _iCamInstance - 3);
                strPort = getPortOverrides().get("RTSP");
                strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, StringUtils.toint(strPort, DEFAULT_PORT));
                strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
            }
            break;
        }
        return strUrl;
    }

    @Override
    public String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
        // No still-image path is offered to the MJPEG stub.
        return null;
    }

    @Override
    public String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
        // The stream path is fixed and ignores the size, bForeground and Ch.#.
        return _strRealUrlRoot + "/media/?action=stream";
    }

    /**
     * The stub is created on the first MJPEG-path call to getBitmap, which is why lostFocus,
     * logout and discard check it for null.
     */
    CameraStubMjpeg _videoDriver;

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        if (_strRealUrlRoot == null)
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);

        if (_strRealUrlRoot == null)
            return null;

        if (_iCamInstance < 0)
            _iCamInstance = StringUtils.toint(m_strCamInstance, 1);

        // Ch.# above 1 goes to the RTSP path only when bForeground is true. Other refreshes still
        // use MJPEG.
        if (bForeground && _iCamInstance > 1)
            return super.getBitmap(iWidth, iHeight, bForeground);

        if (_videoDriver == null) {
            _videoDriver = new CameraStubMjpeg(getProvider(), _strRealUrlRoot, getUsername(), getPassword());
            _videoDriver.setPathProvider(this);
            // Only the Mustcam H80x model has the stub set to close the MJPEG connection when it
            // gets a single image.
            if (CAMERA_MUSTCAM_H80x.equals(getProvider().getCameraMakeModel())) {
                _videoDriver.setCloseMjpegIfSingleImage(true);
            }
        }

        Bitmap bitmap;
        // A non-null frame from getLastFrameFromAudioFfmpeg is returned first, so the MJPEG stub
        // is asked for a frame only when that yields null.
        if ((bitmap = getLastFrameFromAudioFfmpeg()) != null)
            return bitmap;

        return _videoDriver.getBitmap(iWidth, iHeight, bForeground);
    }

    @Override
    public void lostFocus() {
        if (_videoDriver != null)
            _videoDriver.lostFocus();
        super.lostFocus();
    }

    @Override
    public void logout() {
        if (_videoDriver != null)
            _videoDriver.logout();
        super.logout();
    }

    @Override
    public void discard() {
        if (_videoDriver != null)
            _videoDriver.discard();
        super.discard();
    }


    // Moves the camera to preset location iPreset.
    @Override
    public boolean gotoPreset(int iPreset) {
        String strUrl = _strRealUrlRoot + String.format("/media/?action=cmd&code=13&value=%1$d", iPreset);
        // Any non-null response within 15 seconds counts as success, and the response text is not
        // examined.
        boolean bSuccess = null != WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return bSuccess;
    }

    // Sets preset location iPreset to the current position.
    @Override
    public boolean setPreset(int iPreset) {
        String strUrl = _strRealUrlRoot + String.format("/media/?action=cmd&code=11&value=%1$d", iPreset);
        boolean bSuccess = null != WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return bSuccess;
    }

    /**
     * A press sends code 2 and a release sends code 3, and the direction picks the value: Up 1,
     * Down 2, Right 3, Left 4. Pressing Left, for example, sends code=2&value=4. Any other
     * direction builds no URL, sends nothing and returns false.
     */
    boolean internalPanKey(PanDirection panDirection, boolean bDown) {
        String strUrl = null;

        boolean bSuccess = false;
        int iCode = bDown ? 2 : 3;

        switch (panDirection) {
            case Left: {
                final String FMT = "/media/?action=cmd&code=%1$d&value=4";
                strUrl = _strRealUrlRoot + String.format(FMT, iCode);
            }
            break;

            case Right: {
                final String FMT = "/media/?action=cmd&code=%1$d&value=3";
                strUrl = _strRealUrlRoot + String.format(FMT, iCode);
            }
            break;

            case Up: {
                final String FMT = "/media/?action=cmd&code=%1$d&value=1";
                strUrl = _strRealUrlRoot + String.format(FMT, iCode);
            }
            break;

            case Down: {
                final String FMT = "/media/?action=cmd&code=%1$d&value=2";
                strUrl = _strRealUrlRoot + String.format(FMT, iCode);
            }
            break;

            default:
                break;
        }

        if (strUrl != null) {
            bSuccess = null != WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        }

        return bSuccess;
    }

    @Override
    public boolean panKeyDown(PanDirection panDirection) {
        return internalPanKey(panDirection, true);
    }

    @Override
    public boolean panKeyUp(PanDirection panDirection) {
        return internalPanKey(panDirection, false);
    }

    @Override
    public AudioStub createAudio() {
        // Ch.# 2 uses the inherited RTSP audio, which the cached _iCamInstance selects only after
        // getBitmap has run.
        if (_iCamInstance == 2) {
            return super.createAudio();
        } else {
            AudioStub audio;
            // The flag is looked up by URL root and driver class, the same key that playbackFailed
            // writes.
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            // Once playbackFailed has marked this host, or with PREFER_QUALITY_OVER_SPEED, audio comes from the
            // ASF stream with video retrieval enabled.
            if (hostInfo._miscData != null || isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
                final String AUDIO_PATH = "/videostream.asf";
                String strUrl = _strRealUrlRoot + AUDIO_PATH;
                AudioFfmpeg audioFfmpeg = new AudioFfmpeg(strUrl, getUsername(), getPassword());
                audioFfmpeg.setRetrieveVideo(true);
                audio = audioFfmpeg;
            } else {
                // Otherwise audio comes from AudioFoscamIpcamSeries at the resolved root.
                audio = new AudioFoscamIpcamSeries(_strRealUrlRoot, getUsername(), getPassword());
            }
            return audio;
        }
    }

    @Override
    public void playbackFailed() {
        super.playbackFailed();
        // The flag is set only once, to TRUE, on the HostInfo for this root and class. From then
        // on, createAudio for that host takes the ASF branch.
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (hostInfo._miscData == null) {
            hostInfo._miscData = Boolean.TRUE;
        }

    }

    /**
     * This reads /alarm_cfg.asp and takes mv_det from its script. If mv_det is missing or not a
     * number, the parse gives -1 and the method returns false without writing anything. If the
     * camera is already in the requested state, it returns true without writing. Otherwise it
     * posts every other alarm setting back with the values read from the page, so only the motion
     * flag changes.
     */
    static boolean turnMotionDetectionOnOff(String strUrlRoot, String strUserName, String strPassword, boolean bTurnOn) {
        String strUrl = strUrlRoot + "/alarm_cfg.asp";
        String strWebPage = WebCamUtils.loadWebCamTextManual(strUrl, strUserName, strPassword, 15000);
        int iTmp = StringUtils.toint(StringUtils.getValueBetween(strWebPage, "var mv_det =", ";"), -1);

        if (iTmp < 0) {
            return false;
        }
        // mv_det of 2 means motion detection is on
        if (bTurnOn == (iTmp == 2))
            return true;
        // The flag posted to chkmove_det is 2 to turn detection on and 0 to turn it off.
        iTmp = bTurnOn ? 2 : 0;

        String strSensitivity = StringUtils.getValueBetween(strWebPage, "var mvdet_lev_cur = ", ";");

        String strEmail = StringUtils.getValueBetween(strWebPage, "name=\"alm_email\"", ">");
        // The checkbox state is reduced to "on" when its tag contains "checked" and to "off"
        // otherwise.
        strEmail = strEmail.contains("checked") ? "on" : "off";

        String strPtzPos = StringUtils.getValueBetween(strWebPage, "<select name=\"almptz_pos\"", "</select>");
        int iPtzIndex = strPtzPos.indexOf("selected");
        // The preset value is looked for in the 12 chars just before the first "selected" in the
        // select list. For <option value="3" selected>, that window is `n value="3" `, which
        // yields 3. Without any "selected", the value is empty.
        strPtzPos = iPtzIndex < 0 ? "" : StringUtils.getValueBetween(strPtzPos.substring(Math.max(0, iPtzIndex - 12), iPtzIndex), "value=\"", "\"");

        String strAlmInterval = StringUtils.getValueBetween(strWebPage, "name=\"alm_interval\"", ">");
        strAlmInterval = StringUtils.getValueBetween(strAlmInterval, "value=\"", "\"");
        // An empty interval falls back to "15".
        strAlmInterval = StringUtils.isEmpty(strAlmInterval) ? "15" : strAlmInterval;

        String strSchValueDefault = StringUtils.getValueBetween(strWebPage, "var alm_sch_vlu ='", "'");

        final String FMT = "/goform/formSetAlarmCfg?chkmove_det=%1$d" +
                "&mvdet_level=%2$s" +
                "&alm_email=%3$s" +
                "&almptz_pos=%4$s" +
                "&alm_interval=%5$s" +
                "&sch_value=%6$s";
        strUrl = strUrlRoot + String.format(FMT, iTmp, strSensitivity, strEmail, strPtzPos, strAlmInterval, strSchValueDefault);
        strWebPage = WebCamUtils.loadWebCamTextManual(strUrl, strUserName, strPassword, 15000);
        // Any non-null response counts as success.
        boolean bSuccess = strWebPage != null;
        return bSuccess;
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
        // The index selects one of the three top-level submenu labels in g_extraLabels.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
    }

    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        // Labels outside the three submenus return null.
        ExtraButtons.EXTRA_LABEL[] extraLabels = null;
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
            extraLabels = g_extraLabelsPatrol;
        } else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
            extraLabels = ExtraButtons.g_extraLabelsLight;
        } else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
            extraLabels = ExtraButtons.g_extraLabelsMotion;
        }
        return extraLabels;
    }

    /**
     * PAN_HORZ and PAN_VERT start patrol with code 2 and values 9 and 10. STOP sends code 3 for
     * both values, the same press and release codes that internalPanKey uses. LIGHT_ON sends code
     * 16 with value 3, and LIGHT_OFF sends value 4. The motion buttons return the result of
     * turnMotionDetectionOnOff directly. Unlisted labels send nothing and return false.
     */
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
        String strUrl = null, strUrl2 = null;
        boolean bSuccess = false;

        switch (label) {
            case PAN_HORZ: {
                strUrl = _strRealUrlRoot + "/media/?action=cmd&code=2&value=9";
            }
            break;

            case PAN_VERT: {
                strUrl = _strRealUrlRoot + "/media/?action=cmd&code=2&value=10";
            }
            break;

            case STOP: {
                strUrl = _strRealUrlRoot + "/media/?action=cmd&code=3&value=9";
                strUrl2 = _strRealUrlRoot + "/media/?action=cmd&code=3&value=10";
            }
            break;

            case LIGHT_ON:
            case LIGHT_OFF: {
                boolean bTurnOn = label == ExtraButtons.EXTRA_LABEL.LIGHT_ON;
                int iTmp = bTurnOn ? 3 : 4;
                strUrl = _strRealUrlRoot + String.format("/media/?action=cmd&code=16&value=%1$d", iTmp);
            }
            break;

            case MOTION_ON:
            case MOTION_OFF: {
                boolean bTurnOn = label == ExtraButtons.EXTRA_LABEL.MOTION_ON ? true : false;
                return turnMotionDetectionOnOff(_strRealUrlRoot, getUsername(), getPassword(), bTurnOn);
            }

            default:
                break;
        }

        if (strUrl != null) {
            bSuccess = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
            if (strUrl2 != null)
                bSuccess = WebCamUtils.loadWebCamTextManual(strUrl2, getUsername(), getPassword(), 15000) != null;
        }

        return bSuccess;
    }

    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // This parses m_strCamInstance on each call instead of using the cached _iCamInstance, and
        // it is true only when Ch.# is 2.
        return StringUtils.toint(m_strCamInstance, 1) == 2;
    }


    /**
     * The one port override is named "RTSP", which is the key that getRtspUrl reads from
     * getPortOverrides().
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        public String getComment() {
            return "Enter stream number in Ch.# field.";
        }

        public boolean isDvr() {
            return false;
        }

        public int getPortOverrideCount() {
            return 1;
        }

        public String getPortOverrideName(int iIndex) {
            return "RTSP";
        }
    }
}
