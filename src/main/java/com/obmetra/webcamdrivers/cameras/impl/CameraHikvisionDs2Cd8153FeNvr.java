/*
 * Connects to Hikvision-style recorders, and the listed units that share their paths, by building
 * RTSP stream URLs, fetching still snapshots over HTTP and sending PTZ commands. Each request goes
 * to _strRealUrlRoot, which getRealUrlRootIfNeeded resolves once from m_strUrlRoot through a
 * 302-redirect check. getBitmap decides between the snapshot path and the inherited stream path.
 * The instance caches what it learns in fields: whether snapshots work, which snapshot path
 * worked, and the RTSP port. The port is also written to the shared HostInfo record so later
 * lookups can skip probing.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraHikvisionDs2Cd8153FeNvr extends CameraStubRtsp {
    static final String TAG = "CameraHikvisionDs2Cd8153FeNvr";

    /**
     * Channel then stream with a literal 0 between them, so channel 3 stream 2 gives "302" and
     * channel 12 stream 1 gives "1201".
     */
    static final String URL_PATH_RTSP = "/PSIA/streaming/channels/%1$d0%2$d";
    static final String URL_PATH_IMAGE = "/Streaming/channels/%1$d0%2$d/picture";
    static final String URL_PATH_IMAGE2 = "/ISAPI/Streaming/channels/%1$d0%2$d/picture";
    static final String URL_PATH_IMAGE3 = "/ISAPI/ContentMgmt/StreamingProxy/channels/%1$d0%2$d/picture";

    public static final String CAMERA_LTS_LTD8508 = "LTS LTD8508";
    public static final String CAMERA_HIKVISION_DS76xx = "Hikvision DS-76xx NVR";
    public static final String CAMERA_HIKVISION_DS72xx = "Hikvision DS-72xx Series";
    public static final String CAMERA_LOREX_LNR300 = "Lorex LNR300";
    public static final String CAMERA_LTS_PLATINUM_DVR_NVR = "LTS Platinum DVR/NVR";
    public static final String CAMERA_HONEYWELL_HRGX81 = "Honeywell HRGX81";
    public static final String CAMERA_INTERLOGIX_TRUVISION_DVR11 = "Interlogix TruVision DVR 11";
    public static final String CAMERA_SWANN_DVR16_1500 = "Swann DVR16-1500";
    public static final String CAMERA_SWANN_NVR8_7200 = "Swann nvr8-7200";
    public static final String CAMERA_SWANN_HDR8_8200 = "Swann HDR8-8200";

    /**
     * Pairs each make and model with one of this class's model-name constants.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("LTS", "LTS LTN7604-P4", CAMERA_SWANN_NVR8_7200),
                new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-7216HFI-SH/A", CAMERA_HIKVISION_DS72xx),
                new CameraProviderInterface.CompatibleMakeModel("LaView", "LaView LV-KDV1404B6", CAMERA_HIKVISION_DS72xx),
                new CameraProviderInterface.CompatibleMakeModel("MAZi", "MAZi IMVR-04A", CAMERA_HIKVISION_DS72xx),
                new CameraProviderInterface.CompatibleMakeModel("Security Camera Warehouse", "SCW EC1008", CAMERA_HIKVISION_DS72xx),
                new CameraProviderInterface.CompatibleMakeModel("Alibi", "Alibi ALI-HVR3008H", CAMERA_HIKVISION_DS72xx),
                new CameraProviderInterface.CompatibleMakeModel("Swann", "Swann DVR16-4500", CAMERA_SWANN_DVR16_1500),
                new CameraProviderInterface.CompatibleMakeModel("SuperCircuits", "SuperCircuits WL-T4H", CAMERA_SWANN_DVR16_1500),
                new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DVR-108G-F1", CAMERA_HIKVISION_DS72xx),
                new CameraProviderInterface.CompatibleMakeModel("Northern Video", "Northern Video NVRPOEH", CAMERA_HIKVISION_DS72xx),
        };
    }

    static final int CAPABILITIES = 37149;

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
        @Override
        public String getComment() {
            return "Enter 3,2 in Ch.# field for ch.3 and stream 2. Try stream 1 if default (2) does not work. Select Prefer Quality over Speed in More Options if matrix view does not select channel correctly.";
        }

        @Override
        public int getPortOverrideCount() {
            // The single override is named "RTSP" for any index, and getRtspUrl looks it up under
            // exactly that key.
            return 1;
        }
        @Override
        public String getPortOverrideName(int index) {
            return "RTSP";
        }
    }

    String _strRealUrlRoot;
    /**
     * Tri-state: -1 means not yet known, 0 means snapshots are ruled out, and 1 means a snapshot
     * has succeeded.
     */
    int _iHasImage = -1;
    /**
     * Index of the snapshot URL template that last returned a bitmap, or -1 while none has.
     */
    int _iSnapshotType = -1;
    int _iRtspPort = -1;
    boolean _bRtspPortNotForwarded;
    /**
     * A single holder passed to every sendCmd call, so any value sendCmd stores in it is seen by
     * later PTZ commands on this camera.
     */
    Ptr<Integer> _pUseIsapiPath = new Ptr<Integer>(-1);

    public CameraHikvisionDs2Cd8153FeNvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);

        // This model starts with snapshots ruled out, so getBitmap goes straight to the stream
        // unless the RTSP port is found unreachable.
        if (CAMERA_LTS_LTD8508.equals(provider.getCameraMakeModel()))
            _iHasImage = 0;
    }

    @Override
    public void setBitOptions(long bitOptions) {
        super.setBitOptions(bitOptions);

        // PREFER_QUALITY_OVER_SPEED also turns snapshots off. Nothing here turns them back on.
        if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
            _iHasImage = 0;
    }

    void getRealUrlRootIfNeeded() {
        // Resolved only once; if resolution returns null, the next call tries again.
        if (_strRealUrlRoot == null) {
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        }
    }

    @Override
    protected String getRtspUrl(int nWidth, int nHeight, boolean bForeground) {
        Ptr<Integer> pstream = new Ptr<Integer>();
        // Parses channel and stream from the Ch.# text; the provider hint reads "3,2" as channel
        // 3, stream 2.
        int ipcam = CameraUtils.getChannelAndStream(m_strCamInstance, pstream, 1, 2);

        String strUrl = _strRealUrlRoot + String.format(URL_PATH_RTSP, ipcam, pstream.get());

        // A port cached on this instance is reused, and the next source is the media port stored
        // in HostInfo for this root and class.
        if (_iRtspPort < 0) {
            HostInfo hostInfo = HostInfo.getHostInfo(_strRealUrlRoot, getClass());
            _iRtspPort = hostInfo._iMediaPort;
        }

        if (_iRtspPort <= 0) {
            // The flag is cleared only here, so it is recomputed only when probing runs again.
            _bRtspPortNotForwarded = false;

            // Source one: the PSIA UPnP port status, taking text after "rtsp" and then the
            // externalPort value; toint yields -1 when the text is missing or not a number.
            _iRtspPort = StringUtils.toint(
                    StringUtils.getValueBetween(
                            StringUtils.getValueBetween(
                                    WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/PSIA/Custom/SelfExt/UPnP/ports/status", getUsername(), getPassword(), 15000),
                                    "rtsp", null), "<externalPort>", "<"), -1);
            if (_iRtspPort < 0) {
                // Source two, tried only when source one failed: the rtspPortNo element of the
                // PSIA channel list.
                _iRtspPort = StringUtils.toint(
                        StringUtils.getValueBetween(
                                WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/PSIA/Streaming/channels", getUsername(), getPassword(), 15000), "<rtspPortNo>", "<"), -1);
                if (_iRtspPort < 0) {
                    // Source three: the same rtsp/externalPort extraction from the ISAPI UPnP
                    // status.
                    _iRtspPort = StringUtils.toint(
                            StringUtils.getValueBetween(
                                    StringUtils.getValueBetween(
                                            WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/ISAPI/System/Network/UPnP/ports/status", getUsername(), getPassword(), 15000),
                                            "rtsp", null), "<externalPort>", "<"), -1);
                }
            }

            // A positive user override replaces whatever the probes found.
            int port = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
            if (port > 0)
                _iRtspPort = port;

            if (_iRtspPort > 0) {
                Ptr<String> phost = new Ptr<String>();
                WebCamUtils.getHostAndPortFromUrl(_strRealUrlRoot, -1, phost, null, null);
                // A bare TCP connect with no request sent; a failure marks the port as not
                // forwarded without discarding it.
                if (!WebCamUtils.canConnectToHostPort(phost.get(), _iRtspPort, false, WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST))
                    _bRtspPortNotForwarded = true;
            }

            HostInfo hostInfo = HostInfo.getHostInfo(_strRealUrlRoot, getClass());
            // Stores the result, including -1, so other lookups for this host and class see it.
            hostInfo._iMediaPort = _iRtspPort;
        }
        if (_iRtspPort <= 0 || _bRtspPortNotForwarded) {
            // A port of zero or more reaching here is unusable, so the custom status lets callers
            // tell "port not available" apart from an ordinary failure.
            if (_iRtspPort >= 0) {
                // port known but not reachable: report port not forwarded
                WebCamUtils.getLastUrlResponse().set(null, -1, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE, null);
                return null;
            } else {
                // With no port at all, the HTTP root must still answer; otherwise the URL is built
                // with the port still negative.
                if (!WebCamUtils.canConnectToUrl(_strRealUrlRoot, -1, WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST))
                    return null;
            }
        }
        strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, _iRtspPort);
        String strUrl2 = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

        return strUrl2;
    }

    /**
     * itype 0, 1 and 2 select the Streaming, ISAPI Streaming and ISAPI StreamingProxy picture
     * paths; other values return null without a request.
     */
    Bitmap getBitmapSnapshotInternal(int itype, boolean bForeground) {
        Ptr<Integer> pstream = new Ptr<Integer>();
        int ipcam = CameraUtils.getChannelAndStream(m_strCamInstance, pstream, 1, 2);

        String strUrl = null;
        switch (itype) {
            case 0: strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE, ipcam, pstream.get()); break;
            case 1: strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE2, ipcam, pstream.get()); break;
            case 2: strUrl = _strRealUrlRoot + String.format(URL_PATH_IMAGE3, ipcam, pstream.get()); break;
        }
        if (strUrl == null)
            return null;

        Bitmap bitmap = null;
        int iScaleDown = getScaleState().getScaleDown(bForeground);

        bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
        // Records the successful path so later calls skip the search.
        if (bitmap != null)
            _iSnapshotType = itype;

        return bitmap;
    }

    Bitmap getBitmapSnapshot(int nWidth, int nHeight, boolean bForeground) {
        Bitmap bitmap = null;

        if (_iSnapshotType == -1) {
            // The first working path ends the search; later calls use only the remembered type.
            for (int i = 0; i <= 3; i++) {
                bitmap = getBitmapSnapshotInternal(i, bForeground);
                if (bitmap != null)
                    break;
            }
        } else
            bitmap = getBitmapSnapshotInternal(_iSnapshotType, bForeground);

        if (_iHasImage < 0) {
            // Only the first attempt decides, so a later failure does not switch snapshots off and
            // a later success does not switch them on.
            _iHasImage = (bitmap != null) ? 1 : 0;
        }

        return bitmap;
    }

    @Override
    public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
        getRealUrlRootIfNeeded();
        if (_strRealUrlRoot == null)
            return null;

        Bitmap bitmapRet = null;

        // Snapshots come first for background refreshes while they are not ruled out, or always
        // when the RTSP port is unreachable.
        if ((!bForeground && (_iHasImage < 0 || _iHasImage == 1)) || _bRtspPortNotForwarded) {
            bitmapRet = getBitmapSnapshot(nWidth, nHeight, bForeground);
            if (bitmapRet != null)
                return bitmapRet;
        }

        Bitmap bitmap = super.getBitmap(nWidth, nHeight, bForeground);
        // A 401 ends the call instead of trying snapshots with the same credentials.
        if (bitmap == null && WebCamUtils.getLastUrlResponse().getStatusCode() == 401)
            return null;
        // Fallback for foreground calls or a failed first snapshot, skipped when snapshots are
        // ruled out.
        if (bitmap == null && (_iHasImage < 0 || _iHasImage == 1))
            bitmap = getBitmapSnapshot(nWidth, nHeight, bForeground);

        return bitmap;
    }

    private String getPtzChannel() {
        // Only the channel is kept and the stream is dropped, so "3,2" yields "3".
        return String.valueOf(CameraUtils.getChannelAndStream(m_strCamInstance, new Ptr<Integer>(), 1, 2));
    }

    @Override
    public boolean gotoPreset(int npreset) {
        getRealUrlRootIfNeeded();
        if (_strRealUrlRoot == null)
            return false;

        // The channel parsed from Ch.# goes into the path, without the stream.
        String cmdurl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/presets/%2$d/goto", getPtzChannel(), npreset);

        return CameraHikvisionDs2Cd8153Fe.sendCmd(cmdurl, getUsername(), getPassword(), null, _pUseIsapiPath);
    }
    @Override
    public boolean setPreset(int npreset) {
        getRealUrlRootIfNeeded();
        if (_strRealUrlRoot == null)
            return false;

        String url = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/presets/%2$d", getPtzChannel(), npreset);
        // For preset 5 the body is <id>5</id> with the name "Preset 5".
        String cmd = String.format("<PTZPreset><id>%1$d</id><presetName>Preset %2$d</presetName></PTZPreset>", npreset, npreset);

        return CameraHikvisionDs2Cd8153Fe.sendCmd(url, getUsername(), getPassword(), cmd, _pUseIsapiPath);
    }

    /**
     * Speed magnitude for continuous moves; the sign picks the direction: negative pan is left,
     * negative tilt is down and negative zoom is out.
     */
    static final int ISPEED = 60;

    @Override
    public boolean panKeyDown(PanDirection editpandir) {
        getRealUrlRootIfNeeded();
        if (_strRealUrlRoot == null)
            return false;

        String cmdurl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/continuous", getPtzChannel());
        String cmd = null;

        switch (editpandir) {
            case Left: cmd = String.format("<PTZData><pan>%1$d</pan><tilt>0</tilt></PTZData>", -ISPEED); break;
            case Right: cmd = String.format("<PTZData><pan>%1$d</pan><tilt>0</tilt></PTZData>", ISPEED); break;
            case Up: cmd = String.format("<PTZData><pan>0</pan><tilt>%1$d</tilt></PTZData>", ISPEED); break;
            case Down: cmd = String.format("<PTZData><pan>0</pan><tilt>%1$d</tilt></PTZData>", -ISPEED); break;
        }

        return (cmd != null) ? CameraHikvisionDs2Cd8153Fe.sendCmd(cmdurl, getUsername(), getPassword(), cmd, _pUseIsapiPath) : false;
    }

    @Override
    public boolean panKeyUp(PanDirection editpandir) {
        // The format reuses argument 1 for both fields, so pan and tilt are both 0, which stops
        // the motion started by panKeyDown.
        String cmd = String.format("<PTZData><pan>%1$d</pan><tilt>%1$d</tilt></PTZData>", 0);

        return CameraHikvisionDs2Cd8153Fe.sendCmd(_strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/continuous", getPtzChannel()), getUsername(), getPassword(), cmd, _pUseIsapiPath);
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM editzoom) {
        getRealUrlRootIfNeeded();
        if (_strRealUrlRoot == null)
            return false;

        String cmdurl = _strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/continuous", getPtzChannel());
        String cmd = null;

        switch (editzoom) {
            case IN: cmd = String.format("<PTZData><zoom>%1$d</zoom></PTZData>", ISPEED); break;
            case OUT: cmd = String.format("<PTZData><zoom>%1$d</zoom></PTZData>", -ISPEED); break;
        }

        return (cmd != null) ? CameraHikvisionDs2Cd8153Fe.sendCmd(cmdurl, getUsername(), getPassword(), cmd, _pUseIsapiPath) : false;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM editzoom) {
        // A zero zoom speed on the same continuous endpoint stops the zoom started by zoomKeyDown.
        String cmd = String.format("<PTZData><zoom>%1$d</zoom></PTZData>", 0);

        return CameraHikvisionDs2Cd8153Fe.sendCmd(_strRealUrlRoot + String.format("/PSIA/PTZ/channels/%1$s/continuous", getPtzChannel()), getUsername(), getPassword(), cmd, _pUseIsapiPath);
    }
}
