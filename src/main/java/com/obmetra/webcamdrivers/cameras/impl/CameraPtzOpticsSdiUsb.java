/*
 * Drives a pan-tilt-zoom camera over HTTP. getRtspUrl reads the camera's network config page to
 * find its RTSP port, lets a positive "RTSP" port override replace that port, and builds the
 * stream URL from the stream number in the channel field. The preset, pan and zoom methods each
 * send one CGI GET request to ptzctrl.cgi with the stored credentials and a 15000 ms timeout, and
 * report success whenever a response body comes back. The key-down methods wrap their request in
 * downCmdStart and downCmdEnd(result), while the key-up methods call upCmdStart(100) before
 * sending their stop command.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraPtzOpticsSdiUsb extends CameraStubRtsp
{
    final static String TAG = "CameraPtzOpticsSdiUsb";

    /**
     * Declares one port override and reports the name RTSP for any index; getRtspUrl uses that
     * same name as the key into getPortOverrides.
     */
    public static class CameraProvider
            extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }
        @Override
        public String getPortOverrideName(int iIx) {
            return "RTSP";
        }

        @Override
        public boolean isDvr() {
            return false;
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field.";
        }
    }

    public static final String CAMERA_PTZOPTICS_20X_SDI_USB = "PTZOptics 20X-SDI/USB";
    public static final String CAMERA_PTZOPTICS_12X_SDI_USB = "PTZOptics 12X-SDI/USB";


    static final int CAPABILITIES = 37149;

    /**
     * %1$d is the stream number, so stream 2 gives the path /2.
     */
    static final String URL_PATH_RTSP = "/%1$d";

    public CameraPtzOpticsSdiUsb(CameraProviderInterface cpParent, String strUrl, String strUsername, String strPassword) {
        super(cpParent, strUrl, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {

        /*
        http://10.11.12.20/cgi-bin/param.cgi?get_network_conf
        var telnetport = "23";
        var pelcod_server = "1259";
        var rtspport = "554";
        var udp_min_port = "35890";
        var udp_max_port = "35892";
        var onvif_discover = "enable";
        var pelcod_baudrate = "9600";
        var pelcod_databit = "8";
        var pelcod_parity = "None";
        var pelcod_stopbit = "1";
        var pelcod_address = "1";
        var pelcod_camera = "CAM 1";
        var pelco_videoinindex = "0";
        var pelco_operate_mode = "enable";
        var http_https = "http";
        var broadcast_enable = "Enable";
        var broadcast_ip = "10.11.12.20";
        var broadcast_port = "1259";
*/


        String strResp = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/cgi-bin/param.cgi?get_network_conf", getUsername(), getPassword(), 15000 );
        // Takes the quoted value after rtspport = " in the config text, so a line rtspport = "554"
        // yields 554; a missing or non-numeric value leaves iPort at -1.
        String strPort = StringUtils.getValueBetween( strResp, "rtspport = \"", "\"" );
        int iPort = StringUtils.toint( strPort, -1 );

        // A positive RTSP override replaces the port read from the camera, so a URL can still be
        // built when the config page gives no port.
        int iPortOverride = StringUtils.toint( getPortOverrides().get("RTSP"), -1 );
        if( iPortOverride > 0 )
            iPort = iPortOverride;

        // With no port from the camera and no positive override, there is nothing to connect to,
        // so no URL is returned.
        if( iPort < 0 )
            return null;

        // The channel field holds the stream number; an empty or non-numeric field falls back to
        // stream 2.
        int iStream = StringUtils.toint( m_strCamInstance, 2 );

        String strUrl = m_strUrlRoot+String.format(URL_PATH_RTSP, iStream );

        // The port is applied to the http-form URL first, then the URL is converted to rtsp form
        // with the username and password, and the two flags are passed on as given.
        strUrl =  WebCamUtils.changeToOptionalRtspTcpUdpAndPort( strUrl, iPort );
        strUrl = convertHttpUrlToRtsp( strUrl, getUsername(), getPassword(), true, false );
        return strUrl;
    }

    @Override
    public boolean gotoPreset(int iPositionIx) {
        // The preset index goes straight into the query string after poscall; setPreset below uses
        // posset with the same shape.
        String strUrl = m_strUrlRoot+"/cgi-bin/ptzctrl.cgi?ptzcmd&poscall&"+iPositionIx;
        String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
        if( strResp == null )
            return false;
        return true;
    }

    @Override
    public boolean setPreset(int iPositionIx) {
        String strUrl = m_strUrlRoot+"/cgi-bin/ptzctrl.cgi?ptzcmd&posset&"+iPositionIx;
        String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
        if( strResp == null )
            return false;
        return true;
    }


    @Override
    public boolean panKeyDown(PanDirection pd){
        String strUrl;
        // Every direction sends the same speed pair 10&10; a direction outside the four cases
        // returns false before downCmdStart is called or any request is sent.
        switch( pd ) {
            case Left:
                strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&left&10&10";
                break;
            case Right:
                strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&right&10&10";
                break;
            case Up:
                strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&up&10&10";
                break;
            case Down:
                strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&down&10&10";
                break;
            default:
                return false;
        }

        // downCmdEnd receives the request result, so the start/end pair is closed on failure as
        // well as on success.
        downCmdStart();
        boolean bOk = true;
        String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
        if( strResp == null )
            bOk = false;
        downCmdEnd( bOk );

        return bOk;
    }

    @Override
    public boolean panKeyUp(PanDirection pd){
        // One stop command serves every direction, so pd is not looked at.
        upCmdStart(100);

        String strUrl = m_strUrlRoot+"/cgi-bin/ptzctrl.cgi?ptzcmd&ptzstop&10&10";
        String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
        if( strResp == null )
            return false;
        return true;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM z){
        String strUrl;
        switch( z ) {
            case IN:
                // Zoom commands take a single speed value, 5, where pan commands take a pair.
                strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&zoomin&5";
                break;
            case OUT:
                strUrl = m_strUrlRoot + "/cgi-bin/ptzctrl.cgi?ptzcmd&zoomout&5";
                break;
            default:
                return false;
        }

        downCmdStart();
        boolean bOk = true;
        String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
        if( strResp == null )
            bOk = false;
        downCmdEnd( bOk );

        return bOk;
    }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom){
        upCmdStart(100);

        // Zoom has its own stop command, separate from ptzstop. The zoom direction is not used.
        String strUrl = m_strUrlRoot+"/cgi-bin/ptzctrl.cgi?ptzcmd&zoomstop&5";
        String strResp = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000 );
        if( strResp == null )
            return false;
        return true;
    }

}
