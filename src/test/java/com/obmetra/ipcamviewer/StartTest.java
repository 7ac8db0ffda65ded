/*
 * Starts WebCamViewerActivity from the launcher intent with storage granted and follows where it
 * leads. One path passes the change log to an empty camera list. Another meets an app password
 * prompt answered wrongly, which closes the app, or with the wipe phrase, which deletes cameras
 * and goes on. A further path sets the update text before the start. setAppPassword writes the
 * password into the saved settings before the activity is built, so the prompt appears on start.
 */
package com.obmetra.ipcamviewer;

import static com.obmetra.ipcamviewer.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends UiSteps {
	@Test
	public void emptyDatabaseReachesCameraList() {
		grantStorage();
		WebCamViewerActivity start = Robolectric.buildActivity(WebCamViewerActivity.class, launcherIntent()).setup().get();
		// the first start shows the change log; OK goes on
		assertTrue(((android.widget.TextView)start.findViewById(R.id.changeLog)).getText().toString().contains("Recent changes"));
		click(start, R.id.btnOk);
		CamerasActivity list = next(start, CamerasActivity.class);
		// No camera was added, so the list is empty.
		assertEquals(0, list.getListView().getCount());
	}

	@Test
	public void wrongAppPasswordClosesTheApp() {
		grantStorage();
		setAppPassword("secret");
		WebCamViewerActivity start = Robolectric.buildActivity(WebCamViewerActivity.class, launcherIntent()).setup().get();
		answer("guess");
		assertTrue(start.isFinishing());
		// A wrong password finishes the start without opening any other screen.
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void wipePasswordDeletesCamerasAndGoesOn() {
		grantStorage();
		setAppPassword("secret");
		int id = addCamera("Hall", CameraGenericUrlImage.CAMERA_MAKE_MODEL, "http://127.0.0.1/hall.jpg", true);
		WebCamViewerActivity start = Robolectric.buildActivity(WebCamViewerActivity.class, launcherIntent()).setup().get();
		// The wipe phrase removes the camera row and the saved password, then the start goes on to
		// the change log.
		answer("Wipe me now!");
		assertNull(camera(id));
		assertNull(Settings.createFromSharedPreferences(context().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE)).getAppPassword());
		click(start, R.id.btnOk);
		next(start, CamerasActivity.class);
	}

	@Test
	public void noUpdateNoticeGoesOn() {
		grantStorage();
		// Set before the activity is built, so the start sees this text; with it the start still
		// reaches the camera list.
		com.obmetra.recreation.RecreationManager.g_strManualUpdate = "available: 0\r\n";
		WebCamViewerActivity start = Robolectric.buildActivity(WebCamViewerActivity.class, launcherIntent()).setup().get();
		click(start, R.id.btnOk);
		next(start, CamerasActivity.class);
	}

	static void setAppPassword(String strPassword) {
		// Loads the current settings and writes them back with only the password changed, so other
		// saved values are kept.
		SharedPreferences prefs = context().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		settings.setAppPassword(strPassword);
		settings.saveToSharedPreferences(prefs);
	}
}
