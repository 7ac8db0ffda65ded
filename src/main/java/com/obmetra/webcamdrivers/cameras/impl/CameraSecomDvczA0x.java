/*
 * Supplies the RTSP stream address for Secom LR/AR/VS401 recorders to the CameraStubRtsp base.
 * getRtspUrl builds "/live" plus the camera instance on the HTTP root, applies DEFAULT_PORT, and
 * then converts the result to an RTSP URL that carries the credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSecomDvczA0x extends CameraStubRtsp {
    public static final String CAMERA_SECOM_LR_AR_VS401_RTSP = "Secom LR/AR/VS401 (rtsp)";
    static final String TAG="CameraSecomDvczA0x";

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }
    }
    final static String URL_PATH_RTSP="/live%1$s";
    final static int CAPABILITIES=4113;

    public CameraSecomDvczA0x(CameraProviderInterface cameraProvider, String strIpAddress, String strLoginName, String strPassword) {
        super(cameraProvider, strIpAddress, strLoginName, strPassword);
    }

    protected String getRtspUrl(int width, int height, boolean bForeground) {
        // For example, instance "2" gives root + "/live2", while an empty instance gives just
        // "/live".
        String strUrl = m_strUrlRoot+String.format(URL_PATH_RTSP, getCamInstance());
        // The port is replaced while the URL is still http, before convertHttpUrlToRtsp changes
        // the scheme.
        strUrl = WebCamUtils.replaceDefaultPort(strUrl, DEFAULT_PORT);
        strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
        return strUrl;
    }


}
