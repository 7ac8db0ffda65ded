/*
 * Streams video from these cameras over RTSP and drives home, preset, pan, zoom and focus through
 * HTTP CGI requests. getRtspUrl turns the Ch.# instance into a "/cam0_N" path and passes it to the
 * inherited HTTP-to-RTSP conversion. Each control method builds a fwptzctr.cgi URL on the root
 * returned by getWebRoot and sends it with the camera credentials. A control call counts as
 * successful when any response text comes back. The provider's single "HTTP" port override is the
 * key getWebRoot reads, so control requests can use a port the user chose.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraFlexWatch11xxRtsp extends CameraStubRtsp {
    public static final String CAMERA_FLEXWATCH_FW11XX_RTSP = "FlexWatch FW11xx RTSP";
    public static final String CAMERA_FLEXWATCH_FW7500_RTSP = "FlexWatch FW7500 RTSP";
    public static final String CAMERA_ENEO_PXBD_20202080 = "eneo PXB/PXD-2020/2080";
    public static final String CAMERA_ENEO_PTB_SERIES = "eneo PTB Series";
    public static final String MICRODIGITAL_IP_CAMERA_RTSP = "MicroDigital IP Camera RTSP";

    /**
     * Registers this driver's capability value, reports a non-DVR type, and exposes exactly one
     * port override whose name "HTTP" is the key getWebRoot looks up.
     */
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCameraMake, String strCameraModel) {
            super(strCameraMake, strCameraModel, CAPABILITIES);
        }

        public boolean isDvr() {
            return false;
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int iPortOverrideIndex) {
            return "HTTP";
        }

    }

    ;

    static final int CAPABILITIES = 4383;

    /**
     * Filled with a zero-based stream index, so Ch.# 1 gives "/cam0_0" and Ch.# 2 gives "/cam0_1".
     */
    static final String URL_PATH_RTSP = "/cam0_%1$d";

    /**
     * Maps other makes' model names onto this driver's model strings so those models reuse it.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("Polixel", "Polixel CPLX4220TDN", CAMERA_ENEO_PTB_SERIES),
                new CameraProviderInterface.CompatibleMakeModel("eneo", "eneo PXB1080Z03IR", CAMERA_ENEO_PXBD_20202080)};
    }

    /**
     * The two focus buttons; getExtraButtonLabel indexes into this array, and extraButtonKeyDown
     * handles exactly these labels.
     */
    static final ExtraButtons.EXTRA_LABEL g_extraLabels[] = {ExtraButtons.EXTRA_LABEL.FOCUS_DECR, ExtraButtons.EXTRA_LABEL.FOCUS_INCR};

    public CameraFlexWatch11xxRtsp(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);

        // Replaces the inherited image buffer size with 450 kilobytes for these cameras.
        _iImageBufferKiloBytes = 450;
    }

    @Override
    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
        int iInstance = 1;

        // FW7500 defaults to the second stream
        if (CAMERA_FLEXWATCH_FW7500_RTSP.equals(getProvider().getCameraMakeModel()))
            iInstance = 2;

        // A Ch.# value that toint can parse replaces the default, and the result is made
        // zero-based; for the FW7500 string with an empty Ch.#, the default 2 becomes index 1 and
        // the path "/cam0_1".
        iInstance = StringUtils.toint(m_strCamInstance, iInstance) - 1;

        // The stream path is appended to the HTTP root first, and the whole URL is then converted
        // to RTSP with the credentials.
        String strNewUrl = convertHttpUrlToRtsp(m_strUrlRoot + String.format(URL_PATH_RTSP, iInstance), getUsername(), getPassword(), true, false);
        return strNewUrl;
    }

    /**
     * A missing, unparseable, zero or negative "HTTP" override falls back to port 80, while an
     * override of "8080" keeps 8080; the root URL is then rewritten to use that port.
     */
    String getWebRoot() {
        int iPort = StringUtils.toint(getPortOverrides().get("HTTP"), -1);
        if (iPort <= 0)
            iPort = 80;

        return WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iPort);
    }

    @Override
    public boolean gotoHomePosition() {
        // Home is sent on PortId=0 with PtzParm=10, unlike pan, zoom and focus, which use
        // PortId=1. A 15-second timeout applies, and success means only that some text came back.
        String url = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=0&PtzCode=260&PtzParm=10&RcvData=NO&FwCgiVer=0x0001";

        String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);

        return response != null;
    }

    @Override
    public boolean gotoPreset(int iPreset) {
        // Callers number presets from 1, but the camera is sent a zero-based value, so preset 3
        // sends PtzParm=2.
        String url = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=0&PtzCode=274&PtzParm=" + (iPreset - 1) + "&RcvData=NO&FwCgiVer=0x0001";

        String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);

        return response != null;
    }

    @Override
    public boolean panKeyDown(PanDirection iDirection) {
        String url = null;

        // Directions other than the four listed leave url null, so the method returns false
        // without sending a request.
        switch (iDirection) {
            case Left:
                // HTTP GET <Web Server URL>/cgi-bin/fwptzctr.cgi?FwModId=[Module id]&PortId=1&PtzCode=52&PtzParm=1&RcvData=YES&FwCgiVer=0x0001
                url = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=52&PtzParm=1&RcvData=NO&FwCgiVer=0x0001";

                break;
            case Right:
                url = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=54&PtzParm=1&RcvData=NO&FwCgiVer=0x0001";

                break;
            case Up:
                url = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=56&PtzParm=1&RcvData=NO&FwCgiVer=0x0001";

                break;
            case Down:
                url = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=50&PtzParm=1&RcvData=NO&FwCgiVer=0x0001";

                break;
            default:
                break;
        }

        if (url != null) {

            String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);

            return response != null;
        } else
            return false;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        String url = null;

        // Zoom steps send PtzParm=10 where pan sends 1; values other than IN and OUT return false
        // without a request.
        switch (zoom) {
            case IN:
                url = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=73&PtzParm=10&RcvData=NO&FwCgiVer=0x0001";

                break;
            case OUT:
                url = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=79&PtzParm=10&RcvData=NO&FwCgiVer=0x0001";

                break;
            default:
                break;
        }

        if (url != null) {

            String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);

            return response != null;
        } else
            return false;
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iButtonIndex) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iButtonIndex);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
        String url = null;

        // Only the two labels in g_extraLabels send a request; any other label returns false.
        switch (extraLabel) {
            case FOCUS_DECR:
                url = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=78&PtzParm=10&RcvData=NO&FwCgiVer=0x0001";

                break;
            case FOCUS_INCR:
                url = getWebRoot() + "/cgi-bin/fwptzctr.cgi?FwModId=0&PortId=1&PtzCode=70&PtzParm=10&RcvData=NO&FwCgiVer=0x0001";

                break;
            default:
                break;
        }

        if (url != null) {

            String response = WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000);

            return response != null;
        } else
            return false;
    }

}
