/*
 * Plays camera audio that arrives over HTTP as boundary-delimited blocks. A worker thread sends
 * the playback request with the stored credentials and pulls each block with
 * AudioUtils.getNextBoundaryBlock. It decodes the block from G.711 mu-law with NativeLib and
 * streams the samples to an 8 kHz mono AudioTrack. The AudioStub flags steer the inner loop:
 * half-duplex recording pauses it and lost audio focus discards blocks. Each pass closes the
 * response and track in finally, and the outer loop reconnects until playback and record are both
 * off, the thread is interrupted, or no request was ever made.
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
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioAirliveBu3025 extends AudioStub {
    static final String TAG = AudioAirliveBu3025.class.getPackage().getName();

    String _strUrlPlayback;
    String _strUsername;
    String _strPassword;

    public static int SOURCE_SAMPLE_RATE = 8000;
    public static int SOURCE_DEC_BITS = 16;

    byte[] _playback_in_buf;
    short[] _playback_out_buf;

    public AudioAirliveBu3025(String strUrl, String strUsername, String strPassword) {
        _strUrlPlayback = strUrl;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }

    public void run() {
        InputStream inputStream;
        WebCamUtils.CreateSocketResponse response;

        boolean bLoopFail;
        Thread cThread = Thread.currentThread();
        AudioTrack track;

        response = null;
        inputStream = null;
        track = null;

        NativeLib nativeLib;

        bLoopFail = true;
        do {
            try {
                int size;

                nativeLib = NativeLib.getNativeLib();
                size = AudioTrack.getMinBufferSize(SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The track buffer is never below 8000 bytes, whatever the platform minimum.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SOURCE_SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, (size > 8000 ? size : 8000), AudioTrack.MODE_STREAM);
                track.play();
                // Requests at least 4096 samples for the decoded output.
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(Math.max(size, 4096));

                Ptr<Integer> ptrBlockSize;

                // Thread-local holder through which getNextBoundaryBlock reports the byte count of
                // each block it returns.
                ptrBlockSize = ThreadLocalVariables.getPtrInteger();

                for(;;) {
                    if(cThread.isInterrupted())
                        break;

                    // While a half-duplex device records, playback is suspended and the loop goes
                    // straight back round.
                    if(_bIsRecordOn && !_bFullDuplex)
                        continue;

                    if(_bIsPlaybackOn && response == null) {
                        response = WebCamUtils.createSocketResponse(_strUrlPlayback, _strUsername, _strPassword, null, WebCamUtils.READ_TIMEOUT, (String)null, false);
                        inputStream = response.getInputStream();

                        // the return code is not checked; the session counts as started once the request is sent
                        bLoopFail = false;
                    }

                    if(response != null) {
                        _playback_in_buf = AudioUtils.getNextBoundaryBlock(inputStream, ptrBlockSize);
                        // A count of zero or less ends the pass; the outer loop reconnects if
                        // playback or record is still on.
                        if(ptrBlockSize.get() <= 0)
                            break;

                        // Without audio focus the block is still read but dropped.
                        if(!_bAudioFocusGained)
                            continue;

                        nativeLib.g711_ulaw2linearBlock(_playback_in_buf, 0, ptrBlockSize.get(), _playback_out_buf);
                        // The first 28 decoded samples of each block are not played, and the count
                        // drops by the same 28, e.g. a 508-byte block yields 480 samples.
                        track.write(_playback_out_buf, 28, ptrBlockSize.get() - 28);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "exception", ex);
            } finally {
                CloseUtils.close(inputStream);
                WebCamUtils.close(response);
                // Release sits in its own finally, so it runs even when stop throws.
                if (track != null) {
                    try {
                        track.stop();
                    } catch (Exception ex) {
                        Log.e(TAG, "exception", ex);
                    } finally {
                        track.release();
                    }
                }
                // Nulling these makes the next pass send a new request and build a new track.
                response = null;
                inputStream = null;
                track = null;
            }

            // stop when the session never got started
            if(bLoopFail)
                break;

            // A pass that ended while playback or record is still on is retried.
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
