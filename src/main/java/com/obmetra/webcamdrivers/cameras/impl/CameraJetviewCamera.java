/*
 * Builds RTSP stream URLs for Jetview-compatible cameras and NVRs. It probes the device's web
 * pages for the RTSP port, then builds a path from the stream and channel numbers. The static
 * getRtspUrl does the work: it tries the root page, then three patterns in ini.htm, lets a user
 * RTSP port override win, and returns null when no port is known. The instance getRtspUrl picks a
 * parsing style from the make/model key and passes the camera's root, credentials, instance string
 * and overrides to the static method. Two provider classes register the camera keys, and the DVR
 * one adds a channel-and-stream hint.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.util.Map;

public class CameraJetviewCamera
    extends CameraStubRtsp {
    public static final String CAMERA_JETVIEW_RTSP = "Jetview Camera";
    public static final String CAMERA_3S_SECURITY_CAMERA = "3S Security Camera";
    public static final String CAMERA_3S_SECURITY_NVR = "3S Security NVR";
    public static final String CAMERA_TEKNA_CAM_TKIPxxx = "TEKNA CAM TKIPxxx";
    public static final String CAMERA_ACESEE_NVR_2 = "ACESEE AS-Nxxxx NVR (2)";
    /**
     * Positional format argument: the zero-based stream index becomes the whole path, so stream 2
     * yields "/1".
     */
    static final String URL_PATH_RTSP = "/%1$d"; 
    static final int CAPABILITIES = 4113;

    public CameraJetviewCamera(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
        super(cpi, strUrlRoot, strUsername, strPassword);
        // Runs after the superclass constructor, so it replaces whatever value that constructor
        // gave the inherited _bIgnoreInitialNonKeyFrames flag.
        _bIgnoreInitialNonKeyFrames = false;
    }

    public static class CameraProvider
        extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String cameraMakeModel) {
            super(make, cameraMakeModel, CAPABILITIES);
        }

        public String getComment() {
            return "Enter stream number in Ch.# field.";
        }

        public int getPortOverrideCount() {
            return 1;
        }

        public String getPortOverrideName(int iOverrideNumber) {
            return "RTSP";
        }

        public boolean isDvr() {
            return false;
        }
    }

    public static class CameraProviderDvr
        extends CameraProviderInterface.ClassStub {
        public CameraProviderDvr(String make, String cameraMakeModel) {
            super(make, cameraMakeModel, CAPABILITIES);
        }

        public String getComment() {
            // isDvr comes from ClassStub; when it reports false, this provider shows no comment at
            // all.
            if (isDvr()) {
                return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
            }
            return null;
        }

        public int getPortOverrideCount() {
            return 1;
        }

        public String getPortOverrideName(int iOverrideNumber) {
            return "RTSP";
        }
    }

    /**
     * Every entry maps a listed make and model onto one of two camera keys, CAMERA_JETVIEW_RTSP or
     * CAMERA_ACESEE_NVR_2, so several brands share this driver.
     */
    static public CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
             new CameraProviderInterface.CompatibleMakeModel("Jetview", "Jetview NVS-900L-WX27R", CAMERA_JETVIEW_RTSP),
             new CameraProviderInterface.CompatibleMakeModel("YCX", "YCX YC-W822AHZ09A", CAMERA_JETVIEW_RTSP),
             new CameraProviderInterface.CompatibleMakeModel("Ixtrima", "Ixtrima XT-IPDGS20", CAMERA_JETVIEW_RTSP),
             new CameraProviderInterface.CompatibleMakeModel("Cantonk", "Cantonk AHD-A9708T", CAMERA_JETVIEW_RTSP),
             new CameraProviderInterface.CompatibleMakeModel("TEKNA", "TEKNA XVR TKXHxxx", CAMERA_ACESEE_NVR_2),
             new CameraProviderInterface.CompatibleMakeModel("TEKNA", "TEKNA NVR TK4Kxxx", CAMERA_ACESEE_NVR_2),
             new CameraProviderInterface.CompatibleMakeModel("Atlantis", "Atlantis A15-TX800", CAMERA_ACESEE_NVR_2),
        };
    }

    static public String getRtspUrl(String urlRoot, String username, String password, String camInstance, int iStyle, Map<String, String> portOverrides) {
        boolean bAppendCh = false;
        int iRtspPort = -1;

        // The root page is fetched without credentials and with a 15 second timeout; a port found
        // there skips every ini.htm lookup below.
        String strTekna = WebCamUtils.loadWebCamTextManual(urlRoot + "/", null, null, 15 * 1000);                
        // for teknacam, no uid pass needed
        String str = StringUtils.getValueBetween(strTekna, ".value=\"rtsp=", ";");
        // toint falls back to -1 when the text is missing or not a number, and every later step
        // treats a negative port as not found.
        iRtspPort = StringUtils.toint(str, -1);
        if (iRtspPort < 0) {
            String ini = WebCamUtils.loadWebCamTextManual(urlRoot + "/ini.htm", username, password, 15 * 1000);
            iRtspPort = StringUtils.toint(StringUtils.getValueBetween(ini, "rtspport=", "<"), -1);
            if (iRtspPort > 0) {
                int iHttpPort = StringUtils.toint(StringUtils.getValueBetween(ini, "httpport=", "<"), -1);
                if (iHttpPort == iRtspPort) {
                    // rtsp shares the http port, use the port from the url root
                    Ptr<Integer> iPortPtr = new Ptr<Integer>();
                    Ptr<Boolean> ptrHttps = new Ptr<Boolean>();
                    WebCamUtils.getHostAndPortFromUrl(urlRoot, -1, null, iPortPtr, ptrHttps);
                    iRtspPort = WebCamUtils.getSavePort(iPortPtr.get(), ptrHttps.get());
                }
            }
            if (iRtspPort < 0) {
                // webport=80
                // rtspserverport=554
                str = StringUtils.getValueBetween(ini, "rtspserverport=", "<");
                iRtspPort = StringUtils.toint(str, -1);
                if (iRtspPort > 0) {
                    // channel gets appended to the rtsp path
                    bAppendCh = true;
                }
            }
            if (iRtspPort < 0) {
                str = "rtsp://";
                str = StringUtils.getValueBetween(ini, str, "<");
                str = StringUtils.getValueBetween(str, ":", "/");
                iRtspPort = StringUtils.toint(str, -1);
                if (iRtspPort > 0) {
                    iStyle = 2;
                }
            }
        }

        // A positive RTSP port override replaces whatever was probed, but all the probing above
        // still runs first.
        int iNamePort = StringUtils.toint(portOverrides.get("RTSP"), -1);
        if (iNamePort > 0) {
            iRtspPort = iNamePort;
        }

        if (iRtspPort < 0) {
            return null;
        }
        
        Ptr<Integer> ptrCh = new Ptr<Integer>();
        // getChannelAndStream returns the stream number and fills ptrCh with the channel, both
        // parsed from camInstance according to iStyle.
        int iStream = CameraUtils.getChannelAndStream(camInstance, ptrCh, iStyle, 2);
        // The path uses a zero-based index, so stream 1 becomes "/0".
        iStream--;
        String strRtspUrl = urlRoot + String.format(URL_PATH_RTSP + "", iStream);
        if (bAppendCh) {
            // The zero-based channel is appended right after the stream digits: channel 3, stream
            // 2 gives "/12".
            strRtspUrl += (ptrCh.get().intValue() - 1);
        }
        
        // The chosen RTSP port goes into the URL before the scheme and credentials are converted.
        strRtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strRtspUrl, iRtspPort);
        return CameraJetviewCamera.convertHttpUrlToRtsp(strRtspUrl, username, password, true, false);
    }

    @Override
    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
        CameraProviderInterface cpi = getProvider();
        String makeModel = null;
        makeModel = cpi.getCameraMakeModel();
        int iStyle = 1;
        if (StringUtils.equals(CAMERA_TEKNA_CAM_TKIPxxx, makeModel)) {
            iStyle = 2;
        }
        else if (StringUtils.equals(CAMERA_3S_SECURITY_CAMERA, makeModel)) {
            iStyle = 2;
        }
        return getRtspUrl(m_strUrlRoot, getUsername(), getPassword(), m_strCamInstance, iStyle, getPortOverrides());
    }
}
