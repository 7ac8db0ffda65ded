/*
 * Adds talk-back to the RTSP playback inherited from AudioRtspFfmpeg. Microphone audio is captured
 * at 8 kHz mono 16-bit, encoded to G.711 mu-law and posted to the record URL over one long HTTP
 * request. On first use recordSocketPlay creates and starts the AudioRecord and opens the socket
 * with the request headers. Each call then sends up to PACKET_SIZE encoded bytes. recordSocketStop
 * closes only the connection, so a later recordSocketPlay reopens it on the same recorder, and
 * recordAudioDispose stops and frees the recorder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioBrickComIpCam extends AudioRtspFfmpeg {
    String _strUrlRecord;

    OutputStream _recordOutputStream;
    Socket _recordSocket;

    AudioRecord _record;
    short[] _record_in_buf;
    byte[] _record_out_buf;
    int _recMinSize;

    NativeLib _recordNativeLib;
    /**
     * Samples read from the microphone per call, and the lower bound on the recorder buffer size.
     */
    static final int PACKET_SIZE = 800;
    static final String TAG = AudioBrickComIpCam.class.getPackage().getName();

    public AudioBrickComIpCam(String strUrlPlayback, String strUrlRecord, String strUsername, String strPassword) {
        super(strUrlPlayback, strUsername, strPassword);

        _recordOutputStream = null;
        _recordSocket = null;
        _record = null;
        _strUrlRecord = strUrlRecord;
    }

    /**
     * Nothing is prepared here; recordSocketPlay builds the recorder lazily.
     */
    public void recordAudioInitialize(AudioStub audioStub) {

    }

    // opens the upload connection on first use, then sends one packet of microphone audio
    public boolean recordSocketPlay() throws Exception {
        if(_recordNativeLib == null)
            _recordNativeLib = NativeLib.getNativeLib();

        if(_recordSocket == null) {
            if(_record == null) {
                // The recorder buffer is the larger of 800 and the platform minimum, and the
                // output buffer requests four times that.
                _recMinSize = Math.max(PACKET_SIZE, (_recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT)));
                _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                _record_out_buf = AudioUtils.getRecordOutputBuffer(4 * _recMinSize);
                _record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
                // An uninitialized recorder is released and false returned before any connection
                // is opened; the next call tries again.
                if(_record.getState() != AudioRecord.STATE_INITIALIZED) {
                    _record.release();
                    _record = null;
                    return false;
                }
                _record.startRecording();
            }

            String thisUrl;
            int port;
            boolean ssl;

            URL url = new URL(_strUrlRecord);
            ssl = url.getProtocol().startsWith("https");
            thisUrl = url.getHost();
            port = url.getPort();
            if(port < 0)
                port = (ssl ? 443 : 80);
            String paths = (url.getQuery() != null ? "?" + url.getQuery() : "");
            paths = url.getPath() + paths;

            _recordSocket = WebCamUtils.createSocketAndConnect(thisUrl, port, ssl, WebCamUtils.CONN_TIMEOUT, 15000);
            _recordSocket.getInputStream();
            _recordOutputStream = _recordSocket.getOutputStream();

            StringBuilder str;
            str = new StringBuilder();
            str.append("POST " + paths + " HTTP/1.1\r\n");
            str.append("Content-Type: audio/basic\r\n");
            str.append("Cache-Control: no-cache\r\n");
            str.append("User-Agent: Mozilla/4.0 (compatible; )\r\n");
            str.append("Host: " + thisUrl + "\r\n");
            // The body declares only this large fixed length, and every later call appends audio
            // to it.
            str.append("Content-Length: 30000000\r\n");
            str.append("Connection: Keep-Alive\r\n");
            str.append("Cookie: ac:81:12:3a:39:9b=/; Brickcom_Volume=12\r\n");
            String authStr = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
            // An Authorization header is sent only when getBasicAuthString returns non-null.
            if (authStr != null)
                str.append("Authorization: Basic "+ authStr +"\r\n");
            str.append("\r\n");

            _recordOutputStream.write(str.toString().getBytes());
        }

        // Reads up to PACKET_SIZE samples through AudioStub's helper; zero or fewer sends nothing
        // but still returns true.
        int audioRecordReadShort = AudioStub.audioRecordReadShort(_record, this, _record_in_buf, PACKET_SIZE);

        if (audioRecordReadShort > 0) {
            _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, audioRecordReadShort, _record_out_buf);
            // Mu-law gives one byte per sample, so the byte count equals the samples read, e.g.
            // 800 samples send 800 bytes, 100 ms at 8 kHz.
            _recordOutputStream.write(_record_out_buf, 0, audioRecordReadShort);
        }

        return true;
    }

    public void recordSocketStop() {
        // The stream is closed before the socket, and both fields are nulled so the next
        // recordSocketPlay opens a new connection and sends fresh headers.
        if(_recordOutputStream != null || _recordSocket != null) {
            CloseUtils.close(_recordOutputStream);
            _recordOutputStream = null;
            CloseUtils.close(_recordSocket);
            _recordSocket = null;
        }
    }

    public void recordAudioDispose() {
        // Stop and release are guarded separately, so a failing stop still releases the recorder.
        if(_record != null) {
            try {
                _record.stop();
            }catch(Exception ex) {
            }
            try {
                _record.release();
            }catch(Exception ex) {
            }
            _record = null;
        }
    }

}
