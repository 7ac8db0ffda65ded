/*
 * Builds the RTSP URL for one channel of a recorder. CameraUtils.getChannelAndStream splits the
 * camera instance string into a channel and a stream number. Stream 1 selects the "main" path
 * segment and any other value selects "sub". The path is appended to the URL root and passed to
 * convertHttpUrlToRtsp with the credentials, and the nested provider registers the class with its
 * capability flags.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraDigitalWatchdogVmaxIpPlusNvr extends CameraStubRtsp
{
    public static final String CAMERA_DIGITAL_WATCHDOG_VMAX_IP_PLUS_NVR_RTSP = "Digital Watchdog VMAX IP Plus NVR (rtsp)";
    
    static final String TAG = "CameraDigitalWatchdogVmaxIpPlusNvr";
    
    static final int CAPABILITIES = 4113;
    
    final static String URL_PATH_RTSP = "/%1$s/ch%2$d";
    
    public CameraDigitalWatchdogVmaxIpPlusNvr(CameraProviderInterface cameraProvider, String strUrl, String strUsername, String strPassword)
    {
        super(cameraProvider, strUrl, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int desiredWidth, int desiredHeight, boolean bForeground)
    {
        Ptr<Integer> ptrStream = new Ptr<Integer>();
        int iChannel = CameraUtils.getChannelAndStream(m_strCamInstance, ptrStream, 1, 2);
        // Example: channel 3 with stream 2 gives the path "/sub/ch3".
        String strStream = ptrStream.get() == 1 ? "main" : "sub";
        return convertHttpUrlToRtsp(m_strUrlRoot + String.format(URL_PATH_RTSP, strStream, iChannel), getUsername(), getPassword(), true, false);
    }
    
    public static class CameraProvider extends CameraStubRtsp.CameraProvider
    {
        public CameraProvider(String make, String cameraMakeModel)
        {
            super(make, cameraMakeModel, CAPABILITIES);
        }
    }
    
}
