/*
 * Serves cameras over an RTSP H.264 stream chosen by Ch.#. It can use a JPEG snapshot for
 * background refreshes and offers the same three-state night-vision controls. getRtspUrl feeds the
 * superclass streaming path, while getBitmap decides on each call whether to try a snapshot first.
 * Extra buttons work in two steps: LIGHT_OPTIONS is the only top-level label and expands to off,
 * on and auto, each of which sends one HTTP request in extraButtonKeyDown.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraYcamCubeHdRtsp extends CameraStubRtsp {
    public final static String              CAMERA_YCAM_BULLET_HD_RTSP_V2 = "Y-Cam Bullet HD RTSP (v2)";
    public final static String              CAMERA_SHARX_HD_RTSP_V2 = "Sharx HD RTSP (v2)";
    public final static String              CAMERA_TRIVISION_BULLET_HD_RTSP_V2 = "TriVision Bullet HD RTSP (v2)";
    final static String                     TAG = "CameraYcamCubeHdRtsp";
    final static int                        CAPABILITIES = 4113;
    /**
     * Shares the /live/N/ layout with the video path, so the same index selects a matching
     * snapshot and stream.
     */
    final static String                     URL_PATH_IMAGE = "/live/%1$d/jpeg.jpg";
    final static String                     URL_PATH_VIDEO = "/live/%1$d/h264.sdp";
    final static EXTRA_LABEL                g_extraLabels[] = { 
                                                ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, 
                                                };

    final static EXTRA_LABEL                g_extraLabelsLight[] = {
                                                ExtraButtons.EXTRA_LABEL.LIGHT_OFF, 
                                                ExtraButtons.EXTRA_LABEL.LIGHT_ON, 
                                                ExtraButtons.EXTRA_LABEL.LIGHT_AUTO
                                                };

    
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
            return "Enter stream number in Ch.# field. Select AMR audio codec and lower resolution / frame rate for faster refresh.";
        }
    }

    /** Constructor */
    public CameraYcamCubeHdRtsp(CameraProviderInterface cameraProvider, String strUrlRoot, String strUserName, String strPassword) {
        super(cameraProvider, strUrlRoot, strUserName, strPassword);
    }

    protected String getRtspUrl(int iWidth, int iHeight, boolean bForeground) {
        // Ch.# defaults to 2 here, so an empty field selects /live/1/h264.sdp; Ch.# 1 gives
        // /live/0/h264.sdp.
        int iCamInstance = StringUtils.toint(m_strCamInstance, 2) - 1;
        String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, iCamInstance);
        // The result is handed back to the superclass, which opens the stream from it.
        strUrl = convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), false, true);
        return strUrl;
    }

    // Uses a JPEG snapshot when possible, falling back to the RTSP stream.
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        Bitmap bmp = null;
        // With this option set, the snapshot is skipped and only the stream path runs.
        boolean fCodecH264 = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
        // The snapshot is tried only for background requests, with PREFER_QUALITY_OVER_SPEED
        // clear. Here Ch.# defaults to 1, so an empty field requests /live/0/jpeg.jpg.
        if (!bForeground && !fCodecH264) {
            int iCamInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
            String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iCamInstance);
            int iFraction = getScaleState().getScaleDown(bForeground);
            bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iFraction, null, null);
        }

        // A failed snapshot, a foreground call or the option being set all end in the superclass
        // RTSP frame.
        return bmp != null ? bmp : super.getBitmap(iWidth, iHeight, bForeground);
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
            list = g_extraLabelsLight;
        return list;
    }

    @Override
    public boolean extraButtonKeyDown(EXTRA_LABEL label) {
        boolean fRet = false;
        String strUrl = null;
        switch (label) {
        case LIGHT_AUTO:
            // The values match CameraYcamCubeHd: 2 for auto, 1 for on and 0 for off, each sent to
            // both BWCTRL and LEDCTRL.
            strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=2&LEDCTRL=2";
            break;
        case LIGHT_ON:
            strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=1&LEDCTRL=1";
            break;
        case LIGHT_OFF:
            strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=0&LEDCTRL=0";
            break;
        }
        
        // Unhandled labels leave strUrl null, so nothing is sent and false is returned.
        fRet = strUrl != null;
        
        if (fRet) {
            String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            // Any non-null reply within the 15000 timeout counts as success.
            fRet = str != null;
        }
        
        return fRet;
    }

}
