/*
 * Plays raw 16-bit mono PCM streamed from a URL. run opens an authenticated socket response and
 * creates an AudioTrack at SOURCE_SAMPLE_RATE. It copies each chunk read from the stream to the
 * track while playback is on and audio focus is held, and discards the chunks read at other times.
 * When the stream ends it reconnects while playback or recording is still requested, and it
 * reports failure only when a connection cannot be made.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioRawPcm extends AudioStub {

    static final String TAG = AudioRawPcm.class.getPackage().getName();
    
    /**
     * Read at the start of each connection, so a change applies from the next reconnect.
     */
    public static int SOURCE_SAMPLE_RATE = 8000;
    public static int SOURCE_DEC_BITS = 16;

    // run()
    String _strUrl; 
    String _strUsername;
    String _strPassword;
    /**
     * Chunk buffer, requested again on each connection at the platform's minimum track buffer
     * size.
     */
    byte[] _in_buf;
    
    public AudioRawPcm(String strUrl, String strUsername, String strPassword) {
        _strUrl = strUrl;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }
    
    @Override
    public void run() {
        boolean bFailure = true;
        Thread thread = Thread.currentThread();
        do {
            // Reset on each pass so that a failed reconnect ends the loop with failure.
            bFailure = true;
            WebCamUtils.CreateSocketResponse response = null;
            AudioTrack track = null;                
            try {
                response = WebCamUtils.createSocketResponse(_strUrl, _strUsername, _strPassword,
                        null, WebCamUtils.READ_TIMEOUT, (String)null, false);
                InputStream in = response.getInputStream();

                // connected, later errors end the session without a failure
                bFailure = false;

                int iSampleRate = SOURCE_SAMPLE_RATE;
                int iChannelsOut = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                int iEncContainerOut = AudioFormat.ENCODING_PCM_16BIT;
                int iMinBufferOut = AudioTrack.getMinBufferSize(iSampleRate, iChannelsOut, iEncContainerOut);
                int iBufferSize = iMinBufferOut;

                // The track gets at least 8000 bytes, though each read fills only the minimum
                // size.
                int bufferSize = iBufferSize > 8000 ? iBufferSize : 8000;
                track = new AudioTrack(
                        AudioManager.STREAM_MUSIC, 
                        SOURCE_SAMPLE_RATE, 
                        iChannelsOut, 
                        iEncContainerOut, 
                        bufferSize, 
                        AudioTrack.MODE_STREAM);
                track.play();

                _in_buf = AudioUtils.getMicrophoneInputBuffer(iBufferSize);
                
                while (!thread.isInterrupted()) {
                    // A result of 0 or less ends this connection.
                    int iRead = ResourceUtils.readIntoBuffer(in, _in_buf, 0, iBufferSize);
                    if (iRead <= 0)
                        break;

                    // Reading continues while muted, so the stream keeps draining.
                    if (_bIsPlaybackOn && _bAudioFocusGained) {
                        track.write(_in_buf, 0, iRead);
                    }
                }

                WebCamUtils.close(response);
                response = null;
                bFailure = false;
            } catch(Exception e) {
                Log.e(TAG, "exception", e);
            } finally {
                // done
                WebCamUtils.close(response);
                response = null;
                // Exceptions from stop are ignored so release still runs.
                if (track != null) {
                    try {
                        track.stop();
                    } catch (Exception e) {}
                    track.release();
                    track = null;
                }
            }
        } while (!bFailure && (_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted());
            
        if (bFailure) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        } else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }
    
}
