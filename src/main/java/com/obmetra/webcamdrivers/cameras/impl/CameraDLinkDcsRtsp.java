/*
 * Builds a numbered RTSP stream URL and leaves the streaming itself to CameraStubRtsp. Its
 * provider reports a fixed capability set and tells users to enter the stream number in the
 * channel field.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDLinkDcsRtsp extends CameraStubRtsp {
    /////////////////////////////
    // camera consts
    public static final String CAMERA_DLINK_DCS_RTSP = "DLink DCS (rtsp)";

    public static class CameraProvider extends CameraStubRtsp.CameraProvider
    {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field.";
        }

        @Override
        public boolean isDvr() {
            return false;
        }
    }

    public CameraDLinkDcsRtsp(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    /////////////////////////////
    // constants
    final static int CAPABILITIES = 4113;

    /////////////////////////////
    // paths
    static final String URL_PATH_RTSP = "/play%1$d.sdp";

    @Override
    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
        // Empty or non-numeric instance text falls back to 2, so "" gives /play2.sdp and "3" gives
        // /play3.sdp.
        int nInstance = StringUtils.toint(m_strCamInstance, 2);
        String url = m_strUrlRoot + String.format(URL_PATH_RTSP, nInstance);
        return convertHttpUrlToRtsp(url, getUsername(), getPassword(),
                true, false);
    }

}
