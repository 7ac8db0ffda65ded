/*
 * An RTSP camera driver whose only job is to build the stream URL; the RTSP base class does the
 * streaming. It picks the path from whether a username is set and the port from the "RTSP"
 * override, and it raises the image buffer and analyze-duration settings in its constructor.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraOpenipCam extends CameraStubRtsp {

    public static final String CAMERA_OPENIPC = "OpenIPC";

    final static String TAG = CameraOpenipCam.class.getSimpleName();

    final static int CAPABILITIES = 4097;

    final static String URL_PATH_RTSP2 = "/media/stream1";
    final static String URL_PATH_RTSP = "/unicast";
    

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }
        @Override
        public int getPortOverrideCount() {
            return 1;
        }
        /**
         * Every index returns "RTSP", the key that getRtspUrl reads from the port overrides.
         */
        @Override
        public String getPortOverrideName(int index) {
            return "RTSP";
        }
    }

    /**
     * Lists one more make/model pair that is served by this driver's camera name.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
    	return new CameraProviderInterface.CompatibleMakeModel[] {
    		new CameraProviderInterface.CompatibleMakeModel("Wyzecam", "Wyzecam (OpenIPC)", CAMERA_OPENIPC),
    	};
    }

    public CameraOpenipCam(
            CameraProviderInterface cameraProvider,
            String strUrlRoot,
            String username,
            String password
    ) {
        super(
                cameraProvider,
                strUrlRoot,
                username,
                password
        );
        _iImageBufferKiloBytes = 350;
        _fMaxAnalyzeDurationMultiplier = 3;
    }

    @Override
    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
        // An empty username selects "/unicast" and any other username selects "/media/stream1". An
        // override that is missing or can't be parsed falls back to DEFAULT_PORT. The credentials
        // are then placed in the RTSP URL built from the root.
        String path = StringUtils.isEmpty(getUsername()) ? URL_PATH_RTSP : URL_PATH_RTSP2;
        int rtspPort = StringUtils.toint(getPortOverrides().get("RTSP"), DEFAULT_PORT);
        String strUrlHost = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(m_strUrlRoot + path, rtspPort);
        String url = convertHttpUrlToRtsp(strUrlHost, getUsername(), getPassword(), true, false);
        return url;
    }
    
}
