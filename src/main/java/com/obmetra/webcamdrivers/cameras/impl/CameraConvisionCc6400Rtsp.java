/*
 * Reads video over RTSP, with the stream URL derived from the camera's HTTP root and credentials.
 * Most of the work is left to CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraConvisionCc6400Rtsp extends CameraStubRtsp {

    public static final String CAMERA_CONVISION_CC6400_RTSP = "Convision CC-6400 (RTSP)";
    public static final String CAMERA_MITSU_VISION_IMS213 = "Mitsu Vision IMS-213";

    /**
     * Passed unchanged through the RTSP provider base.
     */
    static final int CAPABILITIES = 4097;

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "IPDV-58V", CAMERA_CONVISION_CC6400_RTSP),
        };
    }

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {

        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
    }

    public CameraConvisionCc6400Rtsp(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
        // Overrides the base class value of this flag for this camera.
        _bIgnoreInitialNonKeyFrames = false;
    }

    @Override
    protected String getRtspUrl(int iRefWidth, int iRefHeight, boolean bForeground) {
        // The URL depends only on the root and credentials, so size and foreground do not change
        // the stream.
        return convertHttpUrlToRtsp(m_strUrlRoot, getUsername(), getPassword(), true, false);
    }
}
