/*
 * Reacts to boot, screen on/off and an app-defined update broadcast by starting background
 * services, refreshing home screen widgets and launching the main activity after boot. Screen and
 * keyguard state are cached in static tri-state fields (-1 unknown, 0 no, 1 yes) that the
 * broadcasts keep current and isScreenOnAndUnlocked fills in on demand. At boot, g_autostartState
 * moves from WAITING_FOR_BOOT to either AUTOSTARTED or WAITING_FOR_SCREEN_ON, and a later
 * screen-on broadcast then calls autostartGui. Every handled action runs inside a catch that logs
 * exceptions, so a failure never escapes onReceive.
 */
package com.obmetra.ipcamviewer.background;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.RecordViewActivity;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.ipcamviewer.WebCamViewerActivity;

public class OnOffReceiver extends BroadcastReceiver {

    /**
     * Cached keyguard state: -1 unknown, 0 unlocked, 1 locked; reset to unknown on screen off.
     */
    static int g_iLockScreenOn = -1;
    /**
     * Cached screen state, queried once while unknown and afterwards set by the screen on/off
     * broadcasts.
     */
    static int g_iScreenIsOn = -1;

    public enum AUTOSTART_STATE {

        WAITING_FOR_BOOT, WAITING_FOR_SCREEN_ON, AUTOSTARTED
    }

    public static AUTOSTART_STATE g_autostartState = AUTOSTART_STATE.WAITING_FOR_BOOT;

    public static boolean isScreenOnAndUnlocked(Context context) {
        boolean isScreenOn = false;
        boolean isUnlocked;

        if (g_iScreenIsOn == -1) {
            PowerManager powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            g_iScreenIsOn = powerManager.isScreenOn() ? 1 : 0;
        }
        isScreenOn = g_iScreenIsOn == 1;

        // A screen that is off counts as not unlocked, and the keyguard is not queried then.
        isUnlocked = isScreenOn;
        if (isUnlocked) {
            // Queries the keyguard while its state is unknown or locked; once it is seen unlocked,
            // the 0 is kept until the next screen off clears it.
            if (g_iLockScreenOn != 0) {

                KeyguardManager keyguardManager = (KeyguardManager) context
                        .getSystemService(Context.KEYGUARD_SERVICE);
                g_iLockScreenOn = keyguardManager
                        .inKeyguardRestrictedInputMode() ? 1 : 0;

            }
            isUnlocked = g_iLockScreenOn != 1;
        }

        return isUnlocked;
    }

    public static boolean isScreenOnAndLocked(Context context) {
        // Called for its side effect of filling the cached fields; with the screen off, the lock
        // state isn't queried and this returns false.
        isScreenOnAndUnlocked(context);

        return g_iScreenIsOn == 1 && g_iLockScreenOn == 1;
    }

    /**
     * @param context
     * @param settings current settings
     * @return number of widget provider instances
     */
    public static int enableWidgetServicesScreenOffIfNeeded(Context context,
                                                            Settings settings) {
        int widgetInstances = WidgetCameraProvider
                .getProviderInstances(context);
        // Also runs when no widget is left but the widget service is still enabled, so the
        // interval below is applied then too.
        if (widgetInstances > 0
                || BackgroundService.isWidgetServiceEnabled()) {
            long millis;

            // The setting is in seconds and is never used below SCREEN_OFF_FREQ_MILLIS: a setting
            // of 5 gives 5000 ms, which is raised to that floor if the floor is larger.
            millis = settings.getWidgetCellularFreq() * 1000;
            BackgroundService
                    .setWidgetServicesEnabled(
                            context,
                            true,
                            millis < BackgroundService.SCREEN_OFF_FREQ_MILLIS ?
                                    BackgroundService.SCREEN_OFF_FREQ_MILLIS :
                                    millis);
        }

        return widgetInstances;
    }

    public static void autostartGui(Context context, Settings settings) {

        // Leaves the UI alone when an app activity is already registered with the background
        // service.
        if (!BackgroundService.isAppActivitySet()) {

            // Screen-on calls pass null, so settings are read fresh from the shared preferences
            // here.
            if (settings == null) {
                settings = Settings
                        .createFromSharedPreferences(context
                                .getSharedPreferences("SharedPrefs",
                                        0));
            }

            if (settings.getAutostartGui()) {

                if (settings.getRecordMode()) {
                    // Makes the record view open in matrix view on its next launch when record
                    // mode is on.
                    RecordViewActivity.g_bNextLaunchShowMatrixView = true;
                }
                Intent i = new Intent(context, WebCamViewerActivity.class);
                i.setAction(Intent.ACTION_MAIN);
                // NEW_TASK is needed because the activity is started from a receiver context, not
                // from an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }

        // state becomes autostarted either way
        g_autostartState = AUTOSTART_STATE.AUTOSTARTED;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();

            // Treats the standard boot broadcast and two quick-boot variants alike.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                    || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                    || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)) {

                BackgroundService.debugNotification(context,
                        "OnOffReceiver", "poweron");
                Log.i(Settings.TAG, "*** attach on/off");

                Settings settings = Settings.createFromSharedPreferences(context
                        .getSharedPreferences("SharedPrefs", 0));

                // sdcard may not be ready right after boot
                BackgroundRecord.setWaitForSdcardToReady(true);

                if (settings.getRecordMode()) {

                    // The nativeCrashRestart extra, false when absent, is passed on as the restart
                    // flag for record mode.
                    boolean isRestart = intent.getBooleanExtra(
                            "nativeCrashRestart", false);
                    RecordService.actionStartService(context
                            .getApplicationContext(), isRestart);

                }
                if (settings.getBackgroundAudioMode() == 1) {

                    AudioService
                            .actionStartService(context.getApplicationContext());
                }

                // for widgets configured, start the service and kick it
                if (WidgetCameraProvider.getProviderInstances(context
                        .getApplicationContext()) > 0) {
                    BackgroundService
                            .actionStartService(context.getApplicationContext());

                    BackgroundService.setWidgetServicesEnabled(
                            context.getApplicationContext(), true, null);

                    // update now if the next widget update is due
                    if (BackgroundService.getLastWidgetFreqMillis() < System
                            .currentTimeMillis()
                            - WidgetCameraProvider.g_lLastOnUpdate) {
                        // Due means the time since WidgetCameraProvider.g_lLastOnUpdate exceeds
                        // the last widget interval: with a 60000 ms interval and the last update
                        // 90000 ms ago, it updates now.
                        BackgroundService.actionUpdateNow(
                                context.getApplicationContext(), -1, true);
                    }
                }

                // If the screen is off or locked at boot, the GUI launch is deferred to the next
                // screen-on broadcast.
                if (isScreenOnAndUnlocked(context)) {
                    autostartGui(context, settings);
                } else {
                    // now wait for screen on to start the gui
                    g_autostartState = AUTOSTART_STATE.WAITING_FOR_SCREEN_ON;
                }

            } else if ("com.obmetra.ipcam.UPLOAD_NOW".equals(action)) {
                BackgroundService.debugNotification(context,
                        "OnOffReceiver", "update_now");

                // skip the update if the activity is open, unless recording
                // or background audio is running
                if (!BackgroundService.isAppActivitySet()
                        || BackgroundRecord.getSingleton().isRunning()
                        || BackgroundAudio.getSingleton().isRunning()) {

                    BackgroundService.actionUpdateNow(
                            context.getApplicationContext(), -1, true);
                }

            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                BackgroundService.debugNotification(context,
                        "OnOffReceiver", "screen on");
                Log.i(Settings.TAG, "*** screen on");
                // Stores the screen state directly, so isScreenOnAndUnlocked doesn't need to query
                // the power manager.
                g_iScreenIsOn = 1;

                // for widgets, send update
                if (WidgetCameraProvider.getProviderInstances(context
                        .getApplicationContext()) > 0) {
                    BackgroundService.setWidgetServicesEnabled(context
                            .getApplicationContext(), true, null);

                    // update now if the next widget update is due
                    if (BackgroundService.getLastWidgetFreqMillis() < System
                            .currentTimeMillis()
                            - WidgetCameraProvider.g_lLastOnUpdate) {
                        BackgroundService.actionUpdateNow(
                                context.getApplicationContext(), -1, true);
                    }

                }

                // AUTOSTARTED also qualifies, so every screen-on after boot calls autostartGui
                // again, which opens the activity if autostart is enabled and none is registered;
                // before boot is seen, nothing launches.
                if (g_autostartState == AUTOSTART_STATE.WAITING_FOR_SCREEN_ON
                        || g_autostartState == AUTOSTART_STATE.AUTOSTARTED) {
                    autostartGui(context, null);
                }

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                BackgroundService.debugNotification(context,
                        "OnOffReceiver", "screen off");

                Log.i(Settings.TAG, "*** screen off");
                g_iScreenIsOn = 0;
                // Clears the keyguard cache so the next check queries the keyguard again.
                g_iLockScreenOn = -1;

                Settings settings = Settings.createFromSharedPreferences(context
                        .getSharedPreferences("SharedPrefs", 0));

                enableWidgetServicesScreenOffIfNeeded(
                        context.getApplicationContext(), settings);

                WebCamViewerActivity.g_lLastLockCode = 0;

                // close activities right away if an app password is set
                if (!StringUtils.isEmpty(settings.getAppPassword())) {
                    BaseActivity.closeAllActivities(context);
                }
            }

        } catch (Exception e) {
            Log.e(Settings.TAG, "onReceive exceptioned", e);
        }

    }

    boolean isServiceStoppable(Settings settings, int providerWidgetInstances) {
        // True only when no activity is registered, no widget instances exist, widget services are
        // off, record mode is off and background audio is idle.
        return !BackgroundService.isAppActivitySet()
                && providerWidgetInstances == 0
                && !BackgroundService.isWidgetServiceEnabled()
                && !settings.getRecordMode()
                && !BackgroundAudio.getSingleton().isRunning();
    }

}
