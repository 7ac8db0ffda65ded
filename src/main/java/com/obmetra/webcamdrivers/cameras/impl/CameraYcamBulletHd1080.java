/*
 * Serves a camera whose live picture comes from an RTSP session run by AudioFfmpeg, with an HTTP
 * JPEG snapshot as fallback. createAudio hands this object to AudioFfmpeg as its
 * PlaybackUrlCallback and asks it to retrieve video. AudioFfmpeg then calls getRtspPlaybackUrl for
 * the address, and getBitmap prefers the last decoded frame over the snapshot. The RTSP port comes
 * from the camera's parameter page unless a positive port override named RTSP is set.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

/**
 * 
 Has both HTTP and RTSP interface.
 Snapshot: /cgi-bin/snapshot.cgi
 RTSP: /v0 followed by the Ch.# field, e.g. /v00 and /v01
 
 */
public class CameraYcamBulletHd1080  extends CameraInterface.Stub implements AudioFfmpeg.PlaybackUrlCallback {
    public final static String              CAMERA_YCAM_BULLET_HD1080 = "Y-cam Bullet HD 1080";
    final static int                        CAPABILITIES = 4113;
    final static String                     URL_PATH_IMAGE = "/cgi-bin/snapshot.cgi";
    /**
     * Filled with the raw Ch.# text, so Ch.# 0 gives /v00 and Ch.# 1 gives /v01.
     */
    final static String                     URL_PATH_RTSP = "/v0%1$s";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public boolean isDvr() {
            return false;
        }

        @Override
        public int getPortOverrideCount() {
            // One override slot, named RTSP by getPortOverrideName and read back by that name in
            // getRtspPlaybackUrl.
            return 1;
        }

        @Override
        public String getPortOverrideName(int iIndex) {
            return "RTSP";
        }

        @Override
        public String getComment () {
            return "Enter stream number in Ch.# field.";
        }
    }

    /** Constructor */
    public CameraYcamBulletHd1080(CameraProviderInterface cameraProvider, String strUrlRoot, String strUserName, String strPassword) {
        super(cameraProvider, strUrlRoot, strUserName, strPassword);
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {

        // A frame is available only after the AudioFfmpeg session has decoded one; until then the
        // snapshot URL is fetched on each call.
        Bitmap bmp = getLastFrameFromAudioFfmpeg();
        if (bmp == null) {
            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            // The scale-down fraction depends on whether the view is in the foreground.
            int iFraction = getScaleState().getScaleDown(bForeground);
            bmp = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iFraction);
        } 
        
        return bmp;
    }
    
    public String getRtspPlaybackUrl() {
        String strUrlCameraParameters = m_strUrlRoot + "/cgi-bin/param.cgi?action=list&group=rtsp.port";
        String strCameraParameters = WebCamUtils.loadWebCamTextManual(strUrlCameraParameters, getUsername(), getPassword(), 15000);
        // |rtsp.port=554;
        int iPort = StringUtils.toint(StringUtils.getValueBetween(strCameraParameters, "rtsp.port=", ";"), -1);
        String strPortOverride = getPortOverrides().get("RTSP");
        int iPortOverride = StringUtils.toint(strPortOverride, -1);
        // A positive override wins over the camera-reported port. For example, a reported 554 with
        // an override of 8554 gives 8554.
        iPort = iPortOverride > 0 ? iPortOverride : iPort;
        
        // With neither a reported port nor a positive override, no URL is offered to AudioFfmpeg.
        if (iPort < 0)
            return null;
        
        String strUrl = m_strUrlRoot + String.format(URL_PATH_RTSP, getCamInstance());
        strUrl = WebCamUtils.changeToOptionalRtspTcpUdpAndPort(strUrl, iPort);
        strUrl = CameraStubRtsp.convertHttpUrlToRtsp(strUrl, getUsername(), getPassword(), true, false);
        return strUrl;
    }

    @Override
    public AudioStub createAudio() {
        AudioFfmpeg audioFfmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
        // Video retrieval is what lets getLastFrameFromAudioFfmpeg return frames for getBitmap.
        audioFfmpeg.setRetrieveVideo(true);
        return audioFfmpeg;
    }
}
