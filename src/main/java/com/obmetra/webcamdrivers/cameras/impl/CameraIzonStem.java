/*
 * Fetches still images from a fixed CGI snapshot path through the inherited MJPEG/JPEG loader, and
 * always uses AudioFfmpeg for audio with video retrieval on. AudioFfmpeg gets its RTSP URL through
 * getRtspPlaybackUrl, which points at a fixed path on port 554 unless the RTSP port override
 * supplies another port.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIzonStem extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {
    public final static String CAMERA_IZON_STEM = "Izon Stem";

    final static String URL_PATH_IMAGE = "/cgi-bin/img-d1.cgi";
    final static String URL_PATH_RTSP = "/test_VGA";

    final static int CAPABILITIES = 4097;

    public CameraIzonStem(CameraProviderInterface provider, String url, String user, String password) {
        super(provider, url, user, password);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "For audio, enter RTSP port.";
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int index) {
            return "RTSP";
        }
    }

    /**
     * The requested size and mode are ignored; every call asks for the same snapshot path.
     */
    @Override
    protected String getJpegUrl(int iMaxWidth, int iMaxHeight, boolean bForeground) {
        final String url = m_strUrlRoot + URL_PATH_IMAGE;
        return url;
    }

    @Override
    public String getRtspPlaybackUrl() {
        // Example: an override of 8554 puts the /test_VGA path on port 8554; an empty or
        // unparseable override keeps 554.
        final int iDefaultRtspPort = 554;
        final String portOverride = getPortOverrides().get("RTSP");
        final int iRtspPort = StringUtils.toint(portOverride, iDefaultRtspPort);

        final String url = m_strUrlRoot + URL_PATH_RTSP;
        return CameraStubRtsp.convertHttpUrlToRtsp(WebCamUtils.changeToOptionalRtspTcpUdpAndPort(url, iRtspPort), getUsername(), getPassword(), true, false);
    }

    @Override
    public AudioStub createAudio() {
        // Created on every call, without first checking that any stream works.
        AudioFfmpeg audioFfmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
        audioFfmpeg.setRetrieveVideo(true);
        return audioFfmpeg;
    }

}
