package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.obmetra.standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** J10: the live view shows a frame fetched from the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J10LiveViewTest extends UiSteps {
	final CameraStandIn _standIn = new CameraStandIn();

	@After
	public void stop() {
		_standIn.stop();
	}

	@Test
	public void showsFrameFromCamera() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		J9GalleryViewTest.addCamera(app, "Cam A", _standIn.start(0));
		ActivityController<ImageViewActivity> controller = Robolectric.buildActivity(ImageViewActivity.class).setup();
		final ImageView iv = (ImageView)controller.get().findViewById(R.id.imageView);
		waitFor(() -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)iv.getDrawable()).getBitmap() != com.obmetra.webcamdrivers.LastBitmapCache.getBitmapLoading(app.getResources()), 20000);
		assertTrue(((BitmapDrawable)iv.getDrawable()).getBitmap().getWidth() > 0);
		controller.pause().stop().destroy();
	}
}
