package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.obmetra.standin.CameraStandIn;
import com.obmetra.webcamdrivers.LastBitmapCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J12: the snapshot button's dialog, choosing record mode, saves it and opens the record help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J12SnapshotTest extends UiSteps {
	final CameraStandIn _standIn = new CameraStandIn();

	@After
	public void stop() {
		_standIn.stop();
	}

	@Test
	public void snapshotDialogEntersRecordMode() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		J9GalleryViewTest.addCamera(app, "Cam A", _standIn.start(0));
		ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class).setup().get();
		final ImageView iv = (ImageView)a.findViewById(R.id.imageView);
		waitFor(() -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)iv.getDrawable()).getBitmap() != LastBitmapCache.getBitmapLoading(app.getResources()), 20000);
		click(a, R.id.snapshot);
		((RadioButton)dialog().findViewById(R.id.radio_record_mode)).setChecked(true);
		pressOk();
		assertTrue(Settings.createFromSharedPreferences(app.getSharedPreferences("SharedPrefs", 0)).getRecordMode());
		assertEquals(RecordHelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
