package com.obmetra.ipcamviewer;

import static com.obmetra.ipcamviewer.UiSteps.*;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.obmetra.standin.CameraStandIn;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Determine type probes the drivers against the camera stand-in and adds one. */
@RunWith(RobolectricTestRunner.class)
public class DetermineTypeTest extends UiSteps {
	/**
	 * JUnit builds a new test instance for every test method, so each test gets its own server
	 * object.
	 */
	final CameraStandIn _standIn = new CameraStandIn();

	@After
	public void stop() {
		_standIn.stop();
	}

	@Test
	public void findsTheStandInsDriver() throws Exception {
		int iPort = _standIn.start(0);
		final DetermineTypeActivity determine = Robolectric.buildActivity(DetermineTypeActivity.class).setup().get();
		((EditText)determine.findViewById(R.id.ip)).setText("127.0.0.1");
		((EditText)determine.findViewById(R.id.port)).setText(Integer.toString(iPort));
		click(determine, R.id.btnTest);
		// The test treats _pd going back to null as the end of probing; until then the list may
		// not hold the probe results yet.
		waitFor(() -> determine._pd == null, 300000);

		final ListView lv = determine.getListView();
		int iAxis = -1;
		// The loop keeps the last matching index, and -1 means no item matched, which the
		// assertion below reports together with the item count.
		for (int i = 0; i < lv.getCount(); i++)
			if (CameraAxis.CAMERA_AXIS_IP_CAM.equals(lv.getItemAtPosition(i)))
				iAxis = i;
		assertTrue("Axis driver not found among " + lv.getCount(), iAxis >= 0);

		// The row is both clicked and marked checked before Add is pressed, so the click listener
		// and the list's checked state agree on the selection.
		lv.performItemClick(null, iAxis, iAxis);
		lv.setItemChecked(iAxis, true);
		click(determine, R.id.btnAdd);
		// started() gives back the intent that launched EditCameraActivity, and the row travels as
		// a serialized extra under CAMERA_ROW_KEY.
		CameraRow row = (CameraRow)started(determine, EditCameraActivity.class).getExtras().get(EditCameraActivity.CAMERA_ROW_KEY);
		assertTrue(row.type.equals(CameraAxis.CAMERA_AXIS_IP_CAM) && row.url.contains("127.0.0.1:" + iPort));
	}
}
