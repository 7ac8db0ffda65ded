/*
 * Supplies CameraStubRtsp with the RTSP address of one low-quality stream on this camera.
 * getRtspUrl splits the configured root URL into host, port and a secure flag, then probes that
 * port over TCP and returns null when nothing answers. Otherwise it appends the stream path for
 * the camera instance, and the probe's HTTP result decides which of the two flags passed to
 * convertHttpUrlToRtsp is set.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVideoIQRialtoI4 extends CameraStubRtsp
{
    static final String TAG = CameraVideoIQRialtoI4.class.getSimpleName();

    public static final String CAMERA_VIDEOIQ_RIALTO_I4 = "VideoIQ Rialto I4";
    static final int CAPABILITIES = 4113;

    /**
     * %1$d gets the zero-based stream index. Instance "3" gives "/lowQ2.sdp". Instance "1" gives
     * "/lowQ0.sdp", and so does a missing or unparsable instance, because toint falls back to 1.
     */
    static final String URL_PATH_RTSP = "/lowQ%1$d.sdp";
    public static class CameraProvider extends CameraStubRtsp.CameraProvider
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            return "Enable low resolution RTSP over HTTP in camera settings.";
        }

        @Override
        public int getDefaultPort()
        {
            return 80;
        }

        @Override
        public String getPortLabel()
        {
            return "HTTP/RTSP Port";
        }
    }

    public CameraVideoIQRialtoI4(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cpi, strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int desiredWidth, int desiredHeight, boolean bForeground)
    {
        Ptr<String> strHost = new Ptr<String>();
        Ptr<Integer> iPort = new Ptr<Integer>();
        Ptr<Boolean> secure = new Ptr<Boolean>();
        WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, strHost, iPort, secure);

        // check for http to see if this is an http.rtsp connection
        NetworkUtils.TcpProtocolProbeInfo probe = new NetworkUtils.TcpPortProbeInfo(strHost.get(), secure.get()).tcpProbePort(iPort.get());
        // A null probe or a refused connection yields a null URL rather than one that could not be
        // opened.
        if (probe == null || !probe.canConnect()) return null;
        boolean fHttp = probe.isHttp();

        // the lowQ streams are 0 based but we use 1 based index numbers so just subtract 1
        String strRtspUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, StringUtils.toint(m_strCamInstance, 1) - 1);

        // the probed protocol decides how the rtsp url is formed
        strRtspUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), !fHttp, fHttp);

        return strRtspUrl;
    }
}
