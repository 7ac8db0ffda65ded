/*
 * Loads a frame from the local server into ImageViewActivity and uses the snapshot dialog twice.
 * The default choice inserts an image through MediaStore, and the bytes written are caught in a
 * registered stream and checked as JPEG. Choosing record mode stores it in the saved settings,
 * starts RecordHelpActivity and finishes the viewer.
 */
package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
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

import java.io.ByteArrayOutputStream;

/** The snapshot button's dialog saves the frame as a JPEG (through MediaStore on SDK 35); choosing record mode saves it and opens the record help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapshotTest extends UiSteps {
	final CameraStandIn _standIn = new CameraStandIn();

	@After
	public void stop() {
		_standIn.stop();
	}

	@Test
	public void snapshotLandsAsJpegAndRecordModeEnters() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UiSteps.addCamera("Cam A", GalleryViewTest.GENERIC_URL, "http://127.0.0.1:" + _standIn.start(0) + "/image.jpg", true);
		ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class).setup().get();
		final ImageView iv = (ImageView)a.findViewById(R.id.imageView);
		// Waits, up to 20 seconds, for a bitmap other than the loading placeholder, so the
		// snapshot has a real frame to save.
		waitFor(() -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable)iv.getDrawable()).getBitmap() != LastBitmapCache.getBitmapLoading(app.getResources()), 20000);
		// The first MediaStore insert gives .../images/media/1; Robolectric hands out this stream for it.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), jpeg);
		click(a, R.id.snapshot);
		// The snapshot choice is the one preselected.
		assertTrue(((RadioButton)dialog().findViewById(R.id.radio_snapshot)).isChecked());
		pressOk();
		byte[] bytes = jpeg.toByteArray();
		// Every JPEG starts with the start-of-image bytes FF D8, and more than 100 bytes rules out
		// a nearly empty write.
		assertTrue(bytes.length > 100 && bytes[0] == (byte)0xFF && bytes[1] == (byte)0xD8);
		// The first insert recorded by the content resolver carries the JPEG MIME type.
		assertEquals("image/jpeg", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
		click(a, R.id.snapshot);
		((RadioButton)dialog().findViewById(R.id.radio_record_mode)).setChecked(true);
		pressOk();
		// Record mode is read back from the saved preferences, not from the activity.
		assertTrue(Settings.createFromSharedPreferences(app.getSharedPreferences("SharedPrefs", 0)).getRecordMode());
		assertEquals(RecordHelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
