/*
 * Runs record mode end to end under Robolectric. Cameras are written into the camera database with
 * URLs pointing at the port `_standIn` serves on. The record path is redirected into the app's
 * files folder, with free space registered for it. RecordViewActivity's on/off button then starts
 * RecordService, which each test creates and starts by hand, because Robolectric only records a
 * started service's intent. Progress is judged by counting frame files on disk with the recorder's
 * own folder naming, polled through waitFor until enough appear.
 */
package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obmetra.ipcamviewer.background.BackgroundRecord;
import com.obmetra.ipcamviewer.background.RecordService;
import com.obmetra.recreation.TestUpgrade;
import com.obmetra.standin.CameraStandIn;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Record mode starts only once upgraded; over two stand-in cameras it writes dated frames, and
 * motion-only recording keeps frames only while the picture changes. The launcher start reopens the
 * record view while recording; a saved record mode records nothing without the upgrade.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordModeTest extends UiSteps {
	/**
	 * One server per test instance; each test calls start(0) and builds camera URLs from the port
	 * it returns.
	 */
	final CameraStandIn _standIn = new CameraStandIn();

	/**
	 * JUnit runs this after every test, failed ones included, so a recording started in one test
	 * is stopped before the next begins.
	 */
	@After
	public void stopRecording() {
		stopRecordMode();
		_standIn.stop();
	}

	/**
	 * Inserts a camera through a freshly opened database and closes it again, so the recorder and
	 * the screens that read the table later see the row.
	 */
	static CameraRow addCamera(Application app, String strName, int iPort, long lOptions) {
		CameraRow row = new CameraRow();
		row.name = strName;
		row.type = " Generic URL (e.g. http://x.com/image.jpg)";
		row.url = "http://127.0.0.1:" + iPort + "/videostream.cgi";
		// ORed in, so any bits the new row already carries stay set; passing 0 adds no options.
		row.bitOptions |= lOptions;
		WebCamCamerasDb db = new WebCamCamerasDb(app);
		db.open();
		db.createRow(row);
		db.close();
		return row;
	}

	/** Frames kept for a camera: committed JPEGs under root/date/hour_minute/camera. */
	static int countFrames(File root, CameraRow row) {
		// Looks only under today's date folder, named through BackgroundRecord so it matches what
		// the recorder writes, then in every hour_minute folder under it for this camera's folder.
		int iCount = 0;
		String strDate = BackgroundRecord.formatImageDir1DateFormat(Calendar.getInstance().getTime());
		// listFiles gives null while the date folder does not exist yet, so the loop below runs
		// zero times and the count is 0.
		File[] hours = new File(root, strDate).listFiles();
		for (int i = 0; hours != null && i < hours.length; i++) {
			String[] names = new File(hours[i], BackgroundRecord.createDirNameForCameraRow(row)).list();
			// Only names ending in .jpg that start with a digit are counted, so a name such as
			// x.jpg is not counted.
			for (int j = 0; names != null && j < names.length; j++)
				if (names[j].endsWith(".jpg") && Character.isDigit(names[j].charAt(0)))
					iCount++;
		}
		return iCount;
	}

	@Test
	public void recordsDatedFramesAndMotionOnlyKeepsChangedFrames() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int iPort = _standIn.start(0);
		final File root = new File(app.getFilesDir(), "rec");
		// Clearing the cached singleton makes getSingleton build settings for this test's
		// application, and the path set on that instance is the one the recorder will read.
		RecordSettings.g_singleton = null;
		RecordSettings.getSingleton(app)._strRecordPath = root.getPath();
		// Robolectric's registerStats takes the total, free and available block counts, so StatFs
		// queries on the record folder report these counts.
		ShadowStatFs.registerStats(root, 1000000, 900000, 900000); // the device's free space: 3.4 GB
		final CameraRow camAll = addCamera(app, "Cam A", iPort, 0);
		final CameraRow camMotion = addCamera(app, "Cam B", iPort, PerCameraBitOptions.setMotionSensitivityInt(2097152L, 4)); // record only motion, highest sensitivity
		// With a still picture, the motion-only camera must keep no frames until this is switched
		// off below.
		_standIn.setStill(true);

		RecordViewActivity a = Robolectric.buildActivity(RecordViewActivity.class).setup().get();
		a.findViewById(R.id.btn_toogle_on_off).performClick(); // not upgraded: record mode stays off
		assertFalse(a._bRecordMode);
		assertNull(shadowOf(app).getNextStartedService());
		// The refusal is shown only as a toast with the upgrade text.
		assertEquals(a.getString(R.string.determine_type_upgrade), ShadowToast.getTextOfLatestToast());

		// Once marked upgraded, the same button both turns record mode on and asks for
		// RecordService.
		TestUpgrade.markUpgraded(app);
		a.findViewById(R.id.btn_toogle_on_off).performClick();
		assertTrue(a._bRecordMode);
		Intent svc = shadowOf(app).getNextStartedService();
		assertEquals(RecordService.class.getName(), svc.getComponent().getClassName());
		// Building the service with the captured intent and calling startCommand runs onCreate and
		// onStartCommand, which Robolectric does not do on its own.
		Robolectric.buildService(RecordService.class, svc).create().startCommand(0, 1);

		// Eight frames from the camera that records everything show the recorder is running before
		// the motion camera is judged.
		UiSteps.waitFor(() -> countFrames(root, camAll) >= 8, 10000);
		assertEquals(0, countFrames(root, camMotion));
		// Once the picture changes, the motion-only camera must keep at least three frames within
		// ten seconds.
		_standIn.setStill(false);
		UiSteps.waitFor(() -> countFrames(root, camMotion) >= 3, 10000);
	}

	/** Records to a folder of the app's own, on a device with free space. */
	static File recordRoot(Application app) {
		// Same redirection and free-space registration as the first test, shared by the later two.
		File root = new File(app.getFilesDir(), "rec");
		RecordSettings.g_singleton = null;
		RecordSettings.getSingleton(app)._strRecordPath = root.getPath();
		ShadowStatFs.registerStats(root, 1000000, 900000, 900000);
		return root;
	}

	/** The launcher start, past the change log, reaching the record view. */
	static RecordViewActivity launchToRecordView() {
		// Storage is granted first, so the start is not held up by a permission request; OK then
		// passes the change log.
		grantStorage();
		WebCamViewerActivity start = Robolectric.buildActivity(WebCamViewerActivity.class, launcherIntent()).setup().get();
		click(start, R.id.btnOk);
		// next expects the launcher to have handed on to RecordViewActivity rather than to the
		// camera list.
		return next(start, RecordViewActivity.class);
	}

	@Test
	public void launcherStartWhileRecordingOpensTheRecordView() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final File root = recordRoot(app);
		final CameraRow cam = addCamera(app, "Cam A", _standIn.start(0), 0);
		TestUpgrade.markUpgraded(app);
		RecordViewActivity a = Robolectric.buildActivity(RecordViewActivity.class).setup().get();
		a.findViewById(R.id.btn_toogle_on_off).performClick();
		Robolectric.buildService(RecordService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Waits for the first frame, so recording is under way before the launcher start is
		// repeated.
		waitFor(() -> countFrames(root, cam) >= 1, 10000);

		RecordViewActivity view = launchToRecordView();
		assertTrue(view._bRecordMode);
		// The relaunched record view comes up with record mode on and lists the single camera.
		assertEquals(1, view._spinnerCameras.getCount());
		// A count taken now must grow, which shows recording carries on after the relaunch.
		final int iFrames = countFrames(root, cam);
		waitFor(() -> countFrames(root, cam) > iFrames, 10000);
	}

	@Test
	public void savedRecordModeRecordsNothingWhenNotUpgraded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File root = recordRoot(app);
		CameraRow cam = addCamera(app, "Cam A", _standIn.start(0), 0);
		// Record mode is written straight into the saved settings, with no upgrade ever marked.
		SharedPreferences prefs = app.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		settings.setRecordMode(true);
		settings.saveToSharedPreferences(prefs);

		launchToRecordView();
		Robolectric.buildService(RecordService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The service does start the recorder, so zero frames cannot be put down to it never
		// running.
		assertTrue(BackgroundRecord.getSingleton().isRunning());
		// Three seconds of real time give the recorder threads a chance to write; idle then runs
		// whatever they posted to the main looper.
		Thread.sleep(3000);
		idle();
		assertEquals(0, countFrames(root, cam));
	}
}
