package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A span of recorded frames exported as AVI and as GIF, read back frame by frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertToVideoTest {

	/**
	 * Exports with the given format position; returns the bytes that reached the media store, whose
	 * Robolectric stand-in numbers the inserts of a test 1, 2, ...
	 */
	static byte[] export(ConvertToVideoFileActivity a, int iFormat, Uri collection, int iInsert) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(collection, iInsert), out);
		a._spinnerExportFormat.setSelection(iFormat);
		UiSteps.waitFor(() -> a.getExportFormat().ordinal() == iFormat && a._spinnerDuration.getCount() > 0, 10000);
		a.findViewById(R.id.btnExport).performClick();
		UiSteps.waitFor(() -> a._exportThread == null, 10000);
		assertTrue(a._txtStatus.getText().toString(), a._txtStatus.getText().toString().startsWith("Export completed"));
		return out.toByteArray();
	}

	/** Three recorded frames, searched in playback, opened in the export screen. */
	static ConvertToVideoFileActivity openExportOfThreeFrames() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		List<File> frames = PlaybackTest.recordFrames(ctx, new File(ctx.getFilesDir(), "rec"), 3);
		PlaybackTracker tracker = new PlaybackTracker(RecordSettings.getSingleton(ctx));
		tracker.doSearch(frames.get(0).getParentFile().getName(), 0, 10, 20, null);
		return Robolectric.buildActivity(ConvertToVideoFileActivity.class,
				ConvertToVideoFileActivity.createIntent(ctx, tracker)).setup().get();
	}

	@Test
	public void spanExportedAsAviAndGif() throws Exception {
		ConvertToVideoFileActivity a = openExportOfThreeFrames();

		// AVI: the first frame is written 8 times (frames under a second apart), then one per frame.
		ByteBuffer avi = ByteBuffer.wrap(export(a, 1, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x46464952, avi.getInt(0)); // RIFF
		int iFrames = 0;
		for (int pos = 224; avi.getInt(pos) == 0x63643030; iFrames++) { // 00dc chunks
			int iSize = avi.getInt(pos + 4);
			assertEquals(64, BitmapFactory.decodeByteArray(avi.array(), pos + 8, iSize).getWidth());
			pos += 8 + iSize + (iSize & 1);
		}
		assertEquals(10, iFrames);
		assertEquals(10, avi.getInt(48)); // total frames in the main header

		// GIF: one image per frame.
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(export(a, 2, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2))));
		assertEquals(3, reader.getNumImages(true));
		assertEquals(64, reader.read(2).getWidth());
	}

	/** The AVI export is stored as a video even when the format list is changed while it runs. */
	@Test
	public void aviStaysAVideoWhenFormatChangedDuringExport() throws Exception {
		ConvertToVideoFileActivity a = openExportOfThreeFrames();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), out);
		a._spinnerExportFormat.setSelection(1);
		UiSteps.waitFor(() -> a.getExportFormat().ordinal() == 1 && a._spinnerDuration.getCount() > 0, 10000);
		a.findViewById(R.id.btnExport).performClick();
		a._spinnerExportFormat.setSelection(2);
		UiSteps.waitFor(() -> a._exportThread == null, 10000);
		assertTrue(a._txtStatus.getText().toString(), a._txtStatus.getText().toString().startsWith("Export completed"));
		byte[] avi = out.toByteArray();
		assertTrue("no AVI among the videos", avi.length > 4);
		assertEquals(0x46464952, ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN).getInt(0)); // RIFF
	}
}
