/*
 * Checks that the Grouping button on CamerasActivity saves the current enabled states of the
 * cameras as a named group and loads them back. Front is enabled and Back disabled when the group
 * "Entrance" is saved. Both states are then flipped in the database, and loading "Entrance" must
 * bring back the saved ones.
 */
package com.obmetra.ipcamviewer;

import static com.obmetra.ipcamviewer.UiSteps.*;
import static org.junit.Assert.assertEquals;

import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A group of enabled cameras saved and loaded. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends UiSteps {
	@Test
	public void groupSavedAndLoaded() {
		// addCamera returns the row id, used below to change and read the camera directly.
		int idFront = addCamera("Front", CameraGenericUrlImage.CAMERA_MAKE_MODEL, "http://127.0.0.1/a.jpg", true);
		int idBack = addCamera("Back", CameraGenericUrlImage.CAMERA_MAKE_MODEL, "http://127.0.0.1/b.jpg", false);
		CamerasActivity list = Robolectric.buildActivity(CamerasActivity.class).setup().get();

		click(list, R.id.btnGrouping);
		// pick() chooses a menu entry by its text and answer() fills in the name prompt that
		// follows.
		pick(list.getString(R.string.save_set_action));
		answer("Entrance");

		// Flipping both states makes the assertions fail unless loading overwrites them.
		list.setCameraEnabledInDb(idFront, false);
		list.setCameraEnabledInDb(idBack, true);

		click(list, R.id.btnGrouping);
		pick(list.getString(R.string.load_set_action));
		pick("Entrance");
		// The enabled field is stored as the string "true" or "false", so it is compared as text.
		assertEquals("true", camera(idFront).enabled);
		assertEquals("false", camera(idBack).enabled);
	}
}
