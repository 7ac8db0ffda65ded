/*
 * Runs record mode as a foreground service. Static helpers send start, stop and restart intents,
 * and handleStart, reached from both onStartCommand and onStart, turns each into calls on the
 * shared BackgroundRecord singleton. A start posts an ongoing notification, moves the service to
 * the foreground with it, takes a Wi-Fi lock and a partial wake lock, then begins recording. The
 * locks live in static fields guarded by the class lock and are released together in
 * stopServiceIfPossible, which stops the service only once recording has ended. START_STICKY lets
 * the system recreate the service, and on such a restart the null intent is resolved by checking
 * the saved record mode setting.
 */
package com.obmetra.ipcamviewer.background;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.obmetra.androidutils.NotificationUtils;
import com.obmetra.androidutils.supportv4.content.ContextCompat;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.RecordViewActivity;
import com.obmetra.ipcamviewer.Settings;

public class RecordService extends Service {

    public static final String ACTION_START_SERVICE = "com.obmetra.ipcam.record.START_SERVICE";
    public static final String ACTION_STOP_SERVICE = "com.obmetra.ipcam.record.STOP_SERVICE";
    public static final String ACTION_RESTART_SERVICE = "com.obmetra.ipcam.record.RESTART_SERVICE";
    final static String NOTIFICATION_CHANNEL_ID_RECORD_MODE = "record_mode";

    public static void actionStartService(Context context, boolean isRestartAfterCrash) {
        Intent intent = new Intent();
        intent.setClass(context, RecordService.class);
        intent.setAction(RecordService.ACTION_START_SERVICE);
        intent.putExtra("nativeCrashRestart", isRestartAfterCrash);

        // Started as a foreground service, so handleStart must reach startForeground promptly for
        // this start action.
        ContextCompat.startForegroundService(context, intent);
    }

    public static void actionStopService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, RecordService.class);
        intent.setAction(RecordService.ACTION_STOP_SERVICE);

        // Stop and restart go through plain startService rather than the foreground variant, so
        // they don't require a startForeground call.
        context.startService(intent);
    }

    public static void actionRestartService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, RecordService.class);
        intent.setAction(RecordService.ACTION_RESTART_SERVICE);

        context.startService(intent);
    }

    /**
     * Both locks are taken and dropped together, so a non-null wake lock means both are held.
     */
    static volatile PowerManager.WakeLock _wakeLock;
    static volatile WifiManager.WifiLock _wifiLock;

    static synchronized void lockResourcesIfNeeded(Context context) {
        // Acquires only once per cycle, so repeated starts don't stack acquisitions.
        if (_wakeLock == null) {

            // lock wifi
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            _wifiLock = wm.createWifiLock("wifilock");
            _wifiLock.acquire();

            // keep the cpu awake while recording
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off.
            _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    RecordService.class.getSimpleName());
            _wakeLock.acquire();
        }
    }

    static synchronized void stopServiceIfPossible(Service service) {
        // only stop once recording is no longer running
        if (!BackgroundRecord.getSingleton().isRunning()) {

            // Whether the wake lock is set decides whether both locks are released.
            if (_wakeLock != null) {
                _wifiLock.release();
                _wifiLock = null;

                _wakeLock.release();
                _wakeLock = null;
            }

            Log.d(Settings.TAG, "record service stopping...");

            // If recording is still running, the service keeps running and its locks stay held.
            service.stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(Settings.TAG, "record service created");
    }

    void handleStart(Intent intent, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            // a restarted service gets no intent, treat it as a start
            action = RecordService.ACTION_START_SERVICE;
        }

        Log.d(Settings.TAG, "service started");

        try {
            if (RecordService.ACTION_START_SERVICE.equals(action)) {

                boolean bStartRecordMode = false;

                // The extra defaults to false when absent.
                boolean isRestart = intent == null ? false : intent
                        .getBooleanExtra("nativeCrashRestart", false);

                // on a restart without intent, only record if record mode is set
                if (intent == null) {
                    Settings settings = Settings
                            .createFromSharedPreferences(getSharedPreferences(
                                    "SharedPrefs", 0));
                    bStartRecordMode = settings.getRecordMode();
                    // A recreation without an intent is always passed to startRecordMode as a
                    // restart.
                    isRestart = true;
                } else {
                    // An explicit start intent always enters record mode, whatever the saved
                    // setting.
                    bStartRecordMode = true;
                }

                if (bStartRecordMode) {
                    // The channel is created before the notification that uses it is built.
                    NotificationUtils.createNotificationChannel(
                            this,
                            NOTIFICATION_CHANNEL_ID_RECORD_MODE,
                            getString(R.string.notification_channel_record_mode_title),
                            NotificationManagerCompat.IMPORTANCE_LOW,
                            getString(R.string.notification_channel_record_mode_description)
                            );

                    // Tapping the notification opens the record view through an immutable pending
                    // intent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this,
                            0,
                            RecordViewActivity
                                    .createIntent(this),
                            PendingIntent.FLAG_IMMUTABLE);


                    Notification notification =
                            NotificationUtils.createNotificationBuilder(
                                    this,
                                    NOTIFICATION_CHANNEL_ID_RECORD_MODE)
                                    .setSmallIcon(R.drawable.camera)
                                    .setTicker("Entered Record Mode.").
                                            setContentTitle(getString(R.string.notification_channel_record_mode_title))
                                    .setContentText("Entered Record Mode.")
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(false).setOngoing(true)
                                    .build();

                    // post the notification, then go foreground with it
                    NotificationManagerCompat.from(this).notify(BackgroundService.NOTIFICATION_RECORD_MODE_ID, notification);

                    // The notification id NOTIFICATION_RECORD_MODE_ID must match the cancel in onDestroy, or the ongoing
                    // notification is left behind.
                    startForeground(BackgroundService.NOTIFICATION_RECORD_MODE_ID, notification);

                    // Locks are taken only after the service is in the foreground and before
                    // recording begins.
                    lockResourcesIfNeeded(this.getApplicationContext());

                    BackgroundRecord.getSingleton().startRecordMode(
                            getApplicationContext(), isRestart);
                }

            } else if (RecordService.ACTION_STOP_SERVICE.equals(action)) {
                BackgroundRecord.getSingleton().stopRecordMode();
                stopServiceIfPossible(this);
            } else if (RecordService.ACTION_RESTART_SERVICE.equals(action)) {
                // Restart cycles recording in place with the restart flag false; the service, its
                // notification and its locks are left as they are.
                BackgroundRecord.getSingleton().stopRecordMode();
                BackgroundRecord.getSingleton().startRecordMode(
                        getApplicationContext(), false);
            }

        } catch (Exception e) {
            // Any exception from an action is logged and swallowed, so the start command still
            // returns normally.
            Log.e(Settings.TAG, "record service onStart " + action
                    + " exceptioned", e);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Both entry points share handleStart, so either one behaves the same.
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        handleStart(intent, startId);
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent, which handleStart treats as a start.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {

        Log.d(Settings.TAG, "record service destroyed");
        // Passing true also removes the foreground notification; the explicit cancel covers the
        // copy posted through notify.
        stopForeground(true);
        NotificationManagerCompat.from(this).cancel(BackgroundService.NOTIFICATION_RECORD_MODE_ID);

        super.onDestroy();

    }

}
