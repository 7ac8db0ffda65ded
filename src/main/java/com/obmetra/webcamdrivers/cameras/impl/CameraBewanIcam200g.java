/*
 * Supplies the URLs and commands for a networked camera with pan, tilt and audio, while the MJPEG
 * base class does the fetching. It gives a fixed snapshot URL and an MJPEG URL whose profile comes
 * from the camera instance. Panning is done with motor move and stop requests. createAudio hands
 * this camera to the FFmpeg-based audio session as its playback callback, and getRtspPlaybackUrl
 * supplies an RTSP profile URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

public class CameraBewanIcam200g extends CameraStubMjpeg implements AudioFfmpeg.PlaybackUrlCallback {

    static final String TAG = CameraBewanIcam200g.class.getSimpleName();

    public static final String CAMERA_BEWAN_ICAM_300N = "Bewan iCam 300n";
    public static final String CAMERA_BEWAN_ICAM_200G = "Bewan iCam 200g";

    final static String URL_PATH_JPEG = "/snapshot?reso=640";

    // %1$s is the stream profile, "auto" if none given
    final static String URL_PATH_MJPEG = "/video?profile=%1$s";

    static final int CAPABILITIES = 4121;

    public CameraBewanIcam200g(CameraProviderInterface cameraProvider, String strUrlRoot, String username, String password) {
        super(cameraProvider, strUrlRoot, username, password);
    }

    @Override
    public String getJpegUrl(int width, int height, boolean isVisible) {
        return m_strUrlRoot + URL_PATH_JPEG;
    }

    @Override
    public String getMjpegUrl(int iWidth, int iHeight, boolean isVisible) {

        // An empty or missing instance falls back to auto, giving /video?profile=auto; any other
        // instance text is used as given.
        String profile = m_strCamInstance;
        if (StringUtils.isEmpty(profile))
            profile = "auto";
        return m_strUrlRoot + String.format(URL_PATH_MJPEG, profile);
    }

    @Override
    public boolean panKeyDown(PanDirection panDirection) {
        String url = null;
        // Left sends -20 and right 20 on the first value, up sends 10 and down -10 on the second;
        // any other direction sends nothing and returns false.
        switch (panDirection) {
        case Left:
            url = m_strUrlRoot + "/motor?movedirection=-20,0,0";
            break;
        case Right:
            url = m_strUrlRoot + "/motor?movedirection=20,0,0";
            break;

        case Up:
            url = m_strUrlRoot + "/motor?movedirection=0,10,0";
            break;

        case Down:
            url = m_strUrlRoot + "/motor?movedirection=0,-10,0";
            break;
        }
        boolean retval = false;
        if (url != null) {
            // Success means only that the request returned some text.
            retval = (WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null);
        }
        return retval;
    }

    @Override
    public boolean panKeyUp(PanDirection panDirection) {
        // Any key release sends a single stop request, whatever the direction.
        return (WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/motor?stop", getUsername(), getPassword(), 15000) != null);
    }

    @Override
    public String getRtspPlaybackUrl() {
        // Unlike getMjpegUrl, this uses the raw instance, so instance 2 gives /profile_2 before
        // conversion to an RTSP URL carrying the credentials.
        String rtsp = CameraStubRtsp.convertHttpUrlToRtsp(m_strUrlRoot + String.format("/profile_%1$s", getCamInstance()),
                getUsername(), getPassword(),
                false,
                true
        );
        return rtsp;
    }

    @Override
    public AudioStub createAudio() {
        // Passes this camera as the playback-URL callback, along with the credentials.
        AudioFfmpeg ffmpeg = new AudioFfmpeg(this, getUsername(), getPassword());
        // Unless PREFER_QUALITY_OVER_SPEED is set, the audio session is also told to retrieve video.
        if (!isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED))
            ((AudioRtspFfmpeg) ffmpeg).setRetrieveVideo(true);
        return ffmpeg;
    }

    /**
     * Provider registered per make and model; its capability value depends on the model name.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            // The 200g gets its own capability value, and every other model uses CAPABILITIES.
            super(make, model,
                    CAMERA_BEWAN_ICAM_200G.equals(model)
                            ? 4113
                            : CAPABILITIES
                    );
        }

        @Override
        public String getComment() {
             return "Enter stream number in Ch.# field. Lower resolution/framerate if audio stutters.";
        }

        @Override
        public boolean isDvr() {
            return false;
        }
    }

}
