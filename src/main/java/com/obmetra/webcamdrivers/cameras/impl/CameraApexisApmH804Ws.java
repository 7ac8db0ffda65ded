/*
 * Drives a family of IP cameras over HTTP CGI calls: it supplies snapshot, MJPEG and RTSP video
 * URLs, and sends pan, zoom, preset, focus, iris, relay and motion-alarm commands. The constructor
 * wraps a separate MJPEG stub that calls back into this class for its URLs, and the _bUseMjpeg
 * flag picks which path serves foreground frames and audio. setCamInstance must run before frames
 * or audio are requested, because it is the only place that clears the flag. Each command method
 * builds a decoder_control.cgi style URL with URL-encoded credentials, sends it with a 15 second
 * timeout, and treats any non-null response as success.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Implementing PathProvider lets the wrapped MJPEG stub ask this class for getJpegUrl/getMjpegUrl,
 * and implementing PlaybackUrlCallback lets AudioFfmpeg ask it for getRtspPlaybackUrl.
 */
public class CameraApexisApmH804Ws extends CameraStubRtspManualOverTcp implements CameraStubMjpeg.PathProvider, AudioFfmpeg.PlaybackUrlCallback {

    static final String TAG = "CameraApexisApmH804Ws";

    /**
     * Display make/model strings; zoomKeyDown compares the provider's make/model against
     * CAMERA_SUMMPLE_S610, and several of these constants are the targets in
     * getCompatibleMakeModels.
     */
    public final static String CAMERA_ALLNET_ALL2212 = "Allnet ALL2212";
    public final static String CAMERA_LOFTEK_AEGIS = "Loftek Aegis";
    public final static String CAMERA_APEXIS_APM_H804_WS = "Apexis APM-H804-WS";
    public final static String CAMERA_APEXIS_H_SERIES = "Apexis H Series";
    public final static String CAMERA_APEXIS_AH9063CW = "Apexis AH9063CW";
    public final static String CAMERA_SUMMPLE_S610 = "Sumpple S610";
    public final static String CAMERA_7LINKS_IPC770HD = "7Links IPC-770HD";
    public final static String CAMERA_HOOTOO_HT_IP306 = "HooToo HT-IP306";
    public final static String CAMERA_X10_XX69A = "X10 AirSight XX69A";
    public final static String CAMERA_X10_AIRSIGHT_XX39 = "X10 AirSight XX39";
    public final static String CAMERA_LOGILINK_WC0048 = "Logilink WC0048";


    /**
     * Each entry pairs a manufacturer and model name with one of the constants above, under which
     * that camera is handled.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Sicurezza.pro", "Sicurezza.pro Dvrcamx", CAMERA_HOOTOO_HT_IP306),
                new CameraProviderInterface.CompatibleMakeModel("TMEZON", "TMEZON 720P Onvif", CAMERA_HOOTOO_HT_IP306),
                new CameraProviderInterface.CompatibleMakeModel("Pyle", "Pyle PIPCAM8", CAMERA_ALLNET_ALL2212),
                new CameraProviderInterface.CompatibleMakeModel("Apexis", "Apexis AH8034BW", CAMERA_APEXIS_AH9063CW),
                new CameraProviderInterface.CompatibleMakeModel("Mi Casa Verde", "Mi Casa Verde Vistacam HD", CAMERA_7LINKS_IPC770HD),
        };
    }


    /**
     * Capability bitmask handed unchanged to the provider superclass by CameraProvider's
     * constructor.
     */
    static final int CAPABILITIES = 37663;

    /**
     * Format patterns where %1$s is the URL-encoded user and %2$s the URL-encoded password; the
     * result is appended to m_strUrlRoot.
     */
    static final String URL_PATH_MJPEG = "/cgi-bin/videostream.cgi?user=%1$s&pwd=%2$s";
    static final String URL_PATH_IMAGE = "/cgi-bin/video_snapshot.cgi?user=%1$s&pwd=%2$s";

    /**
     * Built once in the constructor with the same provider and credentials; it serves every frame
     * except foreground frames in RTSP mode.
     */
    CameraStubMjpeg _cameraStubMjpeg;

    /**
     * Starts true and is cleared by setCamInstance when the channel number parses to 1 or more;
     * nothing in this class sets it back to true.
     */
    boolean _bUseMjpeg;


    public CameraApexisApmH804Ws(CameraProviderInterface provider, String strUrl, String strUser, String strPassword) {
        super(provider, strUrl, strUser, strPassword);
        _cameraStubMjpeg = new CameraStubMjpeg(provider, strUrl, strUser, strPassword);
        // Registering this object as path provider makes the stub fetch its stream through
        // getMjpegUrl/getJpegUrl instead of its own default paths.
        _cameraStubMjpeg.setPathProvider(this);
        _bUseMjpeg = true;
    }

    @Override
    public void setCamInstance(String strCamInstance) {
        // A non-numeric or empty instance parses to -1 and "0" parses to 0, so both keep MJPEG;
        // "1" or "2" switch to RTSP. The flag is set before the superclass records the instance.
        if (StringUtils.toint(strCamInstance, -1) >= 1) {
            _bUseMjpeg = false;
        }
        super.setCamInstance(strCamInstance);
    }

    @Override
    public String getJpegUrl(int width, int height, boolean bForeground) {
        return m_strUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    }

    @Override
    public String getMjpegUrl(int width, int height, boolean bForeground) {
        return m_strUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded());
    }

    @Override
    protected String getRtspUrl(int width, int height, boolean bForeground) {
        //find out rtsp port
        int rtspPort = -1;
        // The RTSP port is read from the camera's status page by taking the text between "var
        // ret_rtsp_port=" and ";"; if that text does not parse, the port stays -1.
        String response = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/get_status.cgi", getUsername(), getPassword(), 15000);
        var rtspPortStr = StringUtils.getValueBetween(response, "var ret_rtsp_port=", ";");
        rtspPort = StringUtils.toint(rtspPortStr, -1);


        // A positive user override replaces the discovered port: status 554 with override "8554"
        // gives 8554, while an override of "0" or an unparsable one is ignored.
        int portOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
        if (portOverride > 0) {
            rtspPort = portOverride;
        }

        // With neither a discovered port nor a positive override, no URL is built and null is
        // returned; a discovered port of 0 still passes this check.
        if (rtspPort >= 0) {
            // The channel number is one-based and the path index zero-based: instance "2" requests
            // /live/av1, and an unparsable instance defaults to 1, giving /live/av0.
            int _streamNo = StringUtils.toint(m_strCamInstance, 1);
            String url = m_strUrlRoot + String.format("/live/av%1$d?user=%2$s&passwd=%3$s", _streamNo - 1, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            // The port is applied while the URL is still in http form, before it is converted to
            // the RTSP form.
            url = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, rtspPort);
            url = convertHttpUrlToRtspTcp(url);

            return url;
        }
        return null;
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        Bitmap bm = null;

        // The MJPEG stub serves every frame except when RTSP was selected and a foreground frame
        // is requested; only that case reaches the RTSP superclass.
        if ((_bUseMjpeg) || (!bForeground)) {
            bm = _cameraStubMjpeg.getBitmap(width, height, bForeground);
        }
        else {
            bm = super.getBitmap(width, height, bForeground);
        }

        return bm;
    }

    @Override
    public void lostFocus() {
        // Both the MJPEG stub and the RTSP superclass are told, since either may hold a live
        // stream depending on the mode and foreground state.
        _cameraStubMjpeg.lostFocus();
        super.lostFocus();
    }

    @Override
    public void logout() {
        _cameraStubMjpeg.logout();
        super.logout();
    }



    //---------- CAMERA METHODS ----------------------------------------------------------------------------------------------------------------------------


    //----- PTZ -----

    @Override
    public boolean gotoHomePosition() {
        String strUrl = String.format(m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=11&user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
        String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return (strResponse != null);
    }

    @Override
    public boolean gotoPreset(int nPosition) {
        // Preset numbers are one-based for the caller and zero-based on the camera: nPosition 1
        // sends cmd=0. type=2 recalls a preset, while setPreset sends the same index with type=1.
        String strUrl = String.format(m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=2&cmd=" + (nPosition - 1)  + "&user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
        String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return (strResponse != null);
    }

    @Override
    public boolean setPreset(int nPosition) {
        String strUrl = String.format(m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=1&cmd=" + (nPosition - 1)  + "&user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
        String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return (strResponse != null);
    }

    @Override
    public boolean panKeyDown(PanDirection direction) {
        String strUrl = null;
        // Directions other than the four listed leave strUrl null, so no request is sent and false
        // is returned.
        switch (direction) {
            case Up:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=0&user=%1$s&pwd=%2$s";
                break;
            case Down:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=1&user=%1$s&pwd=%2$s";
                break;
            case Left:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=2&user=%1$s&pwd=%2$s";
                break;
            case Right:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=3&user=%1$s&pwd=%2$s";
                break;
        }
        boolean bSuccess = false;
        if (strUrl != null) {
            strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            // downCmdStart and downCmdEnd(bSuccess) bracket the request so the superclass sees
            // when a key-down command began and whether it succeeded.
            downCmdStart();
            String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bSuccess = (strResponse != null);
            downCmdEnd(bSuccess);
        }
        return bSuccess;
    }

    @Override
    public boolean panKeyUp(PanDirection direction) {
        // upCmdStart(100) runs before the stop request. The same cmd=10 stop is sent whatever the
        // direction, and zoomKeyUp sends it too.
        upCmdStart(100);
        String strUrl = String.format(m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=10&user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
        String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return (strResponse != null);
    }


    //----- ZOOM -----

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM dir) {
        // On this model the zoom directions are swapped before the URL is chosen, so a ZOOM.IN key
        // sends cmd=6 and ZOOM.OUT sends cmd=7.
        if (CAMERA_SUMMPLE_S610.equals(getProvider().getCameraMakeModel())) {
            if (dir == CameraInterface.ZOOM.IN) {
                dir = CameraInterface.ZOOM.OUT;
            }
            else {
                dir = CameraInterface.ZOOM.IN;
            }
        }

        String strUrl = null;
        switch (dir) {
            case IN:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=7&user=%1$s&pwd=%2$s";
                break;
            case OUT:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=6&user=%1$s&pwd=%2$s";
                break;
        }

        boolean bSuccess = false;
        if (strUrl != null) {
            strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            downCmdStart();
            String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bSuccess = (strResponse != null);
            downCmdEnd(bSuccess);
        }
        return bSuccess;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM dir) {
        upCmdStart(100);
        String strUrl = String.format(m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=10&user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
        String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return (strResponse != null);
    }


    @Override
    public boolean setRelay(int nRelay, boolean bOn) {
        // type=3 is the relay command, and the on/off state becomes cmd=1 or cmd=0; nRelay is not
        // part of the URL.
        int value = bOn ? 1 : 0;
        String strUrl = String.format(m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=3&cmd=" + value  + "&user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
        String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        return (strResponse != null);
    }



    //---------- AUDIO METHODS ------------------------------------------------------------------------------------------------------------------------------

    @Override
    public String getRtspPlaybackUrl() {
        // Port discovery and override follow the same rules as getRtspUrl, but the path is always
        // /live/av1 whatever the channel. The conversion here also receives the username and
        // password.
        int rtspPort = -1;
        String response = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/cgi-bin/get_status.cgi", getUsername(), getPassword(), 15000);
        var rtspPortStr = StringUtils.getValueBetween(response, "var ret_rtsp_port=", ";");
        rtspPort = StringUtils.toint(rtspPortStr, -1);


        int portOverride = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
        if (portOverride > 0) {
            rtspPort = portOverride;
        }

        if (rtspPort >= 0) {
            String strUrl = m_strUrlRoot + String.format("/live/av1?user=%1$s&passwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded());
            strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, rtspPort);
            strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

            return strUrl;
        }
        return null;
    }

    @Override
    public AudioStub createAudio() {
        AudioStub audio = null;
        // In MJPEG mode audio comes from AudioFfmpeg, which obtains its stream through
        // getRtspPlaybackUrl; in RTSP mode the superclass builds audio from its own stream.
        if (_bUseMjpeg) {
            audio = new AudioFfmpeg(this, getUsername(), getPassword());
        }
        else {
            audio = super.createAudio();
        }
        return audio;
    }


    //----- EXTRA BUTTONS ------

    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = new ExtraButtons.EXTRA_LABEL[] { ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR, ExtraButtons.EXTRA_LABEL.IRIS_DECR, ExtraButtons.EXTRA_LABEL.IRIS_INCR, ExtraButtons.EXTRA_LABEL.PAN_HORZ, ExtraButtons.EXTRA_LABEL.PAN_VERT, ExtraButtons.EXTRA_LABEL.STOP, ExtraButtons.EXTRA_LABEL.MOTION_OFF, ExtraButtons.EXTRA_LABEL.MOTION_ON };
    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extra) {
        String strUrl = null;
        // strUrl1 is a second request used only by STOP, which sends cmd=19 and then cmd=20.
        String strUrl1 = null;
        switch (extra) {
            case FOCUS_DECR:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=4&user=%1$s&pwd=%2$s";
                break;
            case FOCUS_INCR:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=5&user=%1$s&pwd=%2$s";
                break;
            case IRIS_DECR:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=8&user=%1$s&pwd=%2$s";
                break;
            case IRIS_INCR:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=9&user=%1$s&pwd=%2$s";
                break;
            case PAN_HORZ:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=17&user=%1$s&pwd=%2$s";
                break;
            case PAN_VERT:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=18&user=%1$s&pwd=%2$s";
                break;
            case STOP:
                strUrl = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=19&user=%1$s&pwd=%2$s";
                strUrl1 = m_strUrlRoot + "/cgi-bin/decoder_control.cgi?type=0&cmd=20&user=%1$s&pwd=%2$s";
                break;
            case MOTION_OFF:
            case MOTION_ON:
                // Motion labels first read parameter group type=16. The presence of
                // byMotionSensitive in that response selects the detailed hisi_set_motion_alarm
                // call, and its absence selects the plain set_motion_alarm call.
                String response = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + String.format("/cgi-bin/get_params.cgi?type=16&user=%1$s&pwd=%2$s", getUsernameUrlEncoded(), getPasswordUrlEncoded()), getUsername(), getPassword(), 15000);
                var motionSensitive = StringUtils.getValueBetween(response, "byMotionSensitive=", ";");
                if (StringUtils.isEmpty(motionSensitive) == false) {
                    // keep the camera's current motion alarm settings, only toggle enable
                    var timeout = StringUtils.getValueBetween(response, "mtimeout=", ";");
                    var sdcard = StringUtils.getValueBetween(response, "msdrec_enable=", ";");
                    var email = StringUtils.getValueBetween(response, "mmail_enable=", ";");
                    var ftp = StringUtils.getValueBetween(response, "mftp_enable=", ";");
                    var cloud = StringUtils.getValueBetween(response, "mcloud_enable=", ";");
                    var alarmout = StringUtils.getValueBetween(response, "malarmout_enable=", ";");

                    // Formatting happens in two stages: this format fills %1$d to %8$s with the
                    // alarm values, and the credential placeholders are appended afterwards so
                    // they survive until the later format call. Example: MOTION_ON with
                    // sensitivity "3" yields motion_enable=1&motion_level=3 here, and user and pwd
                    // are filled in later.
                    strUrl = m_strUrlRoot + String.format("/cgi-bin/hisi_set_motion_alarm.cgi?motion_enable=%1$d&motion_level=%2$s&start_x0=0&start_y0=0&end_x0=320&end_y0=240&start_x1=0&start_y1=0&end_x1=0&end_y1=0&start_x2=0&start_y2=0&end_x2=0&end_y2=0&mtimeout=%3$s&msdrec_enable=%4$s&mmail_enable=%5$s&mftp_enable=%6$s&mcloud_enable=%7$s&malarmout_enable=%8$s", ((extra == ExtraButtons.EXTRA_LABEL.MOTION_ON) ? 1 : 0), motionSensitive, timeout, sdcard, email, ftp, cloud, alarmout)
                            + "&user=%1$s&pwd=%2$s&motion_trigger_0=120&motion_trigger_1=90&motion_trigger_2=60&motion_trigger_3=30&motion_trigger_4=10";

                    } else {
                    // Fallback for cameras without the detailed parameters: only the enable flag
                    // is sent, and the placeholders are left for the shared format step below.
                    strUrl = m_strUrlRoot + "/cgi-bin/set_motion_alarm.cgi?motion_enable=" + ((extra == ExtraButtons.EXTRA_LABEL.MOTION_ON) ? "1" : "0") + "&user=%1$s&pwd=%2$s";
                }
                break;
        }

        // A label not handled by the switch leaves both URLs null, so nothing is sent and false is
        // returned.
        boolean bSuccess = false;
        if (strUrl != null) {
            strUrl = String.format(strUrl, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            bSuccess = (strResponse != null);
        }
        if (strUrl1 != null) {
            strUrl1 = String.format(strUrl1, getUsernameUrlEncoded(), getPasswordUrlEncoded());
            String strResponse = WebCamUtils.loadWebCamTextManual(strUrl1, getUsername(), getPassword(), 15000);
            // For STOP the result is overwritten by the second request, so only the cmd=20
            // response decides the return value.
            bSuccess = (strResponse != null);
        }
        return bSuccess;
    }


    /**
     * Provider descriptor for this driver. It reports a non-DVR device with the CAPABILITIES mask
     * and declares one user port override named "RTSP", which getRtspUrl and getRtspPlaybackUrl
     * read through getPortOverrides().get("RTSP").
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String manufacturer, String model) {
            super(manufacturer, model, CAPABILITIES);
        }

        @Override
        public boolean isDvr() {
            return false;
        }

        @Override
        public String getComment() {
            // The channel number the user enters here reaches setCamInstance, which decides
            // between MJPEG and RTSP and selects the /live/av path index.
            return "Enter stream number in Ch.# field.";
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int index) {
            // Every index returns "RTSP"; with a count of 1, index 0 is the only one expected.
            return "RTSP";
        }
    }

}//class
