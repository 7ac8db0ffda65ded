/*
 * Serves several camera models through MJPEG and JPEG paths indexed by stream number. Audio comes
 * from a separate RTSP session, and the extra buttons control night vision. getJpegUrl and
 * getMjpegUrl both go through getActualCamInstance, so the Ch.# field, or a size-based default for
 * one model, picks the N in /live/N/. createAudio derives its own stream index from Ch.# and opens
 * either an audio-only or an H.264 session. The extra-button methods work as a pair: LIGHT_OPTIONS
 * opens the light sub-list, whose entries reach extraButtonKeyDown and are sent as HTTP requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraYcamCubeHd extends CameraStubMjpeg {
    public final static String              CAMERA_YCAM_CUBE_HD = "Y-Cam Cube HD/1080";
    public final static String              CAMERA_YCAM_BULLET_HD_1080_V2 = "Y-Cam Bullet HD/1080 (v2)";
    public final static String              CAMERA_SHARX_HD_CAMERA = "Sharx HD Camera";
    public final static String              CAMERA_SHARX_SCNC3705_3805_3905 = "Sharx SCNC3705/3805/3905";
    /**
     * Same text as the literal compared in getActualCamInstance, so changing one without the other
     * changes which stream that model gets by default.
     */
    public final static String              CAMERA_YCAM_CUBE = "Y-Cam Cube";
    public final static String              CAMERA_SHARX_SCNC2900 = "Sharx SCNC2900";
    
    final static int                        CAPABILITIES = 4113;
    /**
     * %1$d takes the zero-based index from getActualCamInstance; for example, index 1 gives
     * /live/1/mjpeg.jpg.
     */
    final static String                     URL_PATH_MJPEG = "/live/%1$d/mjpeg.jpg";
    final static String                     URL_PATH_IMAGE = "/live/%1$d/jpeg.jpg";
    final static EXTRA_LABEL                g_extraLabels[] = { 
                                                ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS, 
                                                };

    /**
     * Sub-list returned for LIGHT_OPTIONS. Each entry has a matching case in extraButtonKeyDown.
     */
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
            return "Enter stream number in Ch.# field. Audio can sometimes fail to start, just try again.";
        }
    }

    /** Constructor */
    public CameraYcamCubeHd(CameraProviderInterface cameraProvider, String strUrlRoot, String strUserName, String strPassword) {
        super(cameraProvider, strUrlRoot, strUserName, strPassword);
    }

    /**
     * Returns a zero-based stream index. A numeric Ch.# is used minus one, so Ch.# 1 gives 0 and
     * Ch.# 3 gives 2. An empty or unparsable field makes toint return -1, and control falls
     * through to the defaults below.
     */
    int getActualCamInstance(int iWidth, int iHeight, boolean bForeground) {
        int iCamInstance = StringUtils.toint(m_strCamInstance, -1);
        if (iCamInstance > -1)
            return iCamInstance - 1;
        // Without a Ch.# entry, the Y-Cam Cube uses stream 0 for larger sizes and stream 1 otherwise.
        if ("Y-Cam Cube".equals(getProvider().getCameraMakeModel()) && iWidth > 320)
            return 0;
        // For example, with no Ch.#, the CAMERA_YCAM_CUBE model at width 640 gets 0. The same
        // model at width 320, or any other model at any width, gets 1.
        return 1;
    }
    
    protected String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
        // Uses the same index as getMjpegUrl, so the snapshot and the motion stream come from one
        // stream.
        return m_strUrlRoot + String.format(URL_PATH_IMAGE, getActualCamInstance(iWidth, iHeight, bForeground));
    }
    
    protected String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
        return m_strUrlRoot + String.format(URL_PATH_MJPEG, getActualCamInstance(iWidth, iHeight, bForeground));
    }
    
    public AudioStub createAudio () {
        // Ch.# defaults to 2, giving index 1, which is the same stream getActualCamInstance uses
        // by default. With PREFER_QUALITY_OVER_SPEED set, the h264.sdp session also retrieves video. Otherwise
        // only audio.sdp is opened. For example, Ch.# 1 with the option set gives
        // /live/0/h264.sdp.
        int iVideoIndex = StringUtils.toint(m_strCamInstance, 2) - 1;
        boolean fCodecH264 = isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED);
        String strUrl = fCodecH264 ? m_strUrlRoot + String.format("/live/%1$d/h264.sdp", iVideoIndex) : m_strUrlRoot + String.format("/live/%1$d/audio.sdp", iVideoIndex);
        // The session is built from the HTTP-form URL, with user name and password passed
        // separately.
        AudioRtspFfmpeg audioRtspFfmpeg = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
        if (fCodecH264)
            audioRtspFfmpeg.setRetrieveVideo(true);
        return audioRtspFfmpeg;        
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
        // Labels outside the three light states leave strUrl null, so fRet stays false and no
        // request is made.
        switch (label) {
        case LIGHT_AUTO:
            // BWCTRL and LEDCTRL are always sent with equal values: 0 for off, 1 for on, 2 for
            // auto.
            strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=2&LEDCTRL=2";
            break;
        case LIGHT_ON:
            strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=1&LEDCTRL=1";
            break;
        case LIGHT_OFF:
            strUrl = m_strUrlRoot + "/form/setNightVision?BWCTRL=0&LEDCTRL=0";
            break;
        }
        
        fRet = strUrl != null;
        
        if (fRet) {
            String str = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
            // True only when a reply came back within the 15000 timeout; the reply content isn't
            // checked.
            fRet = str != null;
        }
        
        return fRet;
    }
    
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        // Declares one other make and model as compatible, pointing it to the CAMERA_YCAM_CUBE
        // model name.
        return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Anbash", "Anbash NC238W", "Y-Cam Cube") };
    }

}
