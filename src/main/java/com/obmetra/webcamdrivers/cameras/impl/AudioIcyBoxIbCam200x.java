/*
 * Streams two-way audio with a network camera over HTTP. A playback loop fetches G.711 µ-law
 * audio, decodes it to 16-bit mono PCM at 8000 Hz and writes it to an AudioTrack, while the nested
 * record part captures microphone PCM, encodes it to µ-law and posts it over a raw socket. Each
 * pass of the run loop reads a 1448-byte playback packet, and while recording is on it also asks
 * the record part to send one packet. After a stream has started, any failure reruns the whole
 * connect cycle until both directions are off or the thread is interrupted.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class AudioIcyBoxIbCam200x extends AudioStub {
    static final String TAG = AudioIcyBoxIbCam200x.class.getPackage().getName();
    
    String _strUrlPlayback;
    String _strUsername;
    String _strPassword;
    
    /**
     * Each playback read must fill exactly this many bytes, and a shorter read ends the current
     * connection.
     */
    static final int PLAYBACK_PACKET_SIZE_BYTES = 1448;
    byte[] _playback_in_buf;
    short[] _playback_out_buf;
    ArrayList<Header> _headers;

    static final int MIME_TYPE_UNKNOWN = 0;
    static final int MIME_TYPE_G711_ULAW = 1;
    /**
     * Only set from the response content type, and checked before streaming begins.
     */
    int _mimeType = MIME_TYPE_UNKNOWN;
    
    @Override
    public void run() {
        NativeLib nativeLib = NativeLib.getNativeLib();
        boolean bStreamStarted = false;

        if (_recordPart != null) {
            _recordPart.recordAudioInitialize(this);
        }
        
        Thread thread = Thread.currentThread();
        do {
            WebCamUtils.CreateSocketResponse response = null;
            AudioTrack track = null;
            InputStream input = null;

            try {
                // Opens the playback request with the stored credentials and the shared read
                // timeout.
                response = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword,
                	null, WebCamUtils.READ_TIMEOUT, (String) null, false);
                input = response.getInputStream();

                // Only audio/basic is recognised as µ-law. Any other type leaves the type unknown,
                // so the break below exits without marking the stream started, and failure is
                // reported.
                if (StringUtils.equals(response.getContentType(), "audio/basic")) {
                    _mimeType = MIME_TYPE_G711_ULAW;

                    int iMinSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // If the platform minimum were 640 bytes, the track would still get 8000
                    // bytes, which is half a second of 16-bit mono audio at 8000 Hz.
                    int iTrackBufferSize = (iMinSize>8000)? iMinSize : 8000; // track buffer is at least 8000 bytes
                    track =
                        new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            8000,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            iTrackBufferSize,
                            AudioTrack.MODE_STREAM);
                    track.play();
                    
                    // Both buffers are sized from the larger of the platform minimum and one
                    // packet.
                    int iBufferSize = Math.max(iMinSize, PLAYBACK_PACKET_SIZE_BYTES);
                    _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(iBufferSize);
                    _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(iBufferSize);
                }
                
                if (_mimeType == MIME_TYPE_UNKNOWN) {
                    break;
                }
                
                // once streaming has started, later failures retry instead of reporting failure
                bStreamStarted = true;
                // Breaking to this label leaves both loops and ends this connection attempt, so
                // the finally block tears everything down.
                streaming:
                while (true) {
                    do {
                        if ((!_bIsPlaybackOn && !_bIsRecordOn) || thread.isInterrupted()) {
                            break streaming;
                        }

                        // In half duplex the playback connection may already be closed for the
                        // microphone upload.
                        if (input == null) {
                            // With recording on and playback already closed, skip reading and go
                            // straight to sending a record packet.
                            if (_bIsRecordOn) break;
                            break streaming;
                        }

                        int iJustRead = ResourceUtils.readIntoBuffer(input, _playback_in_buf, 0, PLAYBACK_PACKET_SIZE_BYTES);
                        if (iJustRead < PLAYBACK_PACKET_SIZE_BYTES) {
                            break streaming;
                        }
                        
                        // Packets are only played while recording is off; with recording on, the
                        // packet just read is discarded.
                        if (!_bIsRecordOn) {
                            if (!_bFullDuplex) {
                                // In half duplex, playing audio means the upload socket is closed;
                                // this is repeated for every packet but has no effect once the
                                // socket is gone.
                                _recordPart.recordSocketStop();
                            }

                            if (_mimeType == MIME_TYPE_G711_ULAW) {
                                // Without audio focus the packet is still read but not decoded or
                                // played.
                                if (_bAudioFocusGained) {
                                    nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, iJustRead, _playback_out_buf);
                                    // One µ-law byte decodes to one sample, so the byte count is
                                    // also the sample count: 1448 bytes give 1448 samples, about
                                    // 181 ms at 8000 Hz.
                                    track.write(_playback_out_buf, 0, iJustRead);
                                }
                            }
                        }
                    } while (!_bIsRecordOn);

                    // In half duplex the playback connection is dropped before uploading, so later
                    // passes find input null and skip reading.
                    if (!_bFullDuplex && response != null) {
                        CloseUtils.close(input);
                        input = null;
                        WebCamUtils.close(response);
                        response = null;
                    }

                    // Sends one microphone packet per pass. False means the recorder did not
                    // initialise, which ends streaming; socket errors land in the catch instead.
                    if (!_recordPart.recordSocketPlay()) {
                        break;
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
            finally {
                CloseUtils.close(input);
                WebCamUtils.close(response);
                
                if (track != null) {
                    // Errors from stop are ignored so that release still runs.
                    try { 
                    	track.stop(); 
                    } 
                    catch (Exception e) { 
                    }
                    track.release(); 
                    track = null;
                }

                try {
                    // The flag is cleared again in the finally, so it never stays set after record
                    // teardown.
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    _recordPart.recordSocketStop();
                    _recordPart.recordAudioDispose();
                }
                finally {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        }
        while (bStreamStarted && ( _bIsPlaybackOn || _bIsRecordOn ) && !thread.isInterrupted());

        if (!bStreamStarted) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        }
        else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }
    
    /**
     * Uploads microphone audio as an HTTP POST body. The recorder lives until recordAudioDispose,
     * while the socket can be closed and reopened many times in between.
     */
    public static class RecordPart implements RecordOnlyDelegate {
        String _strUrlRecord;
        String _strUsername;
        String _strPassword;
        AudioStub _parent;

        Socket _recordSocket = null;
        OutputStream _recordOutputStream = null;
        AudioRecord _record = null;
        short[] _record_in_buf;
        byte[] _record_out_buf;
        int _recMinSize;
        NativeLib _recordNativeLib;
        
        static final int PACKET_SIZE = 1448;
        
        public RecordPart(AudioStub parent, String strUrlRecord, String username, String password) {
            _parent = parent;
            _strUrlRecord = strUrlRecord;
            _strUsername = username;
            _strPassword = password;
        }
        
        @Override
        public void recordAudioInitialize(AudioStub parent) {
        }
        
        @Override
        public boolean recordSocketPlay() throws Exception {
            if (_recordNativeLib == null) {
                _recordNativeLib = NativeLib.getNativeLib();
            }
            
            // The HTTP connection, and the recorder if there is none yet, are set up only when no
            // socket is open; otherwise the call just sends the next packet.
            if (_recordSocket == null) {
                if (_record == null) {
                    _recMinSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // At least one packet of samples is requested, so the read of PACKET_SIZE
                    // samples below fits.
                    _recMinSize = Math.max(PACKET_SIZE, _recMinSize);
                    _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                    _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 2);
                    _record = new AudioRecord(AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
                    if (_record.getState() != AudioRecord.STATE_INITIALIZED)
                        return false;

                    _record.startRecording();
                }

                URL url = new URL(_strUrlRecord);

                boolean bHttps = url.getProtocol().startsWith("https");
                String host = url.getHost();
                int port = url.getPort();

                // Without an explicit port, 443 is used for https and 80 for everything else.
                if (port < 0) {
                    if (bHttps)
                        port = 443;
                    else
                        port = 80;
                }

                String query = (url.getQuery() != null)? ("?" + url.getQuery()) : "";
                String strUrl = url.getPath() + query;

                _recordSocket = WebCamUtils.createSocketAndConnect(host, port, bHttps, WebCamUtils.CONN_TIMEOUT, 0xf * 1000);
                _recordSocket.getInputStream();
                _recordOutputStream = _recordSocket.getOutputStream();

                StringBuilder sb = new StringBuilder();

                // A hand-built HTTP/1.0 request whose declared length is far larger than any
                // packet. The body is then written one packet per call, and the response is never
                // read.
                sb.append("POST " + strUrl + " HTTP/1.0\r\n");

            	String strUserPassBase64 = WebCamUtils.getBasicAuthString(_strUsername, _strPassword);
            	// The Authorization header is left out when no basic auth string is returned.
            	if (strUserPassBase64 != null) {
            		sb.append("Authorization: Basic ");
                    sb.append(strUserPassBase64);
                    sb.append("\r\n");
                }

            	sb.append("Accept: */*\r\n")
            		.append("Host: " + host + "\r\n")
            		.append("User-Agent: Pencky Http\r\n")
                    .append("Content-Length: " + 9995999 + "\r\n");
                
                sb.append("\r\n");
                _recordOutputStream.write(sb.toString().getBytes());
            }
            
            // Each sample encodes to one µ-law byte, so exactly iJustRead bytes are written. A
            // read of zero or less sends nothing but still returns true.
            int iJustRead = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE);
            if (iJustRead > 0) {
                _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iJustRead, _record_out_buf);
                _recordOutputStream.write(_record_out_buf, 0, iJustRead);
            }
            return true;
        }

        @Override
        public void recordSocketStop() {
            // Both fields are reset to null, so calling this again, or before any socket exists,
            // does nothing.
            if (_recordOutputStream != null || _recordSocket != null) {
                CloseUtils.close(_recordOutputStream);
                _recordOutputStream = null;
                CloseUtils.close(_recordSocket);
                _recordSocket = null;
            }
        }

        @Override
        public void recordAudioDispose() {
            // Errors from stop and release are ignored, and nulling the field lets the next
            // recordSocketPlay build a fresh recorder.
            if (_record != null) {
                try { 
                	_record.stop(); 
                } 
                catch (Exception e) { 
                }
                try { 
                	_record.release(); 
                } 
                catch (Exception e) { 
                }
                _record = null;
            }
        }
    }
    
    RecordPart _recordPart;

    public AudioIcyBoxIbCam200x(String strUrlBase, String username, String password) {
        // Playback and upload use fixed paths under the same base URL; the playback request asks
        // for channel 1 with audio set to 0.
        _strUrlPlayback = strUrlBase + "/operator/get_audio.cgi?channel=" + 1 + "&audio=" + 0;
        _strUsername = username;
        _strPassword = password;

        String strUrlRecord = strUrlBase + "/operator/send_audio.cgi";
        _recordPart = new RecordPart(this, strUrlRecord, username, password);
    }
}
