/*
 * Decodes audio blocks that callers push in (G.711 mu-law or A-law, G.726 at several rates, vox
 * ADPCM, AMR and AAC through ffmpeg, or plain 16-bit PCM) and plays them as 8000 Hz mono 16-bit
 * PCM on an AudioTrack. initialize fixes the encoding and sizes the scratch buffers. run, on the
 * worker thread, creates the track and decoder state and then keeps the session alive.
 * addPlaybackBlock decodes each block and writes it, on the caller's thread. All three synchronize
 * on the shared nativeLib monitor, and blocks pushed before run has built the track are dropped;
 * recording is forwarded to an optional RecordOnlyDelegate.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;

public class AudioPushBlocks extends AudioStub implements AudioStub.RecordOnlyDelegate {

    static final String TAG = AudioPushBlocks.class.getPackage().getName();

    /**
     * Selects both the decoder used in addPlaybackBlock and the output buffer size chosen in
     * initialize; the G.726 variants differ only in the bit rate and packing passed to g726_init
     * in run.
     */
    public enum ENCODING {
        PCM_16BIT,
        G711,
        G711a,
        G726_16K, 
        G726_16K_LEFT, // 16k g726 audio with the channel on the left.
        G726_24K,
        G726_32K,
        AMR_NB,
        AMR_WB,
        AAC,
        ADPCM_ORIG,
    }
    
    /**
     * This instance also serves as the lock and wait monitor guarding the encoding, buffers, track
     * and decoder handle.
     */
    NativeLib nativeLib = NativeLib.getNativeLib();
    
    // ffmpeg (used for AMR and AAC)
    com.obmetra.libffmpeg.NativeLib ffmpegLib = null;
    /**
     * Native ffmpeg decoder handle for AMR and AAC; 0 means none. run creates it when it builds
     * the track and frees it after its loop ends.
     */
    long _lAudioDecoderCtx = 0;
    /**
     * The sample rate, bit depth, channel count and extra data only reach the ffmpeg decoder; the
     * AudioTrack itself is always opened at 8000 Hz mono.
     */
    int _iSampleRate;
    int _iBitsPerSample;
    int _iChannels;
    byte[] _bufExtraData;
    
    // playback buffers
    byte[] _playback_in_buf;
    /**
     * Holds decoded 16-bit samples, sized in initialize from how many samples one input byte can
     * yield; PCM_16BIT never uses it and writes the pushed bytes directly.
     */
    short[] _playback_out_buf;

    /**
     * Stays null until run creates it; addPlaybackBlock silently drops blocks while it is null,
     * and run releases it and resets it to null on exit.
     */
    AudioTrack track = null;
    ENCODING _encoding;
    /**
     * Byte size of one pushed block; it sizes the input buffer and is a lower bound for the
     * AudioTrack buffer.
     */
    int _iPlaybackInBufSize;
    
    public AudioPushBlocks() {
        _iThreadPriority = 1; 
    }

    public AudioPushBlocks(ENCODING encoding, int iSampleRate, int iBitsPerSample, int iChannels, int playbackInBufSize, byte[] bufExtraData) {
        _iThreadPriority = 1; 
        initialize(encoding, iSampleRate, iBitsPerSample, iChannels, playbackInBufSize, bufExtraData);
    }

    public static interface SetupCallback {
        public boolean setupAudioPushBlocks();
    }
    /**
     * run consults this only while no encoding is set, so the owner can configure this object
     * lazily on the worker thread.
     */
    SetupCallback _setupCallback;

    public void setSetupCallback(SetupCallback setupCallback) {
        _setupCallback = setupCallback;
    }

    public ENCODING getEncoding() {
        return _encoding;
    }
    
    public boolean isInitialized() {
        return _encoding != null;
    }
    
    /**
     * Stores the stream format and allocates buffers under the nativeLib lock, so run and
     * addPlaybackBlock never see a half-updated configuration. It creates neither the track nor
     * decoder state; run does that once it finds a non-null encoding.
     */
    public void initialize(ENCODING encoding, int iSampleRate, int iBitsPerSample, int iChannels, int playbackInBufSize, byte[] bufExtraData) {
        synchronized (nativeLib) {
            _encoding = encoding;
            _iPlaybackInBufSize = playbackInBufSize;
            _bufExtraData = bufExtraData;
            _iChannels = iChannels;
            _iSampleRate = iSampleRate;
            _iBitsPerSample = iBitsPerSample;
            
            switch (_encoding) {
            case PCM_16BIT:
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playbackInBufSize);
                break;
            case G711:
            case G711a:
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playbackInBufSize);
                // G.711 turns each byte into one sample, so the output count equals the input
                // size.
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(playbackInBufSize);
                break;
            case G726_16K:
            case G726_16K_LEFT:
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playbackInBufSize);
                // G.726 at 16 kbit/s with 8000 samples/s uses 2 bits per sample, so each byte
                // yields 4 samples; a 160-byte block decodes to 640 samples.
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(playbackInBufSize * 4);
                break;
            case G726_24K:
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playbackInBufSize);
                // At 24 kbit/s a sample takes 3 bits, so a byte yields up to 2.67 samples; the
                // factor 3 rounds that up.
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(playbackInBufSize * 3);
                break;
            case G726_32K:
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playbackInBufSize);
                // At 32 kbit/s, 4 bits per sample gives 2 samples per byte.
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(playbackInBufSize * 2);
                break;
            case AMR_NB:
            case AMR_WB:
            case AAC:
                // The ffmpeg wrapper is created once and kept across re-initializations.
                if (ffmpegLib == null)
                    ffmpegLib = new com.obmetra.libffmpeg.NativeLib();
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playbackInBufSize);
                
                // Compressed frames expand far more than the waveform codecs, so this takes the
                // larger of eight samples per input byte and the ffmpeg output size halved from
                // bytes to 16-bit samples; 320 input bytes give at least 2560 samples.
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(Math.max(playbackInBufSize * 8, ffmpegLib.getOutputBufByteSize() / 2)); 
                break;
            case ADPCM_ORIG:
                _playback_in_buf = AudioUtils.getMicrophoneInputBuffer(playbackInBufSize);
                // Four-bit ADPCM yields two samples per byte.
                _playback_out_buf = AudioUtils.getMicrophoneOutputBuffer(playbackInBufSize * 2);
                break;
            }
        }
    }

    /**
     * Defaults to 8000 Hz mono with no bit depth or extra data, which matter only for AAC.
     */
    public void initialize(ENCODING encoding, int playbackInBufSize) {
        initialize(encoding, 8000, 0, 1, playbackInBufSize, null);
    }

    public AudioPushBlocks(ENCODING encoding, int playbackInBufSize) {
        this(encoding, 8000, 0, 1, playbackInBufSize, null);
    }

    /**
     * Returns null until an encoding is set; after that the buffer is sized from the block size
     * given to initialize.
     */
    public byte[] getPlaybackInBuf() {
        if (_encoding == null)
            return null;
        
        return _playback_in_buf;
    }
    
    /**
     * Blocks are dropped without decoding when no encoding or track exists, while recording in
     * half-duplex mode, or while audio focus is not held, so nothing queues up.
     */
    public void addPlaybackBlock(byte[] buffer, int iOffset, int iCount) {
        if (_encoding == null)
            return;
        synchronized (nativeLib) {
            // In half duplex the speaker stays silent while the record side is active.
            if (_bIsRecordOn && !_bFullDuplex)
                return;
            if (track == null)
                return;
            switch (_encoding) {
            case PCM_16BIT:
                if (_bAudioFocusGained) {
                    // PCM needs no decode; the byte range goes to the track as is.
                    track.write(buffer, iOffset, iCount);
                }
                break;
            case G711: 
                if (_bAudioFocusGained) {
                    nativeLib.g711_ulaw2linearBlock(buffer, iOffset, iCount, _playback_out_buf);
                    // One sample per input byte, so iCount is also the number of samples to write.
                    track.write(_playback_out_buf, 0, iCount);
                }
                break;
            case G711a: 
                if (_bAudioFocusGained) {
                    nativeLib.g711_alaw2linearBlock(buffer, iOffset, iCount, _playback_out_buf);
                    track.write(_playback_out_buf, 0, iCount);
                }
                break;
            case G726_16K:
            case G726_16K_LEFT:
                if (_bAudioFocusGained) {
                    // g726_decode returns the number of samples it produced, and exactly that many
                    // are written.
                    int l = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, buffer, iOffset, iCount);
                    track.write(_playback_out_buf, 0, l);
                }
                break;
            case G726_24K:
                if (_bAudioFocusGained) {
                    int l = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, buffer, iOffset, iCount);
                    track.write(_playback_out_buf, 0, l);
                }
                break;
            case G726_32K:
                if (_bAudioFocusGained) {
                    int l = nativeLib.g726_decode(NativeLib._g726DecoderState, _playback_out_buf, buffer, iOffset, iCount);
                    track.write(_playback_out_buf, 0, l);
                }
                break;
                
            case AMR_NB:
            case AMR_WB:
            case AAC:
                if (_bAudioFocusGained) {
                    // One block may hold several compressed frames. decodeAudio returns how many
                    // input bytes it consumed and getResampledShortSize the sample count to write,
                    // and the loop advances until the block is used up or the decoder consumes
                    // nothing; a 100-byte block consumed as 60 then 40 bytes ends with iCount at
                    // 0.
                    while (true) {
                        // The capacity argument is in bytes, hence twice the short array length.
                        int l = ffmpegLib.decodeAudio(_lAudioDecoderCtx, buffer, iOffset, iCount, _playback_out_buf, 0, _playback_out_buf.length * 2);
                        if (l <= 0)
                            break;
                        int n = ffmpegLib.getResampledShortSize(_lAudioDecoderCtx);
                        if (n > 0) {
                            track.write(_playback_out_buf, 0, n);
                        }
                        iOffset += l;
                        iCount -= l;
                        if (iCount <= 0)
                            break;
                    }
                }
                break;
                
            case ADPCM_ORIG:
                if (_bAudioFocusGained) {
                    // The returned length is the number of decoded samples to write.
                    int l = nativeLib.vox_adpcm2linearOrig(NativeLib._voxDecoderState, buffer, iOffset, iCount, _playback_out_buf);
                    track.write(_playback_out_buf, 0, l);
                }
                break;
            }
        }
    }
    
    /**
     * Each pass of outerLoop waits for a configuration, or builds the track and decoder for it, or
     * reuses the existing ones. It then idles or services recording until both flags are off, the
     * thread is interrupted or recording fails. The finally block tears down recording after every
     * pass; after the last pass the decoder and track are released and listeners hear stopped or
     * failed according to bFailure.
     */
    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        // Starts true so that an exception before the track is built reports failure.
        boolean bFailure = true;
        boolean bRecordStarted = false;
        outerLoop:
        while (true) {
            try {
                synchronized (nativeLib) {
                    if (_encoding == null) {
                        SetupCallback setupCallback = _setupCallback;
                        if (setupCallback == null) {
                            // wait until the encoding gets initialized
                            nativeLib.wait(1000);
                            if ((_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted()) {
                                continue outerLoop;
                            }
                            bFailure = false;
                            break outerLoop;
                        }
                        // A false return ends the thread as a normal stop, not a failure.
                        if (!setupCallback.setupAudioPushBlocks()) {
                            bFailure = false;
                            break outerLoop;
                        }
                    }
                    
                    // The track is built once per run; later passes of outerLoop reuse it along
                    // with the decoder state.
                    if (track == null) {
                        int iSampleRate = 8000;
                        int bufferSize = 0;
                        
                        switch (_encoding) {
                        case PCM_16BIT:
                            // With a platform minimum of 640 bytes and 320-byte blocks, max gives
                            // 640 and the 8000-byte floor wins, so the track gets 8000 bytes.
                            bufferSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            bufferSize = Math.max(_iPlaybackInBufSize, bufferSize);
                            track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, 
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, 
                                    bufferSize > 8000 ? bufferSize : 8000,
                                    AudioTrack.MODE_STREAM);
                            track.play();
                            break;
                        case G711: 
                        case G711a: 
                            bufferSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            bufferSize = Math.max(_iPlaybackInBufSize, bufferSize);
                            track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, 
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, 
                                    bufferSize > 8000 ? bufferSize : 8000,
                                    AudioTrack.MODE_STREAM);
                            track.play();
                            break;
                        case G726_16K:
                        case G726_16K_LEFT:
                            iSampleRate = 8000;
                            bufferSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            bufferSize = Math.max(_iPlaybackInBufSize, bufferSize);
                            track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, 
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, 
                                    bufferSize > 8000 ? bufferSize : 8000,
                                    AudioTrack.MODE_STREAM);
                            track.play();
                            // The left-channel variant uses G726_PACKING_LEFT; the others use G726_PACKING_RIGHT.
                            int packing = _encoding == ENCODING.G726_16K_LEFT ? NativeLib.G726_PACKING_LEFT : NativeLib.G726_PACKING_RIGHT;
                            // The value passed matches each variant's bit rate: 4*4000 is 16000
                            // here, and 24000 and 32000 below; the state object is passed back in
                            // and replaced in a static NativeLib field.
                            NativeLib._g726DecoderState = nativeLib.g726_init(
                                    NativeLib._g726DecoderState, (4 * 4000), NativeLib.G726_ENCODING_LINEAR, packing);
                            break;
                        case G726_24K:
                            iSampleRate = 8000;
                            bufferSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            bufferSize = Math.max(_iPlaybackInBufSize, bufferSize);
                            track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, 
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, 
                                    bufferSize > 8000 ? bufferSize : 8000,
                                    AudioTrack.MODE_STREAM);
                            track.play();
                            NativeLib._g726DecoderState = nativeLib.g726_init(
                                    NativeLib._g726DecoderState, (3 * 8000), NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
                            break;
                        case G726_32K:
                            iSampleRate = 8000;
                            bufferSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            bufferSize = Math.max(_iPlaybackInBufSize, bufferSize);
                            track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, 
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, 
                                    bufferSize > 8000 ? bufferSize : 8000,
                                    AudioTrack.MODE_STREAM);
                            track.play();
                            NativeLib._g726DecoderState = nativeLib.g726_init(
                                    NativeLib._g726DecoderState, (4 * 8000), NativeLib.G726_ENCODING_LINEAR, NativeLib.G726_PACKING_RIGHT);
                            break;
                            
                        case AMR_NB:
                        case AMR_WB:
                            bufferSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            bufferSize = Math.max(_iPlaybackInBufSize, bufferSize);
                            track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, 
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, 
                                    bufferSize > 8000 ? bufferSize : 8000,
                                    AudioTrack.MODE_STREAM);
                            track.play();
                            // fmt is 1 for AMR_NB and 2 for AMR_WB; the stream's own sample rate
                            // goes to the decoder while the track stays at 8000 Hz.
                            int fmt = 1;
                            if (_encoding == ENCODING.AMR_WB)
                                fmt = 2;
                            _lAudioDecoderCtx = ffmpegLib.initAudioDecoder(fmt, 1, _iSampleRate, 0, 1, false);
                            break;
                            
                        case AAC:
                            bufferSize = AudioTrack.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            bufferSize = Math.max(_iPlaybackInBufSize, bufferSize);
                            track = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, 
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, 
                                    bufferSize > 8000 ? bufferSize : 8000,
                                    AudioTrack.MODE_STREAM);
                            track.play();
                            // AAC also passes the bit depth, channel count and codec extra data
                            // given to initialize.
                            _lAudioDecoderCtx = ffmpegLib.initAudioDecoder(0, 0, _iSampleRate, _iBitsPerSample, _iChannels, false, _bufExtraData);
                            break;
                            
                        case ADPCM_ORIG:
                            bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                            bufferSize = Math.max(_iPlaybackInBufSize, bufferSize);
                            track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, 
                                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, 
                                    bufferSize > 8000 ? bufferSize : 8000,
                                    AudioTrack.MODE_STREAM);
                            track.play();
                            NativeLib._voxDecoderState = nativeLib.vox_init(NativeLib._voxDecoderState);
                            break;
                        }
                        // A completed setup clears the failure flag, so a later exit with no error
                        // counts as a normal stop.
                        bFailure = false;
                    }
                }
 
                // Playback happens in addPlaybackBlock on other threads; this loop only keeps the
                // session alive and runs recording.
                while ((_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted()) {
                    // if we're doing full duplex let it go
                    if (!_bIsRecordOn || _bFullDuplex) {
                        // In half duplex the record socket is stopped whenever recording is off.
                        if (!_bFullDuplex)
                            recordSocketStop();
                        Thread.sleep(1000);
                    }

                    if (_bIsRecordOn) {
                        // Recording is initialized once per pass of outerLoop; the finally block
                        // clears bRecordStarted so a retry initializes again.
                        if (!bRecordStarted) {
                            bRecordStarted = true;
                            recordAudioInitialize(this);
                            bRecordStarted = true;
                        }
                        
                        // True keeps the session going; false marks failure and leaves the loop,
                        // ending the thread after teardown.
                        if (recordSocketPlay()) {
                            bFailure = false;
                            continue;
                        }
                        bFailure = true;
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // stop or retry below
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            } finally {
                try {
                    // Teardown runs with thread cancellation ignored, and the nested finally
                    // restores the setting even if stop or dispose throws.
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    recordSocketStop();
                    recordAudioDispose();
                    bRecordStarted = false;
                } finally {
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }

            // Only a pass without failure, with playback or recording still requested and no
            // interrupt, starts another pass.
            if (!bFailure && (_bIsPlaybackOn || _bIsRecordOn) && !thread.isInterrupted())
                continue outerLoop;
            break outerLoop;
        }
            
        // Releasing under the lock means a concurrent addPlaybackBlock sees either the live track
        // or null, never a released one.
        if (nativeLib != null) synchronized (nativeLib) {
            if (_lAudioDecoderCtx != 0) {
                ffmpegLib.deallocAudioDecoder(_lAudioDecoderCtx);
                _lAudioDecoderCtx = 0;
            }
            if (track != null) {
                track.release();
                track = null;
            }
        }
        if (bFailure) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        } else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }

    
    
    /**
     * Receives the recording callbacks; while it is null they do nothing and recordSocketPlay
     * reports success.
     */
    RecordOnlyDelegate _recordOnlyDelegate;

    public RecordOnlyDelegate getRecordOnlyDelegate() {
        return _recordOnlyDelegate;
    }

    public void setRecordOnlyDelegate(RecordOnlyDelegate recordOnlyDelegate) {
        _recordOnlyDelegate = recordOnlyDelegate;
    }

    
    @Override
    public void recordAudioInitialize(AudioStub audio) {
        if (_recordOnlyDelegate != null)
            _recordOnlyDelegate.recordAudioInitialize(audio);
    }

    @Override
    public boolean recordSocketPlay() throws Exception {
        if (_recordOnlyDelegate != null)
            return _recordOnlyDelegate.recordSocketPlay();
        // With no delegate, run treats recording as succeeding and keeps the session going.
        return true;
    }

    @Override
    public void recordSocketStop() {
        if (_recordOnlyDelegate != null)
            _recordOnlyDelegate.recordSocketStop();
    }

    @Override
    public void recordAudioDispose() {
        if (_recordOnlyDelegate != null)
            _recordOnlyDelegate.recordAudioDispose();
    }    
}
