/*
 * Fetches JPEG snapshots, sends pan, tilt, zoom and preset serial sequences, and opens an RTSP
 * audio stream, each for the channel chosen through setCamInstance. setCamInstance builds the PTZ
 * URL prefix that the PTZ methods append their byte sequences to, so it must run before them.
 * Snapshot and PTZ URLs insert the instance string as it is, while createAudio parses it as a
 * number with 1 as the default. Each PTZ request encodes its spaces as %20 and counts as a success
 * when it returns non-null text.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

public class CameraAvTechServer2 extends CameraInterface.Stub {
    public static final String CAMERA_AVTECH_DVR = "AVTECH DVR (2)";
    public static final String CAMERA_IVS_DVR ="AVTECH IVS DVR";

    static final int CAPABILITIES = 4381;

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

        @Override
        public String getComment() {
            return "May require admin account. Enable Single Motion JPEG in camera settings.";
        }
    }

    /**
     * Each entry pairs another make and model with one of this class's two model strings.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Prodigy", "Prodigy PD-DVR-D1081-5G", CAMERA_IVS_DVR),
				new CameraProviderInterface.CompatibleMakeModel("AVTECH", "AVTECH AVC472", CAMERA_AVTECH_DVR),
        };
    }

    public CameraAvTechServer2(CameraProviderInterface provider, String urlRoot, String username, String password) {
        super(provider, urlRoot, username, password);
    }


    @Override
    public void setCamInstance(String instance) {
        super.setCamInstance(instance);

        // The instance string goes into the channel parameter unparsed, so an empty instance gives
        // "channel=&data=".
        m_strPtzPrefix = m_strUrlRoot + "/cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=" + instance + "&data=";
    }


    String m_strPtzPrefix;
    /**
     * Filled with the raw instance string, for example "2" gives "...&channel=2".
     */
    static final String URL_PATH_IMAGE = "/cgi-bin/guest/Video.cgi?media=JPEG&channel=%1$s";
    /**
     * Takes an int, so createAudio must parse the instance first; channel 3 gives
     * "/live/h264_ulaw/ch3".
     */
    static final String URL_PATH_RTSP = "/live/h264_ulaw/ch%1$d";


    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground)
    {
        // Every fetch from every instance locks on this class, so only one snapshot request runs
        // at a time.
        synchronized (CameraAvTechServer2.class) {

            String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());

            int inSampleSize =  getScaleState().getScaleDown(bForeground);
            Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), inSampleSize);
            return bitmap;
        }
    }

    /**
     * The preset byte is index-1 as two hex digits, so preset 1 sends 00 and preset 3 sends 02.
     */
    @Override
    public boolean gotoPreset(int index) {
        // The whole URL, prefix included, goes through replace, so a space inside the instance
        // string is encoded too.
        return WebCamUtils.loadWebCamTextManual((m_strPtzPrefix + "07 D0 00 55 50 " + String.format("%02X", index-1) + " 00 75 00 23").replace(" ", "%20"), getUsername(), getPassword(), 15000) != null;
    }


    @Override
    public boolean panKeyDown(PanDirection d) {
        String url = null;
        // Any direction outside these four cases leaves url null and returns false without a
        // request.
        switch(d) {
            case Left: url = m_strPtzPrefix + "07 D0 00 55 4B BF FF 2E 00 23"; break;
            case Right: url = m_strPtzPrefix + "07 D0 00 55 4B 7F FF EE 00 23"; break;
            case Up: url = m_strPtzPrefix + "07 D0 00 55 4B EF FF 5E 00 23"; break;
            case Down: url = m_strPtzPrefix + "07 D0 00 55 4B DF FF 4E 00 23"; break;
        }

        return url != null ? WebCamUtils.loadWebCamTextManual(url.replace(" ", "%20"), getUsername(), getPassword(), 15000) != null : false;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM z) {
        String url = null;
        // Only IN and OUT send a sequence; any other ZOOM value returns false.
        switch (z) {
            case IN:  url = m_strPtzPrefix + "07 D0 00 55 4B FE FF 6D 00 23"; break;
            case OUT: url = m_strPtzPrefix + "07 D0 00 55 4B FD FF 6C 00 23"; break;
        }

        return url != null ? WebCamUtils.loadWebCamTextManual(url.replace(" ", "%20"), getUsername(), getPassword(), 15000) != null : false;
    }

    @Override
    public AudioStub createAudio() {
        // An instance that is not numeric falls back to channel 1, so the audio can come from a
        // different channel than a snapshot URL that carries the raw text.
        int channel = StringUtils.toint(m_strCamInstance, 1);
        String url = m_strUrlRoot + String.format(URL_PATH_RTSP, channel);

        AudioRtspFfmpeg audio = new AudioRtspFfmpeg(url, getUsername(), getPassword());
        audio.setRetrieveVideo(true);
        return audio;
    }


    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo portProbeInfo) {
        return canConnectPort(portProbeInfo, getProvider().getDefaultPort(), false, false, true);
    }

}
