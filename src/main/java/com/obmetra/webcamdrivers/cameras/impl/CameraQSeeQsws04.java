/*
 * Builds snapshot and MJPEG URLs for a device that selects its camera through the Camera query
 * parameter, first capping the requested size to 640x480 or 320x240. Both URL builders apply the
 * same two-step size cap. Pan, zoom and home commands are each one GET to the ptzcontrol CGI with
 * a 15000 ms timeout, and they count as successful when any response body is returned. Audio goes
 * through an AudioRiff aimed at the voicepush path.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraQSeeQsws04 extends CameraStubMjpeg
{
    public static class CameraProvider
            extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
    }

    public static final String CAMERA_QSEE_QSWS04 = "Q-See QSWS04";

    static final int CAPABILITIES = 4379;

    /**
     * The image template takes width, height, then camera, while the MJPEG template below takes
     * the camera first, so the two format calls pass their arguments in different orders.
     */
    static final String URL_PATH_IMAGE = "/cgi/image?Resolution=%1$dx%2$d&Quality=Standard&Camera=%3$s";
    static final String URL_PATH_MJPEG = "/cgi/motionjpeg?Camera=%1$s&Resolution=%2$dx%3$d&Quality=Standard";

    public CameraQSeeQsws04(CameraProviderInterface cpParent, String strUrl, String strUsername, String strPassword) {
        super(cpParent, strUrl, strUsername, strPassword);
    }

    @Override
    protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
        // Sizes are capped in two steps. Anything wider than 640 becomes 640x480. Anything still
        // wider than 320 becomes 320x240 unless PREFER_QUALITY_OVER_SPEED is set. For example, 800x600 becomes
        // 640x480 and then 320x240 when the option is off. Height is only changed together with
        // width.
        if( iWidth > 640 ) {
            iWidth = 640;
            iHeight = 480;
        }

        if( iWidth > 320 ) {
            if( !isOptionSet( PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED ))
            {
                iWidth = 320;
                iHeight = 240;
            }
        }

        // Widths at or under 320 pass through unchanged with their own height, so 176x144 stays
        // 176x144.
        return m_strUrlRoot+String.format(URL_PATH_IMAGE, iWidth, iHeight, getCamInstance() );
    }

    @Override
    protected String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
        // Same two-step cap as getJpegUrl: 1024x768 becomes 640x480, then 320x240 when
        // PREFER_QUALITY_OVER_SPEED is off, and stays 640x480 when it is on.
        if( iWidth > 640 ) {
            iWidth = 640;
            iHeight = 480;
        }

        if( iWidth > 320 ) {
            if( !isOptionSet( PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED ))
            {
                iWidth = 320;
                iHeight = 240;
            }
        }
        return m_strUrlRoot+String.format( URL_PATH_MJPEG, getCamInstance(), iWidth, iHeight );
    }

    @Override
    public boolean gotoHomePosition() {
        // Home reuses the ptzcontrol endpoint with step=4 and dir=auto for the configured camera.
        String strUrl = m_strUrlRoot+String.format("/cgi/ptzcontrol?step=4&dir=auto&Camera=%1$s", getCamInstance() );
        String strResp = WebCamUtils.loadWebCamTextManual( strUrl, this.getUsername(), this.getPassword(), 15000);
        if( strResp == null )
            return false;
        return true;

    }

    @Override
    public boolean panKeyDown(PanDirection pd){
        String strUrl;
        // Pan moves use step=2, while zoom below uses step=4; a direction outside the four cases
        // returns false without sending a request.
        switch( pd ) {
            case Left:
                strUrl = m_strUrlRoot + String.format("/cgi/ptzcontrol?step=2&dir=left&Camera=%1$s", getCamInstance() );
                break;
            case Right:
                strUrl = m_strUrlRoot + String.format("/cgi/ptzcontrol?step=2&dir=right&Camera=%1$s", getCamInstance() );
                break;
            case Up:
                strUrl = m_strUrlRoot + String.format("/cgi/ptzcontrol?step=2&dir=up&Camera=%1$s", getCamInstance() );
                break;
            case Down:
                strUrl = m_strUrlRoot + String.format("/cgi/ptzcontrol?step=2&dir=down&Camera=%1$s", getCamInstance() );
                break;
            default:
                return false;
        }

        String strResp = WebCamUtils.loadWebCamTextManual( strUrl, this.getUsername(), this.getPassword(), 15000);
        if( strResp == null )
            return false;
        return true;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM z){
        String strUrl;
        switch( z ) {
            case IN:
                strUrl = m_strUrlRoot + String.format("/cgi/ptzcontrol?step=4&dir=zoomin&Camera=%1$s", getCamInstance() );
                break;
            case OUT:
                strUrl = m_strUrlRoot + String.format("/cgi/ptzcontrol?step=4&dir=zoomout&Camera=%1$s", getCamInstance() );
                break;
            default:
                return false;
        }

        String strResp = WebCamUtils.loadWebCamTextManual( strUrl, this.getUsername(), this.getPassword(), 15000);
        if( strResp == null )
            return false;
        return true;
    }

    @Override
    public AudioStub createAudio() {
        // Audio is pushed to voicepush with the same credentials used for the video requests.
        String strUrl = m_strUrlRoot + "/cgi/voicepush";
        return new AudioRiff( strUrl, this.getUsername(), this.getPassword() );
    }
}
