package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obmetra.ipcamviewer.background.BackgroundRecord;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbCache;

import org.junit.Before;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Steps a user takes on the app's screens, for the tests and the start command. */
public class UiSteps {
	/** Each test starts as a fresh process would: no cached settings or camera rows. */
	@Before
	public void freshProcess() {
		Settings.g_lastSettings = null;
		WebCamCamerasDbCache.clearCache();
		NativeCrashRestart.g_bSetupCalled = false;
		WebCamViewerActivity.g_lastRun = null;
	}

	/**
	 * Stops record mode and waits for its thread's end: that end interrupts every thread that used
	 * WebCamUtils, this main thread too, and the interrupt must not reach a later test's sleep.
	 */
	public static void stopRecordMode() {
		BackgroundRecord.getSingleton().stopRecordMode();
		long lEnd = System.currentTimeMillis() + 10000;
		for (Thread t : Thread.getAllStackTraces().keySet())
			while (t.getClass().getName().endsWith("BackgroundRecord$RecordThread") && t.isAlive() && System.currentTimeMillis() < lEnd)
				try {
					t.join(100);
				} catch (InterruptedException e) {
					// the record thread's end
				}
		Thread.interrupted();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The launcher intent, resolved through the manifest as Android does. */
	public static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
		ResolveInfo ri = context().getPackageManager().resolveActivity(intent, 0);
		assertTrue("no launcher activity in the manifest", ri != null);
		return intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
	}

	/** The storage permission the start asks for, as granted by the user. */
	public static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	public static void waitFor(Callable<Boolean> condition, long lMillis) throws Exception {
		long lEnd = System.currentTimeMillis() + lMillis;
		while (true) {
			idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > lEnd)
				fail("timed out");
			Thread.sleep(50);
		}
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the entry strText in the list of the latest dialog (a question's list or a menu's items). */
	public static void pick(String strText) {
		ListView lv = (ListView)dialog().findViewById(android.R.id.list);
		if (lv == null)
			lv = dialog().getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			if (strText.equals(lv.getItemAtPosition(i))) {
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no entry " + strText);
	}

	/** Types strText into the latest question dialog and presses OK. */
	public static void answer(String strText) {
		AlertDialog dlg = dialog();
		EditText et = (EditText)dlg.findViewById(R.id.input);
		if (et == null || !et.isShown())
			et = (EditText)dlg.findViewById(R.id.password);
		et.setText(strText);
		pressOk();
	}

	public static void pressOk() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	public static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		v.performClick();
		idle();
	}

	/** The activity that the given one started, built and shown as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> clz) {
		return Robolectric.buildActivity(clz, started(from, clz)).setup().get();
	}

	/** The intent with which the given activity started the next one. */
	public static Intent started(Activity from, Class<? extends Activity> clz) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("nothing started", intent != null);
		assertEquals(clz.getName(), intent.getComponent().getClassName());
		return intent;
	}

	public static int addCamera(String strName, String strType, String strUrl, boolean bEnabled) {
		CameraRow row = new CameraRow();
		row.name = strName;
		row.type = strType;
		row.url = strUrl;
		row.enabled = Boolean.toString(bEnabled);
		WebCamCamerasDb db = new WebCamCamerasDb(context());
		db.open();
		row.ordinal = db.getMaxOrdinal() + 1;
		int id = (int)db.createRow(row);
		db.close();
		return id;
	}

	public static CameraRow camera(long id) {
		WebCamCamerasDb db = new WebCamCamerasDb(context());
		db.open();
		CameraRow row = db.fetchRow(id);
		db.close();
		return row;
	}
}
