/*
 * Builds JPEG and MJPEG URLs for a DVR/NVR from the root, the channel and a size token. Both
 * builders pick the token the same way, and CameraStubMjpeg does the fetching.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraEVigiloDvrNvr extends CameraStubMjpeg
{
    public static final String CAMERA_EVIGILO_DVR_NVR="eVigilo DVR/NVR";
    
    static final String URL_PATH_IMAGE="/video.jpg?camera=%1$s&size=%2$s";
    static final String URL_PATH_MJPEG="/video.mjpg?camera=%1$s&fps=3&size=%2$s";

    static final int CAPABILITIES=17;
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake,String strModel)
        {
            super(strMake,strModel,CAPABILITIES);
        }
    }    

    public CameraEVigiloDvrNvr(CameraProviderInterface camProvider,String strUrlRoot,String strUsername,String strPassword)
    {
        super(camProvider,strUrlRoot,strUsername,strPassword);
    }
    
    /**
     * Widths up to 320 request "cif". Wider ones request the exact size, e.g. "640x480". PREFER_QUALITY_OVER_SPEED
     * replaces both with "hires".
     */
    protected String getJpegUrl(int nWidth,int nHeight,boolean bForeground)
    {
        String strSize=nWidth>320?String.format("%1$dx%2$d",nWidth,nHeight):"cif";
        if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
        {
            strSize="hires";
        }
        String strUrl=m_strUrlRoot+String.format(URL_PATH_IMAGE,getCamInstance(),strSize);
        return strUrl;
    }

    /**
     * Uses the same size rule as getJpegUrl; e.g. channel 1 at 640x480 gives
     * "/video.mjpg?camera=1&fps=3&size=640x480", while a width of 320 gives "size=cif".
     */
    protected String getMjpegUrl(int nWidth,int nHeight,boolean bForeground)
    {
        String strSize=nWidth>320?String.format("%1$dx%2$d",nWidth,nHeight):"cif";
        if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
        {
            strSize="hires";
        }
        String strUrl=m_strUrlRoot+String.format(URL_PATH_MJPEG,getCamInstance(),strSize);
        return strUrl;
    }    
}
