/*
 * Driver for the Panasonic K-EW model, built on the Dahua HTTP camera class, that starts with its
 * own initial scale-down and can build an RTSP playback URL. The URL is built only after the
 * inherited RPC2 login succeeds. The credentials go into the URL twice: as a base64 authbasic
 * query parameter and as arguments to the RTSP conversion.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDahuaIpHttpPanasonicKEW extends CameraDahuaIpHttp
{
    final static String TAG = "CameraDahuaIpHttpPanasonicKEW";
    public static final String CAMERA_PANASONIC_K_EW = "Panasonic K-EW1xx";

    public CameraDahuaIpHttpPanasonicKEW(CameraProviderInterface cameraProvider, String controlHostUrl, String username, String password)
    {
        super(cameraProvider, controlHostUrl, username, password);

        // Sets the scale state's initial scale-down before any image is fetched.
        getScaleState().setInitialScaleDown(1, 2);
    }

    public String getRtspPlaybackUrl()
    {
        // When the login fails, the caller gets null instead of a URL.
        if (!loginRpc2()) {
            return null;
        }

        int iChannel=1;
        int iSubType=1;

        // With no username this stays empty and the path ends after subtype. With user "a" and
        // password "b", the credentials "a:b" encode to "&authbasic=YTpi".
        String strUsernameParam = "";
        if (!StringUtils.isEmpty(getUsername())) {
            String strUser = StringUtils.toString(getUsername());
            String strCredentials = strUser + ":" + StringUtils.toString(getPassword());
            strUsernameParam = "&authbasic="+ EncodingUtils.base64Encode(strCredentials.getBytes());
        }
        // Channel and subtype are fixed at 1. With the example credentials the path is
        // "/cam/realmonitor?channel=1&subtype=1&authbasic=YTpi".
        String strPath = String.format("/cam/realmonitor?channel=%1$d&subtype=%2$d%3$s", iChannel, iSubType, strUsernameParam);
        String strUrl = CameraStubRtsp.convertHttpUrlToRtsp(m_strUrlRoot+strPath, getUsername(), getPassword(), false, true);
        return strUrl;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model)
        {
            super(make, model, 4877);
        }
    }
}
