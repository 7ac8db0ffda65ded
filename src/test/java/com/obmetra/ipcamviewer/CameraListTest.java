/*
 * Drives the camera list through the UI. A camera is added, renamed through the edit screen and
 * deleted after confirmation. Adding beyond CamerasActivity.MAX_CAMERAS without an upgrade only
 * shows the limit toast. Opening and saving an image-URL camera and a DVR camera without changes
 * keeps each one's URL and the DVR's channel.
 */
package com.obmetra.ipcamviewer;

import static com.obmetra.ipcamviewer.UiSteps.*;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;
import com.obmetra.webcamdrivers.cameras.impl.CameraHr04Dvr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The camera list adds, edits and deletes a camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest extends UiSteps {
	@Test
	public void cameraAddedEditedDeleted() {
		CamerasActivity list = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		click(list, R.id.btnAdd);
		// Chooses the IP-camera option in the add menu.
		pick(list.getString(R.string.manage_cameras_option_add_ip));
		EditCameraActivity edit = next(list, EditCameraActivity.class);
		((EditText)edit.findViewById(R.id.name)).setText("Porch");
		save(edit);
		list = next(edit, CamerasActivity.class);
		assertEquals(1, list.getListView().getCount());
		// The row id is kept so camera(id) can read the saved row after the screens have been
		// rebuilt.
		long id = list.getListView().getItemIdAtPosition(0);

		// Edit and Delete act on the checked row.
		list.getListView().setItemChecked(0, true);
		click(list, R.id.btnEdit);
		edit = next(list, EditCameraActivity.class);
		((EditText)edit.findViewById(R.id.name)).setText("Garden");
		save(edit);
		list = next(edit, CamerasActivity.class);
		assertEquals("Garden", camera(id).name);

		list.getListView().setItemChecked(0, true);
		click(list, R.id.btnDelete);
		// Confirms the delete dialog.
		pressOk();
		assertEquals(0, list.getListView().getCount());
	}

	@Test
	public void sixCameraLimitWithoutUpgrade() {
		// Fills the list to the limit; the next Add shows the toast with that number.
		for (int i = 0; i < CamerasActivity.MAX_CAMERAS; i++)
			addCamera("Cam " + i, CameraGenericUrlImage.CAMERA_MAKE_MODEL, "http://127.0.0.1/image.jpg", true);
		CamerasActivity list = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		click(list, R.id.btnAdd);
		assertEquals(list.getString(R.string.max_cameras_reached, CamerasActivity.MAX_CAMERAS), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editKeepsUrlAndChannel() {
		int idUrl = addCamera("Url", CameraGenericUrlImage.CAMERA_MAKE_MODEL, "http://127.0.0.1:8081/image.jpg", true);
		CameraRow dvr = camera(addCamera("Dvr", CameraHr04Dvr.CAMERA_UNKNOWN_DVR, "http://127.0.0.1:8081", true));
		// The channel is set in the database directly.
		dvr.camInstance = "4";
		WebCamCamerasDb db = new WebCamCamerasDb(context());
		db.open();
		db.updateRow(dvr);
		db.close();
		CamerasActivity list = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		// Each of the two rows is opened and saved with nothing changed.
		for (int i = 0; i < 2; i++) {
			list.getListView().setItemChecked(i, true);
			click(list, R.id.btnEdit);
			EditCameraActivity edit = next(list, EditCameraActivity.class);
			save(edit);
			list = next(edit, CamerasActivity.class);
		}
		assertEquals("http://127.0.0.1:8081/image.jpg", camera(idUrl).url);
		assertEquals("http://127.0.0.1:8081", camera(dvr._id).url);
		assertEquals("4", camera(dvr._id).camInstance);
	}

	/**
	 * Saves and, when a dialog is shown afterwards, confirms it so the list screen comes next.
	 */
	static void save(EditCameraActivity edit) {
		click(edit, R.id.btnSave);
		// a public address with an empty port shows the port-override tip first
		if (dialog() != null && dialog().isShowing())
			pressOk();
	}
}
