/*
 * Plays a camera's audio stream on the device. A worker thread opens a socket (SSL or not, as
 * getRealPort reports), sends a fixed 21-byte login and, once the reply is accepted, reads
 * 1280-byte blocks of G.711 mu-law audio. NativeLib decodes each block to 16-bit PCM, which is
 * written to a streaming 8 kHz mono AudioTrack. The AudioStub flags steer the loop: playback on
 * opens the connection, recording without full duplex idles it, and lost audio focus drops blocks
 * while still draining the socket. Each pass frees the socket and track in finally, and the outer
 * loop starts new passes until nothing is on, the thread is interrupted or a login never succeeds.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class AudioAgileMeshG2 extends AudioStub {
    static final String TAG = AudioAgileMeshG2.class.getPackage().getName();

    String _strIp;
    String _strUsername;
    String _strPassword;
    int _iPort;

    /**
     * Rate the track is opened at and sized from; public and non-final, so a change applies to
     * every instance's next track.
     */
    public static int SOURCE_SAMPLE_RATE = 8000;
    public static int SOURCE_DEC_BITS = 16;

    /**
     * Scratch buffers from AudioUtils: raw mu-law bytes go into the input one and decoded samples
     * into the output one handed to AudioTrack.
     */
    byte[] _playback_in_buf;
    short[] _playback_out_buf;

    public AudioAgileMeshG2(String strIp, int iPort, String strUsername, String strPassword) {
        _strIp = strIp;
        _iPort = iPort;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }

    public void run() {
        int iResponse;
        Socket socket;
        OutputStream outputStream;
        InputStream inputStream;


        boolean bLoopFail;
        Thread cThread = Thread.currentThread();
        AudioTrack track;

        socket = null;
        inputStream = null;
        track = null;

        int read;
        NativeLib nativeLib;

        // Stays true until a login reply of 0 and its trailing 24 bytes are consumed; it ends the
        // outer loop and picks failed over stopped notifications.
        bLoopFail = true;
        do {
            try {
                int size;

                nativeLib = NativeLib.getNativeLib();
                size = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The track buffer is never below 8000 bytes, e.g. a platform minimum of 1024
                // still gives 8000.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, (size > 8000 ? size : 8000), AudioTrack.MODE_STREAM);
                track.play();
                // Requests at least 2000 samples, more than the 1280 samples one block decodes to.
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(Math.max(size, 2000));

                for(;;) {
                    if(cThread.isInterrupted())
                        break;

                    // While a half-duplex device records, playback is suspended; the loop goes
                    // straight back round until the flag clears or the thread is interrupted.
                    if(_bIsRecordOn && !_bFullDuplex)
                        continue;

                    if(_bIsPlaybackOn && socket == null) {
                        Ptr<Boolean> ptrSsl;
                        int iConnectPort;

                        ptrSsl = new Ptr<Boolean>();
                        // getRealPort returns the port to dial and reports through ptrSsl whether
                        // SSL is used.
                        iConnectPort = WebCamUtils.getRealPort(_iPort, ptrSsl);
                        socket = WebCamUtils.createSocketAndConnect(_strIp, iConnectPort, ptrSsl.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();

                        byte[] req;

                        // login packet: username at 0, password at 10, terminating zero at 20
                        req = ResourceUtils.getReadBuf();
                        // Zero-filling pads short credentials; the username is cut to 10 bytes.
                        Arrays.fill(req, 0, 21, (byte)0);
                        byte[] username = _strUsername.getBytes();
                        System.arraycopy(username, 0, req, 0, Math.min(username.length, 10));
                        byte[] password = _strPassword.getBytes();
                        System.arraycopy(password, 0, req, 10, password.length);
                        req[20] = 0;
                        outputStream.write(req, 0, 21);
                        // Reply byte 0 means accepted. 1 is reported as 401 and 2 as CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED. Any
                        // other value, or end of stream, ends the pass.
                        iResponse = inputStream.read();
                        if(iResponse < 0)
                            break;
                        if(iResponse == 1) {
                            WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                            break;
                        }
                        else if(iResponse == 2) {
                            WebCamUtils.getLastUrlResponse().set(null, WebCamUtils.CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED, -1, null);
                            break;
                        }
                        else if(iResponse == 0) {
                            // After acceptance 24 more reply bytes are skipped unread; a shorter
                            // reply ends the pass before any audio.
                            if(ResourceUtils.skipBytes(inputStream, 24) < 24)
                                break;
                            bLoopFail = false;
                        }
                        else
                            break;
                    }

                    if(socket != null) {
                        // A count below 1280 ends the pass, so a partial block is never decoded.
                        read = ResourceUtils.readIntoBuffer(inputStream, _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(160 * 8), 0, 160 * 8);
                        if(read < 160 * 8)
                            break;

                        // Without audio focus the block is still read, keeping the stream moving,
                        // but it is discarded.
                        if(!_bAudioFocusGained)
                            continue;

                        nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, read, _playback_out_buf);
                        // One mu-law byte decodes to one 16-bit sample, so read bytes become read
                        // samples, e.g. 1280 bytes play 160 ms at 8 kHz.
                        track.write(_playback_out_buf, 0, read);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "exception", ex);
            } finally {
                CloseUtils.close(inputStream);
                CloseUtils.close(socket);
                if (track != null) {
                    try {
                        track.stop();
                    } catch (Exception ex) {
                    }
                    track.release();
                }
                // Nulling the locals makes the next pass reconnect, log in again and build a new
                // track.
                socket = null;
                inputStream = null;
                track = null;
            }

            // stop when the session never got started
            if(bLoopFail)
                break;

            // A pass that ended while playback or record is still on is retried with a fresh
            // connection.
            if(!_bIsPlaybackOn && !_bIsRecordOn) {
                break;
            }

            if(cThread.isInterrupted())
                break;
        } while(true);

        if(bLoopFail) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        }
        else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }

}
