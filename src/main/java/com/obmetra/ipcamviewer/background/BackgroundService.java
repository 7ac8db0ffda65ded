/*
 * Keeps home-screen camera widgets refreshed from an Android service and records which app
 * activity is currently in front. Static helpers send start, update or stop intents to the
 * service, and handleStart dispatches on the intent's action. An update request submits one
 * BackgroundThread to a single-thread executor, which calls updateNow to redraw one widget or all
 * of them. Wake and wifi locks are reference-counted through preStart and postRunnable so they
 * stay held until every pending update finishes. All state is in static fields shared by the
 * service instance, OnOffReceiver, the widget provider and the activities.
 */
package com.obmetra.ipcamviewer.background;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.NotificationUtils;
import com.obmetra.androidutils.SystemFeatureUtils;
import com.obmetra.audio.AudioStub;
import com.obmetra.common.Ptr;
import com.obmetra.ipcamviewer.CommonHandler;
import com.obmetra.ipcamviewer.NativeCrashRestart;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.ipcamviewer.SettingsActivity;
import com.obmetra.ipcamviewer.webserver.DelayedStopController;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundService extends Service {

    /**
     * 15 * 60 * 1000 gives 900000 ms. The field is a mutable static Long rather than a constant.
     */
    public static Long SCREEN_OFF_FREQ_MILLIS = Long.valueOf(15 * 60 * 1000); // 15 MINUTES
    /**
     * Sentinel widget id: updateNow treats -1 as "all widgets" and, only in that case, also
     * corrects the stored instance count and adjusts the alarm.
     */
    public static final int WIDGET_ID_ALL = -1;
    /**
     * Used both as the service intent action and as the action of the alarm broadcast sent to
     * OnOffReceiver.
     */
    public static final String ACTION_UPDATE_NOW = "com.obmetra.ipcam.UPLOAD_NOW";
    private static final String EXTRA_FETCH_FROM_NET = "fetchFromNet";
    private static final String EXTRA_WIDGET_ID = "widgetId";
    // Notifications
    public static final int NOTIFICATION_WIDGET_SERVICE_ID = 1;
    public static final int NOTIFICATION_RECORD_MODE_ID = 101;
    public static final int NOTIFICATION_MOTION_ID = 102;
    public static final int NOTIFICATION_AUDIO_MODE_ID = 201;
    final static String NOTIFICATION_CHANNEL_ID_WIDGET_SERVICE = "widget_service";
    private static final String ACTION_START_SERVICE = "com.obmetra.ipcam.background.START_SERVICE";
    private static final String ACTION_STOP_SERVICE = "com.obmetra.ipcam.background.STOP_SERVICE";
    /**
     * Set before the channel is created, so a failed creation is not retried in this process.
     */
    static boolean g_bCreatedChannel;
    static volatile Activity g_appActivity;
    static volatile Handler g_appActivityHandler;
    static volatile Context g_appContext;
    static volatile ACTIVE_MODE g_activeMode;
    static volatile boolean _widgetServiceEnabled;
    /**
     * Interval of the current repeating alarm in ms; -1 means the alarm was cancelled or never
     * set. The update gating in handleStart and updateNow reads it, and so does scheduleNext.
     */
    static long g_lLastWidgetFreqMillis = -1L;
    static volatile boolean _gIsStarted;
    /**
     * Non-null from the moment an update job is created until its run() finishes. This is the
     * guard that keeps at most one update job queued or running.
     */
    static BackgroundThread _backgroundThread;
    static volatile PowerManager.WakeLock _wakeLock;
    static volatile WifiManager.WifiLock _wifiLock;
    static volatile ExecutorService _execRunnable;
    static PendingIntent _pendingBroadcast;
    static private BroadcastReceiver _screenOnOffReceiver;
    static boolean g_bOneTimeInit;
    /**
     * Number of started updates that still hold the wake and wifi locks.
     */
    static volatile int _runnableCount;

    /**
     * Each call should be paired with stopAppActivity for the same mode, so that the
     * DelayedStopController usage count goes back to its earlier value. The handler is cached only
     * when the activity implements CommonHandler.
     */
    static public void startAppActivity(ACTIVE_MODE newMode, Activity activity) {
        g_activeMode = newMode;
        g_appActivity = activity;
        if (g_appActivity instanceof CommonHandler) {
            g_appActivityHandler = ((CommonHandler) g_appActivity).getHandler();
        } else
            g_appActivityHandler = null;
        DelayedStopController.incrClientUsage(newMode);
        g_appContext = g_appActivity.getApplicationContext();
        AudioStub.setAppContext(g_appContext);
    }

    static public void stopAppActivity(ACTIVE_MODE oldMode, Activity alreadyStartedActivity) {
        // The fields are cleared only if this activity and mode are still the current ones, so a
        // newer activity that already replaced them is not wiped. The usage count is decremented
        // in either case.
        if (g_activeMode == oldMode && g_appActivity == alreadyStartedActivity) {
            g_appActivity = null;
            g_appActivityHandler = null;
            g_activeMode = null;
        }
        DelayedStopController.decrClientUsage(oldMode);
    }

    public static boolean isAppActivitySet() {
        return g_appActivity != null;
    }

    static public Class<? extends Activity> getAppActivityClass() {
        return g_appActivity != null ? g_appActivity.getClass() : null;
    }

    public static Handler getAppActivityHandler() {
        return g_appActivityHandler;
    }

    public static Context getAppContext() {
        return g_appContext;
    }

    public static void actionStartService(Context context) {
        // The _gIsStarted check avoids sending a second start intent while the service is already
        // running.
        if (!_gIsStarted) {
            Intent service = new Intent();
            service.setClass(context, BackgroundService.class);
            service.setAction(ACTION_START_SERVICE);
            FragmentationUtils.startForegroundService(context, service);
        }
    }

    public static void actionUpdateNow(Context context, int widgetId, boolean bFetchFromNet) {
        // When no widget instances are recorded, no intent is sent, so the service is not started
        // just to do nothing.
        if (WidgetCameraProvider.getProviderInstances(context.getApplicationContext()) > 0) {
            Intent service = new Intent();
            service.setClass(context, BackgroundService.class);
            service.setAction(ACTION_UPDATE_NOW);
            service.putExtra(EXTRA_WIDGET_ID, widgetId);
            service.putExtra(EXTRA_FETCH_FROM_NET, bFetchFromNet);
            FragmentationUtils.startForegroundService(context, service);
        }
    }

    public static void actionStopService(Context context) {
        if (_gIsStarted)
            context.stopService(new Intent(context, BackgroundService.class));
    }

    static synchronized void preStart(Context ctx) {
        // Only the first pending update acquires the locks. Later calls only raise the count. Both
        // methods are synchronized on the class, so the count and the locks change together.
        if (_runnableCount == 0 && _wakeLock == null) {
            _wifiLock = ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).createWifiLock("wifilock");
            _wifiLock.acquire();
            _wakeLock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    BackgroundService.class.getSimpleName());
            _wakeLock.acquire();
        }
        _runnableCount++;
    }

    static synchronized void postRunnable() {
        // The count is clamped at zero, so an extra call cannot make it negative. Example: two
        // preStart calls give a count of 2 with the locks taken once; the first postRunnable
        // leaves 1 with the locks held, and the second reaches 0 and releases both.
        if (_runnableCount > 0)
            _runnableCount--;
        if (_runnableCount == 0 && _wakeLock != null) {
            _wifiLock.release();
            _wifiLock = null;
            _wakeLock.release();
            _wakeLock = null;
        }
    }

    public static boolean isWidgetServiceEnabled() {
        return _widgetServiceEnabled;
    }

    public static void setWidgetServicesEnabled(Context context, boolean enabled, Long freqMillis) {
        _widgetServiceEnabled = enabled;
        // Disabling cancels the alarm by passing -1 to reschedule.
        if (!enabled)
            reschedule(context, -1);
        if (enabled) {
            // With no explicit interval, the cellular frequency is the default, and the wifi
            // frequency is used only when a network is up and the last connection was wifi or
            // wired. Settings are in seconds, so 300 becomes 300000 ms.
            if (freqMillis == null) {
                Settings settings = Settings.createFromSharedPreferences(context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE));
                long widgetFreqInSeconds = settings.getWidgetCellularFreq();
                if (NetworkUtils.hasNetwork(context, true) && NetworkUtils.wasWifiOrWired()) {
                    widgetFreqInSeconds = settings.getWidgetFreq();
                }

                freqMillis = Long.valueOf(widgetFreqInSeconds * 1000L);
            }
            reschedule(context, freqMillis);
        }
    }

    public static long getLastWidgetFreqMillis() {
        return g_lLastWidgetFreqMillis;
    }

    static void reschedule(Context context, long newValue) {
        g_lLastWidgetFreqMillis = newValue;
        // The PendingIntent is built once and reused, so cancel and set always target the same
        // alarm.
        if (_pendingBroadcast == null) {
            Intent service = new Intent();
            service.setClass(context, OnOffReceiver.class);
            service.setAction(ACTION_UPDATE_NOW);
            _pendingBroadcast = PendingIntent.getBroadcast(context, 0, service, PendingIntent.FLAG_IMMUTABLE);
        }
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
        if (newValue == -1)
            alarmMgr.cancel(_pendingBroadcast);
        else {
            // The first alarm fires about one interval from now and then repeats about every
            // interval, waking the device. For example, 900000 gives roughly 15-minute updates.
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + newValue, newValue, _pendingBroadcast);
        }

        Log.d(Settings.TAG, "update alarm set to " + newValue);
    }

    static void scheduleNext(Context context) {
        // Nothing is scheduled only when no alarm has ever been set up and the stored interval is
        // negative.
        if (_pendingBroadcast == null && g_lLastWidgetFreqMillis < 0) {
            return;
        }
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
        // AlarmManager replaces an existing alarm for the same PendingIntent, so this one-shot
        // alarm takes the place of the pending one. updateNow calls this after each qualifying
        // full refresh to book the next one.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + g_lLastWidgetFreqMillis, _pendingBroadcast);
    }

    static void setupOnOffReceiver(Context context, boolean unregisterFirst) {
        // When unregisterFirst is true, any old registration is dropped even if unregistering
        // throws, so a fresh receiver is registered below.
        if (unregisterFirst) {
            if (_screenOnOffReceiver != null) {
                try {
                    context.unregisterReceiver(_screenOnOffReceiver);
                } catch (Exception e) {
                    Log.e(Settings.TAG, "unregisterReceiver on/off exceptioned", e);
                }
                _screenOnOffReceiver = null;
            }
        }
        if (_screenOnOffReceiver == null) {
            _screenOnOffReceiver = new OnOffReceiver();

            // register for screen on/off events
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            try {
                context.registerReceiver(_screenOnOffReceiver, intentFilter);
                Log.d(Settings.TAG, "registered screen on/off receiver");
            } catch (Exception ex) {
                // On failure the field stays null, so a later call tries to register again.
                _screenOnOffReceiver = null;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Settings.TAG, "service created");

        try {
            setupOnOffReceiver(this, true);
            // The executor is static and created once, so it outlives service instances. Its
            // single thread runs update jobs one after another.
            if (_execRunnable == null) {
                _execRunnable = Executors.newSingleThreadExecutor();
            }
        } catch (Exception e) {
            Log.e(Settings.TAG, "onCreate exceptioned", e);
        }
    }

    public static void runOneTimeInit(Context context, Ptr<Settings> ptrSettings) {
        // The flag is a plain static boolean, so this runs at most once per process for callers on
        // the same thread.
        if (!g_bOneTimeInit) {
            g_bOneTimeInit = true;

            FragmentationUtils.disableStrictModeThreadPolicy(context);

            NativeCrashRestart.setup(context);

            SystemFeatureUtils.hasSystemFeature(context, PackageManager.FEATURE_TOUCHSCREEN);

            Settings settings = null;
            // Settings are taken from ptrSettings when it holds them, otherwise loaded from shared
            // preferences and handed back through the pointer for the caller to reuse.
            if (ptrSettings != null) {
                settings = ptrSettings.get();
            }
            if (settings == null) {
                settings = Settings.createFromSharedPreferences(context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE));
            }
            if (ptrSettings != null) {
                ptrSettings.set(settings);
            }

            SettingsActivity.setupUsingSystemDefaults(context, settings);

        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    static void createChannelIfNeeded(Context context) {
        if (!g_bCreatedChannel) {
            g_bCreatedChannel = true;
            NotificationUtils.createNotificationChannel(context, NOTIFICATION_CHANNEL_ID_WIDGET_SERVICE,
                    context.getString(R.string.notification_channel_widget_service_title),
                    NotificationManager.IMPORTANCE_LOW,
                    context.getString(R.string.notification_channel_widget_service_description));
        }
    }

    synchronized void startIfNeeded() {
        // On Android O and later this posts the notification and calls startForeground on every
        // call. The platform requires a service started with startForegroundService to call
        // startForeground promptly.
        if (!_gIsStarted) {
            _gIsStarted = true;
        }
        if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.O) {
            createChannelIfNeeded(this);

            Notification.Builder builder = NotificationUtils.createNotificationBuilder(this, NOTIFICATION_CHANNEL_ID_WIDGET_SERVICE);
            builder = builder.setSmallIcon(R.drawable.camera);

            builder = builder.setTicker("Widget Service Started.");
            builder = builder.setContentTitle(getString(R.string.notification_channel_widget_service_title));
            builder = builder.setContentText("Widget Service Started.");
            builder = builder.setAutoCancel(true);
            builder = builder.setOngoing(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android S and later this asks the system to show the foreground notification
                // at once instead of deferring it.
                builder = builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                builder = builder.setPriority(Notification.PRIORITY_MAX);
            }

            Notification notification = builder.build();

            NotificationManagerCompat.from(this).notify(NOTIFICATION_WIDGET_SERVICE_ID, notification);
            startForeground(NOTIFICATION_WIDGET_SERVICE_ID, notification);
        }

    }

    void handleStart(Intent intent, int startId) {
        String action;
        // A null intent is what the system delivers when it restarts this sticky service, and it
        // is handled as a start request.
        if (intent != null)
            action = intent.getAction();
        else
            action = ACTION_START_SERVICE;

        Log.d(Settings.TAG, "service started");

        try {
            // Stays true unless an update job was submitted. When it is still true, the preStart
            // count taken below is given back here; otherwise the job's run() gives it back.
            boolean bUnlockedUpdate = true;
            if (ACTION_START_SERVICE.equals(action)) {
                startIfNeeded();

                // On a system restart: re-enable the alarm if widgets exist, reopen the GUI if it
                // was autostarted and the screen is on and unlocked, and stop the service when
                // there are no widgets.
                if (intent == null) {

                    int providerInstances = WidgetCameraProvider.getProviderInstances(getApplicationContext());
                    if (providerInstances > 0)
                        setWidgetServicesEnabled(getApplicationContext(), true, null);

                    Context context = getApplicationContext();
                    if (OnOffReceiver.g_autostartState == OnOffReceiver.AUTOSTART_STATE.AUTOSTARTED
                            && OnOffReceiver.isScreenOnAndUnlocked(context)) {
                        OnOffReceiver.autostartGui(context, null);
                    }

                    if (providerInstances <= 0) {
                        stopSelf();
                    }
                }
            } else if (ACTION_UPDATE_NOW.equals(action)) {
                Log.d(Settings.TAG, "update_now");

                if (WidgetCameraProvider.getProviderInstances(getApplicationContext()) > 0) {
                    startIfNeeded();

                    preStart(this); // note: this is where postRunnable() is balanced

                    try {
                        // skip when a frequent update runs on a locked screen, or when an activity is
                        // in front without background recording or audio
                        if (_backgroundThread == null &&
                                !WidgetCameraProvider.isBackgroundThreadRunning() &&
                                !(OnOffReceiver.isScreenOnAndLocked(this) && getLastWidgetFreqMillis() > 0
                                        && getLastWidgetFreqMillis() < 60000L) && (!isAppActivitySet()
                                || BackgroundRecord.getSingleton().isRunning() || BackgroundAudio.getSingleton().isRunning())) {

                            final int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, WIDGET_ID_ALL);
                            boolean bFetchFromNet = intent.getBooleanExtra(EXTRA_FETCH_FROM_NET, false);
                            // When an activity is in front, this point is reached only while
                            // background recording or audio runs, and the update then does not
                            // fetch from the network.
                            if (bFetchFromNet && isAppActivitySet())
                                bFetchFromNet = false;
                            if (_backgroundThread == null) {
                                _backgroundThread = new BackgroundThread(BackgroundService.this, widgetId, bFetchFromNet);
                                _execRunnable.submit(_backgroundThread);
                                bUnlockedUpdate = false;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(Settings.TAG, "onStart update exception", e);
                    }
                    if (bUnlockedUpdate) {
                        postRunnable();
                    }
                }
            } else if (ACTION_STOP_SERVICE.equals(action)) {
                // stopSelf(startId) stops the service only if no later start request has arrived.
                stopSelf(startId);
            }
        } catch (Exception e) {
            Log.e(Settings.TAG, "service onStart " + action + " exceptioned", e);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // START_STICKY makes the system recreate the service after it is killed, and handleStart
        // then sees a null intent.
        return Service.START_STICKY;
    }

    /**
     * Update one widget, or all active widgets in the system.
     */
    public static void updateNow(Context context, Settings settings, int widgetId,
                                 boolean bFetchFromNet) {
        Log.d(Settings.TAG, "service updateNow widget " + widgetId);

        // The database is opened once for all widgets and closed in the finally block, even when a
        // lookup or update throws.
        WebCamCamerasDb db = null;

        try {
            db = new WebCamCamerasDb(context);
            db.open();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ArrayList<Integer> gAppWidgetIds;
            if (widgetId != WIDGET_ID_ALL) {
                gAppWidgetIds = new ArrayList<Integer>();
                gAppWidgetIds.add(widgetId);
            } else {
                // The stored instance count is overwritten with the number of widgets actually
                // found, so later checks of getProviderInstances match reality.
                gAppWidgetIds = WidgetCameraProvider.getAllWidgetIds(context, appWidgetManager, db);
                // handle corruption just in case
                int instances = WidgetCameraProvider.getProviderInstances(context);
                if (gAppWidgetIds.size() != instances) {
                    WidgetCameraProvider.setProviderInstances(context, gAppWidgetIds.size());
                }
            }

            if (gAppWidgetIds.size() > 0)
                for (int id : gAppWidgetIds)
                    try {
                        WidgetCameraProvider.updateWidget(context, appWidgetManager, db, settings, id, bFetchFromNet);
                    } catch (Exception e) {
                        Log.e(Settings.TAG, "failed to update widget " + id, e);
                    }

            // Only a full refresh changes scheduling. If widgets exist but the service is flagged
            // disabled, the alarm is enabled. If it is enabled with an interval under 300000 ms,
            // on API 22 or later with the screen on and unlocked, the next alarm is booked
            // explicitly. If there are no widgets, the alarm is cancelled.
            if (widgetId == WIDGET_ID_ALL) {
                if (gAppWidgetIds.size() != 0) {
                    if (!isWidgetServiceEnabled()) {
                        setWidgetServicesEnabled(context, true, null);
                    } else if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP_MR1 && OnOffReceiver.isScreenOnAndUnlocked(context) && getLastWidgetFreqMillis() > 0
                            && getLastWidgetFreqMillis() < 5 * 60 * 1000) {
                        // explicitly schedule the next short-interval update while the screen is on and unlocked
                        scheduleNext(context);
                    }
                } else {
                    setWidgetServicesEnabled(context, false, null);
                }
            }
        } finally {
            if (db != null)
                db.close();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(Settings.TAG, "service destroyed");
        if (_screenOnOffReceiver != null) {
            try {
                this.unregisterReceiver(_screenOnOffReceiver);
                Log.d(Settings.TAG, "unregistered screen on/off receiver");
            } catch (Exception e) {
                Log.e(Settings.TAG, "unregisterReceiver on/off receiver exceptioned", e);
            }
            _screenOnOffReceiver = null;
        }

        // Clearing the flag lets actionStartService send a start intent again and makes
        // actionStopService a no-op.
        _gIsStarted = false;

        // Passing true also removes the foreground notification; the cancel call below clears the
        // copy posted with notify.
        stopForeground(true);
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_WIDGET_SERVICE_ID);
        super.onDestroy();
    }

    /**
     * Modes passed to startAppActivity and stopAppActivity and forwarded to DelayedStopController
     * for usage counting.
     */
    public enum ACTIVE_MODE {
        UNKNOWN,
        GALLERY_VIEW,
        DETAIL_VIEW,
        MATRIX_VIEW,
        BACKGROUND_AUDIO,
        RECORD_MODE,
        MANAGE_CAMERAS,
        APP_SETTINGS
    }

    /**
     * One update job. It is an inner class, so run() uses the enclosing service's
     * getApplicationContext for updateNow.
     */
    class BackgroundThread implements Runnable {
        Service context;
        int _iWidgetId;
        boolean _bFetchFromNet;

        BackgroundThread(Service context, int iWidgetId, boolean bFetchFromNet) {
            this.context = context;

            _iWidgetId = iWidgetId;
            _bFetchFromNet = bFetchFromNet;
        }

        @Override
        public void run() {
            // Settings are reloaded on every run, so changes made since the previous update apply.
            Settings settings = Settings.createFromSharedPreferences(context.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE));

            runOneTimeInit(context.getApplicationContext(), new Ptr<Settings>(settings));

            boolean hasNetwork = false;

            try {
                long startTime = System.currentTimeMillis();
                // for infrequent updates, wait up to about 20 seconds for a network before fetching
                if (_bFetchFromNet && BackgroundService.getLastWidgetFreqMillis() >= 10L * 60 * 1000)
                {
                    // The network is checked, then the thread sleeps 5 s, and elapsed time is
                    // tested only after each sleep. That gives checks at about 0, 5, 10, 15 and
                    // possibly 20 seconds. The roaming setting decides whether a roaming network
                    // counts.
                    for (; ; ) {
                        if (NetworkUtils.hasNetwork(context, settings.getWidgetRoaming())) {
                            hasNetwork = true;
                            break;
                        }
                        Thread.sleep(5000);
                        if (System.currentTimeMillis() - startTime > 20000)
                            break;
                    }
                    // With no network found, the widgets are still redrawn, just without a network
                    // fetch.
                    if (!hasNetwork) {
                        _bFetchFromNet = false;
                    }
                }
                updateNow(getApplicationContext(), settings, _iWidgetId, _bFetchFromNet);
            } catch (OutOfMemoryError e) {
                try {
                    LastBitmapCache.clearCache();
                    System.gc();
                } catch (Exception ee) {
                }
            } catch (Exception e) {
                Log.e(Settings.TAG, "updateWidget exceptioned", e);
            } finally {
                // postRunnable balances the preStart taken in handleStart. The nested finally
                // clears _backgroundThread even if releasing the locks throws, so later update
                // requests are not blocked forever.
                try {
                    BackgroundService.postRunnable();
                } finally {
                    _backgroundThread = null;
                }
            }
        }
    }

    public static void debugNotification(Context context, String title, String msg) {
    }
}
