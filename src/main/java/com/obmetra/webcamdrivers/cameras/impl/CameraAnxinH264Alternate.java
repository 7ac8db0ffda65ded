/*
 * Runs a camera whose video comes from the superclass over the mobile port (default 15961), while
 * PTZ, relay and extra-button calls go to a separate helper over the data port. The helper is
 * built once in the constructor and pointed at an HTTP URL on the data port, taken from the "DATA"
 * override or 5000. It is closed in lostFocus before the superclass's lostFocus runs. The nested
 * provider declares that one override and a custom-port protocol.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

/**
 * Video over the mobile port; ptz goes through the data port (default 5000). See CameraAnxinMjpeg.
 */
public class CameraAnxinH264Alternate extends CameraZmodo8104UVMobilePort {
    public final static String CAMERA_GT_NMS_D2W_ALTERNATE = "GOING GT-NMS-D2W Alternate";
    public final static String CAMERA_HISTREAM_HH9802C_MOBILE = "HiStream HH9802C Mobile";

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        CameraProviderInterface.CompatibleMakeModel[] list =
                {
                        new CameraProviderInterface.CompatibleMakeModel("IVSEC", "IVSEC NC591A", CAMERA_GT_NMS_D2W_ALTERNATE),
                };
        return list;
    }

    final static int CAPABILITIES = 33549;

    final static String TAG = CameraAnxinH264Alternate.class.getSimpleName();

    final static int DEFAULT_PORT = 15961;

    CameraAnxinMjpeg.Ptz _ptz;

    public CameraAnxinH264Alternate(CameraProviderInterface cpi,
                               String strUrlRoot,
                               String strUsername,
                               String strPassword)
    {
        super(cpi, strUrlRoot, strUsername, strPassword);
        // Set after the superclass constructor so that this class's default port replaces whatever
        // that constructor set.
        _iDefaultPort = DEFAULT_PORT;
        // The "DATA" override, which is the one the provider declares, moves PTZ off port 5000.
        // For example, 6000 rewrites the URL root to HTTP on port 6000 for the helper only,
        // leaving the video port unchanged.
        int iDataPort = StringUtils.toint(getPortOverrides().get("DATA"), 5000);
        String strUrlHttp = WebCamUtils.changeToOptionalHttpAndPort(strUrlRoot, iDataPort);

        _ptz = new CameraAnxinMjpeg.Ptz(strUrlHttp, strUsername, strPassword);
    }

    @Override
    public void lostFocus() {
        // Closes the PTZ helper first, then hands on to the superclass's lostFocus.
        _ptz.close();
        super.lostFocus();
    }

    // PTZ-begin

    @Override
    public boolean gotoPreset(int iPresetId)
    { return _ptz.gotoPreset(iPresetId); }

    @Override
    public boolean setPreset(int iPresetId)
    { return _ptz.setPreset(iPresetId); }

    @Override
    public boolean panKeyDown(PanDirection direction)
    { return _ptz.panKeyDown(direction); }

    @Override
    public boolean panKeyUp(PanDirection direction)
    { return _ptz.panKeyUp(direction); }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
    { return _ptz.zoomKeyDown(zoom); }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
    { return _ptz.zoomKeyUp(zoom); }

    @Override
    public boolean setRelay(int iRelayNumber, boolean bOn)
    { return _ptz.setRelay(iRelayNumber, bOn); }

    // PTZ-end

    // Extra buttons-begin

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
    { return _ptz.getExtraButtonLabel(iIndex); }

    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
    { return _ptz.getExtraButtonList(strLabel); }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eb)
    { return _ptz.extraButtonKeyDown(eb); }

    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL eb)
    { return _ptz.extraButtonKeyUp(eb); }

    // Extra buttons-end

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            // Built from the label and the default port, so it reads "Default Mobile Port is
            // 15961. Uses data port 5000 for ptz." unless a subclass overrides either method.
            return "Default " + getPortLabel() + " is " + getDefaultPort() + ". Uses data port 5000 for ptz.";
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol()
        { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }

        @Override
        public int getDefaultPort()
        { return DEFAULT_PORT; }

        @Override
        public String getPortLabel()
        { return "Mobile Port"; }

        /**
         * The one override is named "DATA" and is read in the camera constructor to choose the PTZ
         * port.
         */
        @Override
        public int getPortOverrideCount()
        { return 1; }

        @Override
        public String getPortOverrideName(int index)
        { return "DATA"; }
    }
}
