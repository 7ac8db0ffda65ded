/*
 * Tests CamerasActivity's import, export and e-mail actions and EditCameraActivity opened from an
 * ipcam link. Export goes through an ACTION_CREATE_DOCUMENT request whose result the test answers
 * with a file Uri. The written XML is checked, the database emptied, and the same document read
 * back through a content Uri registered with the Robolectric content resolver, after which the
 * list holds both cameras again. The e-mail test adds a row whose enabled field is null and checks
 * which camera names reach the file that the e-mail action writes.
 */
package com.obmetra.ipcamviewer;

import static com.obmetra.ipcamviewer.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** The cameras exported to an XML document and imported back. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest extends UiSteps {
	@Test
	public void exportedAndImportedBack() throws Exception {
		addCamera("Drive", CameraGenericUrlImage.CAMERA_MAKE_MODEL, "http://127.0.0.1/drive.jpg", true);
		addCamera("Shed", CameraGenericUrlImage.CAMERA_MAKE_MODEL, "http://127.0.0.1/shed.jpg", false);
		final CamerasActivity list = Robolectric.buildActivity(CamerasActivity.class).setup().get();

		// export: the user creates a document, the app writes the list into it
		File file = new File(context().getFilesDir(), "export.xml");
		click(list, R.id.btnImportExport);
		pick(list.getString(R.string.export_cameras_title));
		// The shadow hands back the request the activity started for a result, so the test can
		// answer it as the document picker would.
		ShadowActivity.IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
		// The result returns a file Uri under the app's files directory, so the export writes
		// straight into export.xml.
		shadowOf(list).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(list.getString(R.string.alert_export_succeeded), message());
		pressOk();
		// The document is read as UTF-8 and must name both the enabled and the disabled camera.
		String strXml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(strXml.contains("Drive") && strXml.contains("Shed"));

		WebCamCamerasDb db = new WebCamCamerasDb(context());
		db.open();
		// Every row is removed, so the import must create both cameras again.
		db.deleteAll();
		db.close();

		// import: the user opens the document again
		Uri uri = Uri.parse("content://documents/export.xml");
		// The content Uri only opens because this stream is registered for it with the shadow
		// content resolver.
		shadowOf(context().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
		click(list, R.id.btnImportExport);
		pick(list.getString(R.string.import_cameras_title));
		ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		// Import shows a ProgressDialog first, so the wait skips it and stops at the next new
		// dialog, with a limit of 5000.
		final android.app.AlertDialog before = dialog();
		shadowOf(list).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(uri));
		waitFor(() -> dialog() != before && dialog().isShowing() && !(dialog() instanceof android.app.ProgressDialog), 5000);
		assertEquals(list.getString(R.string.alert_import_succeeded_no_overwrite), message());
		pressOk();
		// The list must show both imported rows again.
		assertEquals(2, list.getListView().getCount());
	}

	/** An emailed camera's ipcam link, opened from the mail, shows that camera in the edit screen. */
	@Test
	public void ipcamLinkOpensTheCamera() throws Exception {
		CameraRow row = new CameraRow();
		row.name = "Porch";
		row.type = CameraGenericUrlImage.CAMERA_MAKE_MODEL;
		row.url = "http://127.0.0.1/porch.jpg";
		// The link is built from the row itself and opened with ACTION_VIEW, as a mail app would
		// open it.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(row.getIpcamSchemeUrl()));
		EditCameraActivity edit = Robolectric.buildActivity(EditCameraActivity.class, link).setup().get();
		assertEquals("Porch", ((EditText)edit.findViewById(R.id.name)).getText().toString());
	}

	/** "Email enabled cameras" sends a camera added by Determine type (enabled not set), which the list shows as enabled. */
	@Test
	public void emailEnabledCamerasKeepsAnAddedCamera() throws Exception {
		addCamera("Drive", CameraGenericUrlImage.CAMERA_MAKE_MODEL, "http://127.0.0.1/drive.jpg", true);
		addCamera("Shed", CameraGenericUrlImage.CAMERA_MAKE_MODEL, "http://127.0.0.1/shed.jpg", false);
		CameraRow row = new CameraRow();
		row.name = "Porch";
		row.type = CameraGenericUrlImage.CAMERA_MAKE_MODEL;
		row.url = "http://127.0.0.1/porch.jpg";
		// A null enabled field is what the test's own description gives for a camera added by
		// Determine type.
		row.enabled = null;
		WebCamCamerasDb db = new WebCamCamerasDb(context());
		db.open();
		// The ordinal is one past the highest in use, so Porch comes after the two cameras added
		// before it.
		row.ordinal = db.getMaxOrdinal() + 1;
		db.createRow(row);
		db.close();
		final CamerasActivity list = Robolectric.buildActivity(CamerasActivity.class).setup().get();

		click(list, R.id.btnImportExport);
		pick(list.getString(R.string.email_cameras_action));
		pick(list.getString(R.string.email_selected_cameras_action));
		// The document must hold the enabled Drive and the null-enabled Porch but not the disabled
		// Shed; the XML is passed as the failure message so a failure shows it.
		String strXml = new String(Files.readAllBytes(new File(CamerasActivity.getEmailFilepath(list)).toPath()), "UTF-8");
		assertTrue(strXml, strXml.contains("Drive") && strXml.contains("Porch") && !strXml.contains("Shed"));
	}

	/**
	 * Reads the message text of the dialog that is current at the time of the call.
	 */
	static String message() {
		return ((TextView)dialog().findViewById(android.R.id.message)).getText().toString();
	}
}
