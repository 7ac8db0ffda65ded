/*
 * Plays the audio of an RTSP or HTTP stream on a worker thread, can also keep decoded video
 * frames, and hands any recording work to an optional delegate. run() repeats one pass at a time:
 * it resolves the URL, either from a fixed string or from the callback, and then either builds a
 * manual RTSP-over-TCP/HTTP camera driver through getRealRtspDriver or opens a native ffmpeg
 * container. With the container it writes decoded 8 kHz mono 16-bit PCM into an AudioTrack and
 * stores frames in _lastVideoFrame for getLastVideoFrame to read. The native handle lives in
 * _pRtspDecoder, which is also given to a dealloc helper, and rtspDisconnectAndRelease sets it
 * back to 0 after freeing it. The setters are read only when run opens a connection, so they apply
 * from the next connection on.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadLocalVariables;
import com.obmetra.common.WeakReferenceWithDealloc;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.nio.ByteBuffer;

/** play rtsp url using ffmpeg
 */
public class AudioFfmpeg extends AudioStub implements AudioStub.RecordOnlyDelegate, AudioPlaybackListener {
    static final String TAG = AudioFfmpeg.class.getPackage().getName();

    /**
     * Lets the URL be produced on demand; run asks for it only while _strPlayback is null, and
     * resetPaths clears the cached value so the next connection asks again.
     */
    public interface PlaybackUrlCallback {
        public String getRtspPlaybackUrl();
    }
    /**
     * When true, getRealRtspDriver picks a manual driver for any URL starting with rtsp or http,
     * not only for rtsps, https or bracketed IPv6 hosts.
     */
    boolean _bForceRtspManualDriver;
    /**
     * Set while a manual camera driver stands in for ffmpeg; run creates one only when no native
     * decoder handle exists.
     */
    CameraInterface _realRtspDriver;
    /**
     * Created together with the AudioTrack with at least 8192 bytes; decoded PCM is copied here
     * before being written to the track.
     */
    ByteBuffer _playback_in_buf;
    String _strPlayback;
    PlaybackUrlCallback _callback;
    String _strUsername;
    String _strPassword;
    NativeLib _nativeLib;
    /**
     * Byte size of an RGB_565 frame (width*height*2), used to spot a native result larger than the
     * bitmap.
     */
    int _iBufSize;
    boolean _bRetrieveVideo;
    /**
     * Becomes true once a consumer has taken the current frame; run decodes into the bitmap only
     * after that, so an unread frame is not overwritten.
     */
    boolean _bLastVideoFrameRetrieved;
    Bitmap _lastVideoFrame;
    /**
     * Time in ms when the frame bitmap was allocated; 0 exempts the bitmap from the one-hour
     * reallocation in run.
     */
    long _lBufCreationTime;
    /**
     * Defaults to 150 and is passed to both the native decoder and the manual drivers.
     */
    int _iImageBufferKiloBytes;
    float _fMaxAnalyzeDurationMultiplier;
    boolean _bForceHttp10;
    /**
     * Native container handle, 0 meaning none. It is held in a Ptr so the dealloc helper and this
     * object see the same current value.
     */
    Ptr<Long> _pRtspDecoder;
    /**
     * Credentials are folded into the fixed URL once here, through the same hook that run uses for
     * callback URLs.
     */
    public AudioFfmpeg(String strPlayback, String strUsername, String strPassword) {
        super();
        _strPlayback = postProcessPlaybackUrl(strPlayback, strUsername, strPassword);
        _callback = null;
        _strUsername = strUsername;
        _strPassword = strPassword;
        _nativeLib = new NativeLib();
        _bRetrieveVideo = false;
        _bLastVideoFrameRetrieved = false;
        _lastVideoFrame = null;
        _iImageBufferKiloBytes = 150;
        _fMaxAnalyzeDurationMultiplier = 1.0f;
        _bForceHttp10 = false;
        _pRtspDecoder = new Ptr<Long>(0L);
        // The helper receives the Ptr itself rather than its current 0, so handles that run stores
        // later are visible to it.
        new WeakReferenceWithDealloc(this, new Mpeg4Utils.DeallocFfmpegContainer(_nativeLib, _pRtspDecoder));
    }

    /**
     * The URL stays null so run asks the callback at the first connection and adds the credentials
     * then.
     */
    public AudioFfmpeg(PlaybackUrlCallback iPlaybackUrl, String strUsername, String strPassword) {
        super();
        _strPlayback = null;
        _callback = iPlaybackUrl;
        _strUsername = strUsername;
        _strPassword = strPassword;
        _nativeLib = new NativeLib();
        _bRetrieveVideo = false;
        _bLastVideoFrameRetrieved = false;
        _lastVideoFrame = null;
        _iImageBufferKiloBytes = 150;
        _fMaxAnalyzeDurationMultiplier = 1.0f;
        _bForceHttp10 = false;
        _pRtspDecoder = new Ptr<Long>(0L);
        new WeakReferenceWithDealloc(this, new Mpeg4Utils.DeallocFfmpegContainer(_nativeLib, _pRtspDecoder));
    }

    void setImageBufferKiloBytes(int iImageBufferKiloBytes) {
        _iImageBufferKiloBytes = iImageBufferKiloBytes;
    }

    void setMaxAnalyzeDurationMultiplier(float fMaxAnalyzeDurationMultiplier) {
        _fMaxAnalyzeDurationMultiplier = fMaxAnalyzeDurationMultiplier;
    }

    void forceHttp10() {
        _bForceHttp10 = true;
    }

    /**
     * Overridable hook that combines URL and credentials; every URL that run connects to passes
     * through it.
     */
    protected String postProcessPlaybackUrl(String strPlayback, String strUsername, String strPassword) {
        return CameraStubRtsp.addAuthToHttpUrl(strPlayback, strUsername, strPassword);
    }

    /**
     * Only a callback-based URL can be rebuilt, so a fixed URL is kept.
     */
    public void resetPaths() {
        if (_callback != null)
            _strPlayback = null;
    }

    public void setRetrieveVideo(boolean bOn) {
        _bRetrieveVideo = bOn;
    }

    public boolean getRetrieveVideo() {
        return _bRetrieveVideo;
    }

    /**
     * Hands out each frame once; a second call before run decodes a new one returns null. The
     * returned Bitmap is the same object that run later decodes into.
     */
    public Bitmap getLastVideoFrame() {
        if (_bLastVideoFrameRetrieved)
            return null;
        _bLastVideoFrameRetrieved = true;
        return _lastVideoFrame;
    }

    /**
     * Ignores the retrieved flag and returns whatever frame is held, possibly null.
     */
    public Bitmap getLastGoodVideoFrame() {
        return _lastVideoFrame;
    }

    /**
     * Can be called repeatedly, because zeroing the Ptr turns later calls into no-ops; read
     * errors, failed connects and the cleanup in run all rely on this.
     */
    void rtspDisconnectAndRelease() {
        long decoder = _pRtspDecoder.get();
        if (decoder != 0) {
            _nativeLib.disconnectContainer(decoder);
            _nativeLib.deallocContainer(decoder);
            _pRtspDecoder.set(0L);
        }
    }

    public void setForceRtspManualDriver(boolean b) { _bForceRtspManualDriver = b; }

    CameraInterface getRealRtspDriver(String strPlayback) {
        CameraInterface realRtspDriver = null;
        // parse out playback url
        Ptr<String> pHost = new Ptr<String>();
        WebCamUtils.getHostAndPortFromUrl(strPlayback, -1, pHost, null, null);
        // A host beginning with "[" is taken as an IPv6 literal, which routes the URL to a manual
        // driver.
        boolean bMaybeIpv6 = StringUtils.startsWith(pHost.get(), "[");
        Ptr<String> pUsername = new Ptr<String>();
        Ptr<String> pPassword = new Ptr<String>();
        int driver = -1; // 0-rtsp over tcp, 1-rtsp over http
        int l = strPlayback.length();
        // The suffix is stripped only when a manual driver is chosen; otherwise it stays in the
        // URL for ffmpeg.
        if (strPlayback.endsWith("?tcp") || strPlayback.endsWith("&tcp")) {
            if ((strPlayback.startsWith("rtsps:")) || bMaybeIpv6 || _bForceRtspManualDriver) {
                driver = 0;
                strPlayback = strPlayback.substring(0, l - 4);
            }
        } else if (strPlayback.endsWith("?http") || strPlayback.endsWith("&http")) {
            // Unlike the ?tcp case, an https URL with ?http also selects the HTTP driver.
            if ((strPlayback.startsWith("rtsps:")) || bMaybeIpv6 || _bForceRtspManualDriver || strPlayback.startsWith("https")) {
                driver = 1;
                strPlayback = strPlayback.substring(0, l - 5);
            }
        } else if (((bMaybeIpv6 || _bForceRtspManualDriver) && strPlayback.startsWith("rtsp")))
            driver = 0;
        else if (((bMaybeIpv6 || _bForceRtspManualDriver) && strPlayback.startsWith("http")))
            driver = 1;
        else if (strPlayback.startsWith("rtsps://"))
            driver = 0;
        else if (strPlayback.startsWith("https://"))
            driver = 1;
        if (driver >= 0) {
            // Credentials are split out of the URL into pUsername and pPassword, which are passed
            // to the driver constructor separately.
            strPlayback = CameraStubRtsp.removeAuthFromUrl(strPlayback, pUsername, pPassword);
            if (driver == 0) {
                // rtsp over tcp
                CameraProviderInterface iCameraProvider = CameraFactory.getSingleton().getProvider(" Generic RTSP over TCP (w/SSL)");
                CameraStubRtspManualOverTcp camera = new CameraStubRtspManualOverTcp(iCameraProvider, strPlayback, pUsername.get(), pPassword.get());
                camera.setImageBufferKiloBytes(_iImageBufferKiloBytes);
                camera.setAudioMode(getRetrieveVideo());
                realRtspDriver = camera;
            }
            else if (driver == 1) {
                // rtsp over http
                CameraProviderInterface iCameraProvider = CameraFactory.getSingleton().getProvider(" Generic RTSP over HTTPS");
                CameraStubRtspManualOverHttp camera = new CameraStubRtspManualOverHttp(iCameraProvider, strPlayback, pUsername.get(), pPassword.get());
                camera.setImageBufferKiloBytes(_iImageBufferKiloBytes);
                camera.setAudioMode(getRetrieveVideo());
                realRtspDriver = camera;
            }
        }
        return realRtspDriver;
    }

    /**
     * The outer loop runs passes until playback and recording are both off or the thread is
     * interrupted, but only once some pass has succeeded. If the first pass fails before bError is
     * cleared, run ends and reports failure. After a success, read errors and dropped drivers end
     * a pass and a new one reconnects.
     */
    @Override
    public void run() {
        // initialize
        Thread thisThread = Thread.currentThread();
        AudioTrack track = null;
        boolean bError = true;
        do {
            try {
                recordAudioInitialize(this); // Record
                // Starts at 0 on each pass because the previous pass's cleanup released the
                // handle.
                long decoder = _pRtspDecoder.get();
                ThreadLocalVariables.getPtrInteger();
                while (true) {
                    // stop
                    if (!_bIsPlaybackOn && !_bIsRecordOn)
                        break;
                    else if (thisThread.isInterrupted())
                        break;
                    // Playback runs unless a half-duplex recording is active; in half-duplex with
                    // recording off, the record socket is stopped first.
                    if (!_bIsRecordOn || _bFullDuplex) {
                        if (!_bFullDuplex)
                            recordSocketStop();
                        // start rtsp over tcp or http driver, otherwise ffmpeg
                        if ((_bIsPlaybackOn) && (decoder == 0) && (_realRtspDriver == null)) {
                            // create playback path from callback
                            if ((_strPlayback == null) && (_callback != null))
                                _strPlayback = postProcessPlaybackUrl(_callback.getRtspPlaybackUrl(), _strUsername, _strPassword);
                            // If neither the fixed URL nor the callback supplies one, the pass
                            // ends.
                            if (_strPlayback != null) {
                                // attempt to create rtsp over tcp or http real driver
                                discardRealRtspDriver(false);
                                _realRtspDriver = getRealRtspDriver(_strPlayback);
                                if (_realRtspDriver != null) {
                                    boolean bConnect = false;
                                    if (_realRtspDriver instanceof CameraStubRtspManualOverHttp)
                                        bConnect = ((CameraStubRtspManualOverHttp)_realRtspDriver).connect(640, 480, true);
                                    else if (_realRtspDriver instanceof CameraStubRtspManualOverTcp)
                                        bConnect = ((CameraStubRtspManualOverTcp)_realRtspDriver).connect(640, 480, true);
                                    // This object is passed as the AudioPlaybackListener. A failed
                                    // connect discards the driver with logout and ends the pass.
                                    if (bConnect)
                                        _realRtspDriver.turnMicrophoneOn(this);
                                    else {
                                        discardRealRtspDriver(true);
                                        break;
                                    }
                                }
                                // create ffmpeg rtsp connection
                                else {
                                    // The track is created once per pass, since cleanup releases
                                    // it and sets it back to null.
                                    if (track == null) {
                                        int minBufferSize = AudioTrack.getMinBufferSize(8000,
                                                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                        AudioFormat.ENCODING_PCM_16BIT);
                                        // At least 8000 bytes, which is half a second of 8 kHz
                                        // 16-bit mono.
                                        int bufferSize = minBufferSize>8000 ? minBufferSize : 8000;
                                        track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT,
                                                bufferSize,
                                                AudioTrack.MODE_STREAM);
                                        track.play();
                                        _playback_in_buf = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(Math.max(8192, minBufferSize));
                                    }
                                    // Asks for no video stream unless video retrieval is on.
                                    decoder = _nativeLib.initContainerPath(_strPlayback, 0, 0, _bRetrieveVideo ? -1 : NativeLib.PREFER_NO_STREAM, -1);

                                    // Stored before connecting so every release path can free the
                                    // handle even if the connect fails.
                                    _pRtspDecoder.set(decoder);
                                    _nativeLib.setImageBufferKiloBytes(decoder, _iImageBufferKiloBytes);
                                    // plain rtsp does not delay video until audio emptied
                                    boolean bKnownLag = false;
                                    if ((_strPlayback.startsWith("rtsp://")) && !_strPlayback.endsWith("tcp") && !_strPlayback.endsWith("http")) {
                                    }
                                    else
                                        bKnownLag = true;
                                    if (bKnownLag)
                                        _nativeLib.setDelayVideoUntilAudioEmptied(decoder);
                                    _nativeLib.setContainerDestVideoColorSpace(decoder, 3);
                                    _nativeLib.setMaxAnalyzeDurationMultiplier(decoder, _fMaxAnalyzeDurationMultiplier);
                                    if (_bForceHttp10)
                                        _nativeLib.forceHttp10(decoder);
                                    int connected = _nativeLib.connectContainer(decoder);
                                    // Connection succeeds only when the result is non-negative and
                                    // has CONNECT_RESULT_BIT_AUDIO set; for example 3 passes, while 1
                                    // and -1 both release the decoder and end this pass.
                                    if ((connected >= 0) && (0 != (connected & NativeLib.CONNECT_RESULT_BIT_AUDIO))) {
                                        // ok
                                    }
                                    else {
                                        // stop and later try again
                                        rtspDisconnectAndRelease();
                                        break;
                                    }
                                }
                                // Marks that a connection succeeded, which lets the outer loop
                                // retry after later drops.
                                bError = false;
                            }
                            else
                                break;
                        }
                        // Each loop iteration reads one packet, then drains whatever audio it
                        // produced.
                        if (decoder != 0) {
                            // read stream
                            int res = _nativeLib.readNextPacket(decoder);
                            if (res < 0) { // connection error
                                rtspDisconnectAndRelease();
                                break; // try again
                            }
                            // audio codec loop one run
                            while ((_nativeLib.isAudioReady(decoder) > 0) & !thisThread.isInterrupted()) {
                                // While recording in half-duplex, or without audio focus, decoded
                                // audio is drained and dropped so it does not pile up in the decoder.
                                if ((_bIsRecordOn && !_bFullDuplex) || !_bAudioFocusGained)
                                    _nativeLib.clearDecodedAudio(decoder);
                                else if (_bAudioFocusGained) {
                                    int lRead;
                                    // The direct native path is used only when the buffer is
                                    // direct with offset 0; otherwise it copies through the
                                    // backing array.
                                    if ((_playback_in_buf.isDirect()) && (_playback_in_buf.arrayOffset() == 0))
                                        lRead = _nativeLib.getDecodedAudioDirect(decoder, _playback_in_buf);
                                    else {
                                        byte[] baOut = _playback_in_buf.array();
                                        lRead = _nativeLib.getDecodedAudio(decoder, baOut, baOut.length);
                                    }
                                    // In MODE_STREAM this write blocks until the data is queued,
                                    // which paces the loop to playback speed.
                                    track.write(_playback_in_buf.array(), 0, lRead); // copy into track
                                }
                            }
                            // audio codec loop end
                            // video retrieve
                            if (_bRetrieveVideo) {
                                // Skips decoding while the previous frame is still unread.
                                if (((_lastVideoFrame != null) && !_bLastVideoFrameRetrieved)) ;
                                else if (_nativeLib.isVideoReady(decoder)) {
                                    if (thisThread.isInterrupted()) ;
                                    else if (_nativeLib.isContainerVideoStale(decoder))
                                        ;
                                    else {
                                        // A bitmap older than one hour is dropped and reallocated
                                        // below, and the gc call asks for its memory to be
                                        // reclaimed.
                                        if ((_lastVideoFrame != null) && (_lBufCreationTime > 0L)) {
                                            long timeNow = System.currentTimeMillis();
                                            if ((timeNow - _lBufCreationTime) > 3600L*1000L) {
                                                _lastVideoFrame = null;
                                                _lBufCreationTime = 0L;
                                                System.gc();
                                            }
                                        }
                                        // Size follows the decoder; for 640x480, _iBufSize is
                                        // 614400 bytes.
                                        if (_lastVideoFrame == null) {
                                            int width = _nativeLib.getDecodedVideoWidth(decoder);
                                            int height = _nativeLib.getDecodedVideoHeight(decoder);
                                            _iBufSize = width * height * 2;
                                            _lastVideoFrame = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                                            _lBufCreationTime = System.currentTimeMillis();
                                        }
                                        // Comparing generation ids before and after shows whether
                                        // the native call actually changed the pixels.
                                        int iGenIdBefore = _lastVideoFrame.getGenerationId();
                                        int b = _nativeLib.getDecodedVideoRGBBitmap(decoder, _lastVideoFrame);
                                        int iGenIdAfter = _lastVideoFrame.getGenerationId();
                                        if (b > 0) {
                                            _bLastVideoFrameRetrieved = false;
                                            // If the result exceeds the buffer, the pixels did not
                                            // change, or the id passed 162000, the creation time
                                            // is zeroed, which takes the bitmap out of the hourly
                                            // reallocation.
                                            if ((b > _iBufSize)|| (iGenIdBefore == iGenIdAfter) || (iGenIdBefore > 162000))
                                                _lBufCreationTime = 0L;
                                        }
                                    }
                                }
                            }
                        }
                        else if (_realRtspDriver != null) {
                            // With a manual driver, frames come from the driver; a null frame
                            // while video is wanted ends the pass so it reconnects.
                            Bitmap bmp = _realRtspDriver.getBitmap(640, 480, true);
                            if ((bmp == null) && _bRetrieveVideo) {
                                break; // try again
                            }
                            else if (bmp != null) {
                                _lastVideoFrame = bmp;
                                _bLastVideoFrameRetrieved = false;
                            }
                        }
                    }
                    // record
                    if (_bIsRecordOn) {
                        // A failed record step with playback still on only reports the failure and
                        // keeps playing; with playback off it ends the pass.
                        if (recordSocketPlay())
                            bError = false;
                        else if (_bIsPlaybackOn)
                            notifyRecordFailed();
                        else
                            break;
                    }
                }
            } catch (Exception ex) {
                // The exception ends the pass without changing bError; the cleanup below still
                // runs.
                Log.e(TAG, "exception", ex);
            } finally {
                try {
                    // rtsp over tcp or http is released before the track is stopped
                    WebCamUtils.setIgnoreThreadCancelled(true);
                    rtspDisconnectAndRelease();
                    if (track != null) {
                        try {
                            // Exceptions from stop are ignored so the track is still released.
                            track.stop();
                        } catch (Exception e) {
                        }
                        track.release();
                        track = null;
                    }
                    discardRealRtspDriver(true);
                    recordSocketStop();
                    recordAudioDispose();
                } finally {
                    // Reset in an inner finally so the flag is restored even if a cleanup step
                    // throws.
                    WebCamUtils.setIgnoreThreadCancelled(false);
                }
            }
        } while (!bError && (_bIsPlaybackOn || _bIsRecordOn) && (!Thread.currentThread().isInterrupted()));
        // bError stays true only if no pass ever connected or recorded successfully.
        if (bError) {
            notifyPlaybackFailed();
            notifyRecordFailed();
        }
        else {
            notifyPlaybackStopped();
            notifyRecordStopped();
        }
    }

    /**
     * Disconnects, logs out only when asked, discards, and clears the field, so a second call does
     * nothing.
     */
    void discardRealRtspDriver(boolean bAndLogout) {
        if (_realRtspDriver != null) {
            CameraUtils.disconnect(_realRtspDriver, true, true);
            if (bAndLogout)
                CameraUtils.logout(_realRtspDriver);
            CameraUtils.discard(_realRtspDriver);
            _realRtspDriver = null;
        }
    }

    /**
     * When null, the record methods below do nothing and recordSocketPlay returns false.
     */
    RecordOnlyDelegate _recordOnlyDelegate;
    public void setRecordOnlyDelegate(RecordOnlyDelegate iRecordOnlyDelegate) {
        _recordOnlyDelegate = iRecordOnlyDelegate;
    }

    @Override
    public void recordAudioInitialize(AudioStub iAudio) {
        if (_recordOnlyDelegate != null)
            _recordOnlyDelegate.recordAudioInitialize(iAudio);
    }

    @Override
    public boolean recordSocketPlay() throws Exception {
        // Returning false here makes run end the pass when only recording is on.
        if (_recordOnlyDelegate != null)
            return _recordOnlyDelegate.recordSocketPlay();
        else
            return false;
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

    /**
     * Clearing the flag stops run's loop once recording is off as well.
     */
    @Override
    public void playbackFailed() {
        _bIsPlaybackOn = false;
    }

    /**
     * Does nothing; only a failure changes run's state.
     */
    @Override
    public void playbackStopped() {
    }
}
