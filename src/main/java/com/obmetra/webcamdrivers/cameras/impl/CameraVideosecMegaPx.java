/*
 * Gives CameraStubRtsp a fixed RTSP address for this model: the root URL plus "/video1enc1",
 * converted by convertHttpUrlToRtsp with the stored credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVideosecMegaPx extends CameraStubRtsp
{
    static final String TAG = CameraVideosecMegaPx.class.getSimpleName();
    public static final String CAMERA_VIDEOSEC_MEGAPX = "VideoSecu MegaPX";
    static final int CAPABILITIES = 4097;

    public CameraVideosecMegaPx(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cpi, strUrlRoot, strUsername, strPassword);
    }

    public static class CameraProvider extends CameraStubRtsp.CameraProvider
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    static final String URL_PATH_RTSP = "/video1enc1";

    @Override
    protected String getRtspUrl(int desiredWidth, int desiredHeight, boolean bForeground)
    {
        String strRtspUrl = m_strUrlRoot + URL_PATH_RTSP;
        // The flags are fixed at true and false and no port is probed, so every call gives the
        // same URL whatever size or foreground state is asked for.
        strRtspUrl = convertHttpUrlToRtsp(strRtspUrl, getUsername(), getPassword(), true, false);

        return strRtspUrl;
    }
}
