/*
 * Foreground service that runs background audio and manages a draggable floating image overlay. A
 * start intent posts an ongoing notification, enters the foreground, takes a WiFi lock and a
 * partial wake lock, and starts BackgroundAudio. A stop intent stops the audio, then releases the
 * locks and stops the service only if audio is no longer running. A restart intent restarts the
 * audio. The overlay state is static and shared with static callers: onCreate must run first
 * because it creates the handler and views, and updateFloatingImage redraws through that handler.
 */
package com.obmetra.ipcamviewer.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationManagerCompat;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.androidutils.NotificationUtils;
import com.obmetra.androidutils.supportv4.content.ContextCompat;
import com.obmetra.ipcamviewer.BackgroundAudioViewActivity;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.webcamdrivers.LastBitmapCache;

public class AudioService extends Service {

    public static final String ACTION_STOP_SERVICE = "com.obmetra.ipcam.audio.STOP_SERVICE";
    public static final String ACTION_START_SERVICE = "com.obmetra.ipcam.audio.START_SERVICE";
    public static final String ACTION_RESTART_SERVICE = "com.obmetra.ipcam.audio.RESTART_SERVICE";
    static final String NOTIFICATION_CHANNEL_ID_AUDIO_MODE = "audio_mode";

    /**
     * Static state set up in onCreate and read by the static overlay methods, which may be called
     * without a service instance.
     */
    static Context g_appCtx;
    static ImageView g_imageFloatingImage;
    /**
     * Width of the overlay in dp; the height is derived from it at a 640:480 ratio when the
     * overlay is attached.
     */
    static int g_iFloatingImageWidthDp = 120;
    /**
     * True only while the view is added to the window manager, which keeps addView and removeView
     * paired.
     */
    static boolean g_bFloatingImageAttached;
    static volatile boolean g_bShowFloatingImage;
    static WindowManager g_windowManager;
    static WindowManager.LayoutParams g_layoutParamsFloatingImage;
    /**
     * Corner gravity that relocationFloatingImage cycles through.
     */
    static int g_iFloatingImageLastFixedLocation;
    static Handler g_handler;
    /**
     * Message code for the image refresh, the only message handleMessage acts on.
     */
    private static final int HANDLER_UPDATE_IMAGE = 0xdeadbeee;

    /**
     * Works only after onCreate has set g_handler. Any pending refresh is removed before posting,
     * so a burst of calls collapses into one redraw.
     */
    public static void updateFloatingImage() {
        g_handler.removeMessages(HANDLER_UPDATE_IMAGE);
        Message msg = g_handler.obtainMessage(HANDLER_UPDATE_IMAGE, null);
        g_handler.sendMessage(msg);
    }

    public static boolean getShowFloatingImage() {
        return g_bShowFloatingImage;
    }

    public static void setShowFloatingImage(boolean bShow) {
        g_bShowFloatingImage = bShow;
    }

    /**
     * The new width takes effect only at the next attach, because the size is computed in
     * showFloatingImageIfNeeded.
     */
    public static void setFloatImageWidthDp(int iWidthDp) {
        g_iFloatingImageWidthDp = iWidthDp;
    }

    /**
     * Uses startForegroundService because handling ACTION_START_SERVICE calls startForeground.
     * Stop and restart use plain startService.
     */
    public static void actionStartService(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, AudioService.class);
        intent.setAction(ACTION_START_SERVICE);
        ContextCompat.startForegroundService(ctx, intent);
    }

    public static void actionStopService(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, AudioService.class);
        intent.setAction(ACTION_STOP_SERVICE);
        ctx.startService(intent);
    }

    public static void actionRestartService(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, AudioService.class);
        intent.setAction(ACTION_RESTART_SERVICE);
        ctx.startService(intent);
    }

    static volatile WifiManager.WifiLock _wifiLock;
    static volatile PowerManager.WakeLock _wakeLock;
    /**
     * A null _wakeLock stands for both locks, because they are acquired and released together;
     * repeated calls do not acquire them again.
     */
    static synchronized void lockResourcesIfNeeded(Context ctx) {
        if (_wakeLock == null) {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            _wifiLock = wm.createWifiLock("wifilock");
            _wifiLock.acquire();

            PowerManager pm = (PowerManager)ctx.getSystemService(
                    Context.POWER_SERVICE);
            _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AudioService.class.getSimpleName());
            _wakeLock.acquire();
        }
    }

    /**
     * Returns without doing anything while BackgroundAudio reports it is running, so the locks and
     * the service stay alive.
     */
    static synchronized void stopServiceIfPossible(Service service) {
        if (BackgroundAudio.getSingleton().isRunning())
            return;

        if (_wakeLock != null) {
            _wifiLock.release();
            _wifiLock = null;

            _wakeLock.release();
            _wakeLock = null;
        }

        Log.d(Settings.TAG, "audio service stopping...");
        service.stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(Settings.TAG, "audio service created");
        // Created without a Looper argument, so it binds to the thread running onCreate, and every
        // overlay redraw runs there.
        g_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_UPDATE_IMAGE:
                        // May attach the overlay first if it was requested but not yet shown;
                        // returns null when the overlay is hidden.
                        ImageView imageView = getFloatingImage();
                        if (imageView != null) {
                            // Without a video connection the overlay shows the not-available
                            // bitmap; otherwise it shows the last cached frame for the current URL
                            // root.
                            if (!AudioStatus.getSingleton().getVideoConnection()) {
                                imageView.setImageBitmap(LastBitmapCache.getBitmapNotAvailable(g_appCtx.getResources()));
                            } else {
                                imageView.setImageBitmap(LastBitmapCache.getLastBitmap(AudioStatus.getSingleton().getUrlRoot()));
                            }
                        }
                        break;
                }
            }
        };

        g_appCtx = getApplicationContext();
        g_windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        g_imageFloatingImage = new ImageView(this);
        g_imageFloatingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        g_imageFloatingImage.setImageResource(R.drawable.loading);
        // Drags the overlay window. On down, it records the window position and the raw touch
        // point; on each move, it adds the finger's offset. For example, a window at x=100 with a
        // touch down at rawX=50 moves to x=130 when the finger reaches rawX=80.
        g_imageFloatingImage.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = g_layoutParamsFloatingImage.x;
                        initialY = g_layoutParamsFloatingImage.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    // The up event is consumed, so a drag never ends as a click.
                    case MotionEvent.ACTION_UP:
                        // Do nothing
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        g_layoutParamsFloatingImage.x = initialX + (int) (event.getRawX() - initialTouchX);
                        g_layoutParamsFloatingImage.y = initialY + (int) (event.getRawY() - initialTouchY);
                        g_windowManager.updateViewLayout(g_imageFloatingImage, g_layoutParamsFloatingImage);
                        return true;
                }
                return false;
            }
        });

        // An overlay requested before the service existed is attached as soon as the service is
        // created.
        showFloatingImageIfNeeded();
    }


    /**
     * Adds the overlay only when it is requested, not yet attached, and onCreate has created the
     * window manager and view. The height uses integer math in dp before conversion: 120 dp gives
     * 120*480/640 = 90 dp.
     */
    public static synchronized void showFloatingImageIfNeeded() {
        if (g_bShowFloatingImage && !g_bFloatingImageAttached &&
                (g_windowManager != null) && (g_imageFloatingImage != null)) {

            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    g_iFloatingImageWidthDp, g_appCtx.getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    g_iFloatingImageWidthDp * 480 / 640, g_appCtx.getResources().getDisplayMetrics());
            // Android 26 and later require TYPE_APPLICATION_OVERLAY, while older versions use
            // TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input to the other windows.
            g_layoutParamsFloatingImage = new WindowManager.LayoutParams(width, height,
                    FragmentationUtils.getSdkInt() >= 26 ?
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                            WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            g_layoutParamsFloatingImage.gravity = Gravity.TOP | Gravity.LEFT;
            // Every new attach resets the corner cycle to top-left, discarding any corner chosen
            // before a hide.
            g_iFloatingImageLastFixedLocation =  Gravity.TOP | Gravity.LEFT;
            g_windowManager.addView(g_imageFloatingImage, g_layoutParamsFloatingImage);
            g_bFloatingImageAttached = true;
        }
    }

    /**
     * Returns null whenever the overlay is not attached, including after hideFloatingImage,
     * because that clears the show flag.
     */
    public static synchronized ImageView getFloatingImage() {
        showFloatingImageIfNeeded();
        if (g_bFloatingImageAttached) {
            return g_imageFloatingImage;
        }
        return null;
    }

    public static synchronized void hideFloatingImage() {
        if (g_bFloatingImageAttached) {
            g_windowManager.removeView(g_imageFloatingImage);
            // Clearing the show flag stops later refreshes through getFloatingImage from attaching
            // the overlay again.
            g_bShowFloatingImage = false;
            g_bFloatingImageAttached = false;
        }
    }

    /**
     * Cycles the corner top-left, bottom-left, bottom-right, top-right, then back to top-left; any
     * other value stays unchanged. The dragged x/y offsets are kept and now apply from the new
     * corner.
     */
    public static synchronized void relocationFloatingImage() {
        if (g_iFloatingImageLastFixedLocation == (Gravity.TOP | Gravity.LEFT))
            g_iFloatingImageLastFixedLocation = Gravity.BOTTOM | Gravity.LEFT;
        else if (g_iFloatingImageLastFixedLocation == (Gravity.BOTTOM | Gravity.LEFT))
            g_iFloatingImageLastFixedLocation = Gravity.BOTTOM | Gravity.RIGHT;
        else if (g_iFloatingImageLastFixedLocation == (Gravity.BOTTOM | Gravity.RIGHT))
            g_iFloatingImageLastFixedLocation = Gravity.TOP | Gravity.RIGHT;
        else if (g_iFloatingImageLastFixedLocation == (Gravity.TOP | Gravity.RIGHT))
            g_iFloatingImageLastFixedLocation = Gravity.TOP | Gravity.LEFT;

        // When the overlay is detached, only the stored corner changes, and the next attach resets
        // it to top-left.
        if (g_layoutParamsFloatingImage != null && g_bFloatingImageAttached) {
            g_layoutParamsFloatingImage.gravity = g_iFloatingImageLastFixedLocation;
            g_windowManager.updateViewLayout(g_imageFloatingImage, g_layoutParamsFloatingImage);
        }
    }

    void handleStart(Intent intent, int startId) {
        // A null intent is ignored.
        if (intent == null)
            return;

        Log.d(Settings.TAG, "audio service started");
        try {
            // Order matters: the channel must exist before the notification, and startForeground
            // follows the notification. Audio starts only after the locks are held.
            if (ACTION_START_SERVICE.equals(intent.getAction())) {
                NotificationUtils.createNotificationChannel(
                        this, NOTIFICATION_CHANNEL_ID_AUDIO_MODE,
                        getString(R.string.notification_channel_audio_mode_title),
                        NotificationManager.IMPORTANCE_LOW,
                        getString(R.string.notification_channel_audio_mode_description));
                // Tapping the notification opens BackgroundAudioViewActivity.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this, 0, BackgroundAudioViewActivity.createIntent(this), PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder notificationBuilder = NotificationUtils.createNotificationBuilder(this, NOTIFICATION_CHANNEL_ID_AUDIO_MODE);
                notificationBuilder.setSmallIcon(R.drawable.camera);
                notificationBuilder.setTicker("Entered Background Audio Mode.");
                notificationBuilder.setContentTitle(getString(R.string.notification_channel_audio_mode_title));
                notificationBuilder.setContentText("Entered Background Audio Mode.");
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setOngoing(true);
                Notification notification = notificationBuilder.build();
                // The same id NOTIFICATION_AUDIO_MODE_ID is used for startForeground() and for the cancel in onDestroy().
                NotificationManagerCompat.from(this).notify(BackgroundService.NOTIFICATION_AUDIO_MODE_ID, notification);
                startForeground(BackgroundService.NOTIFICATION_AUDIO_MODE_ID, notification);
                lockResourcesIfNeeded(getApplicationContext());
                BackgroundAudio.getSingleton().startAudio(getApplicationContext());
            } else if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
                // Audio is stopped first so that the isRunning check in stopServiceIfPossible can
                // let the service stop.
                BackgroundAudio.getSingleton().stopAudio();
                stopServiceIfPossible(this);
            } else if (ACTION_RESTART_SERVICE.equals(intent.getAction())) {
                // Restart leaves the notification, foreground state and locks as they are.
                BackgroundAudio.getSingleton().stopAudio();
                BackgroundAudio.getSingleton().startAudio(getApplicationContext());
            }
        } catch (Exception e) {
            // Failures are only logged, so the service stays in whatever state it reached before
            // the exception.
            Log.e(Settings.TAG, "audio service onStart " + intent.getAction() + " exceptioned", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Legacy start entry point; handled the same way as onStartCommand().
     */
    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);

        // START_NOT_STICKY: if the process is killed, the service is not restarted
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(Settings.TAG, "audio service destroyed");
        // Any pending refresh is dropped before the overlay is removed.
        g_handler.removeMessages(HANDLER_UPDATE_IMAGE);
        hideFloatingImage();
        stopForeground(true);
        // The explicit cancel also removes the copy posted through notify under the same id.
        NotificationManagerCompat.from(this).cancel(BackgroundService.NOTIFICATION_AUDIO_MODE_ID);
        super.onDestroy();
    }
}
