/*
 * Streams microphone audio to a camera's record URL as HTTP POST requests, one packet per
 * connection. Each recordSocketPlay call creates the native codec helper and an 8 kHz mono 16-bit
 * AudioRecord if they are missing; the recorder is kept across calls until recordAudioDispose. If
 * no socket is open, the call connects and writes a POST header whose Content-Length covers one
 * multipart packet. It then reads up to PACKET_SIZE samples, u-law encodes them, and writes them
 * between the boundary prefix and postfix. Once a packet is written, recordSocketStop closes the
 * socket, so the next call reconnects and sends a new header.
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

/** Sends recorded microphone audio to the record url as multipart G.711 packets, ignoring any response. */
public class AudioZavioMp4 extends AudioRtspFfmpeg {
    final static String TAG = AudioZavioMp4.class.getPackage().getName();
    /**
     * Samples read per packet. U-law encoding yields one byte per sample, so this is also the data
     * byte count used for Content-Length.
     */
    final static int PACKET_SIZE = 1000;
    final static String PACKET_PREFIX = "--myboundary\r\nContent-Type: audio/wav\r\n";
    final static String PACKET_POSTFIX = "\r\n--myboundary\r\n";
    /**
     * Byte size given to AudioRecord, and the size passed to the helpers that allocate the input
     * and output buffers.
     */
    int _recMinSize;
    short[] _record_in_buf;
    byte[] _record_out_buf;
    NativeLib _recordNativeLib;
    AudioRecord _record;
    String _strUrlRecord;
    /**
     * Non-null only while a POST is open; recordSocketStop resets it and _recordOutputStream to
     * null.
     */
    Socket _recordSocket = null;
    OutputStream _recordOutputStream = null;

    public AudioZavioMp4(String rtspUrl, String recordUrl, String strUsername, String strPassword) {
        super(rtspUrl, strUsername, strPassword);
        _record = null;
        _strUrlRecord = recordUrl;
    }

    @Override
    public void recordAudioInitialize(AudioStub audioStub) {}

    @Override
    public boolean recordSocketPlay() throws Exception {
        if(_recordNativeLib == null)
            _recordNativeLib = NativeLib.getNativeLib();
        if(_recordSocket == null) {
            // The recorder outlives the socket, so it is only built once, not on every reconnect.
            if(_record == null) {
                // buffer is at least one packet in size
                _recMinSize = Math.max(PACKET_SIZE, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT) );
                _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize);
                _record = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        _recMinSize
                );
                // A recorder that fails to initialise is released and cleared, and no socket is
                // opened, so a later call retries from scratch.
                if(_record.getState() != AudioRecord.STATE_INITIALIZED) {
                    _record.release();
                    _record = null;
                    return false;
                }
                _record.startRecording();
            }
            URL url = new URL(_strUrlRecord);
            boolean bSSL = url.getProtocol().startsWith("https");
            String strHost = url.getHost();
            // URL.getPort returns -1 when the URL has no explicit port, so the scheme default is
            // used: 443 for https, 80 otherwise.
            int port = url.getPort();
            if(port < 0)
                port = bSSL ? 443 : 80;
            String strExtra = url.getQuery() != null ? ("?" + url.getQuery()) : "";
            String strPath = url.getPath() + strExtra;

            _recordSocket = WebCamUtils.createSocketAndConnect(
                    strHost, port, bSSL, WebCamUtils.CONN_TIMEOUT, 15000);
            _recordSocket.getInputStream();	// ignored.
            _recordOutputStream = _recordSocket.getOutputStream();
            StringBuilder sb = new StringBuilder();
            // length of one packet: data plus prefix and postfix
            final int CNTCHK = PACKET_SIZE;
            // Example: 1000 data bytes + 39 prefix bytes + 16 postfix bytes = 1055, which matches
            // a packet built from a full 1000-sample read.
            final int PCKTSZ = CNTCHK + PACKET_PREFIX.length() + PACKET_POSTFIX.length();
            sb.append("POST " + strPath + " HTTP/1.0\r\n");
            sb.append("Content-Type: multipart/form-data; boundary=--myboundary\r\n");
            sb.append("Content-Length: ").append(PCKTSZ).append("\r\n");
            String strAuth = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
            // The Authorization header is added only when the helper returns a non-null string.
            if(strAuth != null)
                sb.append("Authorization: Basic ").append(strAuth).append("\r\n");
            sb.append("\r\n");
            _recordOutputStream.write(sb.toString().getBytes());
        }
        // each packet is a multipart part holding u-law encoded samples

        int nRead = AudioStub.audioRecordReadShort(_record, this, _record_in_buf, PACKET_SIZE);
        // When the read returns zero or less, nothing is written and the socket stays open, so the
        // next call reuses it without writing another header.
        if(nRead > 0) {
            // Encodes nRead 16-bit samples into nRead u-law bytes, which is why the write below
            // uses nRead as the byte length.
            _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, nRead, _record_out_buf);
            _recordOutputStream.write(PACKET_PREFIX.getBytes());
            _recordOutputStream.write(_record_out_buf, 0, nRead);

            _recordOutputStream.write(PACKET_POSTFIX.getBytes());
            // Closing the connection ends this POST, so every packet travels in its own request.
            recordSocketStop();
        }
        return true;
    }

    @Override
    public void recordSocketStop() {
        // The null checks and resets let this be called repeatedly, including when no request is
        // open.
        if(_recordOutputStream != null || _recordSocket != null) {
            CloseUtils.close(_recordOutputStream);
            _recordOutputStream = null;
            CloseUtils.close(_recordSocket);
            _recordSocket = null;
        }
    }

    @Override
    public void recordAudioDispose() {
        // Stop and release errors are swallowed, and _record is always cleared so a later play
        // builds a new recorder; the record socket is not closed here.
        if(_record != null) {
            try {
                _record.stop();
                _record.release();
            }
            catch (Exception ignored){}
            _record = null;
        }
    }
}
