/*
 * Runs record mode: a supervising thread reads the enabled camera rows and starts one CameraThread
 * per row. About once a second it restarts dead or stalled camera threads, checks disk space,
 * recycles the oldest date folders and publishes a smoothed total frame rate. Each CameraThread
 * loops: it loads a frame and saves it as a JPEG under recordPath/yyyy_MM_dd/HH_mm/<camera dir>/.
 * When a detector is configured it feeds the frame to MotionDetection, whose state edges drive a
 * ring of held-back frames, listener callbacks, Android notifications and emails sent on a
 * separate executor. The threads share the singleton's fields: settings and rates loaded at start,
 * a frame counter and motion bit mask guarded by the instance monitor, and a fatal-error flag that
 * every loop polls to stop. stopRecordMode sets the exit flag, interrupts, and waits up to one
 * second for the supervising thread's final notifyAll.
 */
package com.obmetra.ipcamviewer.background;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.obmetra.androidutils.NotificationUtils;
import com.obmetra.common.FileUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.RecordSettings;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.ipcamviewer.webserver.DelayedStopController;
import com.obmetra.ipcamviewer.webserver.IpCamWebServerSingleton;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.motiondetection.MotionDetection;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackgroundRecord {
    static final String TAG = BackgroundRecord.class.getSimpleName();

    /**
     * Volatile so the double-checked creation in getSingleton publishes a fully constructed
     * instance to other threads.
     */
    static volatile BackgroundRecord g_singleton;

    /**
     * Callbacks arrive on camera threads, and on the supervising thread for the initial
     * not-in-motion status. Each call shown here is made while holding the singleton's monitor, so
     * a slow implementation delays those threads and any caller of the synchronized methods.
     */
    public interface MotionDetectionListener {
        void notifyMotionDetectionStatusChanged(int camId, boolean bDetected);
        /**
         * Called on the false-to-true edge of repeated motion, and only for cameras with
         * RECORD_PLAY_SOUND_MOTION set.
         */
        void notifyMotionDetectionPlaySound(int camId);
    }

    /**
     * Supervising thread for one record session. It owns the camera thread array, whose slots
     * match the order of the camera rows fetched at its start.
     */
    class RecordThread extends Thread {
        Context _ctx;
        CameraThread _cameraThreads[] = null;
        /**
         * Set by stopRecordMode from another thread, hence volatile; every loop pass checks it
         * together with interruption and the fatal flag.
         */
        volatile boolean _bExit;
        /**
         * When true the log is not rotated on start, and the status text says the mode was entered
         * from a crash.
         */
        boolean _bFromCrash;

        RecordThread(Context ctx, boolean bFromCrash) {
            _ctx = ctx;
            _bFromCrash = bFromCrash;
        }

        public void run() {
            // ensure the motion detected notification channel exists
            NotificationUtils.createNotificationChannel(_ctx, NOTIFICATION_CHANNEL_ID_MD,
                    _ctx.getString(R.string.notification_channel_md_title), NotificationManagerCompat.IMPORTANCE_DEFAULT,
                    _ctx.getString(R.string.notification_channel_md_description));

            // Status, logging and disk statistics for the whole session go through this shared
            // RecordStatus instance.
            final RecordStatus recordStatus = RecordStatus.getSingleton(_ctx);

            // The log rotates only on a normal start requested through setRestartLogOnNextStart; a
            // crash restart keeps appending to the current file. The flag is cleared either way,
            // so the next start does not rotate again unless asked.
            if (_bRestartLogOnNextStart && !_bFromCrash)
                recordStatus.getLogger().swapCurrentFileToBackup();
            _bRestartLogOnNextStart = false;

            recordStatus.setStatus(_bFromCrash ? "Entering Record Mode from crash..." : "Entering Record Mode...", false);

            // Captured once so the supervisor loop and the recycle step can test this thread's
            // interrupted status.
            final Thread cThread = Thread.currentThread();

            final DecimalFormat formatFps = new DecimalFormat("0.00");

            try {
                // Prunes the shared last-bitmap cache with a ten-minute (600,000 ms) age argument
                // before any camera thread starts; the same cache's timestamps drive the 15-minute
                // stall check below.
                LastBitmapCache.pruneSizeAndOldMillis(10 * 60 * 1000);

                SharedPreferences prefs = _ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);

                _settings = Settings.createFromSharedPreferences(prefs);
                BackgroundService.runOneTimeInit(_ctx, new Ptr<Settings>(_settings));

                _recordSettings = RecordSettings.getSingleton(_ctx);
                // Both rates are read once per session into fields that camera threads re-read on
                // every pass, so a rate change takes effect only after record mode restarts.
                _iRateIpCamSeconds = _recordSettings.getRateIpCamSeconds();
                _iRateWebCamSeconds = _recordSettings.getRateWebCamSeconds();

                // ensure directory can be created under record path
                if (!_bFatalErrorOccurred) {
                    // Counts one-second waits; the limit of 60 * 15 = 900 bounds the wait for
                    // external storage to about fifteen minutes.
                    int sdcardReadyWaitCount = 0;
                    while (true) {
                        File recordPath = new File(_recordSettings.getRecordPath());
                        // The retry or failure path runs only when the directory is missing and
                        // mkdirs fails; an existing or newly created path leaves through the break
                        // at the bottom of the loop.
                        if (!recordPath.exists() && !recordPath.mkdirs()) {
                            boolean bTryAgain = false;
                            // A retry happens only after setWaitForSdcardToReady(true) and while
                            // storage reports checking or mounted. Any other state, or reaching
                            // 900 waits, falls through to the fatal error.
                            if (_bWaitForSdcardToReady && sdcardReadyWaitCount < 60 * 15) {
                                String sdcardStatus = Environment.getExternalStorageState();
                                if (Environment.MEDIA_CHECKING.equals(sdcardStatus) ||
                                        Environment.MEDIA_MOUNTED.equals(sdcardStatus)) {
                                    // keep trying while the sdcard is being checked or mounted
                                    bTryAgain = true;
                                }
                            }
                            // An interrupt during the sleep is swallowed and falls through to the
                            // fatal error below instead of retrying.
                            if (bTryAgain) {
                                try {
                                    setStatus(_ctx, "Waiting for sdcard to become ready...", false, null);
                                    Thread.sleep(1 * 1000);
                                    ++sdcardReadyWaitCount;
                                    continue;
                                } catch (InterruptedException ee) {
                                }
                            }
                            setStatus(_ctx, "Could not create record path: " + _recordSettings.getRecordPath(), true, null);
                            _bFatalErrorOccurred = true;
                            break;
                        }
                        break;
                    }
                    // The wait is a one-time allowance: it is cleared after the first attempt, so
                    // later sessions fail at once unless it is requested again.
                    _bWaitForSdcardToReady = false;
                }

                // prevent indexing
                if (!_bFatalErrorOccurred) {
                    // Android media scanners skip directories that contain a file named .nomedia,
                    // which keeps recorded frames out of gallery apps. Failing to create it is
                    // treated as an unwritable record path.
                    File f = new File(_recordSettings.getRecordPath() + "/.nomedia");
                    if (!f.exists() && !f.createNewFile()) {
                        setStatus(_ctx, "Could not write to record path: " + _recordSettings.getRecordPath(), true, null);
                        _bFatalErrorOccurred = true;
                    }
                }

                // The rows are fetched even after an earlier fatal error. The list, in this order,
                // fixes the session's camera set and the index used by every per-camera array.
                WebCamCamerasDb camDb = new WebCamCamerasDb(_ctx);
                camDb.open();
                List<CameraRow> lCameras = camDb.fetchAllRows(true);
                camDb.close();
                if (!_bFatalErrorOccurred && lCameras.size() == 0) {
                    setStatus(_ctx, "No enabled cameras for recording.", true, null);
                    _bFatalErrorOccurred = true;
                }

                if (!_bFatalErrorOccurred) {
                    // Two arrays and the bits of _lBitsCameraMotion are all indexed by iCam and
                    // sized by the row count.
                    _arrMotionDetection = new MotionDetection[lCameras.size()];
                    _lBitsCameraMotion = 0L;
                    _cameraThreads = new CameraThread[lCameras.size()];

                    // Recycle threshold in bytes: a 500 MB setting gives 500 * 1024 * 1024 =
                    // 524,288,000. Free space at or below it triggers deletion of old folders.
                    long lRecycleAtBytes = _recordSettings.getRecycleAtMb() * 1024L * 1024L;

                    setStatus(_ctx, "Entered Record Mode.", false, null);

                    _frameCount = 0;

                    long lastFrameCountReportMillis = System.currentTimeMillis();
                    float currFps = 0;
                    // Free bytes at the previous successful stat. It stays zero until the first
                    // stat, so the first pass never raises the threshold.
                    long lLastFreeSpace = 0L;
                    // Each pass reconciles camera threads, checks disk space, checks for sustained
                    // errors, sleeps about one second and updates the frame rate.
                    while (!_bExit && !cThread.isInterrupted() && !_bFatalErrorOccurred) {

                        for (int iCam = 0; iCam < _cameraThreads.length; ++iCam) {

                            // A slot needs a new thread when it is empty, when the thread has
                            // ended, or when the thread set _bExited as its final step. A camera
                            // thread that broke out of its loop is replaced on the next pass with
                            // a new instance built from the same row.
                            boolean b = _cameraThreads[iCam] == null || !_cameraThreads[iCam].isAlive() || _cameraThreads[iCam]._bExited;
                            if (b) {
                                CameraRow row = lCameras.get(iCam);

                                // A fresh camera instance is built from the row each time, so
                                // connection state from a failed thread is not carried over.
                                CameraInterface camInstance =
                                        CameraFactory.getSingleton().createCamera(_ctx, row.type,
                                                row.url, row.username, row.password, row.camInstance);

                                camInstance.setBitOptions(row.bitOptions);
                                camInstance.setPortOverrides(row.getPortOverrideMap());
                                camInstance.setWakeOnLanInfo(row.wakeOnLan);

                                // motion detection is needed when any of the motion options is set
                                if (!camInstance.hasCapability(CameraCapability.IS_WEBCAM) &&
                                        (camInstance.isOptionSet(PerCameraBitOptions.RECORD_ONLY_MOTION) ||
                                                camInstance.isOptionSet(PerCameraBitOptions.RECORD_PLAY_SOUND_MOTION) ||
                                                camInstance.isOptionSet(PerCameraBitOptions.RECORD_NOTIFY_MOTION))) {
                                    // A detector is created only for cameras without IS_WEBCAM
                                    // that have at least one of the three motion options.
                                    // Otherwise the slot stays null and the camera thread skips
                                    // all motion handling.
                                    final MotionDetection md = new MotionDetection();

                                    md.setSensitivity(PerCameraBitOptions.getMotionSensitivity(row.bitOptions));

                                    // Seconds are converted to milliseconds; for example, 10 s
                                    // becomes 10,000 ms.
                                    md.setStayInMotionDetectedStateMillis(_recordSettings.getStayInMdSeconds() * 1000);

                                    _arrMotionDetection[iCam] = md;
                                }
                                camInstance.getScaleState().setInitialScaleDown(1, 1);
                                camInstance.getScaleState().setUseVisibleScaleDownOnly();

                                // do one time notification to tell UI that camera is not in motion detected state
                                if (_listenerMotionDetection != null) {
                                    // Double-checked under the singleton's monitor, the lock the
                                    // synchronized listener setters take when called on the
                                    // singleton, so a listener removed in between is not called.
                                    synchronized (BackgroundRecord.getSingleton()) {
                                        if (_listenerMotionDetection != null)
                                            _listenerMotionDetection.notifyMotionDetectionStatusChanged(row._id, false);
                                    }
                                }

                                // The thread gets this session's detector, or null, for its index.
                                // Daemon status keeps these threads from holding the JVM alive.
                                _cameraThreads[iCam] = new CameraThread(iCam, _ctx, row, camInstance, _arrMotionDetection[iCam]);
                                _cameraThreads[iCam].setDaemon(true);
                                _cameraThreads[iCam].start();
                            }
                            else {
                                // Stall watchdog for a thread that is still running and has a
                                // camera instance.
                                b = _cameraThreads[iCam]._camInstance != null;
                                if (b) {
                                    long lastBitmapTime = LastBitmapCache.getLastBitmapTime(_cameraThreads[iCam]._camInstance.getUrlRoot());
                                    // A zero time means no frame is cached yet, so a camera that
                                    // never delivered is not stopped here. A camera whose last
                                    // frame is over 15 minutes (900,000 ms) old is flagged and
                                    // interrupted, and a later pass recreates it once it has
                                    // exited.
                                    if (lastBitmapTime > 0 &&
                                            System.currentTimeMillis() - lastBitmapTime > (15 * 60 * 1000)) {
                                        _cameraThreads[iCam].stopThread();
                                        _cameraThreads[iCam].interrupt();
                                    }
                                }
                            }
                        }

                        // Disk statistics are refreshed in three cases: 30 minutes (the default
                        // period) have passed; more than 500 MB were written since the last stat;
                        // or the last free figure minus bytes written since then is at or below
                        // the recycle point. quickenDiskSpaceCheck zeroes _lLastDiskUsage to force
                        // the first case.
                        if (System.currentTimeMillis() - _lLastDiskUsage > _diskCheckPeriodMillis ||
                                BackgroundRecordBuffers.g_lBytesWritten > 500 * 1024 * 1024 ||
                                recordStatus.getFreeBytes() - BackgroundRecordBuffers.g_lBytesWritten <= lRecycleAtBytes) {
                            // updateDiskUsage resets g_lBytesWritten to zero, so the written-bytes
                            // estimate restarts from the fresh free figure. On failure the
                            // timestamp is not advanced, and the check repeats on the next pass.
                            if (updateDiskUsage(_ctx, _recordSettings.getRecordPath())) {
                                _lLastDiskUsage = System.currentTimeMillis();

                                // raise the recycle point by the space consumed since the last check,
                                // capped at 1/10 of the configured recycle size
                                long lFreeSpace = recordStatus.getFreeBytes();

                                // Example with a 500 MB recycle size: free space fell from 2,000
                                // MB to 1,900 MB, so 100 MB was written. That is capped at 50 MB
                                // (one tenth), giving a threshold of 550 MB. When no space was
                                // consumed, the threshold keeps its previous value.
                                if (lLastFreeSpace > 0) {
                                    long lBytesWritten = lLastFreeSpace - lFreeSpace;
                                    if (lBytesWritten > 0) {
                                        long lAvailable = _recordSettings.getRecycleAtMb() * 1024L * 1024L;
                                        if (lBytesWritten > lAvailable / 10)
                                            lBytesWritten = lAvailable / 10;
                                        lRecycleAtBytes = lAvailable + lBytesWritten;
                                    }
                                }

                                // Recycling also runs when discardAfterDays is positive and the
                                // oldest date folder is older than that. getDateFolderAgeInDays
                                // returns -1 for names that are not dates, which never exceeds a
                                // positive limit.
                                if (!_bFatalErrorOccurred &&
                                        (lFreeSpace <= lRecycleAtBytes ||
                                                (_recordSettings.getDiscardAfterDays() > 0 &&
                                                        FileUtils.getOldestFolder(_recordSettings.getRecordPath()) != null &&
                                                        getDateFolderAgeInDays(FileUtils.getOldestFolder(_recordSettings.getRecordPath())) > _recordSettings.getDiscardAfterDays()))) {
                                    setStatus(_ctx, "Recycling free space...", false, null);
                                    // A failed recycle ends the loop only if the thread was
                                    // interrupted, and is fatal only if the current status is an
                                    // error. Otherwise the else branch runs and recording
                                    // continues.
                                    if (!freeDiskSpace(_ctx, _recordSettings.getRecordPath(), lRecycleAtBytes, null, _recordSettings.getDiscardAfterDays()) &&
                                            (cThread.isInterrupted() || recordStatus.isCurrStatusInError())) {
                                        if (cThread.isInterrupted())
                                            break;
                                        _bFatalErrorOccurred = true;
                                    }
                                    else {
                                        _lLastDiskUsage = System.currentTimeMillis();
                                        setStatus(_ctx, "Disk space recycled, free space is " + recordStatus.getFreeUnits(), false, null);
                                    }
                                }
                                // Recorded only after a successful stat, so the next raise
                                // measures consumption between two real readings.
                                lLastFreeSpace = lFreeSpace;
                            }
                            // Motion markers appended by camera threads are persisted on this
                            // disk-check cadence, and again when a camera thread ends.
                            MotionEventMarkers.saveToDiskIfNeeded(_recordSettings.getRecordPath());
                        }

                        if (_bExit || cThread.isInterrupted() || _bFatalErrorOccurred)
                            break;

                        // At least 8 continuous errors, in a run that started more than 15 minutes
                        // ago, end the session as fatal. A notification email is queued first when
                        // email notification is configured.
                        if (recordStatus.getContinuousErrors() >= 8 &&
                                System.currentTimeMillis() - recordStatus.getContinuousErrorsStartMillis() > (15 * 60 * 1000)) {
                            _bFatalErrorOccurred = true;
                            // The email needs notifications enabled and an address; the values are
                            // captured in finals because the runnable runs later on the executor.
                            if (_recordSettings.getRecordMotionNotifEnable() && _recordSettings.getRecordMotionEmailAddress() != null) {
                                recordStatus.getLogger().logInfo("RecordMode", "preparing record write failed email", null);
                                final String strEmailTo = _recordSettings.getRecordMotionEmailAddress();
                                final String strDatetime = StringUtils.sortableDateTimeToString(new Date());
                                // Runs on the notification executor, so the supervisor can break
                                // out and shut down without waiting for the network.
                                _executorMotionNotif.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        recordStatus.getLogger().logInfo("RecordMode", "starting record write failed email", null);
                                        String error = null;
                                        try {
                                            WebCamUtils.setIgnoreThreadCancelled(true);

                                            // Credits are not refreshed on this path; a stored
                                            // count at or below zero just records the credits
                                            // error.
                                            if (RecordSettings.getRecordMotionEmailCountAvailable() <= 0) {
                                                error = "no more email notification credits, see record settings.";
                                            }
                                            else {
                                                String postUrl = RecreationManager.SEND_EMAIL_RECORD_WRITE_FAILED +
                                                        "?email=" + EncodingUtils.encodeVar(strEmailTo) +
                                                        "&dateTime=" + EncodingUtils.urlEncode(strDatetime);

                                                // The response text is not examined; only an
                                                // exception becomes an error status. The timeout is
                                                // 15 seconds.
                                                WebCamUtils.loadWebCamTextManual(postUrl,
                                                        RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(),
                                                        15000);
                                            }
                                        } catch (Exception ee) {
                                            error = "send email record write failed error: " + ee.getMessage();
                                        }
                                        finally {
                                            // Cleared in finally, so the flag is reset whether the
                                            // request succeeded or threw.
                                            WebCamUtils.setIgnoreThreadCancelled(false);
                                        }
                                        // The error is shown as a non-error status, so it does not
                                        // itself count as a failed write.
                                        if (error != null)
                                            setStatus(_ctx, error, false, null);
                                    }
                                });
                            }
                            break;
                        }

                        // An interrupt ends the sleep early. Catching it clears the interrupted
                        // status, so the check below relies on _bExit, which stopRecordMode sets
                        // before interrupting.
                        try { Thread.sleep(1000); } catch (Exception e) {};

                        if (_bExit || cThread.isInterrupted() || _bFatalErrorOccurred)
                            break;

                        long currTimeMillis = System.currentTimeMillis();

                        long lElapsedMillis = currTimeMillis - lastFrameCountReportMillis;
                        if (lElapsedMillis > 0) {
                            int iFrames;
                            // The counter is read and reset together under the instance monitor,
                            // the same lock camera threads hold to increment it, so no frame is
                            // lost between the read and the reset.
                            synchronized (BackgroundRecord.this) {
                                iFrames = _frameCount;
                                _frameCount = 0;
                            }
                            // Example: 12 frames over 3,000 ms gives 12 * 1000 / 3000 = 4.0 fps.
                            float actualFps = iFrames * 1000f / lElapsedMillis;
                            // Smoothing is asymmetric: a rise averages half and half, while a fall
                            // keeps 85% of the old value. From 2.0, a reading of 4.0 gives 3.0;
                            // from 3.0, a reading of 1.0 gives 0.85 * 3.0 + 0.15 * 1.0 = 2.7.
                            if (actualFps > currFps)
                                currFps = (currFps * .50f) + (actualFps * .50f);
                            else
                                currFps = (currFps * .85f) + (actualFps * .15f);

                            recordStatus.setTotalFps(formatFps.format(currFps));

                            lastFrameCountReportMillis = currTimeMillis;
                        }
                        // Flushed every pass, so log lines from all threads reach the file within
                        // about a second.
                        recordStatus.getLogger().flush();
                    }
                }

            } catch (OutOfMemoryError ee) {
                // Drops cached bitmaps and requests a collection to release memory before the
                // session is marked fatal.
                LastBitmapCache.clearCache();
                System.gc();
                setStatus(_ctx, "out of memory in record mode", true, ee);
                _bFatalErrorOccurred = true;
            }
            catch (Exception ee) {
                setStatus(_ctx, "Fatal Record Exception: " + ee.getMessage(), true, ee);
                _bFatalErrorOccurred = true;
            }

            // Camera threads are only flagged and interrupted here, not joined. Each one
            // disconnects, flushes its held frames and saves markers on its own way out.
            if (_cameraThreads != null) {
                for (int iLoop = 0; iLoop < _cameraThreads.length; ++iLoop) {
                    if (_cameraThreads[iLoop] != null)
                        _cameraThreads[iLoop].stopThread();
                }
            }
            WebCamUtils.shutdownThreadStructs(true);

            // Only the shared array is dropped; each camera thread still holds its own _md
            // reference.
            _arrMotionDetection = null;

            // Wakes stopRecordMode if it is still inside its one-second wait on this monitor.
            synchronized (BackgroundRecord.this) {
                BackgroundRecord.this.notifyAll();
            }

            // A fatal session keeps its error text as the final status instead of the stopped
            // message.
            if (!_bFatalErrorOccurred)
                setStatus(_ctx, "Stopped Record Mode.", false, null);

            recordStatus.getLogger().flush();

            // Releases the context reference once the session is over.
            _ctx = null;
        }
    }

    /**
     * Capture loop for one camera row. It owns the camera instance and, with RECORD_ONLY_MOTION
     * and a detector, a five-slot ring of frame paths that are held until the motion state decides
     * whether to keep them.
     */
    class CameraThread extends Thread {
        int _iCamIndex;
        Context _ctx;
        CameraRow _row;
        CameraInterface _camInstance;
        MotionDetection _md;
        /**
         * Motion state as last seen by this thread. It decides whether displaced ring entries are
         * committed or discarded, and it is passed to each save.
         */
        boolean _bLastMotionDetected;
        /**
         * Previous repeated-motion state; its false-to-true edge triggers logging, sound, a
         * marker, a notification and the email.
         */
        boolean _bLastMotionDetectedRepeatedly;
        /**
         * Ring of held frame paths; the index names the slot to fill next, which holds the oldest
         * entry once the ring has wrapped.
         */
        String[] _arrPrevImageFilepaths;
        int _iIndexPrevImageFilepaths;
        /**
         * Sanitized camera folder and filename part from createDirNameForCameraRow.
         */
        String _camFileName;
        volatile boolean _bExit;
        /**
         * Set as the final step of run, so the supervisor may replace the thread even before
         * isAlive turns false.
         */
        volatile boolean _bExited;
        /**
         * After a successful frame, the next load skips the network check; it is updated on each
         * attempt that reaches getBitmap.
         */
        volatile boolean _bLastUpdateWasSuccessful;

        CameraThread(int iCamIndex, Context ctx, CameraRow row, CameraInterface camInstance, MotionDetection md) {
            _iCamIndex = iCamIndex;
            _ctx = ctx;
            _row = row;
            _camInstance = camInstance;
            _camFileName = createDirNameForCameraRow(row);
            _md = md;
            // The ring exists only when motion-only recording is set and a detector was created;
            // each later use of the ring checks it for null.
            if (md != null && row.isOptionSet(PerCameraBitOptions.RECORD_ONLY_MOTION))
                _arrPrevImageFilepaths = new String[5];
        }

        // commit or discard the oldest buffered filepath depending on motion state,
        // then store the new filepath in its slot
        boolean addImageToPrevImageFilepaths(String imageFilepath) {
            final RecordStatus recordStatus = RecordStatus.getSingleton(_ctx);

            boolean bSuccess = true;

            // The slot at the index holds the oldest of up to five paths. While motion is active
            // that path is committed; otherwise it is discarded. An exception leaves bSuccess
            // false.
            String imageFilepathOleast = _arrPrevImageFilepaths[_iIndexPrevImageFilepaths];
            if (imageFilepathOleast != null) {
                bSuccess = false;

                try {
                    if (_bLastMotionDetected)
                        bSuccess = BackgroundRecordBuffers.commitFileOrBuffer(imageFilepathOleast, recordStatus);
                    else {
                        BackgroundRecordBuffers.discardFileOrBuffer(imageFilepathOleast);
                        bSuccess = true;
                    }
                } catch (Exception ee) {
                }
            }

            // The new path, or null when flushing, takes the oldest's slot, and the index advances
            // modulo 5, so slot 4 moves to 0.
            _arrPrevImageFilepaths[_iIndexPrevImageFilepaths] = imageFilepath;
            _iIndexPrevImageFilepaths = (_iIndexPrevImageFilepaths + 1) % _arrPrevImageFilepaths.length;

            // True when the slot was empty or the displaced path was handled without failure.
            return bSuccess;
        }

        /**
         * Five calls with null walk the whole ring once. Each held path is committed or discarded
         * according to the current motion state, and every slot is left empty.
         */
        void flushPrevImageFilepaths() {
            boolean bSuccess = true;
            for (int i = 0; i < _arrPrevImageFilepaths.length; ++i) {
                if (!addImageToPrevImageFilepaths(null))
                    bSuccess = false;
            }

            if (!bSuccess) {
                // set status to record file write failed
                setStatus(_ctx, "Failed to flush image to record path", true, null);
                // Zeroes the disk-check time, so a failed write is followed by a fresh stat and
                // possible recycling on the supervisor's next pass.
                quickenDiskSpaceCheck();
            }

        }

        /**
         * Called from the supervisor thread. The flag ends the loop at its next check, and the
         * interrupt cuts short a sleep.
         */
        public void stopThread() {
            _bExit = true;
            if (isAlive())
                interrupt();
        }

        /**
         * Feeds one frame, or null marked skipped, to the detector and acts on edges of its two
         * states; it is only called when _md is non-null.
         */
        void internalQueueFrame(Bitmap bmap, boolean bSkipped, final String currFrameMarkerPath) {
            final RecordStatus recordStatus = RecordStatus.getSingleton(_ctx);

            _md.queueFrame(bmap, bSkipped);
            // Edges are evaluated only after a processing step, by comparing the detector's
            // results with this thread's remembered states.
            if (_md.needProcessing()) {
                _md.doProcessing();

                // notify shared class if motion detected status changed
                if (_bLastMotionDetected != _md.wasMotionDetected()) {
                    // Rising edge: this camera's bit is set in the shared motion mask under the
                    // instance monitor.
                    if (_md.wasMotionDetected()) {
                        synchronized (BackgroundRecord.this) {
                            _lBitsCameraMotion |= 1 << _iCamIndex;
                        }
                    }
                    else {
                        // Falling edge: the ring is flushed before _bLastMotionDetected turns
                        // false, so frames held during motion are committed rather than discarded.
                        if (_arrPrevImageFilepaths != null)
                            flushPrevImageFilepaths();

                        synchronized (BackgroundRecord.this) {
                            _lBitsCameraMotion &= ~(1 << _iCamIndex);
                        }
                    }
                    // Listener calls use the same double-checked lock on the singleton as the
                    // supervisor's initial notification.
                    if (_listenerMotionDetection != null) {
                        synchronized (BackgroundRecord.getSingleton()) {
                            if (_listenerMotionDetection != null) {
                                _listenerMotionDetection.notifyMotionDetectionStatusChanged(_row._id, _md.wasMotionDetected());
                            }
                        }
                    }
                    // Updated after both branches. From a rising edge on,
                    // addImageToPrevImageFilepaths commits the displaced entries, so up to five
                    // frames captured just before motion are kept.
                    _bLastMotionDetected = _md.wasMotionDetected();
                }

                // is motion repeated status updated?
                if (_bLastMotionDetectedRepeatedly != _md.wasMotionDetectedRepeatedly()) {

                    // log motion detected event and play sounds
                    if (!_bLastMotionDetectedRepeatedly && _md.wasMotionDetectedRepeatedly()) {

                        // Logged once per rising edge of repeated motion, not once per frame in
                        // motion.
                        recordStatus.getLogger().logInfo("RecordMode", "motion detected: " + _row.name, null);

                        // Sound is requested only for cameras with RECORD_PLAY_SOUND_MOTION and
                        // when a listener is registered.
                        if (_listenerMotionDetection != null && _row.isOptionSet(PerCameraBitOptions.RECORD_PLAY_SOUND_MOTION)) {
                            synchronized (BackgroundRecord.getSingleton()) {
                                if (_listenerMotionDetection != null) {
                                    _listenerMotionDetection.notifyMotionDetectionPlaySound(_row._id);
                                }
                            }
                        }

                        // Skipped when the frame has no marker path, as happens when an exception
                        // occurred before the path was built.
                        if (bmap != null && currFrameMarkerPath != null) {
                            // add motion event marker
                            // this will be saved to disk via periodic logic
                            MotionEventMarkers.appendMotionEventMarker(_recordSettings.getRecordPath(), currFrameMarkerPath);
                        }

                        // show notification and link to show motion detected
                        String url = IpCamWebServerSingleton.getSingleton().getWebServerUrl() +
                                "/v1/cgi/getset.cgi?action=get&key=record_playback.list_recent_motion&outputType=html";

                        // if no password then append user/pwd
                        if (StringUtils.isEmpty(_settings.getAppPassword()))
                            url += String.format(
                                    "&user=%1$s&pass=%2$s",
                                    IpCamWebServerSingleton.getLoginInfo()._strViewerNameEncoded,
                                    IpCamWebServerSingleton.getLoginInfo()._strViewerPwdEncoded
                            );

                        // ACTION_VIEW with the web URL lets the system choose a viewer;
                        // FLAG_IMMUTABLE is required for pending intents on current Android
                        // versions.
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        it.setData(Uri.parse(url));
                        PendingIntent pi = PendingIntent.getActivity(_ctx, 0, it, PendingIntent.FLAG_IMMUTABLE);

                        String strName = _row.name;

                        // Uses the motion channel created at the start of RecordThread.run.
                        Notification.Builder nb = NotificationUtils.createNotificationBuilder(_ctx, NOTIFICATION_CHANNEL_ID_MD);
                        nb.setSmallIcon(R.drawable.motion_notification)
                                .setAutoCancel(true)
                                .setContentIntent(pi)
                                .setContentTitle("Motion Detected")
                                .setContentText(strName);
                        // The frame is attached as a big picture and to the wearable extension;
                        // bmap can be null here when the save step threw before the frame was
                        // queued.
                        NotificationUtils.addBigPicture(nb, "Motion Detected", strName, bmap);
                        NotificationUtils.extendWearable(nb, true, bmap);
                        Notification n = nb.build();

                        NotificationManagerCompat nm = NotificationManagerCompat.from(_ctx);
                        // A fixed notification id means each new motion alert replaces the
                        // previous one instead of stacking.
                        nm.notify(BackgroundService.NOTIFICATION_MOTION_ID, n);

                        // Email is sent only when notifications are enabled, an address is set and
                        // this camera has RECORD_NOTIFY_MOTION. Values are captured in finals
                        // because the runnable runs later.
                        if (_recordSettings.getRecordMotionNotifEnable() && _recordSettings.getRecordMotionEmailAddress() != null &&
                                _row.isOptionSet(PerCameraBitOptions.RECORD_NOTIFY_MOTION)) {
                            final String strEmailTo = _recordSettings.getRecordMotionEmailAddress();
                            final String strCameraName = strName;
                            final String strDatetime = StringUtils.sortableDateTimeToString(new Date());
                            recordStatus.getLogger().logInfo("RecordMode", "preparing motion email: " + _row.name, null);
                            _executorMotionNotif.submit(new Runnable() {
                                @Override
                                public void run() {
                                    // Logged from the executor thread, so the gap after the
                                    // preparing line shows queueing delay.
                                    recordStatus.getLogger().logInfo("RecordMode", "starting motion email: " + _row.name, null);
                                    String error = null;
                                    try {
                                        WebCamUtils.setIgnoreThreadCancelled(true);

                                        // see if it is time to get motion email count available
                                        if (RecordSettings.getRecordMotionEmailCountAvailable() < 0 ||
                                                (RecordSettings.getRecordMotionEmailCountAvailable() == 0 &&
                                                        System.currentTimeMillis() - g_lastEmailNotifNoCountCheck > (60 * 60 * 1000))) {
                                            String postUrl = RecreationManager.GET_MOTION_EMAIL +
                                                    "?email=" + EncodingUtils.encodeVar(strEmailTo);
                                            String webText;

                                            webText = WebCamUtils.loadWebCamTextManual(postUrl,
                                                    RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(),
                                                    15000);
                                            // g_lastEmailNotifNoCountCheck advances only when a
                                            // response arrives; a failed query lets the next
                                            // motion event retry it.
                                            if (webText != null) {
                                                g_lastEmailNotifNoCountCheck = System.currentTimeMillis();
                                                // A missing or unparsable CountAvailable yields -1
                                                // and leaves the stored count unchanged.
                                                long iEmailCountAvailable = StringUtils.toint(
                                                        StringUtils.getValueBetween(webText, "<CountAvailable>", "</CountAvailable>"),
                                                        -1);
                                                if (iEmailCountAvailable >= 0)
                                                    RecordSettings.setRecordMotionEmailCountAvailable(iEmailCountAvailable);
                                            } else
                                                setStatus(_ctx, "get notif status failed: code=" + WebCamUtils.getLastUrlResponse().getStatusCode(),
                                                        false, null);
                                        }

                                        // Zero or negative credits after the refresh skip the post
                                        // and record the credits error.
                                        if (RecordSettings.getRecordMotionEmailCountAvailable() <= 0) {
                                            error = "no more email notification credits, see record settings.";
                                        }
                                        else {
                                            String postUrl = EncodingUtils.decodeVar(RecreationManager.POST_MOTION_EMAIL);
                                            ArrayList<WebCamUtils.MultipartParam> arrParams = new ArrayList<>();
                                            arrParams.add(WebCamUtils.MultipartParam.newStringParam("to", EncodingUtils.encodeVar(strEmailTo)));
                                            arrParams.add(WebCamUtils.MultipartParam.newStringParam("cameraName", strCameraName));
                                            arrParams.add(WebCamUtils.MultipartParam.newStringParam("dateTime", strDatetime));

                                            Bitmap b = bmap;
                                            ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
                                            // The attachment must fit 50 KB (51,200 bytes). The
                                            // frame is tried at JPEG quality 80, then quality 50,
                                            // then repeatedly halved in both dimensions at quality
                                            // 80. For example, an 800x600 frame still too large at
                                            // quality 50 is retried at 400x300, then 200x150,
                                            // until it fits or compression fails.
                                            boolean bSuccess = b.compress(Bitmap.CompressFormat.JPEG, 80, baBuf);
                                            int iImageSize = baBuf.size();
                                            if (bSuccess && iImageSize > 50 * 1024) {
                                                baBuf.reset();
                                                bSuccess = b.compress(Bitmap.CompressFormat.JPEG, 50, baBuf);
                                                if (bSuccess)
                                                    iImageSize = baBuf.size();
                                            }
                                            while (bSuccess && iImageSize > 50 * 1024) {
                                                baBuf.reset();
                                                b = Bitmap.createScaledBitmap(b, b.getWidth() / 2, b.getHeight() / 2, false);
                                                bSuccess = b.compress(Bitmap.CompressFormat.JPEG, 80, baBuf);
                                                if (bSuccess)
                                                    iImageSize = baBuf.size();
                                            }
                                            // On compression failure the error text is set but the
                                            // post below still runs, without the image part.
                                            if (!bSuccess) {
                                                error = "send email notification failed to attach image";
                                            } else {
                                                // Non-word characters become underscores, so the
                                                // attachment name is a plain filename.
                                                String imageName = (strCameraName + " " + strDatetime).replaceAll("[^\\w]", "_") + ".jpg";
                                                byte[] baImageBytes = baBuf.toByteArray();
                                                arrParams.add(WebCamUtils.MultipartParam.newBinaryParam("image", baImageBytes, baImageBytes.length,
                                                        imageName, "image/jpeg", "binary"));
                                            }
                                            // Posted with a 30-second timeout, and retried once if
                                            // no response text came back.
                                            String webText = WebCamUtils.postWebCamTextManualMultipartFormData(postUrl,
                                                    RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), arrParams, null,
                                                    30000, null);
                                            if (webText == null) {
                                                webText = WebCamUtils.postWebCamTextManualMultipartFormData(postUrl, RecreationManager.getRegKeyU(),
                                                        RecreationManager.getRegKeyP(), arrParams, null,
                                                        30000, null);
                                            }
                                            // Success requires the response to contain <Status>OK;
                                            // otherwise the status code and body go into the error
                                            // text.
                                            boolean bNotifStatus = StringUtils.contains(webText, "<Status>OK");
                                            if (!bNotifStatus)
                                                error = "send email notification failed: code=" + WebCamUtils.getLastUrlResponse().getStatusCode() + ", " + webText;

                                            // The remaining credit count is read from the text up
                                            // to the next tag and stored whether or not the status
                                            // was OK.
                                            long iEmailCountAvailable = StringUtils.toint(
                                                    StringUtils.getValueBetween(webText, "<CountAvailable>", "<"), -1);
                                            if (iEmailCountAvailable >= 0) {
                                                RecordSettings.setRecordMotionEmailCountAvailable(iEmailCountAvailable);

                                                recordStatus.getLogger().logInfo("RecordMode", "sent motion email: " + _row.name + ", " + iEmailCountAvailable, null);
                                            }
                                        }
                                    } catch (Exception ee) {
                                        error = "send email notification error: " + ee.getMessage();
                                    }
                                    finally {
                                        WebCamUtils.setIgnoreThreadCancelled(false);
                                    }
                                    if (error != null)
                                        setStatus(_ctx, error, false, null);
                                }
                            });
                        }
                        else {
                            // A repeated-motion edge without email configured is still logged as
                            // skipped.
                            recordStatus.getLogger().logInfo("RecordMode", "skipped motion email (not enabled): " + _row.name, null);
                        }
                    }
                    _bLastMotionDetectedRepeatedly = _md.wasMotionDetectedRepeatedly();
                }
            }
        }


        public void run() {
            RecordStatus recordStatus = RecordStatus.getSingleton(_ctx);

            // Webcams use the webcam rate, and all other cameras the IP camera rate.
            boolean bIsWebCam = _camInstance.hasCapability(CameraCapability.IS_WEBCAM);

            // Bit n of iHoursBits enables saving frames during hour n of the day, 0 to 23.
            int iHoursBits = PerCameraBitOptions.getHourBits(_row.bitOptions);

            Thread cThread = Thread.currentThread();
            // Out-parameter through which saveToFileOrBuffer distinguishes a write error from a
            // buffering failure.
            Ptr<Boolean> pWriteError = new Ptr<>(false);
            long lThreadStartMillis = System.currentTimeMillis();
            // Counts passes without a frame; any frame resets it to zero.
            int iCamConsecutiveErrorsCount = 0;
            try {
                while (true) {
                    // Polled at the top of every pass; the fatal flag stops all cameras together.
                    if (_bExit || cThread.isInterrupted() || _bFatalErrorOccurred)
                        break;

                    long lStartTime = System.currentTimeMillis();

                    // The rate is re-read on each pass; a value below 1 second selects constant
                    // streaming, with no pacing sleep.
                    int iUpdateFrequency = bIsWebCam ? _iRateWebCamSeconds : _iRateIpCamSeconds;
                    boolean bTryConstantStream = iUpdateFrequency < 1;

                    Bitmap bmap = null;

                    // load the next frame
                    try {
                        // After a failed update, loading waits until a network is present; while
                        // frames keep arriving, that check is skipped.
                        if (_bLastUpdateWasSuccessful || NetworkUtils.hasNetwork(_ctx, false)) {

                            // Size caps depend on heap size: below 32 MB the cap is 640x480,
                            // otherwise 800x600.
                            int iMaxImageDimension = WebCamUtils.SYSTEM_HEAP_MB < 32 ? 480 : 600;
                            int iMaxImageWidth = WebCamUtils.SYSTEM_HEAP_MB < 32 ? 640 : 800;

                            // Frames are requested only while RecreationManager._rec is true, and
                            // a frame that arrives after it turned false is dropped.
                            if (RecreationManager._rec) {
                                bmap = _camInstance.getBitmap(iMaxImageWidth, iMaxImageDimension, bTryConstantStream);

                                if (bmap != null && !RecreationManager._rec)
                                    bmap = null;

                                // remember whether the last update succeeded
                                _bLastUpdateWasSuccessful = bmap != null;
                            }

                            if (bmap != null) {
                                // remember size of each frame
                                _camInstance.getScaleState().setLastSize(bmap, iMaxImageWidth, iMaxImageDimension, bTryConstantStream);

                                // if really big, scale down
                                if (bmap.getWidth() / iMaxImageWidth >= 2) {
                                    // Reached only when integer division of width by the cap is at
                                    // least 2. A 1920-wide frame with an 800 cap gives 2 and is
                                    // divided by the visible scale-down factor; a 1280-wide frame
                                    // gives 1 and is kept.
                                    int iVisibleScaleDown = _camInstance.getScaleState().getScaleDown(bTryConstantStream);
                                    bmap = CameraUtils.capImageSize(bmap, bmap.getWidth() / iVisibleScaleDown, bmap.getHeight() / iVisibleScaleDown);
                                    if (bmap == null) {
                                        setStatus(_ctx, "capImageSize failed " + _row.name, false, null);
                                        // A failed resize or image-option step ends this thread;
                                        // the supervisor recreates it on a later pass.
                                        break;
                                    }
                                }

                                bmap = CameraUtils.performImageOptions(_camInstance, bmap);
                                if (bmap == null) {
                                    setStatus(_ctx, "performImageOptions failed " + _row.name, false, null);
                                    break;
                                }
                            }
                        }
                    } catch (OutOfMemoryError ee) {
                        // On out-of-memory the cache is cleared and the thread ends, leaving the
                        // restart to the supervisor.
                        LastBitmapCache.clearCache();
                        System.gc();
                        setStatus(_ctx, "out of memory in record camera thread: " + _row.name, true, ee);
                        break;
                    } catch (Exception ee) {
                        // Other load errors are reported, and the camera is disconnected and
                        // logged out, but the loop continues with a null frame.
                        setStatus(_ctx, "Failed to load camera: " + _row.name, true, ee);
                        CameraUtils.disconnect(_camInstance, true, true);
                        CameraUtils.logout(_camInstance);
                    }

                    LastBitmapCache.setBitmap(_camInstance.getUrlRoot(), bmap);

                    // The connection stays open only when streaming and a frame arrived; otherwise
                    // each pass reconnects.
                    if (!bTryConstantStream || bmap == null)
                        CameraUtils.disconnect(_camInstance, true, true);

                    // Shift binds tighter than &, so at hour 14 the test is (1 << 14) &
                    // iHoursBits, that is 16,384 & bits; zero means the hour is disabled.
                    boolean bSkipFrame = (1 << Calendar.getInstance().get(Calendar.HOUR_OF_DAY) & iHoursBits) == 0;

                    // Counted before the hour test, so frames loaded in disabled hours still add
                    // to the total fps.
                    if (bmap != null) {
                        synchronized (BackgroundRecord.this) {
                            ++_frameCount;
                        }
                    }

                    if (bmap == null || bSkipFrame) {
                        // A missing or skipped frame is still queued to the detector as skipped,
                        // with no marker path.
                        if (_md != null)
                            internalQueueFrame(null, true, null);
                    }
                    else {
                        // write the bitmap, under a temporary name while frames are held for motion
                        String savedFilepath = null;
                        String currFrameMarkerPath = null;
                        try {
                            Date currDate = new Date();
                            long lMillisRemainder = currDate.getTime() % 1000;

                            // Layout: recordPath/yyyy_MM_dd/HH_mm/<camera
                            // dir>/yyyyMMdd_HHmmss_mmmm_<camera dir>.jpg. The shared formatters
                            // are locked because SimpleDateFormat and DecimalFormat are not
                            // thread-safe.
                            String dir1 = _recordSettings.getRecordPath() + "/" +
                                    formatImageDir1DateFormat(currDate);
                            String dir2;
                            synchronized (imageDir2DateFormat) {
                                dir2 = dir1 + "/" + imageDir2DateFormat.format(currDate);
                            }
                            String directory = dir2 + "/" + _camFileName;
                            String imageNameDateFormat = formatImageNameDateFormat(currDate);

                            String strMillis;
                            synchronized (millisFormat) {
                                // Milliseconds are padded to four digits, so 7 becomes 0007,
                                // matching the layout parseImageFilenameDateTime expects.
                                strMillis = millisFormat.format(lMillisRemainder);
                            }
                            String imageFilename = imageNameDateFormat + "_" + strMillis + "_" +
                                    _camFileName +
                                    ".jpg";
                            String imageFilepath = directory + "/" + imageFilename;
                            // The marker path is derived from the final name, even when the frame
                            // is first written under a temporary one.
                            currFrameMarkerPath = MotionEventMarkers.getMotionEventMarkerFromFramePath(_recordSettings.getRecordPath(),
                                    imageFilepath);

                            // With a ring, the frame is saved under a prefixed temporary name;
                            // committing or discarding it is decided later, when it leaves the
                            // ring.
                            String tempImageFilepath = _arrPrevImageFilepaths != null ? imageFilepath.replace(imageNameDateFormat, ".tttemppp" + imageNameDateFormat) : null;
                            String saveFilepath = tempImageFilepath != null ? tempImageFilepath : imageFilepath;

                            // Returns the path saved or buffered, or null on failure, with
                            // pWriteError telling write errors from buffering errors.
                            savedFilepath = BackgroundRecordBuffers.saveToFileOrBuffer(saveFilepath, bmap, tempImageFilepath != null,
                                    _bLastMotionDetected, _recordSettings, pWriteError, recordStatus);

                            if (savedFilepath == null) {
                                // Only a write error forces a disk re-check; a buffering failure
                                // just reports.
                                if (pWriteError.get()) {
                                    setStatus(_ctx, "Failed to write image to record path: " + saveFilepath, true, null);
                                    quickenDiskSpaceCheck();
                                }
                                else
                                    setStatus(_ctx, "Failed to buffer image: " + saveFilepath, true, null);

                                // Either failure ends this thread; the supervisor starts a new one
                                // with a fresh camera instance.
                                break;
                            }
                            // When the status is an error and pWriteError is set, a successful
                            // save replaces the status with a success message.
                            if (!_bFatalErrorOccurred && (recordStatus.isCurrStatusInError() && pWriteError.get()))
                                setStatus(_ctx, "Write to record path was successful.", false, null);
                        } catch (Exception ee) {
                            // An exception here leaves savedFilepath null; the loop continues and
                            // the frame is still queued for motion.
                            setStatus(_ctx, "Failed to save/buffer image to record path.", true, ee);
                            quickenDiskSpaceCheck();
                        } catch (OutOfMemoryError ee) {
                            LastBitmapCache.clearCache();
                            System.gc();
                            setStatus(_ctx, "out of memory in record camera thread: " + _row.name, false, null);
                            break;
                        }

                        // queue frame
                        if (_md != null) {
                            try {
                                // bmap is non-null on this branch, so the frame is queued as not
                                // skipped.
                                internalQueueFrame(bmap, bmap == null, currFrameMarkerPath);

                                if (_arrPrevImageFilepaths != null) {
                                    // The saved path enters the ring; the result reflects
                                    // committing or discarding the path it displaces.
                                    boolean b = addImageToPrevImageFilepaths(savedFilepath);
                                    if (!b) {
                                        // set status to record file write failed
                                        setStatus(_ctx, "Failed to commit image to record path", true, null);
                                        quickenDiskSpaceCheck();
                                    }
                                }
                            } catch (Exception e) {
                                setStatus(_ctx, "Failed motion detection: " + _row.name, true, e);
                                Log.i(TAG, "failed motion detection " + _row.name, e);
                            }
                        }
                    }

                    if (bmap != null) {
                        iCamConsecutiveErrorsCount = 0;
                    }
                    else {
                        // Capped at 100 so it cannot overflow; 100 consecutive misses at 2 seconds
                        // each take at least 200 seconds.
                        iCamConsecutiveErrorsCount = Math.min(iCamConsecutiveErrorsCount + 1, 100);
                    }

                    // give up after many consecutive failures once the thread has been running for 2 hours
                    if (iCamConsecutiveErrorsCount >= 100 && System.currentTimeMillis() - lThreadStartMillis > (120 * 60 * 1000))
                        break;

                    // A pass with no frame waits 2 seconds before retrying, whatever the
                    // configured rate.
                    if (bmap == null) {
                        ThreadUtils.sleep(2 * 1000);
                    }
                    else {
                        if (bTryConstantStream)
                            iUpdateFrequency = 0;
                        else
                            iUpdateFrequency = bIsWebCam ? _iRateWebCamSeconds : _iRateIpCamSeconds;
                        if (iUpdateFrequency > 0) {
                            if (_bExit || cThread.isInterrupted() || _bFatalErrorOccurred)
                                break;
                            long lEndTime = System.currentTimeMillis();
                            // Pacing subtracts the time already spent plus 50 ms: with a 5-second
                            // rate and 1,200 ms spent, the sleep is 5,000 - 50 - 1,200 = 3,750 ms.
                            // A load slower than the period gets no sleep.
                            long lTimeDiff = lStartTime + (iUpdateFrequency * 1000L) - 50 - lEndTime;
                            if (lTimeDiff > 0) {
                                try { Thread.sleep(lTimeDiff); } catch (Exception e) {};
                            }
                        }
                    }
                }
            }
            catch (Exception ee) {
                setStatus(_ctx, "Failed to record for camera: " + _row.name, true, ee);
                Log.i(TAG, "record camera thread exception", ee);
            }

            // Cleanup runs however the loop ended: disconnect, logout and discard the camera,
            // flush the ring by the current motion state, then persist markers.
            CameraUtils.disconnect(_camInstance, true, true);
            CameraUtils.logout(_camInstance);
            CameraUtils.discard(_camInstance);

            if (_arrPrevImageFilepaths != null)
                flushPrevImageFilepaths();

            MotionEventMarkers.saveToDiskIfNeeded(_recordSettings.getRecordPath());

            // Final step: tells the supervisor this slot may be replaced.
            _bExited = true;
        }
    }

    /**
     * SimpleDateFormat and DecimalFormat are not thread-safe, so format calls on these shared
     * instances lock the instance, as done in this class.
     */
    public static final DateFormat imageDir1DateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
    public static final DateFormat imageDir2DateFormat = new SimpleDateFormat("HH_mm", Locale.US);
    public static final DateFormat imageNameDateFormatPartial = new SimpleDateFormat("HHmmss", Locale.US);
    public static final DecimalFormat millisFormat = new DecimalFormat("0000");

    /**
     * Cache for formatImageDir1DateFormat: the last result and the time's remainder within a day
     * that produced it.
     */
    private static long g_lastImageDir1DateFormatHash;
    private static String g_lastImageDir1DateFormat;
    /**
     * Returns yyyy_MM_dd for the local date. The unlocked fast path reuses the cached string when
     * dt's time modulo 86,400,000 equals the cached remainder. Otherwise the cache is cleared
     * first and rebuilt under the Calendar class lock, with the string written before its key.
     */
    public static String formatImageDir1DateFormat(Date dt) {
        String df1;
        long hash = dt.getTime() % (24 * 60 * 60 * 1000);
        if ((df1 = g_lastImageDir1DateFormat) != null &&
                g_lastImageDir1DateFormatHash == hash)
            return df1;

        g_lastImageDir1DateFormat = null;
        g_lastImageDir1DateFormatHash = 0;

        synchronized (Calendar.class) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dt);
            int iYear = cal.get(Calendar.YEAR);
            int iMonth = cal.get(Calendar.MONTH) + 1;
            int iDay = cal.get(Calendar.DAY_OF_MONTH);
            String strFormatted = g_lastImageDir1DateFormat = String.format("%04d_%02d_%02d", iYear, iMonth, iDay);
            g_lastImageDir1DateFormatHash = hash;

            return strFormatted;
        }
    }

    /**
     * Builds yyyyMMdd_HHmmss, taking the date from a Calendar in the default time zone and the
     * time from the shared HHmmss formatter under its lock.
     */
    public static String formatImageNameDateFormat(Date dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        int iYear = cal.get(Calendar.YEAR);
        int iMonth = cal.get(Calendar.MONTH) + 1; // zero based
        int iDay = cal.get(Calendar.DAY_OF_MONTH);
        String strPartial;
        synchronized (imageNameDateFormatPartial) {
            strPartial = imageNameDateFormatPartial.format(dt);
        }
        String strFormat = String.format("%04d%02d%02d", iYear, iMonth, iDay) +
                "_" + strPartial;
        return strFormat;
    }

    /** Inverse of the frame file name: yyyyMMdd_HHmmss_mmmm_camera.jpg, mmmm the milliseconds. */
    public static Date parseImageFilenameDateTime(String strFilename) throws ParseException {
        // Character 15 must be the separator before the four millisecond digits at positions 16 to
        // 19, so a name with _0250_ after the time adds 250 ms. Short names fail with offset 0,
        // and non-numeric milliseconds fail with offset 16.
        if (strFilename.length() < 20 || strFilename.charAt(15) != '_')
            throw new ParseException(strFilename, 0);
        // A new formatter per call needs no lock.
        Date dt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(strFilename.substring(0, 15));
        try {
            return new Date(dt.getTime() + Integer.parseInt(strFilename.substring(16, 20)));
        } catch (NumberFormatException e) {
            throw new ParseException(strFilename, 16);
        }
    }

    RecordSettings _recordSettings;
    RecordThread _recordThread;

    Settings _settings;

    int _iRateIpCamSeconds;
    int _iRateWebCamSeconds;

    /**
     * Incremented by camera threads and read-and-reset by the supervisor, both under the instance
     * monitor.
     */
    volatile int _frameCount;

    /**
     * Set by any thread on an unrecoverable error; the loops of both thread types poll it, and
     * startRecordMode clears it.
     */
    boolean _bFatalErrorOccurred;

    MotionDetection _arrMotionDetection[];
    /**
     * Bit i is set while camera index i is in motion; it is updated under the instance monitor.
     */
    long _lBitsCameraMotion;

    MotionDetectionListener _listenerMotionDetection;

    static final String NOTIFICATION_CHANNEL_ID_MD = "motion_detected";
    static final int PERSISTENT_NOTIFICATION_ID = 1;
    static final int PERSISTENT_NOTIFICATION_MOTION_ID = 2;

    /**
     * Static, so the request survives across sessions until the next RecordThread consumes it.
     */
    static boolean _bWaitForSdcardToReady = false;

    boolean _bRestartLogOnNextStart = false;

    /**
     * Regular disk re-stat interval: 30 minutes is 1,800,000 ms.
     */
    long _diskCheckPeriodMillis = 30 * 60 * 1000;
    /**
     * Time of the last successful disk stat; zero forces a re-stat on the supervisor's next pass.
     */
    long _lLastDiskUsage;

    // separate executor so sending emails doesn't block bitmap loading and recording
    ExecutorService _executorMotionNotif = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Email threads run at minimum priority and as daemons, so pending emails do not keep
            // the JVM alive.
            Thread t = new Thread(r);
            t.setName("SendMotionEmail");
            t.setPriority(Thread.MIN_PRIORITY);
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Time of the last credit query that got a response; it is static, so it is shared across
     * sessions.
     */
    static long g_lastEmailNotifNoCountCheck;

    /**
     * Read and cleared at the start of the next RecordThread.run.
     */
    public void setRestartLogOnNextStart(boolean bRestart) {
        _bRestartLogOnNextStart = bRestart;
    }

    /**
     * Consumed by the next session's record-path check, which waits up to about fifteen minutes
     * for storage.
     */
    public static void setWaitForSdcardToReady(boolean bWait) {
        _bWaitForSdcardToReady = bWait;
    }

    /**
     * Lazy creation with a second null check under the class lock, so only one instance is
     * created.
     */
    public static BackgroundRecord getSingleton() {
        if (g_singleton == null) {
            synchronized (BackgroundRecord.class) {
                if (g_singleton == null)
                    g_singleton = new BackgroundRecord();
            }
        }
        return g_singleton;
    }

    public synchronized void setMotionDetectionListener(MotionDetectionListener listenerMotionDetection) {
        _listenerMotionDetection = listenerMotionDetection;
    }

    /**
     * Clears the listener only if the given one is current, so a stale caller cannot remove a
     * newer listener.
     */
    public synchronized void removeMotionDetectionListener(MotionDetectionListener listenerMotionDetection) {
        if (_listenerMotionDetection == listenerMotionDetection)
            _listenerMotionDetection = null;
    }

    /**
     * Does nothing while a record thread exists. The thread gets the application context, so the
     * session does not hold an activity. Each start increments the DelayedStopController
     * record-mode usage, matched by the decrement in stopRecordMode.
     */
    public synchronized void startRecordMode(Context ctx, boolean bFromCrash) {
        if (_recordThread != null)
            return;

        _bFatalErrorOccurred = false;
        // loads the registration, which RecreationManager._rec follows (a boot start opens no activity)
        RecreationManager.getSingleton(ctx);

        _recordThread = new RecordThread(ctx.getApplicationContext(), bFromCrash);
        _recordThread.start();

        if (!DelayedStopController.isInitialized())
            DelayedStopController.reinitialize(ctx);
        DelayedStopController.incrClientUsage(BackgroundService.ACTIVE_MODE.RECORD_MODE);
    }

    /**
     * Sets the exit flag before interrupting, so the loops see it even when an interrupt is
     * swallowed. It then waits at most one second, releasing the monitor, for the notifyAll at the
     * end of RecordThread.run. _recordThread is cleared whether or not the thread finished in that
     * time.
     */
    public synchronized void stopRecordMode() {
        if (_recordThread == null)
            return;

        _recordThread._bExit = true;
        DelayedStopController.decrClientUsage(BackgroundService.ACTIVE_MODE.RECORD_MODE);
        if (_recordThread.isAlive()) {
            _recordThread.interrupt();

            try { wait(1000); } catch (Exception ee) {};
        }

        _recordThread = null;
    }

    public synchronized boolean isRunning() {
        return _recordThread != null;
    }

    public synchronized boolean isFatalErrorOccurred() {
        return _bFatalErrorOccurred;
    }

    /**
     * Looks up a running camera by row name, reading _recordThread once into a local without
     * locking. It returns true for the first match and fills whichever out-pointers are non-null;
     * the detector may be null.
     */
    public boolean getCameraInstanceAndMd(String camName, Ptr<CameraInterface> pCam, Ptr<MotionDetection> pMd) {
        RecordThread recordThread = _recordThread;
        CameraThread[] cameraThreads = recordThread != null ? recordThread._cameraThreads : null;
        if (cameraThreads != null)
            for (CameraThread cThread : cameraThreads)
                if (cThread != null && StringUtils.equals(cThread._row.name, camName)) {
                    if (pCam != null)
                        pCam.set(cThread._camInstance);
                    if (pMd != null)
                        pMd.set(cThread._md);
                    return true;
                }

        return false;
    }

    /**
     * The same lookup, keyed on the row id instead of the name.
     */
    public boolean getCameraInstanceAndMd(int camId, Ptr<CameraInterface> pCam, Ptr<MotionDetection> pMd) {
        RecordThread recordThread = _recordThread;
        CameraThread[] cameraThreads = recordThread != null ? recordThread._cameraThreads : null;
        if (cameraThreads != null)
            for (CameraThread cThread : cameraThreads)
                if (cThread != null && cThread._row._id == camId) {
                    if (pCam != null)
                        pCam.set(cThread._camInstance);
                    if (pMd != null)
                        pMd.set(cThread._md);
                    return true;
                }

        return false;
    }

    /**
     * Example: a camera named Front Door with id 3 gives Front_Door_3; the id keeps names that
     * sanitize alike in separate folders.
     */
    public static String createDirNameForCameraRow(CameraRow row) {
        return row.name.replaceAll("[^\\w]", "_") + "_" + row._id;
    }

    void quickenDiskSpaceCheck() {
        // Zero makes the elapsed-time test in the supervisor loop true on its next pass.
        _lLastDiskUsage = 0;
    }

    /**
     * Stats the file system holding rootPath, creating the path if it is missing. Total is
     * blockCount * blockSize, free is availableBlocks * blockSize and used is total - free; the
     * long casts avoid int overflow on large volumes. On failure -1 is stored for all three, and
     * the written-bytes counter is reset in both cases.
     */
    public static boolean updateDiskUsage(Context ctx, String rootPath) {
        long lTotalFreeSpace = -1;
        long lTotalUsed = -1;
        long lTotalFS = -1;
        boolean bSuccess = false;
        final RecordStatus recordStatus = RecordStatus.getSingleton(ctx);

        try {
            File f = new File(rootPath);
            if (!f.exists())
                f.mkdirs();
            StatFs stats = new StatFs(rootPath);
            lTotalFS = (long) stats.getBlockCount() * (long) stats.getBlockSize();
            lTotalFreeSpace = (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
            lTotalUsed = lTotalFS - lTotalFreeSpace;
            bSuccess = true;
        } catch (Exception ee) {
            setStatus(ctx, "Could not retrieve file system statistics.", true, ee);
        }

        recordStatus.setDiskStatistics(lTotalFreeSpace, lTotalUsed, lTotalFS);
        BackgroundRecordBuffers.g_lBytesWritten = 0;

        return bSuccess;
    }

    /**
     * Whole days since local midnight of the yyyy_MM_dd folder name, truncated, so 36 hours gives
     * 1. Names that do not parse give -1.
     */
    public static int getDateFolderAgeInDays(File folder) {
        int iAge = -1;
        try {
            Date currentTime = new Date();
            Date yyyyMMddDate = BackgroundRecord.imageDir1DateFormat.parse(folder.getName());
            iAge = (int) (((currentTime.getTime() - yyyyMMddDate.getTime()) / 1000 / 60 / 60 / 24));
        } catch (ParseException ee) {
        }
        return iAge;
    }

    /**
     * Deletes oldest folders under rootPath until free bytes exceed lAvailableNeeded and the next
     * oldest folder is within the age limit; only that case returns true. Mismatch, delete or stat
     * failure, interruption, cancellation and running out of data return false.
     */
    public static boolean freeDiskSpace(Context ctx, String rootPath, long lAvailableNeeded, Ptr<Boolean> pCancel, int iDiscardAfterDays) {
        final RecordStatus recordStatus = RecordStatus.getSingleton(ctx);
        boolean bSuccess = false;

        File oldest = FileUtils.getOldestFolder(rootPath);

        while (oldest != null) {

            // if not under root path -> bad, abort
            if (!oldest.getAbsolutePath().startsWith(rootPath)) {
                // The prefix check keeps the recursive delete within the record path.
                setStatus(ctx, "Could not free disk space: filepath mismatch!", true, null);
                return bSuccess;
            }

            // if same day, need to free oldest time folder
            // if nothing there -> cannot free anything, abort
            Date currentTime = new Date();
            // When the oldest top-level folder is today's, the search descends to its oldest HH_mm
            // folder; reaching the current minute's folder ends the search instead of deleting it.
            String yyyyMMddPath = rootPath + "/" + BackgroundRecord.formatImageDir1DateFormat(currentTime);
            String yyyyMMddHHmmPath;
            synchronized (BackgroundRecord.imageDir2DateFormat) {
                yyyyMMddHHmmPath = yyyyMMddPath + "/" + BackgroundRecord.imageDir2DateFormat.format(currentTime);
            }
            if (oldest.getAbsolutePath().startsWith(yyyyMMddPath)) {
                oldest = FileUtils.getOldestFolder(yyyyMMddPath);
                if (oldest == null) {
                    setStatus(ctx, "Could not free disk space: No more data to delete.", false, null);
                    return bSuccess;
                }

                // if oldest folder is the current time folder then cannot delete any more to free up space
                if (oldest.getAbsolutePath().startsWith(yyyyMMddHHmmPath)) {
                    setStatus(ctx, "Could not free disk space: Disk too small.", true, null);
                    return bSuccess;
                }
            }

            // delete oldest
            recordStatus.setStatus("Deleting " + oldest.getAbsolutePath(), false);
            // pCancel is passed through so a long delete can be cancelled; an interrupted delete
            // fails without overwriting the status.
            if (!FileUtils.deleteDirRecursively(oldest, pCancel)) {
                if (!Thread.currentThread().isInterrupted())
                    setStatus(ctx, "Could not delete: " + oldest.getAbsolutePath(), true, null);
                return bSuccess;
            }

            // move to next
            oldest = FileUtils.getOldestFolder(rootPath);

            // The age test uses the new oldest folder. With a 30-day limit, a 31-day-old folder
            // keeps the loop deleting even when space already suffices.
            boolean bAboveAgeLimit = oldest != null && iDiscardAfterDays > 0 && getDateFolderAgeInDays(oldest) > iDiscardAfterDays;

            // check disk space again
            if (!updateDiskUsage(ctx, rootPath))
                return bSuccess;
            else if (recordStatus.getFreeBytes() > lAvailableNeeded && !bAboveAgeLimit)
                bSuccess = true;

            // Leaves after each deletion once the goal is met or the caller asked to stop;
            // otherwise the next oldest folder is handled.
            if (bSuccess || Thread.currentThread().isInterrupted() || (pCancel != null && pCancel.get()))
                return bSuccess;
        }

        // Reached when no folder remains under rootPath.
        setStatus(ctx, "Could not free disk space: No more data to delete.", false, null);

        return bSuccess;
    }

    /**
     * Static and synchronized, so status updates from all threads are serialized on the class; the
     * exception is stored before the text.
     */
    static synchronized void setStatus(Context ctx, String str, boolean bIsError, Throwable ee) {
        RecordStatus recordStatus = RecordStatus.getSingleton(ctx);
        recordStatus.setLastException(ee);
        recordStatus.setStatus(str, bIsError);
    }
}
