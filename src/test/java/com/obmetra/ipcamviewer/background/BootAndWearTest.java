package com.obmetra.ipcamviewer.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.obmetra.ipcamviewer.NativeCrashRestart;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.ipcamviewer.UiSteps;
import com.obmetra.ipcamviewer.WebCamViewerActivity;
import com.obmetra.ipcamviewer.wear.WearBroadcastReceiver;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.libffmpeg.NativeLibListener;
import com.obmetra.standin.CameraStandIn;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoscamFiSeries;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The boot broadcast with record mode on starts RecordService, with autostart on it opens the
 * app; a native crash schedules the boot broadcast again; a wear camera-list request (an ordered
 * broadcast) returns the enabled cameras with their relay and preset support; a wear relay request
 * switches a Foscam camera's relay and reports success.
 */
@RunWith(RobolectricTestRunner.class)
public class BootAndWearTest extends UiSteps {
	final CameraStandIn _standIn = new CameraStandIn();

	@After
	public void stop() {
		_standIn.stop();
	}

	static CameraRow addCamera(Application app, String strName, String strType, boolean bEnabled) {
		CameraRow row = new CameraRow();
		row.name = strName;
		row.type = strType;
		row.url = "http://127.0.0.1:8081";
		row.enabled = String.valueOf(bEnabled);
		WebCamCamerasDb db = new WebCamCamerasDb(app);
		db.open();
		db.createRow(row);
		db.close();
		return row;
	}

	@Test
	public void bootStartsRecordServiceAndWearGetsTheCameraList() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("SharedPrefs", 0);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		settings.setRecordMode(true);
		settings.saveToSharedPreferences(prefs);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(RecordService.class.getName(), service.getComponent().getClassName());
		assertEquals(RecordService.ACTION_START_SERVICE, service.getAction());
		assertFalse(service.getBooleanExtra("nativeCrashRestart", true));

		CameraRow generic = addCamera(app, "Cam A", " Generic URL (e.g. http://x.com/image.jpg)", true);
		CameraRow foscam = addCamera(app, "Cam B", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8918W, true);
		addCamera(app, "Cam C", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8918W, false);
		BroadcastReceiver wear = null;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.getBroadcastReceiver() instanceof WearBroadcastReceiver)
				wear = w.getBroadcastReceiver();
		app.sendOrderedBroadcast(new Intent(app.getPackageName() + ".ipc_wear_proxy.GET_CAMERA_LIST"), null);
		shadowOf(Looper.getMainLooper()).idle();
		// Android hands these extras on to the asking app's result receiver (Robolectric skips that
		// receiver once a receiver aborts), so they are read where the wear receiver left them.
		Bundle[] result = { wear.getResultExtras(false) };
		assertEquals(1, result[0].getInt("Result"));
		assertEquals("{" + generic._id + "," + EncodingUtils.encodeVar2("Cam A") + ",0,0}, {"
				+ foscam._id + "," + EncodingUtils.encodeVar2("Cam B") + ",1,1}, ", result[0].getString("cameraList"));
	}

	@Test
	public void bootWithAutostartOpensTheApp() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("SharedPrefs", 0);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		settings.setAutostartGui(true);
		settings.saveToSharedPreferences(prefs);
		BackgroundService.g_appActivity = null; // at boot no screen of the app is open

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(WebCamViewerActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void nativeCrashSchedulesTheBootBroadcast() {
		Application app = RuntimeEnvironment.getApplication();
		// as the start's one-time init wires it; the native library reports its crash through the listener
		NativeCrashRestart.setup(app);
		NativeLibListener.notifyNativeLibCrashed("ffmpeg");

		ShadowPendingIntent pi = shadowOf(shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation);
		assertTrue(pi.isBroadcast());
		assertEquals(OnOffReceiver.class.getName(), pi.getSavedIntent().getComponent().getClassName());
		assertEquals(Intent.ACTION_BOOT_COMPLETED, pi.getSavedIntent().getAction());
		assertTrue(pi.getSavedIntent().getBooleanExtra("nativeCrashRestart", false));
	}

	@Test
	public void wearSwitchesAFoscamRelay() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int id = addCamera("Cam D", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8918W, "http://127.0.0.1:" + _standIn.start(0), true);
		BroadcastReceiver wear = null;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.getBroadcastReceiver() instanceof WearBroadcastReceiver)
				wear = w.getBroadcastReceiver();
		// the watch shows the camera's frame, then switches its relay on
		app.sendOrderedBroadcast(new Intent(app.getPackageName() + ".ipc_wear_proxy.GET_BITMAP").putExtra("cameraId", id), null);
		shadowOf(Looper.getMainLooper()).idle();
		app.sendOrderedBroadcast(new Intent(app.getPackageName() + ".ipc_wear_proxy.SET_RELAY").putExtra("cameraId", id).putExtra("relayValue", true), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wear.getResultExtras(false).getBoolean("relayResult"));
		assertTrue(_standIn.getCommands().toString().contains("/decoder_control.cgi?command=95")); // this model's relay is inverted
	}
}
