/*
 * Driver that takes video frames from an MJPEG stub and sends microphone audio to the camera over
 * UDP, while keeping the RTSP behaviour it inherits. The constructor builds a CameraStubMjpeg with
 * this object as its path provider, so the stub builds its request URLs through getMjpegUrl and
 * getJpegUrl. getBitmap resolves the inherited _strRealUrlRoot, which createAudio and
 * recordSocketPlay then use. For talk-back, recordSocketPlay opens the recorder and socket on
 * demand and sends one a-law packet per call. recordSocketStop closes only the socket, and
 * recordAudioDispose releases only the recorder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;

@SuppressWarnings("ALL")
public class CameraTenvisIpRobot3 extends CameraShixin109HRtsp implements CameraStubMjpeg.PathProvider {
    public static final String CAMERA_TENVIS_IPROBOT3 = "Tenvis IPROBOT3";
    public static final String CAMERA_VSTARCAM_E7839WI = "Vstarcam E7839WI";

    public CameraStubMjpeg _cameraStubMjpeg;

    /**
     * All five entries map to CAMERA_TENVIS_IPROBOT3.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-31HRW3A0Z3R1", CAMERA_TENVIS_IPROBOT3),
                new CameraProviderInterface.CompatibleMakeModel("SA Technology", "SA Technology SAT-2100", CAMERA_TENVIS_IPROBOT3),
                new CameraProviderInterface.CompatibleMakeModel("NEO-CoolCam", "NEO-CoolCam NIP-20", CAMERA_TENVIS_IPROBOT3),
                new CameraProviderInterface.CompatibleMakeModel("WatchMeIp", "WatchMeIp Indoor Pro Plus V2", CAMERA_TENVIS_IPROBOT3),
                new CameraProviderInterface.CompatibleMakeModel("SafeHome", "SafeHome IPROBOT3 / 391W-HD", CAMERA_TENVIS_IPROBOT3),
        };
    }

    /**
     * These fields hold talk-back state shared by recordSocketPlay, recordSocketStop and
     * recordAudioDispose. A null _recordSocket means the next play call reconnects, and a null
     * _record means it builds a new recorder.
     */
    DatagramSocket _recordSocket = null;
    AudioRecord _record = null;
    int _recMinSize;
    NativeLib _recordNativeLib;
    byte[] _bufUdp;
    DatagramPacket _packetUdp;
    short[] _record_in_buf;
    byte[] _record_out_buf;


    /**
     * This is the number of 16-bit samples read for each datagram. G.711 a-law yields one byte per
     * sample, so 480 samples become the 480 payload bytes announced in AUDIO_HEADER, which is 60
     * ms of audio at 8000 Hz.
     */
    static final int PACKET_BYTE_SIZE = 480;
    /**
     * The header is plain ASCII, so its char length equals its byte length. That is why
     * AUDIO_HEADER.length() is used both as the buffer offset and in the buffer size.
     */
    static final String AUDIO_HEADER = "CMD playaudio CTP/1.0\r\nContent-Length: 480\r\n\r\n";

    static final int CAPABILITIES = 54045;

    /**
     * The placeholders are the URL-encoded username, the URL-encoded password, and the stream
     * number.
     */
    static final String URL_PATH_MJPEG = "/pushpic?username=%1$s&userpwd=%2$s&strm=%3$d";
    static final String URL_PATH_IMAGE = "/snapshot.jpg?user=%1$s&pwd=%2$s&strm=%3$d";

    public CameraTenvisIpRobot3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        _cameraStubMjpeg = new CameraStubMjpeg(provider, strUrlRoot, strUsername, strPassword);
        _cameraStubMjpeg.setPathProvider(this);
    }

    /**
     * Only the width chooses the stream; height and bForeground are ignored. A width of 320 or
     * less requests strm=2, so 320 gives 2 and 640 gives 1.
     */
    public String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
        int iCodec = iWidth <= 320 ? 2 : 1;
        return _strRealUrlRoot + String.format(URL_PATH_IMAGE, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iCodec);
    }

    /**
     * The stream is Ch.# minus one, with 2 passed to toint as the fallback. Ch.# "3" gives strm=2,
     * and the fallback gives strm=1.
     */
    public String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
        int iCodec = StringUtils.toint(m_strCamInstance, 2) - 1;
        return _strRealUrlRoot + String.format(URL_PATH_MJPEG, getUsernameUrlEncoded(), getPasswordUrlEncoded(), iCodec);
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        // The redirect lookup runs only while the root is still null. A null result returns no
        // frame, and the lookup is tried again on the next call.
        if (_strRealUrlRoot == null)
            _strRealUrlRoot = RedirectUtils.getRealUrlRootForHttp302Redirect(m_strUrlRoot);
        if (_strRealUrlRoot == null)
            return null;

        setup();
        return _cameraStubMjpeg.getBitmap(iWidth, iHeight, bForeground);
    }

    @Override
    public void lostFocus() {
        // Both the MJPEG stub and the inherited path are released, the stub first; logout below
        // follows the same order.
        _cameraStubMjpeg.lostFocus();
        super.lostFocus();
    }

    @Override
    public void logout() {
        _cameraStubMjpeg.logout();
        super.logout();
    }


    @Override
    public AudioStub createAudio() {
        AudioRtspFfmpeg audioStub;
        // PREFER_QUALITY_OVER_SPEED uses a separate audio path. Otherwise audio is taken from the same /0/avN
        // stream that getMjpegUrl numbers, with video retrieval enabled.
        if (isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED)) {
            final String AUDIO_PATH = "/0/audio";
            String strUrl = _strRealUrlRoot + AUDIO_PATH;
            audioStub = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
            // This registers this object as the record-only delegate, the role that the record*
            // overrides below fill.
            audioStub.setRecordOnlyDelegate(this);
        } else {
            int iCodec = StringUtils.toint(m_strCamInstance, 2) - 1;
            final String AUDIO_PATH0 = "/0/av%1$d";
            String strUrl = _strRealUrlRoot + String.format(AUDIO_PATH0, iCodec);
            audioStub = new AudioRtspFfmpeg(strUrl, getUsername(), getPassword());
            audioStub.setRetrieveVideo(true);
            audioStub.setRecordOnlyDelegate(this);
        }
        return audioStub;
    }

    @Override
    public boolean recordSocketPlay() throws Exception {
        if (_recordNativeLib == null)
            _recordNativeLib = NativeLib.getNativeLib();

        // Setup runs only while no socket is open. After recordSocketStop, the next call
        // reconnects but keeps any recorder that recordAudioDispose has not released.
        if (_recordSocket == null) {
            if (_record == null) {
                _recMinSize = android.media.AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The size is never below PACKET_BYTE_SIZE, and the same value sizes the recorder
                // and both conversion buffers.
                _recMinSize = Math.max(PACKET_BYTE_SIZE, _recMinSize);
                _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);

                _record = new android.media.AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
                // The state is checked before startRecording, and a failure returns false before
                // any socket is opened.
                if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
                    _record.release();
                    _record = null;
                    return false;
                }
                _record.startRecording();
            }

            URL url = new URL(_strRealUrlRoot);
            String strHost = url.getHost();
            String strProtocol = url.getProtocol();
            boolean bIsHttps = strProtocol.startsWith("https");
            int iPort = url.getPort();
            if (iPort < 0) iPort = bIsHttps ? 443 : 80;

            InetAddress addr = InetAddress.getByName(strHost);

            // The packet wraps _bufUdp directly, so each later arraycopy into the buffer changes
            // what send transmits without building a new packet. The header is written only once.
            if (_bufUdp == null) {
                // header followed by one packet of a-law audio
                _bufUdp = new byte[PACKET_BYTE_SIZE + AUDIO_HEADER.length()];
                byte[] bufHeader = AUDIO_HEADER.getBytes();
                System.arraycopy(bufHeader, 0, _bufUdp, 0, bufHeader.length);

                _packetUdp = new DatagramPacket(_bufUdp, _bufUdp.length, addr, iPort);
            }

            _recordSocket = new DatagramSocket();
            // The socket gets a 15-second timeout, and connect restricts it to the camera's
            // address and port.
            _recordSocket.setSoTimeout(15000);
            _recordSocket.connect(addr, iPort);
        }

        // bytesRead is the number of samples read, which is at most PACKET_BYTE_SIZE.
        int bytesRead = AudioStub.audioRecordReadShort(_record, _audio, _record_in_buf, PACKET_BYTE_SIZE);

        if (bytesRead > 0) {
            // Each sample becomes one a-law byte, placed directly after the header.
            _recordNativeLib.g711_linear2alawBlock(_record_in_buf, 0, bytesRead, _record_out_buf);
            System.arraycopy(_record_out_buf, 0, _bufUdp, AUDIO_HEADER.length(), bytesRead);
            _recordSocket.send(_packetUdp);
        }
        // The method also returns true when nothing was read, so the caller keeps calling.
        return true;
    }

    @Override
    public void recordSocketStop() {
        if (_recordSocket != null) {
            _recordSocket.disconnect();
            _recordSocket.close();
            _recordSocket = null;
        }
    }

    @Override
    public void recordAudioInitialize(AudioStub audio) {
    }

    @Override
    public void recordAudioDispose() {
        // Any exception from stop or release is ignored, and the field is still cleared so the
        // next play builds a new recorder.
        if (_record != null) {
            try {
                _record.stop();
                _record.release();
            } catch (Exception e) {
            }
            _record = null;
        }
    }

    /**
     * Returns true because getBitmap() uses different methods for routine
     * background refresh and back/forward navigation refresh.
     */
    public boolean isBackgroundForegroundBitmapMethodsDifferent() {
        return true;
    }


    /**
     * The provider passes CAPABILITIES to its base class and reports that the camera is not a DVR.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        public boolean isDvr() {
            return false;
        }
    }
}
