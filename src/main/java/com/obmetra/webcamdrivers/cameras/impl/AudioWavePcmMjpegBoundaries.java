/*
 * Plays audio that a camera serves as an HTTP multipart stream: the first part carries a RIFF WAV
 * header and later parts carry raw PCM or AAC data. run opens the stream through WebCamUtils,
 * reads the header to set up an AudioTrack, then reads further parts and writes them to the track.
 * When the first data part is tagged audio/x-aac, it decodes through the native library instead.
 * If a connection ends while playback or record is still on, run reconnects and keeps the track,
 * decoder and format choice; on exit it releases them and reports failure or stop.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

import java.io.InputStream;

public class AudioWavePcmMjpegBoundaries extends AudioStub {

    static final String TAG = AudioWavePcmMjpegBoundaries.class.getPackage().getName();

    String _strUrl, _strUsername, _strPassword;

    public AudioWavePcmMjpegBoundaries(String strUrl, String strUsername, String strPassword) {
        _strUrl = strUrl;
        _strUsername = strUsername;
        _strPassword = strPassword;
    }

    @Override
    public void run() {

        AudioTrack audioTrack = null;
        NativeLib nativeLib = null;
        // Native decoder handle; it stays 0 unless AAC was detected, and that gates its release
        // after the loops.
        long lib_dec = 0;
        // -1 = not known yet, 1 = aac, 0 = raw pcm
        int isAac = -1;
        short[] mic_output_buf = null;

        Thread myThread = Thread.currentThread();
        // Starts true so that a failure before the first AudioTrack is built ends the thread with
        // a failure report; it turns false once the track plays and is never set back, so later
        // dropped connections lead to a retry.
        boolean hadException = true;

        try {
            while (true) {
                WebCamUtils.CreateSocketResponse cameraConnection = null;

                try {
                    InputStream httpIn = null;

                    cameraConnection = WebCamUtils.createSocketResponse(_strUrl,
                            _strUsername, _strPassword, null,
                            WebCamUtils.READ_TIMEOUT, (String) null, false);
                    httpIn = cameraConnection.getInputStream();


                    byte[] boundaryBuffer = null;
                    Ptr<Integer> boundaryBlockLength = new Ptr<>();

                    // header
                    boundaryBuffer = AudioUtils.getNextBoundaryBlock(httpIn, boundaryBlockLength);

                    // A missing or short first part (a WAV header is 44 bytes) breaks out of the
                    // reconnect loop itself, so a malformed stream ends the thread without a
                    // retry.
                    if (null == boundaryBuffer || boundaryBlockLength.get() < 44) {
                        break;
                    }

                    // only a RIFF wave header is accepted
                    if (boundaryBuffer[0] != 'R' ||
                        boundaryBuffer[1] != 'I' ||
                        boundaryBuffer[2] != 'F' ||
                        boundaryBuffer[3] != 'F') {
                        break;
                    }

                    // Header fields are little-endian, e.g. bytes 0x40 0x1F at offsets 24-25 give
                    // 0x1F40 = 8000; only these two bytes of the sample rate are read.
                    int numChannels = (0xff & boundaryBuffer[22]) | ((0xff & boundaryBuffer[23]) << 8);
                    int sampleRate = (0xff & boundaryBuffer[24]) | ((0xff & boundaryBuffer[25]) << 8);
                    byte bitsPerSample = boundaryBuffer[34];

                    // Only the first connection builds the track; reconnects keep the first
                    // header's format.
                    if (null == audioTrack) {

                        int format = AudioFormat.ENCODING_PCM_8BIT;
                        if (bitsPerSample == 16) {
                            format = AudioFormat.ENCODING_PCM_16BIT;
                        }
                        final int channelFormat = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelFormat, format);
                        // Floors the buffer at 8000 bytes, e.g. a reported minimum of 4096 becomes
                        // 8000.
                        if (minBufferSize <= 8000) {
                            minBufferSize = 8000;
                        }

                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                sampleRate, channelFormat, format,
                                minBufferSize, AudioTrack.MODE_STREAM);
                        audioTrack.play();
                        hadException = false;
                    }


                    // read the audio blocks of the stream
                    while ((_bIsPlaybackOn || _bIsRecordOn) &&
                            !myThread.isInterrupted()) {

                        // The format is chosen from the headers of the first data part, which are
                        // collected into sb, and then kept across reconnects; this part still
                        // falls through and is played.
                        if (-1 == isAac) {
                            StringBuilder sb = new StringBuilder();
                            boundaryBuffer = AudioUtils.getNextBoundaryBlock(httpIn, 0, boundaryBlockLength, sb);
                            if (null == boundaryBuffer || boundaryBlockLength.get() < 44) {
                                break;
                            }
                            isAac = StringUtils.contains(sb.toString(), "audio/x-aac") ? 1 : 0;

                            // init audio decoder
                            if (1 == isAac) {
                                nativeLib = new NativeLib();
                                lib_dec = nativeLib.initAudioDecoder(0, 0, 8000, bitsPerSample, numChannels, false);
                                if (null == mic_output_buf) {
                                    // Allocated once, asking for the larger of four times this
                                    // part's length and half the decoder's output byte size, e.g.
                                    // a 500-byte part and 8192 output bytes give max(2000, 4096) =
                                    // 4096.
                                    mic_output_buf = AudioUtils.getMicrophoneOutputBuffer(Math.max(boundaryBlockLength.get()*4, nativeLib.getOutputBufByteSize()/2));
                                }
                            }
                        }
                        else {
                            boundaryBuffer = AudioUtils.getNextBoundaryBlock(httpIn, boundaryBlockLength);
                        }
                        if (null == boundaryBuffer &&
                                boundaryBlockLength.get() <= 0) {
                            break;
                        }


                        // Parts are still read and dropped when only record is on or focus is
                        // lost, so the stream keeps draining.
                        if (_bIsPlaybackOn && _bAudioFocusGained) {

                            if (1 == isAac) {
                                int sendAmount = boundaryBlockLength.get();
                                int offset = 0;

                                int amount_left = sendAmount;
                                // decodeAudio returns the bytes it consumed, so the part is fed in
                                // pieces, e.g. a 1000-byte part consumed as 400 then 600 takes two
                                // passes; a non-positive result drops the rest of the part.
                                while (amount_left > 0) {
                                    // The output capacity is given in bytes, hence length*2 for
                                    // the short array.
                                    int dec_amount = nativeLib.decodeAudio(lib_dec, boundaryBuffer, offset, amount_left, mic_output_buf, 0, mic_output_buf.length*2);
                                    if (dec_amount <= 0) {
                                        break;
                                    }
                                    int decResampledSize = nativeLib.getResampledShortSize(lib_dec);
                                    if (decResampledSize > 0) {
                                        audioTrack.write(mic_output_buf, 0, decResampledSize);
                                    }
                                    offset += dec_amount;
                                    amount_left -= dec_amount;
                                }
                            }
                            else {
                                audioTrack.write(boundaryBuffer, 0, boundaryBlockLength.get());
                            }
                        }
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "exception", ex);
                } finally {
                    WebCamUtils.close(cameraConnection);
                }

                // Reconnects only when the track was built, audio is still on and the thread was
                // not interrupted.
                if (hadException || (!_bIsPlaybackOn && !_bIsRecordOn) || myThread.isInterrupted()) {
                    break;
                }

                // audio is still on but the camera shut off the connection, so a retry is performed
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        } finally {
            // A stop error is swallowed so that release still runs.
            if (null != audioTrack) {
                try {
                    audioTrack.stop();
                }
                catch (Exception ex) {
                }
                audioTrack.release();
            }
        }

        if (lib_dec != 0) {
            nativeLib.deallocAudioDecoder(lib_dec);
        }

        // hadException is true here only when no track was ever built.
        if (hadException) {
            this.notifyPlaybackFailed();
            this.notifyRecordFailed();
        }
        else {
            this.notifyPlaybackStopped();
            this.notifyRecordStopped();
        }
    }
}
