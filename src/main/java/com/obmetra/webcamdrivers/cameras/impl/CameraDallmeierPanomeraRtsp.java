/*
 * Builds an RTSP URL for a Dallmeier Panomera encoder stream; the stream number comes from the
 * camera instance, and everything else is handled by CameraStubRtsp.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDallmeierPanomeraRtsp extends CameraStubRtsp {
    static final String TAG = CameraDallmeierPanomeraRtsp.class.getSimpleName();
    public static final String CAMERA_DALLMEIER_DDZ30IM = "Dallmeier DDZ30IM";

    static final int CAPABILITIES = 4113;
    
    /**
     * Path template filled with the stream number; for example, stream 2 gives "/encoder2".
     */
    static final String URL_PATH_RTSP = "/encoder%1$d";
    
    public CameraDallmeierPanomeraRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword); 
    }  
    
    @Override
    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
        // An empty or non-numeric instance falls back to stream 1.
        int iEncoder = StringUtils.toint(m_strCamInstance, 1);
        String strRtspUrl = convertHttpUrlToRtsp(m_strUrlRoot + String.format(URL_PATH_RTSP,iEncoder), getUsername(), getPassword(), true, false);
        return strRtspUrl;
    }
    
    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field.";
        }
        @Override
        public boolean isDvr() {
            // Reported as a single camera even though several streams can be selected.
            return false;
        }
    }
    
}
