/*
 * RTSP driver for Dahua-family IP cameras and the compatible makes that getCompatibleMakeModels
 * lists. getRtspUrl first resolves ports through the inherited getPortInfo. When a web URL is
 * known, it switches the chosen stream to H.264, then builds a realmonitor path on the RTSP base
 * with base64 credentials. The channel is fixed at 1 and getChannelIndex at 0, so m_strCamInstance
 * selects the subtype, not a channel.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

public class CameraDahuaIpRtsp extends CameraDahuaDvrRtsp
{
    final static String TAG = "CameraDahuaIpRtsp";
    public static final String CAMERA_DAHUA_CAMERA_RTSP = "Dahua Camera RTSP";
    public static final String CAMERA_QSEE_CAMERA_RTSP = "Q-See Camera RTSP";
    static final int CAPABILITIES = 4893;

    public static CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CompatibleMakeModel[] {
                new CompatibleMakeModel( "Dahua", "Dahua DH-IPC-HFW (rtsp)", CAMERA_DAHUA_CAMERA_RTSP),
                new CompatibleMakeModel( "Dahua", "Dahua IPC-HDB3200C", CAMERA_DAHUA_CAMERA_RTSP),
                new CompatibleMakeModel( "Dahua", "Dahua SD6582an-hn", CAMERA_DAHUA_CAMERA_RTSP),
                new CompatibleMakeModel( "Q-See", "Q-See QCN8001D", CAMERA_QSEE_CAMERA_RTSP),
                new CompatibleMakeModel( "BURGcam", "BURGcam ZOOM 3061", CAMERA_DAHUA_CAMERA_RTSP),
        };
    }

    public CameraDahuaIpRtsp(CameraProviderInterface cameraProvider, String controlHostUrl, String username, String password)
    {
        super(cameraProvider, controlHostUrl, username, password);
    }

    /**
     * Reads the Encode config. If the stream's compression is neither H.264 nor H.265, it is set
     * to H.264. Stream 0 maps to MainFormat and anything else to ExtraFormat[0]. A missing or
     * empty value sends nothing, and the set reply is not checked.
     */
    public static void setH264CodecIfNeeded(String strUrlRoot, int iStream0Based, String strUsername, String strPassword)
    {
        int iConnectTimeout = 15000;
        String strConfig = "Encode";
        // get current config to see if we need to set it
        String strUrl = strUrlRoot+"/cgi-bin/configManager.cgi?action=getConfig&name="+strConfig;
        String strConfigRes = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, iConnectTimeout);

        // Stream 1 gives the key "Encode[0].ExtraFormat[0].Video.Compression=".
        String strName = String.format("Encode[0].%1$s[0].Video.Compression=", iStream0Based==0 ? "MainFormat" : "ExtraFormat");
        // A reply line "Encode[0].MainFormat[0].Video.Compression=MJPG\r" yields "MJPG", which
        // leads to a set request.
        String strSet = StringUtils.getValueBetween(strConfigRes, strName, "\r");

        if (!StringUtils.isEmpty(strSet)) {
            if (!"H.264".equals(strSet) && !"H.265".equals(strSet)) {
                // The key and the value are joined directly, giving
                // "...setConfig&Encode[0].MainFormat[0].Video.Compression=H.264".
                strUrl = strUrlRoot+String.format("/cgi-bin/configManager.cgi?action=setConfig&%1$sH.264", strName);
                WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, iConnectTimeout);
            }
        }

    }

    protected String getRtspUrl(int maxWidth, int maxHeight, boolean bForeground)
    {
        // Without port info no URL is built and the caller gets null.
        if (!getPortInfo()) {
            return null;
        }

        // "2" gives stream 1, which means ExtraFormat and subtype=1. An empty instance gives
        // stream 0, which means MainFormat and subtype=0.
        final int iStream0Based = StringUtils.toint(m_strCamInstance, 1)-1;

        // first make sure it's set to h.264
        if (_strUrlWeb != null) {
            String strUrlRoot = m_strUrlRoot;
            setH264CodecIfNeeded(strUrlRoot, iStream0Based, getUsername(), getPassword());
        }

        String strUsernameParam = "";
        if (!StringUtils.isEmpty(getUsername())) {
            String strUser = StringUtils.toString(getUsername());
            String strCredentials = strUser + ":" + StringUtils.toString(getPassword());
            strUsernameParam = "&authbasic="+ EncodingUtils.base64Encode(strCredentials.getBytes());
        }

        String strPath = String.format("/cam/realmonitor?channel=%1$d&subtype=%2$d%3$s", 1, iStream0Based, strUsernameParam);
        // The path is added to _strUrlRtsp, not to m_strUrlRoot, so the resolved RTSP port is
        // used.
        String strUrl = convertHttpUrlToRtsp(_strUrlRtsp+strPath, getUsername(), getPassword(), true, false);
        return strUrl;
    }

    @Override
    int getChannelIndex()
    {
        return 0;
    }

    public static class CameraProvider extends CameraStubRtsp.CameraProvider
    {
        public CameraProvider(String make, String model)
        {
            super(make, model, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return "Must set lower resolution/framerate in camera. Enter web port instead for ptz control. Enter stream number in Ch.# field.";
        }

        public boolean isDvr()
        {
            return false;
        }
    }



}
