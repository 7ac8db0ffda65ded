/*
 * Streams audio both ways between an IP camera and the device on the thread that calls run().
 * Playback pulls ADPCM packets from an HTTP socket, decodes them with NativeLib and writes the PCM
 * to an AudioTrack. Talk-back reads microphone PCM, encodes it and sends it behind a fixed 36-byte
 * header over a second, hand-built HTTP connection. The inherited flags _bIsPlaybackOn,
 * _bIsRecordOn, _bFullDuplex and _bAudioFocusGained steer each pass of the inner loop. The outer
 * loop rebuilds everything after a dropped connection, provided some connection succeeded, and
 * finally reports either stopped or failed to the listeners.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class AudioVstarcamH6837V2FoscamClone extends AudioStub {
    /**
     * Only playback uses this rate; the recorder below passes 8000 directly.
     */
    public static int SOURCE_SAMPLE_RATE = 8000;
    public static int SOURCE_DEC_BITS = 16;

    String _strUrlPlayback;
    String _strUsername;
    String _strPassword;
    protected Socket _recordSocket;
    protected OutputStream _recordOutputStream;
    String _strUrlRecord;

    public AudioVstarcamH6837V2FoscamClone(String strUrlAudioPlayback, String strUrlAudioRecord, String strUsername, String strPassword) {
        _strUrlPlayback = strUrlAudioPlayback;
        _strUrlRecord = strUrlAudioRecord;
        _strUsername = strUsername;
        _strPassword = strPassword;
        // By default a talk connection whose first reply is short or all zero is reopened with
        // streamid=0 (see the block after the request is written).
        _bRetryStream0 = true;
    }

    boolean _bRetryStream0;
    public void setRetryStream0(boolean bRetryStream0) {
        _bRetryStream0 = bRetryStream0;
    }

    /**
     * A socket supplied here makes _recordSocket non-null, so run() skips its own connect and
     * request and fetches the output stream lazily before the first write. When _strUrlRecord is
     * null, the cleanup code never closes this socket.
     */
    public void setTalkToCameraSocket(Socket socketTalkToCamera) {
        _recordSocket = socketTalkToCamera;
    }

    //--------------- Mic To Camera specific -----------------------------------------------------
    final static byte AUDIO_RECORD_HEADER[] = {
            0x00, 0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00,
            0x27, 0x79, (byte) 0xcc, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, (byte) 0x80, 0x00, 0x08
    };

    /**
     * Microphone samples go into _record_in_buf. _record_out_buf holds AUDIO_RECORD_HEADER in its
     * first 36 bytes, followed by the encoded audio.
     */
    short _record_in_buf[];
    byte _record_out_buf[];
    /**
     * Each talk packet carries exactly 504 samples; partial reads are not sent.
     */
    final static int RECORD_PACKET_SIZE_SHORTS = 504;

    //--------------- Playback from Camera specific ----------------------------------------------
    byte _playback_in_buf[];
    short _playback_out_buf[];

    /**
     * Reads one 32-byte packet header into buf_in and then overwrites buf_in with the packet body.
     * It returns the body byte count, or a negative code: -1 for a short read or a wrong two-byte
     * marker, -2 for a non-audio type, -3 for a body too big for buf_in, and -4 for a failed skip.
     * Example: length bytes 0x0A,0x01 at offset 16 give 266, so 4 bytes are skipped and 262 are
     * read.
     */
    int getAudioPacket(InputStream is, byte buf_in[]) throws IOException {
        int r = 0;
        int nRead = ResourceUtils.readIntoBuffer(is, buf_in, 0, 32);
        if (nRead < 32) {
            //not enough data read
            r = -1;
        } else if (buf_in[0] == 85 && buf_in[1] == (byte) 170) {
            //have a header
            if (buf_in[4] == 6 && buf_in[5] == 1) {
                //have an audio header
                int buf_in_len = ByteUtils.convert2BytesLittleEndianToInt(buf_in, 16);
                // The comparison uses the full body length, including the 4 bytes that are skipped
                // rather than stored.
                if (buf_in_len > buf_in.length) {
                    //Not enough space for header
                    r = -3;
                } else {
                    //read body into buf_in
                    //skip 4 unknown bytes
                    if (buf_in_len > 4) {
                        // The 4 bytes are skipped only when the body is longer than 4. A shorter
                        // body is read whole.
                        int skipped = ResourceUtils.skipBytes(is, 4);
                        if (skipped < 4) {
                            //skip failed
                            return -4;
                        }
                        //subtract the skipped bytes
                        buf_in_len -= skipped;
                    }
                    //read rest of audio packet - presumably already read the 32 byte header
                    nRead = ResourceUtils.readIntoBuffer(is, buf_in, 0, buf_in_len);
                    //return bytes read
                    r = nRead;
                }
            } else {
                //not an audio header
                r = -2;
            }
        } else {
            //not a header
            r = -1;
        }
        // run() treats any negative value as the end of the playback connection.
        return r;
    }

    @Override
    public void run() {

        // Captured once so that both loop conditions test the audio thread's own interrupt flag.
        Thread currentThread = Thread.currentThread();

        Socket socket = null;
        InputStream is = null;
        AudioTrack audioTrackPlayback = null;
        AudioRecord audioRecordMicrophone = null;
        // Stays -1 until a playback or talk connection opens. Once set to 0 it is never reset,
        // which both allows the outer loop to repeat and picks the stopped notifications over the
        // failed ones.
        int resultCode = -1;
        do {
            try {
                NativeLib nativeLib = NativeLib.getNativeLib();

                /** Playback Setup ****************************************/
                int iMicPlaybackBufSize = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // Enforces a floor of 8000 bytes, which is 4000 16-bit mono samples, or half a
                // second at 8000 Hz.
                iMicPlaybackBufSize = iMicPlaybackBufSize > 8000 ? iMicPlaybackBufSize : 8000;
                audioTrackPlayback = new AudioTrack(AudioManager.STREAM_MUSIC,
                        SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        iMicPlaybackBufSize, AudioTrack.MODE_STREAM);
                audioTrackPlayback.play();

                // The output buffer holds twice as many samples as the input has bytes, so each
                // ADPCM byte can decode into two samples.
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(1024);
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(2048);

                // The decoder state is a static field of NativeLib and is reinitialised on every
                // pass of the outer loop, that is, on every reconnect.
                NativeLib._voxDecoderState = nativeLib.vox_init(NativeLib._voxDecoderState);

                /** Record Setup ****************************************/
                if (AudioUtils.hasRecordCapabilityAndPermission()) {
                    int iMicRecordingBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

                    // getMinBufferSize returns bytes, but the value is used here as a count of
                    // shorts. The max guarantees room for one 504-sample packet.
                    int ShortBufSize_SP = Math.max(iMicRecordingBufSize, RECORD_PACKET_SIZE_SHORTS);
                    _record_in_buf = AudioUtils.getRecordInputBuffer(ShortBufSize_SP);
                    // The encoder needs half a byte per sample: 504 / 2 + 36 = 288 bytes for one
                    // packet with its header.
                    int ByteBufSize_SP = Math.max(iMicRecordingBufSize, RECORD_PACKET_SIZE_SHORTS / 2 + AUDIO_RECORD_HEADER.length);
                    _record_out_buf = AudioUtils.getRecordOutputBuffer(ByteBufSize_SP);
                    // The header is copied once and then reused for every packet, because the
                    // encoder writes only from offset 36 onward.
                    System.arraycopy(AUDIO_RECORD_HEADER, 0, _record_out_buf, 0, AUDIO_RECORD_HEADER.length);

                    audioRecordMicrophone = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMicRecordingBufSize);

                    audioRecordMicrophone.startRecording();

                    int iMicRecState = audioRecordMicrophone.getState();
                    // If the recorder did not initialise, everything is released and the break
                    // leaves the outer do-while. On a first pass resultCode is still -1, so both
                    // failure notifications fire.
                    if (iMicRecState != AudioRecord.STATE_INITIALIZED) {
                        //recorder failed to start, stop everything
                        CloseUtils.close(is);
                        is = null;
                        CloseUtils.close(socket);
                        socket = null;

                        try {
                            audioTrackPlayback.stop();
                            audioTrackPlayback.release();
                        } catch (Exception e) {
                        }
                        audioTrackPlayback = null;
                        try {
                            audioRecordMicrophone.stop();
                            audioRecordMicrophone.release();
                        } catch (Exception e) {
                        }
                        audioRecordMicrophone = null;
                        if (_strUrlRecord != null) {
                            CloseUtils.close(_recordOutputStream);
                            _recordOutputStream = null;
                            CloseUtils.close(_recordSocket);
                            _recordSocket = null;
                        }
                        // The finally block still runs, but every resource has already been nulled
                        // out, so it only repeats harmless closes.
                        break;
                    }
                } else {
                    //No permission for recording
                }

                ThreadLocalVariables.getPtrInteger();
                while (true) {
                    if (currentThread.isInterrupted()) {
                        break;
                    }

                    //if recording
                    if (_bIsRecordOn && !_bFullDuplex) {
                        //just record, no playback
                    } else {
                        // This branch is reached in half duplex only when recording is off, so an
                        // open talk connection is dropped when the user switches back to
                        // listening.
                        if (_strUrlRecord != null && _recordSocket != null && !_bFullDuplex) {
                            //not full duplex, close the record socket
                            CloseUtils.close(_recordOutputStream);
                            _recordOutputStream = null;
                            CloseUtils.close(_recordSocket);
                            _recordSocket = null;
                        }

                        // The playback socket opens lazily on the first pass with playback on. A
                        // successful open is what lets the outer loop reconnect later.
                        if (_bIsPlaybackOn && socket == null) {
                            //open the playback stream
                            socket = WebCamUtils.createSocketManual(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, (String) null);
                            is = socket.getInputStream();
                            resultCode = 0;
                        }

                        if (socket != null) {
                            int resp = getAudioPacket(is, _playback_in_buf);
                            if (resp < 0) {
                                // A malformed or short packet ends this connection. The finally
                                // block closes everything, and the outer loop opens a fresh one
                                // while resultCode is 0 and playback or recording is still on.
                                break;
                            }

                            //ADPCM decoder
                            long decState = NativeLib._voxDecoderState;
                            int iLength = nativeLib.vox_adpcm2linearOrig(decState, _playback_in_buf, 0, resp, _playback_out_buf);

                            // Decoded audio is discarded while focus is lost, but packets keep
                            // being read, so the socket does not back up.
                            if (_bAudioFocusGained) {
                                audioTrackPlayback.write(_playback_out_buf, 0, iLength);
                            }
                        }
                    }

                    // Without permission or with recording off, the rest of the pass is skipped
                    // and the loop polls again.
                    if (!_bIsRecordOn || audioRecordMicrophone == null) {
                        //not recording audio
                        continue;
                    }

                    // In half duplex, the camera's audio is cut off before talking starts.
                    if (!_bFullDuplex && socket != null) {
                        //not full duplex, stop playing audio from the camera while recording
                        CloseUtils.close(is);
                        is = null;
                        CloseUtils.close(socket);
                        socket = null;
                    }
                    // The talk connection opens only once per connection lifetime, or not at all
                    // when a socket came from setTalkToCameraSocket.
                    if (_recordSocket == null) {
                        URL urlRecord = new URL(_strUrlRecord);
                        boolean bSecure = urlRecord.getProtocol().startsWith("https");
                        String host = urlRecord.getHost();
                        int port = urlRecord.getPort();
                        if (port < 0) {
                            port = bSecure ? 443 : 80;
                        }
                        String strUrlQuery = urlRecord.getQuery();
                        if (strUrlQuery != null) {
                            strUrlQuery = '?' + urlRecord.getQuery();
                        } else {
                            strUrlQuery = "";
                        }
                        String strPathAndQuery = urlRecord.getPath() + strUrlQuery;
                        // A plain socket is used so the audio packets can be written straight
                        // after the request headers on the same stream.
                        _recordSocket = WebCamUtils.createSocketAndConnect(host, port, bSecure, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        _recordOutputStream = _recordSocket.getOutputStream();

                        StringBuilder sbHeader = new StringBuilder();
                        sbHeader.append("GET " + strPathAndQuery + " HTTP/1.1\r\n");
                        sbHeader.append("Accept: */*\r\n");
                        sbHeader.append("User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; windows NT 5.1; .NET CLR 1.1.4222; .NET CLR 2.0.50727)\r\n");
                        // Host always includes the port, including the defaulted 80 or 443.
                        sbHeader.append("Host: " + host + ":" + port + "\r\n");
                        sbHeader.append("Connection: Keep-Alive\r\n\r\n");
                        //Request of the HTTP header
                        //GET http://203.0.113.10:84/videostream.cgi?loginuse=%s&loginpas=%s&user=%s&pwd=%s&streamid=1&audiotalk=1 HTTP/1.1
                        //Accept: */*
                        //User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; windows NT 5.1; .NET CLR 1.1.4222; .NET CLR 2.0.50727)
                        //Host: 203.0.113.11:89
                        //Connection: Keep-Alive
                        //

                        _recordOutputStream.write(sbHeader.toString().getBytes());
                        //fall back to streamid=0 if the camera answers with nothing or with zeros
                        if (_bRetryStream0) {
                            // Up to 4 reply bytes are read into the start of _record_out_buf,
                            // which temporarily overwrites the header prefix. The prefix is
                            // restored after the check, so the first sent packet is still correct.
                            int nRead = ResourceUtils.readIntoBuffer(_recordSocket.getInputStream(), _record_out_buf, 0, 4);
                            if (nRead < 4) {
                                //retry with streamid=0
                                String strNonStream0 = sbHeader.toString().replace("streamid=3", "streamid=0");
                                CloseUtils.close(_recordSocket);
                                _recordSocket = WebCamUtils.createSocketAndConnect(host, port, bSecure, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                                _recordOutputStream = _recordSocket.getOutputStream();
                                _recordOutputStream.write(strNonStream0.getBytes());
                            } else if (_record_out_buf[0] == 0 &&
                                    _record_out_buf[1] == 0 &&
                                    _record_out_buf[2] == 0 &&
                                    _record_out_buf[3] == 0) {
                                //retry with streamid=0
                                String strNonStream0 = sbHeader.toString().replace("streamid=3", "streamid=0");
                                CloseUtils.close(_recordSocket);
                                _recordSocket = WebCamUtils.createSocketAndConnect(host, port, bSecure, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                                _recordOutputStream = _recordSocket.getOutputStream();
                                _recordOutputStream.write(strNonStream0.getBytes());
                            }
                            //restore the header prefix overwritten by the reply bytes
                            System.arraycopy(AUDIO_RECORD_HEADER, 0, _record_out_buf, 0, 4);
                        }
                        resultCode = 0;
                    }

                    // The encoder state is also static, but it is initialised only while it is
                    // zero, so it carries over across reconnects, unlike the decoder.
                    long decRecState = NativeLib._voxEncoderState;
                    if (decRecState == 0) {
                        NativeLib._voxEncoderState = nativeLib.vox_init(NativeLib._voxEncoderState);
                    }

                    int recReadLen = 0;
                    if (_recordSocket != null) {
                        // Blocks until 504 samples arrive or the helper returns early. Returning
                        // early drops a partial packet.
                        recReadLen = AudioStub.audioRecordReadShort(audioRecordMicrophone, this, _record_in_buf, RECORD_PACKET_SIZE_SHORTS);
                        //if read a full packet before user turned off microphone
                        if (recReadLen == RECORD_PACKET_SIZE_SHORTS) {
                            //ADPCM encoder
                            long encState = NativeLib._voxEncoderState;
                            // The encoded bytes land at offset 36, directly after the header. The
                            // whole 36 + iEncodeSize bytes go out in one write.
                            int iEncodeSize = nativeLib.vox_linear2adpcmOrig(encState, _record_in_buf, 0, recReadLen, _record_out_buf, AUDIO_RECORD_HEADER.length);

                            if (_recordOutputStream == null) {
                                // This path is taken when the socket came from
                                // setTalkToCameraSocket, which leaves _recordOutputStream unset.
                                _recordOutputStream = _recordSocket.getOutputStream();
                            }
                            _recordOutputStream.write(_record_out_buf, 0, AUDIO_RECORD_HEADER.length + iEncodeSize);
                            if (_strUrlRecord != null) {
                                // Any reply data is discarded in 4096-byte chunks once more than
                                // that is waiting, so the camera's replies do not build up unread
                                // on the talk socket.
                                if (_recordSocket.getInputStream().available() > 4096) {
                                    ResourceUtils.skipBytes(_recordSocket.getInputStream(), 4096);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "exception", e);
            } finally {
                // Runs after a normal break, an exception or the recorder-failure break, so every
                // pass ends with the playback socket and both audio devices released.
                CloseUtils.close(is);
                is = null;
                CloseUtils.close(socket);
                socket = null;
                if (audioTrackPlayback != null) {
                    try {
                        audioTrackPlayback.stop();
                    } catch (Exception e) {
                    }
                    audioTrackPlayback.release();
                    audioTrackPlayback = null;
                }
                if (audioRecordMicrophone != null) {
                    try {
                        audioRecordMicrophone.stop();
                    } catch (Exception e) {
                    }
                    audioRecordMicrophone.release();
                    audioRecordMicrophone = null;
                }

                // The talk socket is closed only when this class was given a record URL. A socket
                // injected without one is left open.
                if (_strUrlRecord != null) {
                    //if recording audio also
                    CloseUtils.close(_recordOutputStream);
                    _recordOutputStream = null;
                    CloseUtils.close(_recordSocket);
                    _recordSocket = null;
                }
            }
        } while ( resultCode == 0 && (_bIsPlaybackOn || _bIsRecordOn) && !currentThread.isInterrupted() );
        // Failure means no connection ever succeeded, for example because the first connect threw
        // or a packet was bad before any socket opened. In every other case the stream is reported
        // as stopped.
        if ( resultCode != 0 ) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        } else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }
}
