/*
 * Drives Reolink cameras and NVRs through their JSON API at /cgi-bin/api.cgi. A login token is
 * fetched once per host and cached in HostInfo. The token is used to look up the RTSP port when no
 * override is set, and to send PTZ, preset and IR-light commands. A failed port lookup or command
 * calls HostInfo.close for the root URL. Frames come from the inherited RTSP-over-TCP path, with a
 * snapshot CGI used first for background requests and as a fallback otherwise. The NVR model reads
 * a channel and stream from the Ch.# field. The other models read only a stream number.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraReolinkC2 extends CameraStubRtspManualOverTcp {
    public static final String CAMERA_REOLINK_C2 = "Reolink C2";
    public static final String CAMERA_REOLINK_RLC422 = "Reolink RLC-422";
    public static final String CAMERA_REOLINK_RLK8 = "Reolink RLK NVR";

    static final int CAPABILITIES = 37149;
    /**
     * Filled with the zero-based channel and the URL-encoded username and password, so the
     * credentials travel in the query string.
     */
    static final String URL_PATH_IMAGE = "/cgi-bin/api.cgi?cmd=Snap&channel=%1$d&rs=wuuPhkmUCeI9WG7C&user=%2$s&password=%3$s";
    /**
     * Filled with a channel string and the stream name "main" or "sub", as in
     * "/h264Preview_01_sub".
     */
    static final String URL_PATH_RTSP = "/h264Preview_%1$s_%2$s";

    /**
     * Index order here is the order getExtraButtonLabel hands out. PATROL_OPTIONS opens the
     * g_extraLabelsPatrol sub-list.
     */
    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
            ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
            ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
            ExtraButtons.EXTRA_LABEL.IRIS_DECR,
            ExtraButtons.EXTRA_LABEL.IRIS_INCR,
            ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
            ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
            ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
    };

    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {
            ExtraButtons.EXTRA_LABEL.PATROL,
            ExtraButtons.EXTRA_LABEL.STOP,
    };

    /**
     * C1 maps to the C2 model name, RLC-420 and RLC-511/522 map to RLC-422, and the RLN NVR maps
     * to the RLK NVR name, which getRtspUrl treats as the multi-channel case.
     */
    static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink C1", CAMERA_REOLINK_C2)
                , new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLC-420", CAMERA_REOLINK_RLC422)
                , new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLC-511/522", CAMERA_REOLINK_RLC422)
                , new CameraProviderInterface.CompatibleMakeModel("Reolink", "Reolink RLN NVR", CAMERA_REOLINK_RLK8)
        };
    }

    /**
     * Single-camera provider: isDvr is false, and there is one port override, named "RTSP".
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field. PTZ may require admin user.";
        }

        @Override
        public boolean isDvr() {
            return false;
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int nIndex) {
            // Every index returns the name "RTSP", which is the key getRtspUrl reads from the port
            // overrides.
            return "RTSP";
        }
    }



    /**
     * NVR provider. It does not override isDvr, so it keeps the base value, and it offers the same
     * single "RTSP" port override.
     */
    public static class CameraProviderDvr extends CameraProviderInterface.ClassStub {
        public CameraProviderDvr(String make, String model) {
            super(make, model, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter 3,2 in Ch.# field for ch.3 and stream 2. PTZ may require admin user.";
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int nIndex) {
            return "RTSP";
        }
    }

    public CameraReolinkC2(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider
                , strUrlRoot
                , strUsername
                , strPassword
        );
    }

    
    /**
     * The token is shared by every instance of this class on the same root URL, and it is fetched
     * under the HostInfo lock. The username and password are JSON-escaped into a Login request. A
     * reply without a token name leaves _strSessionKey null, so the next call tries again.
     */
    String getLoginToken() {
        final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (hostInfo) {
            if (hostInfo._strSessionKey == null) {
                String strHtml = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/cgi-bin/api.cgi?cmd=Login&token=null"
                        , null
                        , null
                        , 15000
                        , String.format("[{\"cmd\":\"Login\",\"action\":0,\"param\":{\"User\":{\"userName\":\"%1$s\",\"password\":\"%2$s\"}}}]", CameraUbiquitiUniFiMicro.escapeJson(getUsername()), CameraUbiquitiUniFiMicro.escapeJson(getPassword()))
                );

                // Text-based parsing that depends on the exact spacing '"Token" : {' and '"name" :
                // "'. A reply formatted any other way yields null.
                String strToken = StringUtils.getValueBetween(strHtml, "\"Token\" : {", "}");
                String strName = StringUtils.getValueBetween(strToken, "\"name\" : \"", "\"");
                if (strName != null) {
                    hostInfo._strSessionKey = strName;
                }
            }
        }
        return hostInfo._strSessionKey;
    }


    Bitmap getSnapshot(boolean bForeground) {
        // Zero-based channel. Going by the provider comment, "3,2" means channel 3, so 2 is sent
        // here.
        int nChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2) - 1;

        int nSampleSize = getScaleState().getScaleDown(bForeground);
        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE
                , nChannel
                , getUsernameUrlEncoded()
                , getPasswordUrlEncoded()
        );

        // The credentials are already in the query, so none are passed to the loader.
        Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, nSampleSize);

        return bmp;
    }



    @Override
    protected String getRtspUrl(int width, int height, boolean bForeground) {
        String channel = null, stream = null;

        // NVR case: stream 1 gives "main" and any other stream gives "sub". The channel is
        // formatted through StringUtils.toStringMinDecimalPlaces with a minimum of 2.
        if (CAMERA_REOLINK_RLK8.equals(getProvider().getCameraMakeModel())) {
            Ptr<Integer> pnStreamNumber = new Ptr<Integer>();
            int nChannel = CameraUtils.getChannelAndStream(m_strCamInstance, pnStreamNumber, 1, 2);
            stream = pnStreamNumber.get() == 1 ? "main" : "sub";
            channel = StringUtils.toStringMinDecimalPlaces(nChannel, 2);
        }
        else {
            // Single cameras read Ch.# as the stream number only, defaulting to 2 ("sub"). "1"
            // picks "main", and the channel is always "01".
            int nCamId = StringUtils.toint(m_strCamInstance, 2);
            stream = nCamId == 1 ? "main" : "sub";
            channel = "01";
        }

        // A non-negative "RTSP" port override skips both the login and the API query.
        int nPort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
        if (nPort < 0) {
            String token = getLoginToken();
            // Without a token, no RTSP URL is built, and the caller gets null.
            if (token == null) {
                return null;
            }

            // Sends four commands in one request, but only "rtspPort" is read from the reply.
            String strHtml = WebCamUtils.postWebCamTextManual(m_strUrlRoot + String.format("/cgi-bin/api.cgi?token=%1$s", token)
                    , null
                    , null
                    , 15000
                    , String.format("[{\"cmd\":\"GetAbility\",\"action\":0,\"param\":{\"User\":{\"userName\":\"%1$s\"}}}" +
                ",{\"cmd\":\"GetNetPort\",\"action\":0,\"param\":{}}" +
                ",{\"cmd\":\"GetDevInfo\",\"action\":0,\"param\":{}}" +
                ",{\"cmd\":\"GetLocalLink\",\"action\":0,\"param\":{}}" +
                 "]", CameraUbiquitiUniFiMicro.escapeJson(getUsername())));

            // Reads the value after '"rtspPort" : ' up to the newline. If it is missing or not
            // numeric, the port is -1, which closes the host info and returns null.
            nPort = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"rtspPort\" : ", "\n"), -1);
            if (nPort < 0) {
                HostInfo.close(m_strUrlRoot);
                return null;
            }
        }

        // The HTTP-style URL gets the preview path, then the chosen port, and is then converted to
        // an RTSP-over-TCP URL.
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, channel, stream);
        strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, nPort);
        String strRtspTcp = convertHttpUrlToRtspTcp(strUrl);
        return strRtspTcp;
    }


    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {

        // Background requests try the snapshot before the RTSP stream. Foreground ones go to the
        // stream first.
        if (!bForeground) {
            Bitmap bmp = getSnapshot(bForeground);
            if (bmp != null) {
                return bmp;
            }
        }

        Bitmap bmp = super.getBitmap(width, height, bForeground);

        // Try to get a snapshot.
        if (bmp == null && !WebCamUtils.isThreadCancelled() && !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
            // The fallback runs only when the stream gave nothing, the thread is not cancelled,
            // and quality is not preferred over speed. For a background request, this is a second
            // snapshot attempt.
            bmp = getSnapshot(bForeground);
        }

        return bmp;
    }

    /**
     * Posts one command with the cached token. If no token is available, String.format writes the
     * text "null" in its place. The result is true only when the reply's rspCode is 200.
     */
    boolean sendCmd(String cmd, int nAction, String json) {
        String token = getLoginToken();

        String strHtml = WebCamUtils.postWebCamTextManual(m_strUrlRoot + String.format("/cgi-bin/api.cgi?cmd=%1$s&token=%2$s", cmd, token)
                , null
                , null
                , 15000
                , String.format("[{\"cmd\":\"%1$s\",\"action\":%2$d,\"param\":%3$s}]", cmd, nAction, json)
        );

        // A missing or unparseable rspCode becomes -1, so it counts as a failure like any code
        // other than 200.
        boolean fResult = StringUtils.toint(StringUtils.getValueBetween(strHtml, "\"rspCode\" : ", "\n"), -1) == 200;
        if (!fResult) {
            HostInfo.close(m_strUrlRoot);
        }

        return fResult;
    }

    @Override
    public boolean gotoPreset(int nPosition) {
        int nChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2) - 1;
        // Moves to the preset whose id is nPosition, at speed 32, on the zero-based channel.
        return sendCmd("PtzCtrl", 0, String.format("{\"channel\":%1$d,\"op\":\"ToPos\",\"speed\":32,\"id\":%2$d}", nChannel, nPosition));
    }


    @Override
    public boolean setPreset(int nPosition) {
        int nChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2) - 1;
        // Stores the current position as preset id nPosition, enabled and named "pos" plus the
        // number, such as "pos3".
        return sendCmd("SetPtzPreset", 0, String.format("{\"PtzPreset\":{\"channel\":%1$d,\"enable\":1,\"id\":%2$d,\"name\":\"pos%3$d\"}}", nChannel, nPosition, nPosition));
    }

    /**
     * All continuous moves (pan, zoom, focus, iris, patrol, stop) go through here at speed 16.
     */
    boolean sendPtzCmd(String strOp) {
        int nChannel = CameraUtils.getChannelAndStream(m_strCamInstance, null, 1, 2) - 1;
        return sendCmd("PtzCtrl", 0, String.format("{\"channel\":%1$d,\"op\":\"%2$s\",\"speed\":16}", nChannel, strOp));
    }

    @Override
    public boolean panKeyDown(PanDirection panDirection) {
        String strOp = null;

        switch (panDirection) {
            case Left:
                strOp = "Left";
                break;
            case Right:
                strOp = "Right";
                break;
            case Up:
                strOp = "Up";
                break;
            case Down:
                strOp = "Down";
                break;
        }

        // A direction that is not listed sends nothing and returns false.
        return strOp != null ? sendPtzCmd(strOp) : false;
    }

    @Override
    public boolean panKeyUp(PanDirection panDirection) {
        // Any key release sends "Stop", whatever the direction was.
        return sendPtzCmd("Stop");
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        String strOp = null;
        switch (zoom) {
            case IN:
                strOp = "ZoomInc";
                break;
            case OUT:
                strOp = "ZoomDec";
                break;
        }

        // A zoom value other than IN or OUT sends nothing and returns false.
        return strOp != null ? sendPtzCmd(strOp) : false;
    }
    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
        return sendPtzCmd("Stop");
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int nIndex) {
        // The index selects from g_extraLabels, so reordering that array changes which button is
        // which.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, nIndex);
    }

    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        // Only PATROL_OPTIONS has a sub-list. Any other label returns null.
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
            return g_extraLabelsPatrol;
        }
        return null;
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraButton) {
        boolean fSuccessful = false;
        // PATROL starts the "Auto" PTZ operation. The two light buttons use the SetIrLights
        // command instead of PtzCtrl. A label that is not listed returns false.
        switch (extraButton) {
            case FOCUS_DECR:
                fSuccessful = sendPtzCmd("FocusDec");
                break;
            case FOCUS_INCR:
                fSuccessful = sendPtzCmd("FocusInc");
                break;
            case IRIS_DECR:
                fSuccessful = sendPtzCmd("IrisDec");
                break;
            case IRIS_INCR:
                fSuccessful = sendPtzCmd("IrisInc");
                break;
            case PATROL:
                fSuccessful = sendPtzCmd("Auto");
                break;
            case STOP:
                fSuccessful = sendPtzCmd("Stop");
                break;
            case LIGHT_AUTO:
                fSuccessful = sendCmd("SetIrLights", 0, "{\"IrLights\":{\"state\":\"Auto\"}}");
                break;
            case LIGHT_OFF:
                fSuccessful = sendCmd("SetIrLights", 0, "{\"IrLights\":{\"state\":\"Off\"}}");
                break;
        }
        return fSuccessful;
    }


    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraButton) {
        boolean fSuccessful = false;
        // Only focus and iris keep moving while held, so only they send "Stop" on release. The
        // other buttons return false without a request.
        switch (extraButton) {
            case FOCUS_DECR:
            case FOCUS_INCR:
            case IRIS_DECR:
            case IRIS_INCR:
                fSuccessful = sendPtzCmd("Stop");
                break;
        }
        return fSuccessful;
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // True because getBitmap takes different routes for background and foreground requests.
        return true;
    }
}
