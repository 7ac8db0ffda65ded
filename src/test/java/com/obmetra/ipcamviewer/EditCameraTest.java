/*
 * Tests EditCameraActivity opened with a CameraRow passed as an intent extra under CAMERA_ROW_KEY.
 * The first test points an Axis row at a CameraStandIn that requires the login admin/pw. Correct
 * credentials must give the success alert and a preview bitmap, a wrong password must give the
 * invalid-login alert, and Save must store the renamed row so that WebCamCamerasDb finds it by its
 * new name. The second test checks that the More screen accepts a MAC address in dotted groups
 * with Wake-on-LAN turned on. The test() helper presses Test and returns the alert text once a new
 * dialog shows and the button is enabled again.
 */
package com.obmetra.ipcamviewer;

import static com.obmetra.ipcamviewer.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmetra.standin.CameraStandIn;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A camera edited, tested against the camera stand-in and saved. */
@RunWith(RobolectricTestRunner.class)
public class EditCameraTest extends UiSteps {
	final CameraStandIn _standIn = new CameraStandIn();

	@After
	public void stop() {
		_standIn.stop();
	}

	@Test
	public void cameraTestedAndSaved() throws Exception {
		int iPort = _standIn.start(0);
		// The login is set on the server before the activity exists, so the very first Test
		// already needs credentials.
		_standIn.setLogin("admin", "pw");
		CameraRow row = new CameraRow();
		row.name = "Gate";
		row.type = CameraAxis.CAMERA_AXIS_IP_CAM;
		// The url has no path; only host and port are given for the Axis driver.
		row.url = "http://127.0.0.1:" + iPort;
		row.username = "admin";
		row.password = "pw";
		// setup() runs the activity through create, start and resume, so the fields are already
		// filled from the row before the checks below.
		EditCameraActivity edit = Robolectric.buildActivity(EditCameraActivity.class,
				new Intent(context(), EditCameraActivity.class).putExtra(EditCameraActivity.CAMERA_ROW_KEY, row)).setup().get();

		assertEquals(edit.getString(R.string.alert_test_succeeded), test(edit));
		// The chained casts fail with an exception if the preview holds no BitmapDrawable, which
		// also fails the test.
		assertNotNull(((BitmapDrawable)((ImageView)edit.findViewById(R.id.preview)).getDrawable()).getBitmap());

		((EditText)edit.findViewById(R.id.password)).setText("wrong");
		// Only the password field changes between the two runs, so the differing alert comes from
		// the credentials the screen reads when Test is pressed.
		assertEquals(edit.getString(R.string.alert_test_invalid_username_password), test(edit));

		((EditText)edit.findViewById(R.id.password)).setText("pw");
		((EditText)edit.findViewById(R.id.name)).setText("Front gate");
		// The saved row is read back through a separate database object, opened and closed around
		// the lookup by the new name "Front gate".
		click(edit, R.id.btnSave);
		WebCamCamerasDb db = new WebCamCamerasDb(context());
		db.open();
		CameraRow saved = db.fetchRowByCameraName("Front gate");
		db.close();
		assertEquals(CameraAxis.CAMERA_AXIS_IP_CAM, saved.type);
		// The password typed back as "pw" after the failed attempt is the one that gets stored.
		assertEquals("pw", saved.password);
	}

	@Test
	public void wakeOnLanTakesDottedMacAddress() throws Exception {
		CameraRow row = new CameraRow();
		row.name = "Porch";
		row.type = CameraGenericUrlImage.CAMERA_MAKE_MODEL;
		// No server is started in this test; the row only needs a url to open the edit screen.
		row.url = "http://127.0.0.1:8081/image.jpg";
		EditCameraActivity edit = Robolectric.buildActivity(EditCameraActivity.class,
				new Intent(context(), EditCameraActivity.class).putExtra(EditCameraActivity.CAMERA_ROW_KEY, row)).setup().get();
		click(edit, R.id.btnMore);
		// next() returns the More screen that the edit screen started.
		EditCameraMoreActivity more = next(edit, EditCameraMoreActivity.class);
		((CheckBox)more.findViewById(R.id.enable_wakeonlan)).setChecked(true);
		((EditText)more.findViewById(R.id.mac_address)).setText("0011.22aa.BBcc");
		click(more, R.id.back);
		// "0011.22aa.BBcc" is three dot-separated groups of four hex digits in mixed case; the
		// screen finishing after Back is taken to mean the address was accepted.
		assertTrue("the MAC address was refused", more.isFinishing());
	}

	/** Presses Test and returns the result message. */
	static String test(final EditCameraActivity edit) throws Exception {
		// The current dialog is remembered so that the wait can tell a new result from an earlier
		// one still on record.
		final android.app.AlertDialog before = dialog();
		click(edit, R.id.btnTest);
		// All four conditions must hold: a different dialog, not null, showing, and btnTest
		// enabled again, which the test takes as the end of the camera test; the limit given is
		// 20000.
		waitFor(() -> dialog() != before && dialog() != null && dialog().isShowing() && edit.findViewById(R.id.btnTest).isEnabled(), 20000);
		String strMessage = ((TextView)dialog().findViewById(android.R.id.message)).getText().toString();
		// Dismissing with OK leaves this dialog as the "before" of the next call, so a second call
		// waits for a fresh one.
		pressOk();
		return strMessage;
	}
}
