/*
 * Tests GalleryViewActivity over two cameras added through UiSteps.addCamera. The first test
 * fetches both cameras' frames from one CameraStandIn and checks each grid item's name and that
 * its image is no longer the loading bitmap. It then taps item 1 and expects ImageViewActivity to
 * start and position 1 to be saved in the "SharedPrefs" preferences. The second test selects
 * cameras by name and by row id through the activity's handler, and then through a
 * KEY_SELECT_CAMERA_ROW_ID intent extra. The third test checks that such a shortcut starts
 * ImageViewActivity once and not again after recreate().
 */
package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetra.standin.CameraStandIn;
import com.obmetra.webcamdrivers.LastBitmapCache;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The gallery shows the frames of two stand-in cameras, and a tap opens one in the live view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryViewTest {
	/**
	 * The leading space is part of the value; MatrixViewTest reuses this constant, and
	 * PlaybackTest writes the same text as a row type.
	 */
	static final String GENERIC_URL = " Generic URL (e.g. http://x.com/image.jpg)";
	final CameraStandIn _standIn = new CameraStandIn();

	@After
	public void stop() {
		_standIn.stop();
	}

	@Test
	public void showsBothCamerasAndOpensOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int iPort = _standIn.start(0);
		// Both cameras use the same server and path, so both cells fetch from one port.
		UiSteps.addCamera("Cam A", GENERIC_URL, "http://127.0.0.1:" + iPort + "/image.jpg", true);
		UiSteps.addCamera("Cam B", GENERIC_URL, "http://127.0.0.1:" + iPort + "/image.jpg", true);

		ActivityController<GalleryViewActivity> controller = Robolectric.buildActivity(GalleryViewActivity.class).setup();
		GalleryViewActivity a = controller.get();
		final GridView grid = (GridView)a.findViewById(R.id.gallery);
		// The adapter count is checked right after setup, before any frame has arrived.
		assertEquals(2, grid.getAdapter().getCount());
		// The _frames slots fill as fetches finish, so the item checks below only start once both
		// slots are set.
		UiSteps.waitFor(() -> a._frames[0] != null && a._frames[1] != null, 20000);
		for (int ii = 0; ii < 2; ii++) {
			// Passing null as convertView makes the adapter build a new item view, so each check
			// reads the adapter's current data.
			View item = grid.getAdapter().getView(ii, null, grid);
			assertEquals(ii == 0 ? "Cam A" : "Cam B", ((TextView)item.findViewById(R.id.name)).getText().toString());
			BitmapDrawable frame = (BitmapDrawable)((ImageView)item.findViewById(R.id.image)).getDrawable();
			// assertNotSame compares references, so the check fails only while the item still
			// shows the very loading bitmap object.
			assertNotSame(LastBitmapCache.getBitmapLoading(a.getResources()), frame.getBitmap());
		}

		// The view, position and id passed are all those of item 1, Cam B.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), next.getComponent().getClassName());
		// The tap must have stored 1 as the last position, read back through Settings from the
		// "SharedPrefs" preferences in mode 0.
		assertEquals(1, Settings.createFromSharedPreferences(app.getSharedPreferences("SharedPrefs", 0)).getLastPosition());
		// The activity is taken through pause, stop and destroy before @After stops the server.
		controller.pause().stop().destroy();
	}

	/** The web server's select-camera message names the camera by row id (boxed) or by name; a shortcut by row id. */
	@Test
	public void selectCameraMessageByIdOrName() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// No server is started here; this test needs only the rows and their order.
		UiSteps.addCamera("Cam A", GENERIC_URL, "http://127.0.0.1:1/snapshot.jpg", true);
		UiSteps.addCamera("Cam B", GENERIC_URL, "http://127.0.0.1:1/snapshot.jpg", true);
		ActivityController<GalleryViewActivity> controller = Robolectric.buildActivity(GalleryViewActivity.class).setup();
		GalleryViewActivity a = controller.get();
		// A name with -1 as the row id selects by name, so "Cam B" must give position 1.
		CommonHandler.CommonHandlerUtils.sendGallerySelectCamera(a.getHandler(), "Cam B", -1);
		// Messages sent to the handler are posted to the main looper, and idle() runs them before
		// the position is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Settings.createFromSharedPreferences(app.getSharedPreferences("SharedPrefs", 0)).getLastPosition());
		// A null name with the first camera's row id selects by id, giving position 0.
		CommonHandler.CommonHandlerUtils.sendGallerySelectCamera(a.getHandler(), null, a._cameras.get(0)._id);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Settings.createFromSharedPreferences(app.getSharedPreferences("SharedPrefs", 0)).getLastPosition());
		assertEquals(ImageViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();

		// A camera shortcut (selectCameraRowId) opens its camera at once.
		Intent intent = new Intent(app, GalleryViewActivity.class).putExtra(WebCamViewerActivity.KEY_SELECT_CAMERA_ROW_ID, (long)a._cameras.get(1)._id);
		// Only create() is run, so the selection must already happen while the activity is being
		// created.
		Robolectric.buildActivity(GalleryViewActivity.class, intent).create();
		assertEquals(1, Settings.createFromSharedPreferences(app.getSharedPreferences("SharedPrefs", 0)).getLastPosition());
	}

	/** A camera shortcut opens its camera once; turning the screen afterwards does not open it again. */
	@Test
	public void shortcutCameraNotReopenedOnRotation() {
		Application app = RuntimeEnvironment.getApplication();
		UiSteps.addCamera("Cam A", GENERIC_URL, "http://127.0.0.1:1/snapshot.jpg", true);
		// addCamera returns the new row's id, used here as the shortcut's target.
		int id = UiSteps.addCamera("Cam B", GENERIC_URL, "http://127.0.0.1:1/snapshot.jpg", true);
		Intent intent = new Intent(app, GalleryViewActivity.class).putExtra(WebCamViewerActivity.KEY_SELECT_CAMERA_ROW_ID, (long)id);
		ActivityController<GalleryViewActivity> controller = Robolectric.buildActivity(GalleryViewActivity.class, intent).setup();
		// getNextStartedActivity removes the intent it returns, so this check also clears the
		// queue for the check after recreate().
		assertEquals(ImageViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		controller.recreate();
		// recreate() destroys the activity and creates it again from its saved state with the same
		// intent; a null here means no second ImageViewActivity was started.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		controller.pause().stop().destroy();
	}
}
