/*
 * Drives a family of network cameras through HTTP CGI requests and RTSP, extending CameraStubRtsp.
 * getBitmap decides once whether to use a discovered RTSP port, may try an HTTP snapshot for
 * background frames, and then falls back to the parent's getBitmap. If that fails on an https
 * root, it retries with the camera's plain HTTP port, which getRtspUrl then uses. PTZ, preset,
 * relay and extra-button actions each send one CGI GET and succeed when the reply starts with
 * "OK". IR lighting and the RTSP port lookup use an RPC session whose headers sit in the per-host
 * HostInfo; loginRpc2 creates them, and logoutRpc2 (called by logout before the parent's logout)
 * clears them.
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
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraDahuaIpHttp2 extends CameraStubRtsp {
    public static final String CAMERA_AMCREST_IP2M841 = "Amcrest IP2M-841";
    public static final String CAMERA_AMCREST_IP3M_954 = "Amcrest IP3M-954";
    public static final String CAMERA_AMCREST_IPM722 = "Amcrest IPM-722";
    public static final String CAMERA_AMCREST_IPM721 = "Amcrest IPM-721";
    public static final String CAMERA_AMCREST_IP4M1025E = "Amcrest IP4M-1025E";
    public static final String CAMERA_DAHUA_IP_CAM_HTTP_2 = "Dahua Camera HTTP (2)";
    public static final String CAMERA_DAHUA_CAMERA_RTSP_4 = "Dahua Camera RTSP (4)";

    /**
     * Capability bits passed to every CameraProvider built by this class.
     */
    static final int CAPABILITIES = 54045;

    /**
     * Each entry pairs a make and a listed model with one of the model-name constants above as its
     * target, so several models share the settings keyed to a single name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest IP2M-842", CAMERA_AMCREST_IP2M841),
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest IP2M-844", CAMERA_AMCREST_IP2M841),
                new CameraProviderInterface.CompatibleMakeModel("Dahua", "Dahua DH-IPC-A35", CAMERA_AMCREST_IP4M1025E),
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest IP3M-941/3", CAMERA_AMCREST_IP3M_954),
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest IPM-723", "Amcrest IPM-721"),
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest IPM-HX1", "Amcrest IPM-721"),
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest IP8M-2493", "Amcrest IP2M-841"),
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest Camera RTSP", "Dahua Camera RTSP (4)"),
                new CameraProviderInterface.CompatibleMakeModel("Lupus", "Lupus LE203", CAMERA_AMCREST_IP4M1025E),
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest IP2M-858", "Amcrest IP2M-841"),
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest ADC2W", "Dahua Camera RTSP (4)"),
                new CameraProviderInterface.CompatibleMakeModel("Amcrest", "Amcrest IP4M-1051", CAMERA_AMCREST_IP4M1025E),
        };
    }

    /**
     * Besides the fixed comment text, the provider declares one port override, and its name "RTSP"
     * is the key later read through getPortOverrides().get("RTSP").
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCameraMake, String strCameraModel) {
            super(strCameraMake, strCameraModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "PTZ can be slow to start so use presets. Enter stream number in Ch.# field. If using camera's HTTPS, enter RTSP port.";
        }
        @Override
        public boolean isDvr() { return false; }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int ix) {
            // The index is ignored, which matches the single override reported by
            // getPortOverrideCount.
            return "RTSP";
        }
    }

    /**
     * %1$d takes the 0-based stream index from getDefaultStream0Based, so a Ch.# of "2" gives
     * subtype=1; the channel is fixed at 1.
     */
    static final String URL_PATH_RTSP = "/cam/realmonitor?channel=1&subtype=%1$d";

    public CameraDahuaIpHttp2(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        // Sets two base-class fields: a 450 KB image buffer, and keeping the connection open until
        // logout.
        _iImageBufferKiloBytes = 450;
        _bKeepConnectionUntilLogout = true;
    }

    @Override
    public void setBitOptions(long iOptionBits) {
        super.setBitOptions(iOptionBits);
        // PREFER_QUALITY_OVER_SPEED set turns the HTTP snapshot off.
        _bTrySnapshot = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) == false;
    }

    /**
     * Parses the Ch.# text (m_strCamInstance) as a 1-based stream number and subtracts 1. When the
     * text does not parse, the two models checked here default to 2 and all others to 1. For
     * example, an empty field on either of those models gives 2 - 1 = 1, and "1" gives 0. No range
     * check is applied, so "0" yields -1.
     */
    int getDefaultStream0Based() {
        String strCameraMakeModel = getProvider().getCameraMakeModel();
        return StringUtils.toint(m_strCamInstance, (CAMERA_AMCREST_IP2M841.equals(strCameraMakeModel) || CAMERA_AMCREST_IP4M1025E.equals(strCameraMakeModel)) ? 2 : 1) - 1;
    }

    @Override
    protected String getRtspUrl(int iWidth1080pMax, int iHeight1080pMax, boolean bForeground) {
        // In forced-port mode the URL comes from getRtspUrlForRtspPort instead, which returns null
        // when no RTSP port can be found.
        if (_iForceRtspPort > 0) return getRtspUrlForRtspPort(iWidth1080pMax, iHeight1080pMax, bForeground);
        int iStream0Based = getDefaultStream0Based();
        // Runs the codec helper for the same stream index that goes into the URL, using the same
        // credentials.
        CameraDahuaIpRtsp.setH264CodecIfNeeded(m_strUrlRoot, iStream0Based, getUsername(), getPassword());
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iStream0Based);
        strUrl = WebCamUtils.replaceDefaultPort(strUrl, -1);
        if (_iTryRtspOverHttpWithoutSsl == 1 && StringUtils.startsWith(m_strUrlRoot, "https://")) {
            String strWebCapsConfig = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/web_caps/webCapsConfig", getUsername(), getPassword(), 15000);
            String strInnerPort = StringUtils.getValueBetween(strWebCapsConfig, "\"InnerPort\" : ", ",");
            int iHttpPort = StringUtils.toint(strInnerPort, -1);
            if (iHttpPort > 0)
                strUrl = WebCamUtils.changePort(strUrl.replaceFirst("https://", "http://"), iHttpPort);
        }
        // The scheme and port chosen above are handed, with the credentials, to
        // convertHttpUrlToRtsp, which produces the final stream URL.
        strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
        return strUrl;
    }

    @Override
    public Bitmap getBitmap(int iWidth1080pMax, int iHeight1080pMax, boolean bForeground) {
        // Runs only on the first call, since -1 marks "not decided". The RTSP (4) name and the
        // IPM-722 name always use the discovered port. Any other model uses it when the RTSP
        // override parses to 0 or more. Otherwise the mode becomes 0, and it is never decided
        // again for this instance.
        if (_iForceRtspPort < 0) {
            _iForceRtspPort = 0;
            String strCameraMakeModel = getProvider().getCameraMakeModel();
            if (CAMERA_DAHUA_CAMERA_RTSP_4.equals(strCameraMakeModel) ||
                CAMERA_AMCREST_IPM722.equals(strCameraMakeModel)
                ) {
                _iForceRtspPort = 1;
            } else if (StringUtils.toint(getPortOverrides().get("RTSP"), -1) >= 0) {
                _iForceRtspPort = 1; //if user specified then default to using it.
            }
        }
        // The HTTP snapshot is tried only for background frames, only when PREFER_QUALITY_OVER_SPEED is clear,
        // and only for stream 0. IP2M-841 and IP4M-1025E default to stream 1, so they reach it
        // only when Ch.# is 1. If it gives no bitmap, the code falls through to RTSP.
        if (!bForeground && _bTrySnapshot && 0 == getDefaultStream0Based()) {
            lostFocus();
            // The snapshot path is stored encoded and decoded by EncodingUtils.decodeVar at each
            // use.
            String strUrl = m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE);
            // The current scale-down factor is passed to the loader, so the snapshot is reduced
            // the same way the scale state asks for.
            int iScaleDown = getScaleState().getScaleDown(bForeground);
            Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
            // The second path is tried only when the first returned nothing and the thread has not
            // been cancelled.
            if (bitmap == null && !WebCamUtils.isThreadCancelled()) //camera might use alternate URL
               bitmap = WebCamUtils.loadWebCamBitmapManual(m_strUrlRoot + EncodingUtils.decodeVar(URL_PATH_IMAGE2), getUsername(), getPassword(), iScaleDown);
            if (bitmap != null)
               return bitmap;
        }

        // Foreground frames, frames with the snapshot turned off, streams other than 0, and failed
        // snapshots all arrive here.
        Bitmap bitmap = super.getBitmap(iWidth1080pMax, iHeight1080pMax, bForeground);
        // The plain-HTTP retry runs only outside forced-port mode, after an RTSP failure, on an
        // https root, while the flag is -1 and the thread is not cancelled. A failed retry resets
        // the flag to -1, so each later failing frame tries again. After a success the flag stays
        // 1, and getRtspUrl keeps using the inner HTTP port.
        if (_iForceRtspPort < 1 && bitmap == null && _iTryRtspOverHttpWithoutSsl < 0 && StringUtils.startsWith(m_strUrlRoot, "https://") && !WebCamUtils.isThreadCancelled()) {
            _iTryRtspOverHttpWithoutSsl = 1;
            lostFocus();
            bitmap = super.getBitmap(iWidth1080pMax, iHeight1080pMax, bForeground);
            _iTryRtspOverHttpWithoutSsl = (bitmap != null) ? 1 : -1;
        }

        return bitmap;
    }

    @Override
    public void logout() {
        // The RPC session is closed and the shared headers are cleared before the parent's own
        // logout runs.
        logoutRpc2();
        super.logout();
    }

    /** login */
    boolean loginRpc2() {
        // HostInfo is fetched with the URL root and this class, and its cached headers are what
        // turnIrLights and getRtspPortForRtspPort reuse. Existing headers are kept without a new
        // login. postLogin runs only when postLogin2 returned null, and the result is true when
        // either one produced headers.
        HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (info._headers == null) info._headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin2(m_strUrlRoot, getUsername(), getPassword());
        if (info._headers == null) info._headers = CameraDahuaDvrRtsp.WebService30Helper.postLogin(m_strUrlRoot, getUsername(), getPassword());
        return (info._headers != null);
    }

    /** logout command and clear info._headers */
    void logoutRpc2() {
        HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (info._headers != null) {
            try {
                // Lets the logout post go out even on a cancelled thread. The finally block sets
                // the flag back to false, not to any earlier value, even if the post throws.
                WebCamUtils.setIgnoreThreadCancelled(true);
                CameraDahuaDvrRtsp.WebService30Helper.postLogout(m_strUrlRoot, info._headers);
            } finally {
                WebCamUtils.setIgnoreThreadCancelled(false);
            }
            // Reached only when postLogout returns normally; if it throws, the cached headers
            // remain.
            info._headers = null;
        }
    }

    /**
     * The preset number goes in arg2, and the result is true only when the reply text starts with
     * "OK".
     */
    @Override
    public boolean gotoPreset(int iPreset) {
        String strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=GotoPreset&arg1=0&arg2=%1$d&arg3=0", iPreset);
        String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean bRet = StringUtils.startsWith(strRet, "OK");
        return bRet;
    }

    /**
     * Same request shape as gotoPreset, but with code SetPreset, so it stores the current position
     * under the given number.
     */
    @Override
    public boolean setPreset(int iPreset) {
        String strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=SetPreset&arg1=0&arg2=%1$d&arg3=0", iPreset);
        String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean bRet = StringUtils.startsWith(strRet, "OK");
        return bRet;
    }

    /**
     * Sends a continuous start command with speed arg2=1 for the four directions. Any other
     * direction leaves the URL null and returns false without a request. Movement continues until
     * panKeyUp sends its stop.
     */
    @Override
    public boolean panKeyDown(PanDirection ePanDirection) {
        String strUrl = null;
        switch (ePanDirection) {
            case Left:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=Left&arg1=0&arg2=1&arg3=0");
                break;
            case Right:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=Right&arg1=0&arg2=1&arg3=0");
                break;
            case Up:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=Up&arg1=0&arg2=1&arg3=0");
                break;
            case Down:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=Down&arg1=0&arg2=1&arg3=0");
                break;
        }
        boolean bRet = false;
        if (strUrl != null) {
            String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bRet = StringUtils.startsWith(strRet, "OK");
        }
        return bRet;
    }

    /**
     * The stop request names Left whatever the direction was, and a single stop serves all four
     * directions.
     */
    @Override
    public boolean panKeyUp(PanDirection ePanDirection) {
        //all directions generate the same stop command
        String strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=stop&channel=0&code=Left&arg1=0&arg2=1&arg3=0");

        String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean bRet = StringUtils.startsWith(strRet, "OK");
        return bRet;
    }

    /**
     * IN maps to ZoomTele and OUT to ZoomWide. Other values return false without a request.
     */
    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM eZoomDirection) {
        String strUrl = null;
        switch (eZoomDirection) {
            case IN:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=ZoomTele&arg1=0&arg2=1&arg3=0");
                break;
            case OUT:
                strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=ZoomWide&arg1=0&arg2=1&arg3=0");
                break;
        }
        boolean bRet = false;
        if (strUrl != null) {
            String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bRet = StringUtils.startsWith(strRet, "OK");
        }
        return bRet;
    }

    /**
     * As with panning, one stop request with code ZoomTele ends zooming in either direction.
     */
    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM eZoomDirection) {
        //all directions generate the same stop command
        String strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=stop&channel=0&code=ZoomTele&arg1=0&arg2=1&arg3=0");

        String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        boolean bRet = StringUtils.startsWith(strRet, "OK");
        return bRet;
    }

    /**
     * iChannel is not used. The five model names listed drive alarm output 0 through
     * configManager, with Mode 1 for set and 0 for clear. Every other model sends a PTZ AuxOn or
     * AuxOff command instead. Both paths require a reply starting with "OK".
     */
    @Override
    public boolean setRelay(int iChannel, boolean bSet) {
        String strCameraMakeModel = getProvider().getCameraMakeModel();
        boolean bAlarmOutSupported = (CAMERA_AMCREST_IPM721.equals(strCameraMakeModel) || CAMERA_AMCREST_IP2M841.equals(strCameraMakeModel) || CAMERA_AMCREST_IP4M1025E.equals(strCameraMakeModel) || CAMERA_AMCREST_IP3M_954.equals(strCameraMakeModel) || CAMERA_AMCREST_IPM722.equals(strCameraMakeModel));
        if (bAlarmOutSupported) {
            String strUrl = m_strUrlRoot + String.format("/cgi-bin/configManager.cgi?action=setConfig&AlarmOut[0].Mode=%1$d&AlarmOut[0].Name=port1", (bSet ? 1 : 0));
            String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            boolean bRet = StringUtils.startsWith(strRet, "OK");
            return bRet;
        } else {
            String strUrl = m_strUrlRoot + String.format("/cgi-bin/ptz.cgi?action=start&channel=0&code=%1$s&arg1=0&arg2=0&arg3=0", (bSet ? "AuxOn" : "AuxOff"));
            String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            boolean bRet = StringUtils.startsWith(strRet, "OK");
            return bRet;
        }
    }

    /**
     * JSON-RPC template: %1$s is the lighting mode ("Auto" or "Off") and %2$s is the session id,
     * inserted without quotes. The other lighting fields and the request id are fixed.
     */
    final static String CMD_IR_LIGHT = "{\"method\":\"configManager.setTemporaryConfig\",\"params\":{\"name\":\"Lighting\",\"table\":[[{\"Correction\":50,\"MiddleLight\":[{\"Angle\":50,\"Light\":50}],\"Mode\":\"%1$s\",\"Sensitive\":3}]],\"options\":[]},\"id\":242,\"session\":%2$s}";

    /**
     * Reuses or creates the RPC session, builds the request with the session id taken from the
     * cached headers, and posts it to the root URL. Success means the reply contains
     * "result":true. On failure it logs out, so the next call starts with a fresh login. On
     * success the headers stay cached until logout.
     */
    boolean turnIrLights(boolean bOn) {
        if (!loginRpc2()) return false;

        HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        String strUrl = m_strUrlRoot;
        String strIrOnOff = bOn ? "Auto" : "Off";
        String strSession = CameraDahuaDvrRtsp.WebService30Helper.getSessionId(info._headers);
        String strCmd = String.format(CMD_IR_LIGHT, strIrOnOff, strSession);
        String strRet = CameraDahuaDvrRtsp.WebService30Helper.postRpc2(strUrl, info._headers, strCmd);
        boolean bRet = StringUtils.contains(strRet, "\"result\":true");
        if (!bRet)
            logoutRpc2();
        return bRet;
    }

    /**
     * Top-level extra buttons, indexed through getExtraButtonLabel. The three *_OPTIONS entries
     * open the sub-lists returned by getExtraButtonList.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = new ExtraButtons.EXTRA_LABEL[] {
            ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
            ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
            ExtraButtons.EXTRA_LABEL.IRIS_DECR,
            ExtraButtons.EXTRA_LABEL.IRIS_INCR,
            ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
            ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
            ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
    };

    /**
     * Sub-list shown under PATROL_OPTIONS; its labels are handled in extraButtonKeyDown.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = new ExtraButtons.EXTRA_LABEL[] {
            ExtraButtons.EXTRA_LABEL.PAN_HORZ,
            ExtraButtons.EXTRA_LABEL.PATROL,
            ExtraButtons.EXTRA_LABEL.STOP,
    };

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iExtraBtn) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iExtraBtn);
    }

    /**
     * Matches on the parent's label text. The light and motion sub-lists come from ExtraButtons,
     * and any other parent gives null.
     */
    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strParentLabel) {
        return ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strParentLabel) ? g_extraLabelsPatrol :
               ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strParentLabel) ? ExtraButtons.g_extraLabelsLight :
               ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strParentLabel) ? ExtraButtons.g_extraLabelsMotion :
                       null;
    }

    /**
     * Motion labels set MotionDetect[0].Enable. Light labels bypass the CGI request and return the
     * RPC result from turnIrLights. PATROL and STOP send tour commands when the make-model string
     * starts with the brand prefix tested, and scan/pan commands otherwise. Iris and focus start
     * continuous movement that extraButtonKeyUp stops. Unhandled labels return false without a
     * request.
     */
    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
        String strUrl = null;
        String strCameraMakeModel = getProvider().getCameraMakeModel();
        switch (label) {
            case MOTION_ON:
            case MOTION_OFF:
                boolean bOn = ExtraButtons.EXTRA_LABEL.MOTION_ON.equals(label);
                strUrl = m_strUrlRoot + String.format("/cgi-bin/configManager.cgi?action=setConfig&MotionDetect[0].Enable=%1$s", bOn ? "true" : "false");
                break;
            case LIGHT_OFF:
            case LIGHT_ON:
                return turnIrLights(ExtraButtons.EXTRA_LABEL.LIGHT_ON == label);
            case PATROL:
                if (strCameraMakeModel.startsWith("Amcrest ")) {
                    strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=StartTour&arg1=1&arg2=0&arg3=0";
                } else {
                    strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=AutoScanOn&arg1=0&arg2=0&arg3=0";
                }
                break;
            case STOP:
                if (strCameraMakeModel.startsWith("Amcrest ")) {
                    strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=StopTour&arg1=1&arg2=1&arg3=0";
                } else {
                    // For models outside the prefix, STOP sends action=stop with code AutoPanOn,
                    // the same code PAN_HORZ starts.
                    strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=stop&channel=0&code=AutoPanOn&arg1=0&arg2=0&arg3=0";
                }
                break;
            case PAN_HORZ:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=AutoPanOn&arg1=0&arg2=0&arg3=0";
                break;
            case IRIS_INCR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=IrisLarge&arg1=0&arg2=1&arg3=0";
                break;
            case IRIS_DECR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=IrisSmall&arg1=0&arg2=1&arg3=0";
                break;
            case FOCUS_INCR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=FocusFar&arg1=0&arg2=1&arg3=0";
                break;
            case FOCUS_DECR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=start&channel=0&code=FocusNear&arg1=0&arg2=1&arg3=0";
                break;
        }
        boolean bRet = false;
        if (strUrl != null) {
            String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bRet = StringUtils.startsWith(strRet, "OK");
        }
        return bRet;
    }

    /**
     * Only the iris and focus labels have a release action, and each sends the stop form of its
     * start code. All other labels return false without a request.
     */
    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
        String strUrl = null;
        switch (label) {
            case IRIS_INCR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=stop&channel=0&code=IrisLarge&arg1=0&arg2=1&arg3=0";
                break;
            case IRIS_DECR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=stop&channel=0&code=IrisSmall&arg1=0&arg2=1&arg3=0";
                break;
            case FOCUS_INCR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=stop&channel=0&code=FocusFar&arg1=0&arg2=1&arg3=0";
                break;
            case FOCUS_DECR:
                strUrl = m_strUrlRoot + "/cgi-bin/ptz.cgi?action=stop&channel=0&code=FocusNear&arg1=0&arg2=1&arg3=0";
                break;
        }
        boolean bRet = false;
        if (strUrl != null) {
            String strRet = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bRet = StringUtils.startsWith(strRet, "OK");
        }
        return bRet;
    }

    /**
     * Two encoded snapshot paths, decoded at use; getBitmap tries the second one only when the
     * first gives no bitmap.
     */
    static final String URL_PATH_IMAGE = "_.-*bzdqNwTRUKBycRERQFAT0fDQ5LHCsTCxs7AisFFBMHFGEEDBsUAiYYFg==";
    static final String URL_PATH_IMAGE2 = "_.-*xToploVzcIGUENETpAAwIOCCcHHxhBGzMG";

    /** use snapshot if true, avoiding RTSP, applies to stream 1. */
    boolean _bTrySnapshot;

    /**
     * Each call creates a new RecordPart aimed at the audio post URL for channel 1 and replaces
     * the previous _recordPart.
     */
    @Override
    public void recordAudioInitialize(AudioStub audioStub) {
        String url = m_strUrlRoot + "/cgi-bin/audio.cgi?action=postAudio&httptype=singlepart&channel=1";
        _recordPart = new AudioDahuaAmcrest.RecordPart(url, getUsername(), getPassword());
        _recordPart.recordAudioInitialize(audioStub);
    }

    /** -1 not yet decided, 0 use default RTSP url, 1 use the camera's RTSP port. */
    int _iForceRtspPort = -1;
    /**
     * -1 means untried, or the last plain-HTTP retry failed; 1 means getRtspUrl switches an https
     * root to the camera's inner HTTP port. Only getBitmap sets it.
     */
    int _iTryRtspOverHttpWithoutSsl = -1;

    /**
     * The port is cached in HostInfo._iMediaPort, and any positive cached value is returned at
     * once. For the IPM-722 name the port comes from an RPC query, and a positive RTSP override
     * replaces it. A non-positive result logs out and returns -1 without caching. Otherwise the
     * UPnP config is read, and MapTable[0..4] are scanned for the first ServiceName of RTSPService
     * or RTSP. That entry's OuterPort is used, unless a positive override replaces it. For
     * example, MapTable[1].ServiceName=RTSPService with OuterPort=554 gives 554.
     */
    int getRtspPortForRtspPort() {
        HostInfo info = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (info._iMediaPort <= 0 && CAMERA_AMCREST_IPM722.equals(getProvider().getCameraMakeModel())) {
            if (!loginRpc2()) return -1;
            int iRtspPort = CameraDahuaDvrRtsp.WebService30Helper.postGetRtspPort(m_strUrlRoot, info._headers);
            int iOverridePort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
            if (iOverridePort > 0) iRtspPort = iOverridePort;
            if (iRtspPort <= 0) {
                logoutRpc2();
                return -1;
            }
            info._iMediaPort = iRtspPort;
        }
        if (info._iMediaPort <= 0) {
            String strUpnpConfig = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/configManager.cgi?action=getConfig&name=UPnP", getUsername(), getPassword(), 15000);
            if (StringUtils.contains(strUpnpConfig, "ServiceName=RTSPService") ||
                    StringUtils.contains(strUpnpConfig, "ServiceType=RTSPService")) {
                for (int i = 0; i < 5 && info._iMediaPort <= 0; i++) {
                    // Values are read up to "\r", so the lookup depends on the reply using CR line
                    // ends.
                    String strServiceName = StringUtils.getValueBetween(strUpnpConfig, String.format("table.UPnP.MapTable[%1$d].ServiceName=", i), "\r");
                    if (StringUtils.equals(strServiceName, "RTSPService") || StringUtils.equals(strServiceName, "RTSP")) {
                        String strOuterPort = StringUtils.getValueBetween(strUpnpConfig, String.format("table.UPnP.MapTable[%1$d].OuterPort=", i), "\r");
                        int iRtspPort = StringUtils.toint(strOuterPort, -1);
                        int iOverridePort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
                        if (iOverridePort > 0) iRtspPort = iOverridePort;
                        // An OuterPort that does not parse stores -1, so a later call searches
                        // again instead of using the cache.
                        info._iMediaPort = iRtspPort;
                        break;
                    }
                }
            }
        }
        // When nothing matched, the unchanged stored value, which is 0 or less, is returned, and
        // the caller treats it as no port.
        return info._iMediaPort;
    }

    /** simplified version of getRtspUrl() + hostinfo. */
    protected String getRtspUrlForRtspPort(int iWidth1080pMax, int iHeight1080pMax, boolean bForeground) {
        // A port of 0 or less makes getRtspUrl, and so the frame, come back without a URL.
        int iRtspPort = getRtspPortForRtspPort();
        if (iRtspPort <= 0) return null;

        int iStream0Based = getDefaultStream0Based();
        CameraDahuaIpRtsp.setH264CodecIfNeeded(m_strUrlRoot, iStream0Based, getUsername(), getPassword());
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, iStream0Based);
        // Unlike getRtspUrl, the port is set to the discovered RTSP port, not the HTTP one.
        strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iRtspPort);
        strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
        return strUrl;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() { return _iForceRtspPort > 0; }
}
