/*
 * Builds an RTSP URL for a Wansview-family camera after following any HTTP 302 redirect of the
 * root URL. It asks the camera's CGI for its RTSP port, lets a user "RTSP" port override win, and
 * checks the port is reachable before returning the URL. When no port is known, it builds the URL
 * without an explicit port instead.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraDbPowerC754 extends CameraWansviewNcm625Ga {
    public final static String CAMERA_WANSVIEW_NC6XX_RTSP_OVER_TCP = "Wansview NC6xx (rtsp over tcp)";

    public CameraDbPowerC754(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword); 
    }
    
    @Override
    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {

        // The resolved root is cached in _strRealUrlRoot, so the redirect lookup runs only until
        // it first succeeds.
        if(_strRealUrlRoot == null)
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        if(_strRealUrlRoot == null)
            return null;
        
        // The default instance is 2, so an empty field selects "/live/ch1"; "1" selects ch0.
        int iChannel = StringUtils.toint(m_strCamInstance, 2) - 1;

        String strResponse = WebCamUtils.loadWebCamTextManual(_strRealUrlRoot + "/hy-cgi/net.cgi?cmd=getrtspport&cmd=getrtspauth", getUsername(), getPassword(), 15000);
        
        // response contains var rtspport=<port>;
        int iMediaPort = StringUtils.toint(StringUtils.getValueBetween(strResponse, "var rtspport=", ";"), -1);
        // Any positive override replaces the port reported by the camera.
        int iOverridePort = StringUtils.toint(getPortOverrides().get("RTSP"), -1);
        if(iOverridePort > 0)
            iMediaPort = iOverridePort;
        // With no port known, the default port is stripped from the URL rather than probing a
        // port.
        if(iMediaPort < 0) {
            String strUrl = _strRealUrlRoot + String.format("/live/ch%1$d", iChannel);
            strUrl = WebCamUtils.replaceDefaultPort(strUrl, -1);
            String strRtspUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
            return strRtspUrl;
        }
        
        Ptr<String> strHost = new Ptr<String>();
        WebCamUtils.getHostAndPortFromUrl(_strRealUrlRoot, -1, strHost, null, null);
        // An unreachable RTSP port is reported as CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE, and the port is stored in the host
        // info before returning null.
        if(!WebCamUtils.canConnectToHostPort(strHost.get(), iMediaPort, false, WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST)) {
            WebCamUtils.getLastUrlResponse().set(null, -1, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_RTSP_PORT_NOT_AVAILABLE, null);
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            hostInfo._iMediaPort = iMediaPort;
            return null;
        }

        String strUrl = _strRealUrlRoot + String.format("/live/ch%1$d", iChannel);
        // The known port is written into the URL before the http-to-rtsp conversion.
        strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iMediaPort);
        String strRtspUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
        return strRtspUrl;
    }
    
    public static class CameraProvider extends CameraWansviewNcm625Ga.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel);
        }
    }
    
}
