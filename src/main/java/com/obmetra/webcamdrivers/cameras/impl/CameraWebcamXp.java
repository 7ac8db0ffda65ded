/*
 * Drives a webcamXP server over HTTP. Still images and MJPEG come from per-camera paths, and pan
 * and zoom are sent as one-shot ptz requests that carry the camera instance as src. Audio is
 * opened on the camera's FLV path. Every URL is the root URL plus a path built from
 * getCamInstance, so one server can front several cameras.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraWebcamXp extends CameraStubMjpeg
{
    public static final String CAMERA_MAKE_MODEL = "WebcamXP";
    static final int CAPABILITIES = 4377;

    /**
     * Each path takes the camera instance as its only argument, so instance 2 gives the MJPEG URL
     * root + "/cam_2.cgi".
     */
    static final String URL_PATH_MJPEG = "/cam_%1$s.cgi";
    static final String URL_PATH_IMAGE = "/cam_%1$s.jpg";
    static final String URL_PATH_FLV = "/cam_%1$s.flv";

    /**
     * The version 5 and version 7 model names both map to this driver's make and model.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel(CAMERA_MAKE_MODEL, CAMERA_MAKE_MODEL + " 5", CAMERA_MAKE_MODEL),
                
                new CameraProviderInterface.CompatibleMakeModel(CAMERA_MAKE_MODEL, CAMERA_MAKE_MODEL + " 7", CAMERA_MAKE_MODEL),
        };
    }

    public CameraWebcamXp(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cpi, strUrlRoot, strUsername, strPassword);
        
        getScaleState().setInitialScaleDown(1, 1);
        
        setHttpVersion("1.1");
    }

    @Override
    public String getJpegUrl(int iWidth, int iHeight, boolean bForeground)
    {
        return m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
    }

    @Override
    public String getMjpegUrl(int iWidth, int iHeight, boolean bForeground)
    {
        return m_strUrlRoot + String.format(URL_PATH_MJPEG, getCamInstance());
    }

    @Override
    public boolean panKeyDown(PanDirection dir)
    {
        String strUrl = null;
        // Left and Down send -1 and Right and Up send 1 on the x or y axis. Any other direction
        // leaves strUrl null, so no request is made and false is returned.
        switch (dir)
        {
        case Left:
            strUrl = m_strUrlRoot + "/ptz?movex=-1&src=" + getCamInstance();
            break;
        case Right:
            strUrl = m_strUrlRoot + "/ptz?movex=1&src=" + getCamInstance();
            break;
        case Up:
            strUrl = m_strUrlRoot + "/ptz?movey=1&src=" + getCamInstance();
            break;
        case Down:
            strUrl = m_strUrlRoot + "/ptz?movey=-1&src=" + getCamInstance();
            break;
        }
        
        if (strUrl != null)
            return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
        
        return false;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
    {
        String strUrl = null;
        // Zoom IN sends 1 and OUT sends -1, and any other value sends nothing and returns false.
        switch (zoom)
        {
        case IN:
            strUrl = m_strUrlRoot + "/ptz?zoom=1&src=" + getCamInstance();
            break;
        case OUT:
            strUrl = m_strUrlRoot + "/ptz?zoom=-1&src=" + getCamInstance();
            break;
        }
        
        if (strUrl != null)
            return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
        
        return false;
    }

    @Override
    public AudioStub createAudio()
    {
        // Audio is opened on the same per-camera FLV path, with the camera's credentials.
        String url = m_strUrlRoot + String.format(URL_PATH_FLV, getCamInstance());
        
        AudioFfmpeg afmp = new AudioFfmpeg(url, getUsername(), getPassword());
        afmp.setRetrieveVideo(true);
        
        return afmp;
    }
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            // The text shown to the user when picking this camera type.
            return "Audio (available in v7) is slow to start.";
        }
    }
}
