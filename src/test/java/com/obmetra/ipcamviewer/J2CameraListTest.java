package com.obmetra.ipcamviewer;

import static com.obmetra.ipcamviewer.UiSteps.*;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J2: the camera list adds, edits and deletes a camera. */
@RunWith(RobolectricTestRunner.class)
public class J2CameraListTest extends UiSteps {
	@Test
	public void cameraAddedEditedDeleted() {
		CamerasActivity list = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		click(list, R.id.btnAdd);
		pick(list.getString(R.string.manage_cameras_option_add_ip));
		EditCameraActivity edit = next(list, EditCameraActivity.class);
		((EditText)edit.findViewById(R.id.name)).setText("Porch");
		save(edit);
		list = next(edit, CamerasActivity.class);
		assertEquals(1, list.getListView().getCount());
		long id = list.getListView().getItemIdAtPosition(0);

		list.getListView().setItemChecked(0, true);
		click(list, R.id.btnEdit);
		edit = next(list, EditCameraActivity.class);
		((EditText)edit.findViewById(R.id.name)).setText("Garden");
		save(edit);
		list = next(edit, CamerasActivity.class);
		assertEquals("Garden", camera(id).name);

		list.getListView().setItemChecked(0, true);
		click(list, R.id.btnDelete);
		pressOk();
		assertEquals(0, list.getListView().getCount());
	}

	@Test
	public void sixCameraLimitWithoutUpgrade() {
		for (int i = 0; i < CamerasActivity.MAX_CAMERAS; i++)
			addCamera("Cam " + i, CameraGenericUrlImage.CAMERA_MAKE_MODEL, "http://127.0.0.1/image.jpg", true);
		CamerasActivity list = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		click(list, R.id.btnAdd);
		assertEquals(list.getString(R.string.max_cameras_reached, CamerasActivity.MAX_CAMERAS), ShadowToast.getTextOfLatestToast());
	}

	static void save(EditCameraActivity edit) {
		click(edit, R.id.btnSave);
		// a public address with an empty port shows the port-override tip first
		if (dialog() != null && dialog().isShowing())
			pressOk();
	}
}
