/*
 * Adds cameras A, B and C, drags the top row of ReorderActivity's TouchListView onto the bottom
 * row with synthetic touch events, confirms the save and reads the database order back. Moving A
 * below C must leave B, C, A.
 */
package com.obmetra.ipcamviewer;

import static com.obmetra.ipcamviewer.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obmetra.ui.TouchListView;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A camera dragged to a new place and the order saved. */
@RunWith(RobolectricTestRunner.class)
public class ReorderTest extends UiSteps {
	@Test
	public void reorderSaved() throws Exception {
		for (String strName : new String[] {"A", "B", "C"})
			addCamera(strName, CameraGenericUrlImage.CAMERA_MAKE_MODEL, "http://127.0.0.1/" + strName + ".jpg", true);
		final ReorderActivity reorder = Robolectric.buildActivity(ReorderActivity.class).setup().get();
		TouchListView lv = (TouchListView)reorder.getListView();
		View first = lv.getChildAt(0);
		View last = lv.getChildAt(2);
		// Down at the middle of the first row, then a move to just inside the third row's top,
		// then up at the third row's middle; all at x = 2.
		touch(lv, MotionEvent.ACTION_DOWN, 2, first.getTop() + first.getHeight() / 2);
		touch(lv, MotionEvent.ACTION_MOVE, 2, last.getTop() + 1);
		touch(lv, MotionEvent.ACTION_UP, 2, last.getTop() + last.getHeight() / 2);

		click(reorder, R.id.back);
		pressOk();
		// A started activity is what shows the confirmed save has been handled, and the database
		// is read only after that.
		waitFor(() -> shadowOf(reorder).peekNextStartedActivity() != null, 5000);

		WebCamCamerasDb db = new WebCamCamerasDb(context());
		db.open();
		List<CameraRow> rows = db.fetchAllRows(false);
		db.close();
		assertEquals("B", rows.get(0).name);
		assertEquals("C", rows.get(1).name);
		assertEquals("A", rows.get(2).name);
	}

	/**
	 * One event stamped with the current uptime and no meta state; it is recycled after dispatch
	 * because obtain takes it from a shared pool.
	 */
	static void touch(View v, int iAction, float x, float y) {
		long lNow = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(lNow, lNow, iAction, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
