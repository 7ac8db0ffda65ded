/*
 * Tests MatrixViewActivity with two Generic URL cameras. The first test fetches both cells' frames
 * from one CameraStandIn and draws the MatrixView once so its cell rectangles exist. It then taps
 * the centre of cell 1 and expects ImageViewActivity to start with position 1 saved. The second
 * test loads the groups "Inside" and "All" from the menu and checks the camera count and whether
 * cell 1 exists. The third test turns on auto-sequence from the menu and advances the main
 * looper's clock to check when _iSequenceCam moves from camera 0 to camera 1.
 */
package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obmetra.DriverCommonUi.MatrixView;
import com.obmetra.standin.CameraStandIn;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The matrix view fetches both stand-in cameras' frames into its cells, and a tap opens one; groups and auto-sequence from its menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatrixViewTest extends UiSteps {
	final CameraStandIn _standIn = new CameraStandIn();

	@After
	public void stop() {
		_standIn.stop();
	}

	@Test
	public void showsBothCamerasAndTapOpensOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int iPort = _standIn.start(0);
		UiSteps.addCamera("Cam A", GalleryViewTest.GENERIC_URL, "http://127.0.0.1:" + iPort + "/image.jpg", true);
		UiSteps.addCamera("Cam B", GalleryViewTest.GENERIC_URL, "http://127.0.0.1:" + iPort + "/image.jpg", true);

		ActivityController<MatrixViewActivity> controller = Robolectric.buildActivity(MatrixViewActivity.class).setup();
		MatrixViewActivity a = controller.get();
		final MatrixView matrix = (MatrixView)a.findViewById(R.id.matrix);
		// The loading bitmap is read once, and the wait compares cell bitmaps with it by
		// reference.
		final Bitmap bmpLoading = LastBitmapCache.getBitmapLoading(a.getResources());
		// Both cells must hold something other than the loading bitmap before the tap, so the tap
		// opens a camera whose frame has arrived.
		UiSteps.waitFor(() -> matrix.getBitmapForCamera(0) != bmpLoading && matrix.getBitmapForCamera(1) != bmpLoading, 20000);
		assertNotSame(bmpLoading, matrix.getBitmapForCamera(1));

		// The screen draws the matrix once, which lays out its cells; then a tap on the second cell.
		matrix.draw(new Canvas(Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888)));
		// A null rect would mean cell 1 was not laid out, which the next assertion reports.
		Rect r = matrix.getCameraRect(1);
		assertNotNull(r);
		long lNow = SystemClock.uptimeMillis();
		// Down and up go to the same point, the cell's centre, 50 ms apart, which forms a short
		// tap.
		matrix.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		matrix.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		// Advancing the main looper one second runs any delayed work the tap posted before the
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), next.getComponent().getClassName());
		// Cell 1 is Cam B, so the saved last position must be 1.
		assertEquals(1, Settings.createFromSharedPreferences(app.getSharedPreferences("SharedPrefs", 0)).getLastPosition());
		controller.pause().stop().destroy();
	}

	/** Menu, Load group: "Inside" leaves its one camera on screen, then "All" brings every camera back. */
	@Test
	public void loadsGroupThenAllFromTheMenu() {
		// Only Cam A exists when "Inside" is saved, so the group holds that one camera; Cam B is
		// added afterwards.
		UiSteps.addCamera("Cam A", GalleryViewTest.GENERIC_URL, "http://127.0.0.1:1/snapshot.jpg", true);
		WebCamCamerasDb db = new WebCamCamerasDb(UiSteps.context());
		db.open();
		WebCamCamerasDbUtils.saveSelectionAsName(db, "Inside");
		db.close();
		UiSteps.addCamera("Cam B", GalleryViewTest.GENERIC_URL, "http://127.0.0.1:1/snapshot.jpg", true);
		ActivityController<MatrixViewActivity> controller = Robolectric.buildActivity(MatrixViewActivity.class).setup();

		loadGroup(controller, "Inside");
		// With "Inside" loaded the activity lists one camera, and cellAfterDraw gives null for a
		// second one.
		assertEquals(1, controller.get()._cameras.size());
		assertNull(cellAfterDraw(controller.get(), 1));
		loadGroup(controller, "All");
		assertEquals(2, controller.get()._cameras.size());
		assertNotNull(cellAfterDraw(controller.get(), 1));
		// Loading "All" is also stored as the last set name.
		assertEquals("All", Settings.createFromSharedPreferences(UiSteps.context().getSharedPreferences("SharedPrefs", 0)).getLastSetName());
		controller.pause().stop().destroy();
	}

	/** Menu, Auto-sequence: turned on and saved, the matrix moves on to the next camera once the rate's time has passed. */
	@Test
	public void autoSequenceTurnedOnFromTheMenu() {
		UiSteps.addCamera("Cam A", GalleryViewTest.GENERIC_URL, "http://127.0.0.1:1/snapshot.jpg", true);
		UiSteps.addCamera("Cam B", GalleryViewTest.GENERIC_URL, "http://127.0.0.1:1/snapshot.jpg", true);
		ActivityController<MatrixViewActivity> controller = Robolectric.buildActivity(MatrixViewActivity.class).setup();
		MatrixViewActivity a = controller.get();

		// pick() then chooses the auto-sequence entry from the menu that the menu button opens.
		click(a, R.id.menu);
		pick(a.getString(R.string.matrix_menu_auto_sequence));
		Settings settings = Settings.createFromSharedPreferences(UiSteps.context().getSharedPreferences("SharedPrefs", 0));
		assertTrue(settings.getMatrixViewAutoSequence());
		// With getAutoSequenceSec() at 10, for example, the clock moves 9 seconds and the matrix
		// must still be on camera 0; one more second must move it to camera 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(settings.getAutoSequenceSec() - 1));
		assertEquals(0, a._iSequenceCam);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, a._iSequenceCam);
		controller.pause().stop().destroy();
	}

	static void loadGroup(ActivityController<MatrixViewActivity> controller, String strGroup) {
		// The menu button opens a menu, then pick() chooses the load entry and the group by their
		// texts.
		click(controller.get(), R.id.menu);
		pick(controller.get().getString(R.string.load_set_action));
		pick(strGroup);
	}

	/** The matrix drawn once, as the screen does, then the cell of camera iCam (null: no such camera). */
	static Rect cellAfterDraw(MatrixViewActivity a, int iCam) {
		// getCameraRect depends on the cell layout that drawing computes, so the view is drawn
		// onto a bitmap of its own size first.
		MatrixView matrix = (MatrixView)a.findViewById(R.id.matrix);
		matrix.draw(new Canvas(Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888)));
		return matrix.getCameraRect(iCam);
	}
}
