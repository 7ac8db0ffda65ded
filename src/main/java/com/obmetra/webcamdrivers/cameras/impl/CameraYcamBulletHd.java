/*
 * Drives an RTSP camera and picks one of three stream paths from the Ch.# field. It also offers
 * light and motion controls as extra buttons. The UI gets the top-level labels from
 * getExtraButtonLabel and expands a chosen label through getExtraButtonList. Each pressed entry
 * reaches extraButtonKeyDown, which sends one authenticated HTTP request to the camera. The only
 * mutable state is _iLightOff, which makes successive LIGHT_OFF presses send different values.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;

/**
 * 
 Stream paths, selected by the Ch.# field:
 1	/live_mpeg4.sdp
 2	/live_mpeg4_1.sdp
 3	/live_3gpp.sdp
 
 */
public class CameraYcamBulletHd extends CameraStubRtsp {
    public final static String              CAMERA_YCAM_BULLET_HD = "Y-Cam Bullet HD";
    final static String                     TAG = "CameraYcamBulletHd";
    final static int                        CAPABILITIES = 4113;
    final static String                     URL_PATH_VIDEO_1 = "/live_mpeg4.sdp";
    final static String                     URL_PATH_VIDEO_2 = "/live_mpeg4_1.sdp";
    final static String                     URL_PATH_VIDEO_3 = "/live_3gpp.sdp";
    /**
     * Top-level extra buttons. Each one opens a sub-list through getExtraButtonList rather than
     * sending a request itself.
     */
    final static EXTRA_LABEL                g_extraLabels[] = { 
                                                ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, 
                                                ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS, 
                                                };
    
    /**
     * Next value that LIGHT_OFF sends. It starts at 0, so the first press sends 0 and the next
     * sends 2. LIGHT_ON resets it to 0. It is held per instance and is not synchronized.
     */
    int _iLightOff = 0;
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public boolean isDvr() {
            return false;
        }

        @Override
        public String getComment () {
            return "Select AMR audio codec and lower resolution / frame rate for faster refresh.";
        }
    }

    /** Constructor */
    public CameraYcamBulletHd(CameraProviderInterface cameraProvider, String strUrlRoot, String strUserName, String strPassword) {
        super(cameraProvider, strUrlRoot, strUserName, strPassword);
    }

    @Override
    public EXTRA_LABEL getExtraButtonLabel(int index) {
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, index);
    }

    @Override
    public EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        // If a set of extra buttons are presented for the given label, return that list.  Otherwise return null.
        EXTRA_LABEL[] list = null;
        if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
            list = ExtraButtons.g_extraLabelsLight;
        else if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
            list = ExtraButtons.g_extraLabelsMotion;
        // Any other label yields null, meaning it has no sub-list.
        return list;
    }

    @Override
    public boolean extraButtonKeyDown(EXTRA_LABEL label) {
        boolean fRet = false;
        String strUrl = null;
        // Labels not handled here leave strUrl null, so nothing is sent and false is returned.
        switch (label) {
        case LIGHT_ON:
            strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=1&LEDCTRL=1";
            _iLightOff = 0;
            break;
        case LIGHT_OFF:
            // Each press alternates the sent value between 0 and 2.
            strUrl = m_strUrlRoot + String.format("/form/setNightVision?BWCTRL=%1$d&LEDCTRL=%1$d", _iLightOff);
            _iLightOff = _iLightOff == 2 ? 0 : 2;
            break;
        case MOTION_ON:
            strUrl = m_strUrlRoot + "/form/setAlarm?ENABLE=1";
            break;
        case MOTION_OFF:
            strUrl = m_strUrlRoot + "/form/setAlarm?ENABLE=0";
            break;
        }
        if (strUrl != null) {
            // BWCTRL and LEDCTRL are always sent with the same value, for both light cases.
            String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            // Success only means a non-null reply arrived within the 15000 timeout; the reply body
            // isn't checked.
            fRet = str != null;
        }
        return fRet;
    }

    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
        String strUrl;

        // Ch.# defaults to 1, so an empty or unparsable field gives index 0. Ch.# 2 gives index 1
        // and /live_mpeg4_1.sdp, and Ch.# 3 gives /live_3gpp.sdp. Any other value, such as 7,
        // falls back to /live_mpeg4.sdp.
        int iCamIndex = StringUtils.toint(m_strCamInstance, 1) - 1;
        String strPath = iCamIndex == 1 ? URL_PATH_VIDEO_2 : iCamIndex == 2 ? URL_PATH_VIDEO_3 : URL_PATH_VIDEO_1;
        strUrl = m_strUrlRoot + strPath;
        // The HTTP root plus path is rewritten into the RTSP URL, with the user name and password
        // passed along.
        strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
        return strUrl;
    }
}
