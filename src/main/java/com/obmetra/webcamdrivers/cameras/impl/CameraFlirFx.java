/*
 * Streams these cameras over RTSP by appending "/stream" plus the raw Ch.# text to the root URL
 * and converting the result with the credentials. The provider reports a non-DVR type, and
 * getCompatibleMakeModels maps three other models onto the same driver string.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraFlirFx extends CameraStubRtsp {
    public static final String CAMERA_TPLINK_TL_IPC22A = "TP-Link TL-IPC22A";
    public static final String CAMERA_FLIR_FX = "FLIR FX";
    static final String TAG = "CameraFlirFx";

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("TP-Link", "TP-Link TL-IPC42A", CAMERA_TPLINK_TL_IPC22A),
                new CameraProviderInterface.CompatibleMakeModel("TP-Link", "TP-Link TL-IPC52A", CAMERA_TPLINK_TL_IPC22A),
                new CameraProviderInterface.CompatibleMakeModel("TP-Link", "TP-Link C200", CAMERA_TPLINK_TL_IPC22A)};
    }

    static final int CAPABILITIES = 4113;

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCameraMake, String strCameraModel) {
            super(strCameraMake, strCameraModel, CAPABILITIES);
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

    ;

    public CameraFlirFx(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);

        // Replaces the inherited image buffer size with 350 kilobytes.
        _iImageBufferKiloBytes = 350;
    }

    @Override
    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
        // Ch.# is inserted as text through %1$s without parsing, so "1" gives "/stream1" and any
        // other text is used exactly as typed.
        String strNewUrl = m_strUrlRoot + String.format("/stream%1$s", getCamInstance());

        strNewUrl = convertHttpUrlToRtsp(strNewUrl, getUsername(), getPassword(), true, false);

        return strNewUrl;
    }

}
