/*
 * Streams Foscam cameras over RTSP, tunnelled over HTTP or plain TCP depending on the chosen
 * make/model string, and hands everything else to a companion CameraFoscam9805 driver built in the
 * constructor. getBitmap resolves the real URL root after any HTTP 302 redirect and caches it in
 * _strRealUrlRoot, which getRtspUrl then uses to build the stream path. Foreground frames go to
 * the RTSP base class, while background stills, pan, zoom, presets and extra buttons are served by
 * the companion.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraFoscam9805Rtsp extends CameraStubRtsp {
    public final static String CAMERA_FOSCAM_FI99XX_RTSP = "Foscam FI99xx RTSP over HTTP";
    public final static String CAMERA_FOSCAM_C1_RTSP  = "Foscam C1/R2 RTSP over HTTP";
    public final static String CAMERA_FOSCAM_C1_RTSP_TCP  = "Foscam C1/R2 RTSP over TCP";
    public final static String CAMERA_FOSCAM_FI98XX_RTSP_TCP  = "Foscam FI98xx RTSP over TCP";

    public final static String CAMERA_FOSCAM_R2B = "Foscam R2B";
    public final static String CAMERA_FOSCAM_R4 = "Foscam R4";

    /**
     * Each entry lists a further Foscam model name with the make/model string of this class it is
     * matched to: the C2, G2, SD2X and D4Z go with the C1/R2 HTTP variant, the R2C goes with the
     * R2B, and the X1/X2 goes with the C1/R2 TCP variant.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel(
            "Foscam", "Foscam C2 RTSP over HTTP", CAMERA_FOSCAM_C1_RTSP),
            new CameraProviderInterface.CompatibleMakeModel(
            "Foscam", "Foscam G2 RTSP over HTTP", CAMERA_FOSCAM_C1_RTSP),
            new CameraProviderInterface.CompatibleMakeModel(
            "Foscam", "Foscam R2C", CAMERA_FOSCAM_R2B),
            new CameraProviderInterface.CompatibleMakeModel(
            "Foscam", "Foscam X1/X2", CAMERA_FOSCAM_C1_RTSP_TCP),
            new CameraProviderInterface.CompatibleMakeModel(
            "Foscam", "Foscam SD2X", CAMERA_FOSCAM_C1_RTSP),
            new CameraProviderInterface.CompatibleMakeModel(
            "Foscam", "Foscam D4Z RTSP over HTTP", CAMERA_FOSCAM_C1_RTSP),

        };
    }

    CameraFoscam9805 _cameraStubMjpeg;

    public CameraFoscam9805Rtsp(CameraProviderInterface cameraFactory, String strUrlRoot,
                                String strUsername, String strPassword) {
        super(cameraFactory, strUrlRoot, strUsername, strPassword);

        _iImageBufferKiloBytes = 450;

        _bIgnoreInitialNonKeyFrames = true;

        // The limit is at least 150 packets, or three times the base default when that is larger;
        // a default of 40 gives 150, and a default of 80 gives 240.
        _iPacketsBeforeGivingUpOnVideo = Math.max(150, _iPacketsBeforeGivingUpOnVideo * 3);

        _fMaxAnalyzeDurationMultiplier = 3f;

        // Companion MJPEG driver handles PTZ, extra buttons and still shots.
        String strMakeModel;
        // Only the FI99xx HTTP variant uses the FI990x companion; every other make/model string
        // here uses the C1 one.
        boolean bH264 = CAMERA_FOSCAM_FI99XX_RTSP.equals(cameraFactory.getCameraMakeModel());
        if (bH264) {
            strMakeModel = "Foscam FI990x";
        } else {
            strMakeModel = "Foscam C1";
        }

        CameraProviderInterface cameraStubFactory = CameraFactory.getSingleton().getProvider(strMakeModel);
        _cameraStubMjpeg = new CameraFoscam9805(cameraStubFactory, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Null until the first getBitmap resolves it; it stays null while resolution fails, and
     * resolution is retried on the next call.
     */
    String _strRealUrlRoot;

    @Override
    protected String getRtspUrl(int width, int height, boolean bForeground) {

        String strMakeModel = getProvider().getCameraMakeModel();

        String rtspUrl = null;

        // Stream 2 maps to /videoSub and is the default; the FI98xx TCP variant instead defaults
        // to stream 1, which maps to /videoMain.
        int iStream = 2;
        if (CAMERA_FOSCAM_FI98XX_RTSP_TCP.equals(strMakeModel)) {
            // default to the main stream for this model.
            iStream = 1;
        }

        String strCamInstance = m_strCamInstance;
        // A numeric Ch.# overrides the default: 1 selects /videoMain, and any other number, such
        // as 3, still selects /videoSub.
        iStream = StringUtils.toint(strCamInstance, iStream);

        String path = _strRealUrlRoot + (iStream == 1 ? "/videoMain" : "/videoSub");

        if (CAMERA_FOSCAM_C1_RTSP_TCP.equals(strMakeModel) || CAMERA_FOSCAM_FI98XX_RTSP_TCP.equals(strMakeModel)) {

            // The TCP variants ask the camera for its RTSP port through the CGI proxy, with the
            // credentials in the query string.
            String url2 = _strRealUrlRoot + "/cgi-bin/CGIProxy.fcgi?cmd=getPortInfo&usr=" + getUsernameUrlEncoded() + "&pwd=" + getPasswordUrlEncoded();

            String response = WebCamUtils.loadWebCamTextManual(url2, null, null, 15000);

            // Takes the text between the opening tag and the next <, so <rtspPort>554</rtspPort>
            // yields 554.
            response = StringUtils.getValueBetween(response, "<rtspPort>", "<");
            int port = StringUtils.toint(response, -1);

            // A positive user RTSP port override takes precedence over the port the camera
            // reports.
            int port2 = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
            if (port2 > 0) {
                port = port2;
            }

            // A port of -1, from a failed lookup with no override, yields no stream URL.
            if (port < 0) {
                return null;
            }

            rtspUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(path, port);

        } else {

            rtspUrl = WebCamUtils.replaceDefaultPort(path, -1);

            // This branch passes only http URLs to the RTSP conversion, even when the root is
            // https.
            if (rtspUrl.startsWith("https://")) {
                rtspUrl = rtspUrl.replace("https://", "http://");
            }
        }

        return convertHttpUrlToRtsp(rtspUrl, getUsername(), getPassword(), true, false);
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        // Resolved once and then cached, so later calls skip the redirect lookup.
        if (_strRealUrlRoot == null) {
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        }

        if (_strRealUrlRoot == null) {
            return null;
        }

        // The companion's own root lookup runs on every request, before the split between
        // foreground and background.
        _cameraStubMjpeg.getRealUrlRootIfNeeded();

        if (!bForeground) {
            // still shots come from the MJPEG driver.
            return _cameraStubMjpeg.getBitmap(iWidth, iHeight, bForeground);
        }

        return super.getBitmap(iWidth, iHeight, bForeground);
    }

    @Override
    public void lostFocus() {
        _cameraStubMjpeg.lostFocus();
        super.lostFocus();
    }

    @Override
    public void logout() {
        _cameraStubMjpeg.logout();
        super.logout();
    }

    @Override
    public boolean gotoHomePosition() {
        // Each of these forwarding methods returns the companion's boolean or label as is, with no
        // fallback in this class.
        return _cameraStubMjpeg.gotoHomePosition();
    }

    @Override
    public boolean gotoPreset(int iPresetNumber) {
        return _cameraStubMjpeg.gotoPreset(iPresetNumber);
    }

    @Override
    public boolean setPreset(int iPresetNumber) {
        return _cameraStubMjpeg.setPreset(iPresetNumber);
    }

    @Override
    public boolean panKeyDown(PanDirection direction) {
        return _cameraStubMjpeg.panKeyDown(direction);
    }

    @Override
    public boolean panKeyUp(PanDirection direction) {
        return _cameraStubMjpeg.panKeyUp(direction);
    }


    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom) {
        return _cameraStubMjpeg.zoomKeyDown(zoom);
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom) {
        return _cameraStubMjpeg.zoomKeyUp(zoom);
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) {
        return _cameraStubMjpeg.getExtraButtonLabel(index);
    }

    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String label) {
        return _cameraStubMjpeg.getExtraButtonList(label);
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL extraLabel) {
        return _cameraStubMjpeg.extraButtonKeyDown(extraLabel);
    }

    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL extraLabel) {
        return _cameraStubMjpeg.extraButtonKeyUp(extraLabel);
    }

    @Override
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        // True because background stills and foreground frames come from different drivers.
        return true;
    }


    final static int CAPABILITIES = 37151;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strBrand, String strModel) {
            // The FI99xx HTTP variant registers with 4369 instead of CAPABILITIES.
            super(strBrand, strModel, CAMERA_FOSCAM_FI99XX_RTSP.equals(strModel) ? 4369 : CAPABILITIES);
        }

        @Override
        public int getPortOverrideCount() {
            // Only the two TCP variants expose one port override; its name, RTSP, is the key that
            // getRtspUrl reads from the overrides.
            String strMakeModel = getCameraMakeModel();

            int count = 0;

            if (CAMERA_FOSCAM_C1_RTSP_TCP.equals(strMakeModel) || CAMERA_FOSCAM_FI98XX_RTSP_TCP.equals(strMakeModel)) {
                count = 1;
            }
            return count;
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field.";
        }

        @Override
        public String getPortOverrideName(int index) {
            // Returns the same name for any index; a count of 1 means only index 0 is asked for.
            return "RTSP";
        }


        @Override
        public boolean isDvr() {
            return false;
        }

    }

}
