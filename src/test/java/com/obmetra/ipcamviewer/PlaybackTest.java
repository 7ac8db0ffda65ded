/*
 * Checks PlaybackViewActivity against frames written straight to disk in record mode's folder
 * layout. recordFrames creates a camera row, writes JPEG frames 400 ms apart under date-based
 * folders and names built from BackgroundRecord's formats, and points the RecordSettings singleton
 * at that root. The test waits for the first date-time text and checks the hour and minute
 * spinners. It then presses Play and collects each new date-time text until the tracker reports
 * zero frames per second. The collected texts must match the titles built from the file names in
 * order, ending on the last file.
 */
package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.obmetra.ipcamviewer.background.BackgroundRecord;
import com.obmetra.ipcamviewer.background.MotionEventMarkers;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Playback finds a camera's recorded frames and plays through them in order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

	/** Writes iCount frames of a new camera as record mode lays them out, 400 ms apart; returns their files. */
	static List<File> recordFrames(Context ctx, File root, int iCount) throws Exception {
		// The row is stored so that playback can list the camera; its folder name comes from the
		// same row.
		CameraRow row = new CameraRow();
		row.name = "Cam A";
		row.type = " Generic URL (e.g. http://x.com/image.jpg)";
		row.url = "http://127.0.0.1:1/snapshot.jpg";
		WebCamCamerasDb db = new WebCamCamerasDb(ctx);
		db.open();
		db.createRow(row);
		db.close();
		String strCam = BackgroundRecord.createDirNameForCameraRow(row);
		Calendar cal = Calendar.getInstance();
		// Calendar.set leaves the current milliseconds in place; the test expects hour spinner
		// position 10 and minute spinner position 2 for this time.
		cal.set(2026, Calendar.JANUARY, 15, 10, 20, 0);
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < iCount; i++) {
			// Dividing and multiplying by 1000 drops the leftover milliseconds, so for i = 0 to 3
			// the frames fall at +0, +400, +800 and +1200 ms from a whole second.
			Date dt = new Date(cal.getTimeInMillis() / 1000 * 1000 + i * 400L);
			// Each frame goes under a first date folder, a second date folder and the camera's
			// folder, the layout playback reads.
			File dir = new File(root, BackgroundRecord.formatImageDir1DateFormat(dt) + "/" + BackgroundRecord.imageDir2DateFormat.format(dt) + "/" + strCam);
			dir.mkdirs();
			// The millisecond part is the time modulo 1000, so the fourth frame at +1200 ms gets
			// 200 and falls in the next second.
			File f = new File(dir, BackgroundRecord.formatImageNameDateFormat(dt) + "_" + BackgroundRecord.millisFormat.format(dt.getTime() % 1000) + "_" + strCam + ".jpg");
			Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			// The shift binds before the OR, so frame i is opaque with red set to i * 40, for
			// example 120 for i = 3, which makes every frame's pixels differ.
			bmp.eraseColor(0xFF000000 | (i * 40) << 16);
			FileOutputStream fos = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			// The file's modification time is set to the frame time as well.
			f.setLastModified(dt.getTime());
			files.add(f);
		}
		// The singleton is cleared so a new one is built, and the record path is set on that
		// instance.
		RecordSettings.g_singleton = null;
		RecordSettings.getSingleton(ctx)._strRecordPath = root.getPath();
		return files;
	}

	@Test
	public void playsTheRecordedFramesOfACameraInOrder() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		List<File> frames = recordFrames(ctx, new File(ctx.getFilesDir(), "rec"), 4);
		final PlaybackViewActivity a = Robolectric.buildActivity(PlaybackViewActivity.class).setup().get();
		final TextView txtDatetime = (TextView)a.findViewById(R.id.datetime);
		// An empty date-time text means no frame has been shown yet.
		UiSteps.waitFor(() -> txtDatetime.getText().length() > 0, 10000);
		assertEquals(10, a._spinnerHour.getSelectedItemPosition());
		assertEquals(2, a._spinnerMinute.getSelectedItemPosition());

		final List<String> shown = new ArrayList<String>();
		shown.add(txtDatetime.getText().toString());
		a.findViewById(R.id.btnPlay).performClick();
		// Only texts that differ from the last one collected are added, so a frame shown several
		// times is counted once; zero frames per second ends the wait.
		UiSteps.waitFor(() -> {
			String s = txtDatetime.getText().toString();
			if (!s.equals(shown.get(shown.size() - 1)))
				shown.add(s);
			return a._playbackTracker.getFramesPerSecond() == 0;
		}, 10000);
		List<String> expected = new ArrayList<String>();
		// The expected list uses the same title formatting as the screen, applied to the file
		// names in recording order.
		for (File f : frames)
			expected.add(MotionEventMarkers.prettyPrintEventTitle(f.getName(), false, true));
		assertEquals(expected, shown);
		// Playback must stop on the fourth file, the last one written.
		assertEquals(frames.get(3), a._playbackTracker.getCurrentImageFile());
	}
}
