/*
 * Runs one background thread that keeps playing a camera's microphone audio and polls the same
 * camera for video frames. BackgroundAudio is a lazily created singleton. startAudio creates and
 * starts BackgroundAudioThread and registers a client with DelayedStopController; stopAudio
 * signals the thread, unregisters the client and briefly waits for the thread to end. The thread
 * loads the enabled cameras, builds the selected one, then loops fetching frames bounded to
 * 640x480. A frame turns the microphone on, and a missing frame disconnects so the next pass can
 * retry. Status and errors go through setStatus into the AudioStatus singleton, and optional
 * software motion detection updates the motion state and plays a notification sound.
 */
package com.obmetra.ipcamviewer.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.common.Ptr;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.ipcamviewer.webserver.DelayedStopController;
import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.util.List;

public class BackgroundAudio {
    static final String TAG = "BackgroundAudio";
    /**
     * Created on the first getSingleton call; its monitor guards start and stop and also receives
     * the worker thread's exit notification.
     */
    static BackgroundAudio g_singleton;

    /**
     * Non-null from startAudio until stopAudio, even after the thread has ended on its own;
     * isRunning reports only this reference.
     */
    BackgroundAudioThread _backgroundAudioThread;
    /**
     * Set by the worker thread when it cannot go on (no cameras, no valid selection, no
     * microphone, fatal exception); startAudio and stopAudio reset it to false.
     */
    boolean _bFatalErrorOccurred;

    class BackgroundAudioThread extends Thread implements AudioPlaybackListener {
        Context _ctx;
        /**
         * Written by stopAudio on another thread and read at the top of each loop pass, hence
         * volatile.
         */
        volatile boolean _bExit;

        BackgroundAudioThread(Context ctx) {
            _ctx = ctx;
        }

        @Override
        public void run() {
            CameraInterface camInstance = null;
            
            setStatus(_ctx, "Starting background audio mode...", false, null);
            Thread curThread = Thread.currentThread();

            try {
                List<CameraRow> listCams = null;
                try {
                    // get list of enabled cameras
                    WebCamCamerasDb db = new WebCamCamerasDb(_ctx);
                    db.open();
                    listCams = db.fetchAllRows(/* enabledOnly */true);
                    db.close();
                    
                    // An empty list only sets the flag; settings are still loaded and one-time
                    // init still runs before the early return below.
                    if(listCams.size() == 0) {
                        _bFatalErrorOccurred = true;
                        setStatus(_ctx, "No enabled cameras.", true, null);
                    }
                    
                    Settings settings = Settings.createFromSharedPreferences(_ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE));
                    
                    // one time initialization
                    BackgroundService.runOneTimeInit(_ctx, new Ptr<Settings>(settings));
                    
                    CameraRow camInfo = null;
                    if(!_bFatalErrorOccurred) {
                        // The stored position indexes the enabled-only list: position 2 with three
                        // enabled cameras picks the third, while -1 or 3 ends the thread with an
                        // error.
                        int iSelectedPos = settings.getLastPosition();
                        if(iSelectedPos >= 0 && iSelectedPos < listCams.size()) {
                            camInfo = listCams.get(iSelectedPos);
                        }
                        else {
                            _bFatalErrorOccurred = true;
                            setStatus(_ctx, "No selected camera.", true, null);
                        }
                    }
                    
                    if(!_bFatalErrorOccurred) {
                        // create camera
                        camInstance = CameraFactory.getSingleton().createCamera(_ctx, camInfo.type,
                                                            camInfo.url, camInfo.username, 
                                                            camInfo.password, camInfo.camInstance);
                        camInstance.setBitOptions(camInfo.bitOptions);
                        camInstance.setPortOverrides(camInfo.getPortOverrideMap());
                        camInstance.setWakeOnLanInfo(camInfo.wakeOnLan);
                        
                        // A camera without the microphone capability sets the fatal flag, so the
                        // thread returns before the loop.
                        if(!camInstance.hasCapability(CameraCapability.HAS_MICROPHONE)) {
                            _bFatalErrorOccurred = true;
                            setStatus(_ctx, "Camera does not have listen-to-camera support.", true, null);
                        }
                    }
                    
                    MotionDetection md = null;
                    // software motion detection when enabled in the camera options
                    if(!_bFatalErrorOccurred && (!camInstance.hasCapability(CameraCapability.IS_WEBCAM)) &&
                            camInstance.isOptionSet(PerCameraBitOptions.RECORD_PLAY_SOUND_MOTION)) {
                        md = new MotionDetection();
                        md.setSensitivity(PerCameraBitOptions.getMotionSensitivity(camInfo.bitOptions));
                    }
                  
                    // Returning here still runs the outer finally, which logs out, releases
                    // thread-local structures and wakes a waiting stopAudio. Because the flag is
                    // set, it skips the "Stopped" status.
                    if(_bFatalErrorOccurred) return;
                    
                    // Values from the previous pass, so AudioStatus and the sound are touched only
                    // when the detector's result changes.
                    boolean bMotionDetectedLastVideoFrame = false;
                    boolean motionDetectedRepeatedly = false;
                    AudioStatus.getSingleton().setUrlRoot(camInstance.getUrlRoot());
                    AudioStatus.getSingleton().setVideoConnection(false);
                    
                    // The loop ends only through _bExit, thread interruption or the fatal flag,
                    // and each pass fetches one frame.
                    while(true) {
                        if(_bExit) break;
                        if(curThread.isInterrupted()) break;
                        if(_bFatalErrorOccurred) break;
                        // Read once per pass. This snapshot tells the first frame after a lost
                        // connection apart from later frames.
                        boolean bVideoConnection = AudioStatus.getSingleton().getVideoConnection();
                        if(!bVideoConnection) {
                            setStatus(_ctx, "Connecting to camera...", false, null);
                        }
                        
                        Bitmap bm = null;
                        
                        // get video frame
                        try {
                            // Frames are requested as foreground frames with a limit of 640x480. The
                            // scale state is recorded with the same values.
                            final boolean bForeground = true;
                            final int wMax = 640;
                            final int hMax = 480;
                            bm = camInstance.getBitmap(wMax, hMax, bForeground);

                            if(bm != null) {
                                camInstance.getScaleState().setLastSize(bm, wMax, hMax, bForeground);
                                bm = CameraUtils.performImageOptions(camInstance, bm);
                            }
                        }
                        catch(OutOfMemoryError e) {
                            LastBitmapCache.clearCache();
                            System.gc();
                            
                            AudioStatus.getSingleton().setVideoConnection(false);
                            setStatus(_ctx, "out of memory in background audio thread.", false, null);
                        }
                        catch(Exception e) {
                            // Other fetch exceptions log out and report an error status but keep
                            // the loop running.
                            CameraUtils.logout(camInstance);
                            
                            AudioStatus.getSingleton().setVideoConnection(false);
                            setStatus(_ctx, "Exception connecting to camera: " + camInfo.name, true, e);
                        }
                        finally {
                            // Runs on success and on failure, storing even a null frame. A null
                            // result also closes the HTTP connections and thread-local HTTP state,
                            // so the next pass reconnects from scratch.
                            LastBitmapCache.setBitmap(camInstance.getUrlRoot(), bm);
                            if(bm == null) {
                                AudioStatus.getSingleton().setVideoConnection(false);
                                CameraUtils.disconnect(camInstance, /*bDisconnectHttpConnections*/true,
                                                       /*bShutdownHttpThreadLocal*/true);
                                setStatus(_ctx, "Failed to connect to camera.", false, null);
                            }
                        }

                        if(bm == null) {
                            AudioStatus.getSingleton().notifyConnectionNotAvailable();
                        }
                        else {
                            LastBitmapCache.setBitmap(AudioStatus.getSingleton().getUrlRoot(), bm);
                            // On the first frame after a lost connection, the thread marks itself
                            // connected and starts the microphone. On later frames it restarts the
                            // microphone only if it is found off.
                            if(!bVideoConnection) {
                                AudioStatus.getSingleton().setVideoConnection(true);

                                setStatus(_ctx, "Starting background audio...", false, null);
                                if (!camInstance.isMicrophoneOn()) {
                                    // This thread is the AudioPlaybackListener, so playback
                                    // failures come back to playbackFailed below.
                                    camInstance.turnMicrophoneOn(this);
                                }
                            }
                            else if (!camInstance.isMicrophoneOn()) {
                                camInstance.turnMicrophoneOn(this);
                            }
                            AudioStatus.getSingleton().notifyVideoFrame();
                        }

                        if(md != null) {
                            // Missing frames are queued too, with the second argument true, so the
                            // detector also sees connection gaps.
                            md.queueFrame(bm, bm == null);
                            if(md.needProcessing()) {
                                md.doProcessing();
                                if(bMotionDetectedLastVideoFrame != md.wasMotionDetected()) {
                                    AudioStatus.getSingleton().setMotionDetectionStatus(md.wasMotionDetected());
                                    
                                    bMotionDetectedLastVideoFrame = md.wasMotionDetected();
                                }
                                
                                if(motionDetectedRepeatedly != md.wasMotionDetectedRepeatedly()) {
                                    // The sound plays only when repeated detection goes from false
                                    // to true, not on every pass while it stays true.
                                    if(!motionDetectedRepeatedly && md.wasMotionDetectedRepeatedly()) {
                                        SoundUtils.playRingtoneNotification(_ctx, settings.getMotionDetectionSound(/*ctx*/_ctx));
                                    }
                                    
                                    motionDetectedRepeatedly = md.wasMotionDetectedRepeatedly();
                                }
                            }
                        }
                        
                        
                        AudioService.updateFloatingImage();
                    }
                }
                catch(OutOfMemoryError e) {
                    _bFatalErrorOccurred = true;
                    LastBitmapCache.clearCache();
                    System.gc();
                    setStatus(_ctx, "out of memory in background audio", true, e);
                }
                catch(Exception e) {
                    _bFatalErrorOccurred = true;
                    setStatus(_ctx, "Fatal background audio exception: " + e.getMessage(), true, e);
                    Log.e(TAG, "fatal background audio exception", e);
                }
            }
            finally {
                if(camInstance != null) {
                    CameraUtils.logout(camInstance);
                }
                
                // release thread-local connection structures of this thread
                WebCamUtils.shutdownThreadStructs(true);
                
                // Wakes stopAudio, which waits on this same monitor for up to one second.
                synchronized(BackgroundAudio.this) {
                    BackgroundAudio.this.notifyAll();
                }
                
                if(!_bFatalErrorOccurred) {
                    setStatus(_ctx, "Stopped background audio mode.", false, null);
                }
                
                _ctx = null;
            }
        }

        @Override
        public void playbackFailed() {
            setStatus(_ctx, "Audio failed, restarting...", false, null);
        }

        @Override
        public void playbackStopped() {
        }
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls build a single
     * instance.
     */
    public static BackgroundAudio getSingleton() {
        if(g_singleton == null) {
            synchronized (BackgroundAudio.class) {
                if(g_singleton == null) {
                    g_singleton = new BackgroundAudio();
                }
            }
        }
        return g_singleton;
    }
    
    /**
     * Does nothing while a thread reference exists, so repeated calls register only one
     * DelayedStopController client, matched by the decrement in stopAudio.
     */
    public synchronized void startAudio(Context ctx) {
        if(_backgroundAudioThread == null) {
            _bFatalErrorOccurred = false;
            // The application context is passed so the thread does not keep the caller's context
            // alive.
            _backgroundAudioThread = new BackgroundAudioThread(ctx.getApplicationContext());
            _backgroundAudioThread.start();
            
            if(!DelayedStopController.isInitialized()) {
                DelayedStopController.reinitialize(ctx);
            }
            DelayedStopController.incrClientUsage(BackgroundService.ACTIVE_MODE.BACKGROUND_AUDIO);
        }
    }

    /**
     * wait(1000) releases this instance's monitor, so the ending thread can enter its synchronized
     * block and call notifyAll. After about one second at most, the reference is cleared whether
     * or not the thread has finished.
     */
    public synchronized void stopAudio() {
        if(_backgroundAudioThread != null) {
            _backgroundAudioThread._bExit = true;
            DelayedStopController.decrClientUsage(BackgroundService.ACTIVE_MODE.BACKGROUND_AUDIO);
            if(_backgroundAudioThread.isAlive()) {
                _backgroundAudioThread.interrupt();
                
                try {
                    wait(1000);
                }
                catch(Exception e) {}
            }
            _backgroundAudioThread = null;
            _bFatalErrorOccurred = false;
        }
        
    }
    
    /**
     * Stays true after the thread has ended through an error, until stopAudio is called.
     */
    public synchronized boolean isRunning() {
        return _backgroundAudioThread != null;
    }
    
    public synchronized boolean isFatalErrorOccurred() {
        return _bFatalErrorOccurred;
    }

    /**
     * Locks on the class, so each status message and its exception are written as a pair, without
     * interleaving from other callers of this method.
     */
    static synchronized void setStatus(Context ctx, String szMsg, boolean bIsError, Throwable ex) {
        AudioStatus audioStatus = AudioStatus.getSingleton();
        audioStatus.setStatus(szMsg, bIsError);
        audioStatus.setLastException(ex);
    }
}
