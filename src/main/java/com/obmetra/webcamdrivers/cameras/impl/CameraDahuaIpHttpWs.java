/*
 * Driver for Dahua-style cameras that streams RTSP over a websocket path, grabs background
 * snapshots over HTTP, and drives PTZ, presets, relay, motion detection and IR light through
 * cgi-bin requests. getRtspUrl returns the websocket URL and tells the parent which plain RTSP
 * path to DESCRIBE. getBitmap tries a snapshot first and falls back to a frame from the stream. IR
 * light control needs an RPC2 session whose headers are kept per host in HostInfo. loginRpc2
 * creates those headers and logoutRpc2 clears them, and logout calls logoutRpc2 before the
 * parent's logout. The cgi-bin calls count as success only when the reply text starts with "OK".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraDahuaIpHttpWs extends CameraStubRtspManualOverWebSocket
{
    public static final String CAMERA_AMCREST_CAMERA_WS = "Amcrest Camera HTTP/WS";
    /**
     * %1$d takes the 0-based stream index computed in getRtspUrl.
     */
    final static String URL_PATH_RTSP = "/cam/realmonitor?channel=1&subtype=%1$d";
    final static String URL_PATH_WS = "/rtspoverwebsocket";
    final static String URL_PATH_IMAGE = "_.-*xToploVzcIGUENETpAAwIOCCcHHxhBGzMG";
    static final int CAPABILITIES = 54045;


    /**
     * %1$s is the lighting mode ("Auto" or "Off", from turnIrLights) and %2$s is the session id,
     * inserted without quotes. Correction, angle, light and sensitivity go out as the same fixed
     * values on every request.
     */
    final static String CMD_IR_LIGHT =
            "{\"method\":\"configManager.setTemporaryConfig\"," +
                    "\"params\":{" +
                    "\"name\":\"Lighting\"," +
                    "\"table\":[[{\"Correction\":50,\"MiddleLight\":[{\"Angle\":50,\"Light\":50}],\"Mode\":\"%1$s\",\"Sensitive\":3}]]," +
                    "\"options\":[]},\"id\":242,\"session\":%2$s}"
                    ;

    public CameraDahuaIpHttpWs(CameraProviderInterface cameraProvider, String controlHostUrl, String username, String password)
    {
        super(cameraProvider, controlHostUrl, username, password);
        // Tunes inherited streaming settings for this camera type before any stream is opened.
        _iImageBufferKiloBytes = 500;
        _iPacketsBeforeGivingUpOnVideo = 200;
        _bKeepConnectionUntilLogout=true;
    }

    @Override
    public void setBitOptions(final long bitOptions)
    {
        super.setBitOptions(bitOptions);
        // PREFER_QUALITY_OVER_SPEED turns the snapshot URL off, so getBitmap then only takes frames from the
        // stream.
        _bTrySnapshot = !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
    }



    /**
     * Ignores the size and foreground arguments and always returns m_strUrlRoot +
     * "/rtspoverwebsocket". m_strCamInstance "2" gives subtype 1 and the DESCRIBE path
     * "/cam/realmonitor?channel=1&subtype=1". An empty or non-numeric instance falls back to
     * toint's default of 1, which gives subtype 0.
     */
    protected String getRtspUrl(int maxWidth, int maxHeight, boolean bForeground)
    {
        String strRtspUrl = m_strUrlRoot+URL_PATH_WS;
        int iSubType = StringUtils.toint(m_strCamInstance, 1)-1;
        String strPath = String.format(URL_PATH_RTSP, iSubType);

        // the stream is requested over the websocket path, describing the regular rtsp path
        setForceDescribePath(CameraStubRtspManualOverTcp.convertHttpUrlToRtspTcp(m_strUrlRoot+strPath));
        
        return strRtspUrl;
    }

    /**
     * Set only in setBitOptions; until that runs it holds Java's default of false, so no snapshot
     * is tried.
     */
    boolean _bTrySnapshot;
    /**
     * Only background requests may try an HTTP snapshot. Foreground requests always go to the
     * parent's stream frame, which is why isBackgroundForegroundBitmapMethodsDifferent returns
     * true.
     */
    public Bitmap getBitmap(int maxWidth, int maxHeight, boolean bForeground)
    {
        Bitmap bmp = null;

        // try a proper snapshot rather than grabbing iframe from stream.
        if (!bForeground && _bTrySnapshot) {
            lostFocus();    // close other connections

            // The snapshot path is kept encoded and run through decodeVar on each call.
            String strUrl = m_strUrlRoot+ EncodingUtils.decodeVar(URL_PATH_IMAGE);
            int iScaleDown = getScaleState().getScaleDown(bForeground);
            bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        }

        // A null bitmap means a foreground request, a disabled snapshot or a failed load, and each
        // case falls back to a frame from the stream.
        if (bmp == null) {
            bmp = super.getBitmap(maxWidth, maxHeight, bForeground);
        }
        return bmp;
    }

    @Override
    public void logout()
    {
        // The RPC2 session is released first, while the parent's connection state is still in
        // place.
        logoutRpc2();
        super.logout();
    }

    /**
     * Reuses headers already cached in this host's HostInfo. If there are none, it tries
     * postLogin2 and then postLogin, keeping the first non-null result. It returns whether headers
     * exist afterwards. The lookup uses the URL root and the class, so calls that share both also
     * share one session.
     */
    boolean loginRpc2()
    {
        boolean bRet;
        HostInfo hiHost = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (hiHost._headers == null) {
            hiHost._headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin2(m_strUrlRoot, getUsername(), getPassword());
        }
        if (hiHost._headers == null) {
            hiHost._headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin(m_strUrlRoot, getUsername(), getPassword());
        }
        bRet = (hiHost._headers != null);

        return bRet;
    }

    /**
     * Posts a logout only when headers are cached, then clears them so the next loginRpc2 starts a
     * new login. If postLogout throws, the headers are not cleared.
     */
    void logoutRpc2()
    {
        HostInfo hiHost = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (hiHost._headers != null) {
            try {
                // The flag is set only around the logout post. The finally block resets it even if
                // the post throws.
                WebCamUtils.setIgnoreThreadCancelled(true);
                CameraDahuaDvrRtsp.WebService30Helper.postLogout(m_strUrlRoot, hiHost._headers);
            }
            finally {
                WebCamUtils.setIgnoreThreadCancelled(false);
            }
            hiHost._headers = null;
        }
    }

    /**
     * Preset 3 sends "...code=GotoPreset&arg1=0&arg2=3&arg3=0". The result is true only if the
     * reply starts with "OK".
     */
    public boolean gotoPreset(int iPresetNum)
    {
        boolean bRet = false;
        String strUrl = m_strUrlRoot+String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=GotoPreset&arg1=0&arg2=%1$d&arg3=0", iPresetNum);
        String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        bRet = StringUtils.startsWith(strRes, "OK");
        return bRet;
    }

    public boolean setPreset(int iPresetNum)
    {
        boolean bRet = false;
        String strUrl = m_strUrlRoot+String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=SetPreset&arg1=0&arg2=%1$d&arg3=0", iPresetNum);
        String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        bRet = StringUtils.startsWith(strRes, "OK");
        return bRet;
    }

    /**
     * Sends a start PTZ request for the given direction. Any direction without a case leaves
     * strUrl null, so no request is sent and the method returns false.
     */
    public boolean panKeyDown(PanDirection panDir)
    {
        String strUrl = null;
        switch (panDir) {
            case Left:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=Left&arg1=0&arg2=1&arg3=0";
                break;
            case Right:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=Right&arg1=0&arg2=1&arg3=0";
                break;
            case Up:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=Up&arg1=0&arg2=1&arg3=0";
                break;
            case Down:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=Down&arg1=0&arg2=1&arg3=0";
                break;
        }

        boolean bRet = false;
        if (strUrl != null) {
            String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bRet = StringUtils.startsWith(strRes, "OK");
        }

        return bRet;
    }

    public boolean panKeyUp(PanDirection panDir)
    {
        boolean bRet = false;
        String strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=stop&channel=0&code=Left&arg1=0&arg2=1&arg3=0";
        String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        bRet = StringUtils.startsWith(strRes, "OK");
        return bRet;
    }

    /**
     * IN maps to ZoomTele and OUT to ZoomWide. Any other value sends nothing and returns false.
     */
    public boolean zoomKeyDown(CameraInterface.ZOOM zoomDir)
    {
        String strUrl = null;
        switch (zoomDir) {
            case IN:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=ZoomTele&arg1=0&arg2=1&arg3=0";
                break;
            case OUT:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=ZoomWide&arg1=0&arg2=1&arg3=0";
                break;
        }

        boolean bRet = false;
        if (strUrl != null) {
            String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bRet = StringUtils.startsWith(strRes, "OK");
        }

        return bRet;
    }

    public boolean zoomKeyUp(CameraInterface.ZOOM zoomDir)
    {
        boolean bRet = false;
        String strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=stop&channel=0&code=ZoomTele&arg1=0&arg2=1&arg3=0";
        String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        bRet = StringUtils.startsWith(strRes, "OK");
        return bRet;
    }

    public boolean setRelay(int iNum, boolean bSet)
    {
        boolean bRet = false;
        // bSet true writes AlarmOut[0].Mode=1 and false writes Mode=0. The port name is always set
        // to port1.
        String strUrl = m_strUrlRoot+String.format("/cgi-bin/configManager.cgi?action=setConfig&AlarmOut[0].Mode=%1$d&AlarmOut[0].Name=port1", bSet ? 1 : 0 );
        String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        bRet = StringUtils.startsWith(strRes, "OK");
        return bRet;
    }

    /**
     * Switches the IR light to Auto (on) or Off over RPC2. It first needs a session, then succeeds
     * only if the reply contains "result":true. For example, bOn true with session 123 sends
     * ..."Mode":"Auto"...,"session":123}.
     */
    boolean turnIrLights(final boolean bOn)
    {
        boolean bRet = false;

        if (!loginRpc2()) {
            return false;
        }

        // loginRpc2 has just returned true, so the cached headers were non-null when it checked.
        HostInfo hiHost = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        final String strTurn = bOn ? "Auto" : "Off";
        final String strSession = CameraDahuaDvrRtsp.WebService30Helper.getSessionId(hiHost._headers);
        final String strReq = String.format(CMD_IR_LIGHT, strTurn, strSession);
        String strResp = CameraDahuaDvrRtsp.WebService30Helper.postRpc2(m_strUrlRoot, hiHost._headers, strReq);
        bRet = StringUtils.contains(strResp, "\"result\":true");

        // Clearing the session on any failure makes the next call log in again instead of reusing
        // headers the camera rejected.
        if (!bRet) {
            // expire logins
            logoutRpc2();
        }

        return bRet;
    }

    /**
     * Top-level extra buttons, looked up by index. The three *_OPTIONS entries open the sub-lists
     * that getExtraButtonList returns.
     */
    static final EXTRA_LABEL[] g_extraLabels = {
            EXTRA_LABEL.FOCUS_DECR, EXTRA_LABEL.FOCUS_INCR, EXTRA_LABEL.IRIS_DECR, EXTRA_LABEL.IRIS_INCR,
            EXTRA_LABEL.PATROL_OPTIONS, EXTRA_LABEL.LIGHT_OPTIONS,
            EXTRA_LABEL.MOTION_OPTIONS,
    };

    static final EXTRA_LABEL[] g_extraLabelsPatrol = {
            EXTRA_LABEL.PAN_HORZ, EXTRA_LABEL.PATROL, EXTRA_LABEL.STOP,
    };

    public EXTRA_LABEL getExtraButtonLabel(int iButtonIndex)
    {
        return ExtraButtons.getExtraButtonLabel( g_extraLabels, iButtonIndex);
    }

    /**
     * Matches the label text to a sub-list. An unknown label gives null, and so does a null
     * strLabel, since equals(null) is false.
     */
    public EXTRA_LABEL[] getExtraButtonList(String strLabel)
    {
        EXTRA_LABEL[] res;

        if (EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
            res = g_extraLabelsPatrol;
        }
        else if (EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
            res = ExtraButtons.g_extraLabelsLight;
        }
        else if (EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel)) {
            res = ExtraButtons.g_extraLabelsMotion;
        }
        else {
            res = null;
        }

        return res;
    }

    /**
     * Most buttons map to one cgi-bin start request. PATROL and STOP choose Amcrest tour commands
     * or auto-scan/auto-pan commands from the make/model string. The light buttons go through RPC2
     * instead, and the motion buttons write MotionDetect[0].Enable.
     */
    public boolean extraButtonKeyDown(EXTRA_LABEL btn)
    {
        String strUrl = null;
        boolean bRet = false;
        String strModelMake = getProvider().getCameraMakeModel();

        switch (btn) {
            case FOCUS_INCR:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=FocusFar&arg1=0&arg2=1&arg3=0";
                break;
            case FOCUS_DECR:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=FocusNear&arg1=0&arg2=1&arg3=0";
                break;
            case IRIS_INCR:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=IrisLarge&arg1=0&arg2=1&arg3=0";
                break;
            case IRIS_DECR:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=IrisSmall&arg1=0&arg2=1&arg3=0";
                break;

            case PAN_HORZ:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=AutoPanOn&arg1=0&arg2=0&arg3=0";
                break;
            case PATROL:
                // The trailing space matters: "Amcrest Camera HTTP/WS" matches, but a name like
                // "AmcrestX" would not.
                if (strModelMake.startsWith("Amcrest ")) {
                    strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=StartTour&arg1=1&arg2=0&arg3=0";
                }
                else {
                    strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=AutoScanOn&arg1=0&arg2=0&arg3=0";
                }
                break;
            case STOP:
                if (strModelMake.startsWith("Amcrest ")) {
                    strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=start&channel=0&code=StopTour&arg1=1&arg2=1&arg3=0";
                }
                else {
                    strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=stop&channel=0&code=AutoPanOn&arg1=0&arg2=0&arg3=0";
                }
                break;

            case LIGHT_ON:
            case LIGHT_OFF:
            {
                boolean bOn = (btn == EXTRA_LABEL.LIGHT_ON);
                // strUrl stays null here, so the check below leaves turnIrLights' result in bRet.
                bRet = turnIrLights(bOn);
                break;
            }

            case MOTION_ON:
            case MOTION_OFF:
            {
                boolean bOn = EXTRA_LABEL.MOTION_ON.equals(btn);
                strUrl = m_strUrlRoot+String.format("/cgi-bin/configManager.cgi?action=setConfig&MotionDetect[0].Enable=%1$s", bOn ? "true" : "false" );
                break;
            }
        }

        // Buttons with no case leave strUrl null and return false, apart from the light buttons
        // handled above.
        if (strUrl != null) {
            String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bRet = StringUtils.startsWith(strRes, "OK");
        }

        return bRet;
    }

    /**
     * Only focus and iris send a stop request when the key is released. Every other button sends
     * nothing and returns false.
     */
    public boolean extraButtonKeyUp(EXTRA_LABEL btn)
    {
        String strUrl = null;
        boolean bRet = false;

        switch (btn) {
            case FOCUS_INCR:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=stop&channel=0&code=FocusFar&arg1=0&arg2=1&arg3=0";
                break;
            case FOCUS_DECR:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=stop&channel=0&code=FocusNear&arg1=0&arg2=1&arg3=0";
                break;
            case IRIS_INCR:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=stop&channel=0&code=IrisLarge&arg1=0&arg2=1&arg3=0";
                break;
            case IRIS_DECR:
                strUrl = m_strUrlRoot+"/cgi-bin/ptz.cgi?action=stop&channel=0&code=IrisSmall&arg1=0&arg2=1&arg3=0";
                break;
        }

        if (strUrl != null) {
            String strRes = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bRet = StringUtils.startsWith(strRes, "OK");
        }

        return bRet;
    }


    @Override
    public AudioStub createAudio()
    {
        // The recording delegate is built on the first call and reused after that, before the
        // parent creates the audio object.
        if (_recordOnlyDelegate == null) {
            String strUrl = m_strUrlRoot+"/cgi-bin/audio.cgi?action=postAudio&httptype=singlepart&channel=1";
            _recordOnlyDelegate = new AudioDahuaAmcrest.RecordPart(strUrl, getUsername(), getPassword());
        }

        return super.createAudio();
    }

    public boolean isBackgroundForegroundBitmapMethodsDifferent()
    {
        return true;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model)
        {
            super(make, model, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return "Enter stream number in Ch.# field.";
        }

        public boolean isDvr()
        {
            return false;
        }
    }

}
