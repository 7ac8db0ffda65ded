/*
 * Checks ImageViewActivity with one Axis camera served by a CameraStandIn. The test waits for the
 * image view to hold a real frame instead of the loading bitmap, then presses the left button with
 * a touch-down event. It passes once the server has received the Axis pan-left command. The
 * activity is closed through its lifecycle before @After stops the server.
 */
package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obmetra.standin.CameraStandIn;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The live view shows a frame fetched from the stand-in camera, and its pan button moves the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest extends UiSteps {
	final CameraStandIn _standIn = new CameraStandIn();

	@After
	public void stop() {
		_standIn.stop();
	}

	@Test
	public void showsFramesAndPansCamera() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The Axis row's url is only scheme, host and the port returned by start(0).
		addCamera("Cam A", CameraAxis.CAMERA_AXIS_IP_CAM, "http://127.0.0.1:" + _standIn.start(0), true);
		// No intent is given, so the activity opens with its default camera, here the only one
		// added.
		ActivityController<ImageViewActivity> controller = Robolectric.buildActivity(ImageViewActivity.class).setup();
		final ImageView iv = (ImageView)controller.get().findViewById(R.id.imageView);
		// The frame counts as shown only once the drawable is a BitmapDrawable whose bitmap is not
		// the same object as the loading bitmap.
		waitFor(() -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)iv.getDrawable()).getBitmap() != com.obmetra.webcamdrivers.LastBitmapCache.getBitmapLoading(app.getResources()), 20000);
		assertTrue(((BitmapDrawable)iv.getDrawable()).getBitmap().getWidth() > 0);
		View left = controller.get().findViewById(R.id.left);
		// Only ACTION_DOWN is sent, at point (0, 0) with zero times and no meta state; the pan
		// request must follow from the press alone.
		left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// getCommands() holds the requests the server received, and the wait needs the exact
		// pan-left path and query among them.
		waitFor(() -> _standIn.getCommands().contains("/axis-cgi/com/ptz.cgi?move=left"), 20000);
		controller.pause().stop().destroy();
	}
}
