/*
 * Builds the RTSP URL for the GW Security GW-5237 from a stream number typed in the Ch.# field,
 * reusing the inherited RTSP handling for everything else. Stream 1 maps to /MainStream and any
 * other number n maps to /SubStream(n-1).
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHikvisionGwSecurity5237 extends CameraStubRtsp {
    static final String TAG = "CameraHikvisionGwSecurity5237";

    public static final String CAMERA_GW_SECURITY_5237 = "GW Security GW-5237";

    static final int CAPABILITIES = 4113;

    public static class CameraProvider extends CameraStubRtsp.CameraProvider {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field.";
        }
        @Override
        public boolean isDvr() {
            // Reported as a single camera rather than a recorder.
            return false;
        }
    }

    public CameraHikvisionGwSecurity5237(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    protected String getRtspUrl(int nWidth, int nHeight, boolean bForeground) {
        // Falls back to 2 when the field is empty or not a number.
        int istream = StringUtils.toint(m_strCamInstance, 2);

        String strPath;
        // For example, 1 gives /MainStream, 2 gives /SubStream1 and 3 gives /SubStream2.
        if (istream == 1)
            strPath = "/MainStream";
        else
            strPath = String.format("/SubStream%1$d", istream - 1);
        String strUrl = m_strUrlRoot + strPath;

        String strUrl2 = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);

        return strUrl2;
    }
}
