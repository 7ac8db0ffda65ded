/*
 * Tests the background-audio screen against a camera row that points at a local HTTP server.
 * Before an upgrade, the toggle only shows a toast. After one, it sends a start intent, stores
 * audio mode 1, and the service built from that intent runs BackgroundAudio until the video
 * connects and a frame is cached. A second click sends the stop intent, the service stops itself
 * and the mode returns to 0. The other test checks that status updates still reach a screen opened
 * on top of itself.
 */
package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.obmetra.ipcamviewer.background.AudioService;
import com.obmetra.ipcamviewer.background.AudioStatus;
import com.obmetra.ipcamviewer.background.BackgroundAudio;
import com.obmetra.recreation.TestUpgrade;
import com.obmetra.standin.CameraStandIn;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoscamFiSeries;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The background-audio screen starts AudioService only once upgraded; the service runs
 * BackgroundAudio against a stand-in camera (frames arrive; the stand-in serves no audio), and the
 * screen's second click stops both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundAudioTest extends UiSteps {
	/**
	 * Serves HTTP on the port returned by start(0).
	 */
	final CameraStandIn _standIn = new CameraStandIn();
	/**
	 * Kept in a field so tearDown can end the screen even when an assertion fails first.
	 */
	ActivityController<BackgroundAudioViewActivity> _controller;

	@After
	public void tearDown() {
		// BackgroundAudio is a singleton that outlives each test, so it is stopped whatever the
		// result.
		BackgroundAudio.getSingleton().stopAudio();
		if (_controller != null)
			_controller.pause().stop().destroy();
		_standIn.stop();
	}

	@Test
	public void startsAndStopsAudioServiceFromItsScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The camera is written straight into the database so the screen finds it on setup.
		CameraRow row = new CameraRow();
		row.name = "Cam A";
		row.type = CameraFoscamFiSeries.CAMERA_FOSCAM_FI8918W;
		row.url = "http://127.0.0.1:" + _standIn.start(0);
		WebCamCamerasDb db = new WebCamCamerasDb(app);
		db.open();
		db.createRow(row);
		db.close();

		_controller = Robolectric.buildActivity(BackgroundAudioViewActivity.class).setup();
		BackgroundAudioViewActivity a = _controller.get();
		Button toggle = (Button) a.findViewById(R.id.btn_toogle_on_off);
		// No service start is recorded, the upgrade toast is shown, and the button stays enabled.
		toggle.performClick(); // not upgraded: nothing starts, the button can be pressed again
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(a.getString(R.string.determine_type_upgrade), ShadowToast.getTextOfLatestToast());
		assertTrue(toggle.isEnabled());

		TestUpgrade.markUpgraded(app);
		toggle.performClick();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AudioService.ACTION_START_SERVICE, start.getAction());
		assertEquals(AudioService.class.getName(), start.getComponent().getClassName());
		// Mode 1 is stored in the "SharedPrefs" preferences when the start is requested.
		assertEquals(1, Settings.createFromSharedPreferences(app.getSharedPreferences("SharedPrefs", 0)).getBackgroundAudioMode());
		// Robolectric only records started services, so the service is built with the captured
		// intent and given start id 1.
		ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1);
		assertTrue(BackgroundAudio.getSingleton().isRunning());
		// Polls for up to 15 seconds; on failure the assertion message carries the current status
		// text.
		long lEnd = System.currentTimeMillis() + 15000;
		while (!AudioStatus.getSingleton().getVideoConnection() && System.currentTimeMillis() < lEnd)
			Thread.sleep(50);
		assertTrue(AudioStatus.getSingleton().getStatus(), AudioStatus.getSingleton().getVideoConnection());
		// Idling the main looper applies the posted UI updates, including the button text checked
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LastBitmapCache.getLastBitmap(AudioStatus.getSingleton().getUrlRoot()) != null);
		assertEquals(a.getString(R.string.background_audio_stop), toggle.getText().toString());
		assertTrue(toggle.isEnabled());

		toggle.performClick();
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(AudioService.ACTION_STOP_SERVICE, stop.getAction());
		// The stop intent goes to the same service instance with start id 2.
		service.withIntent(stop).startCommand(0, 2);
		assertFalse(BackgroundAudio.getSingleton().isRunning());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals(0, Settings.createFromSharedPreferences(app.getSharedPreferences("SharedPrefs", 0)).getBackgroundAudioMode());
	}

	@Test
	public void statusReachesTheScreenOpenedAgainOnTopOfItself() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		addCamera("Cam A", CameraFoscamFiSeries.CAMERA_FOSCAM_FI8918W, "http://127.0.0.1:" + _standIn.start(0), true);

		// the screen is opened again while it shows: the new one starts before the old one stops
		ActivityController<BackgroundAudioViewActivity> first = Robolectric.buildActivity(BackgroundAudioViewActivity.class).setup();
		first.pause();
		_controller = Robolectric.buildActivity(BackgroundAudioViewActivity.class, BackgroundAudioViewActivity.createIntent(app)).setup();
		first.stop().destroy();

		// Set after the old screen is destroyed; the text must still reach the newer screen once
		// the looper runs.
		AudioStatus.getSingleton().setStatus("Connecting to camera...", false);
		shadowOf(Looper.getMainLooper()).idle();
		TextView status = (TextView) _controller.get().findViewById(R.id.text_status);
		assertEquals("Connecting to camera...", status.getText().toString());
	}
}
