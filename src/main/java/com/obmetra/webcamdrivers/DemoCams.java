/*
 * Seeds a camera database with sample rows and removes rows whose camera type can no longer be
 * served. addDemoCams adds one fixed row, one row picked at random from eleven, and sometimes a
 * second random row. Each goes through addCamera, which stamps a rising ordinal from a shared
 * static counter and tags the row with the "demos" set. It then runs deleteInvalidCameras, which
 * checks every fetched row with isValidCameraRow and deletes the ones that fail. Validation may
 * remap a row to a compatible type and write it back, and its outcome depends on the static
 * g_bAllowIpCameras flag.
 */
package com.obmetra.webcamdrivers;

import android.content.Context;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.Map;

public class DemoCams {

	/**
	 * When false, rows whose provider lacks IS_WEBCAM are rejected, and rows with an unknown type
	 * are not remapped to a compatible type.
	 */
	public static boolean g_bAllowIpCameras = true;

	/**
	 * Incremented on each addCamera call, so successive demo rows get consecutive ordinals
	 * counting up from its current value; it starts at 0 when the class loads.
	 */
	static int g_initialOrdinal = 0;

	/**
	 * Builds and inserts one enabled row; the name passes through CameraRow.filterName, the other
	 * strings are stored as given, and the row joins the "demos" set.
	 */
	public static void addCamera(WebCamCamerasDb database, String name, String type, String url, String camInstance, String username, String password) {
		CameraRow row = new CameraRow();
		row.name = CameraRow.filterName(name);
		row.type = type;
		row.url = url;
		row.camInstance = camInstance;
		row.username = username;
		row.password = password;
		row.ordinal = g_initialOrdinal++;
		row.enabled = Boolean.TRUE.toString();
		row.addSetName("demos");
		database.createRow(row);
	}

	public static void addDemoCams(Context context, WebCamCamerasDb database) {
		addCamera(database, "Sample Traffic", " Generic URL (e.g. http://x.com/image.jpg)", "https://www.anwb.nl/cameras/camerabeelden/camerabeeld?paramImageNaam=Holendrecht&refreshrate=1", "", "", "");
		// Math.random() * 11 truncates to 0..10; cases 0 to 9 are explicit and 10 falls to
		// default, so each of the eleven rows is equally likely.
		switch((int)(Math.random() * 11)) {
		case 0: addCamera(database, "Netherland street", "Axis IP Camera", "http://203.0.113.1", "1", "", ""); break;
		case 1: addCamera(database, "coast", "Axis IP Camera", "http://203.0.113.2", "1", "", ""); break;
		case 2: addCamera(database, "Axis Q6032", "Axis IP Camera", "http://cam1.rauris.net", "1", "", ""); break;
		case 3: addCamera(database, "salisbury", "Axis Public WebCam", "http://webcam.salisbury.edu", "1", "", "");break;
		case 4: addCamera(database, "Japan factory", "Axis IP Camera", "http://203.0.113.3:82", "1", "", "");break;
		case 5: addCamera(database, "Switzerland hydro", "Axis IP Camera", "http://203.0.113.4:8080", "1", "", ""); break;
		case 6: addCamera(database, "Denmark road", "Axis 241S Server", "http://203.0.113.5:83", "1", "", ""); break;
		case 7: addCamera(database, "Fort Macon", "Axis IP Camera", "http://203.0.113.6", "1", "", ""); break;
		case 8: addCamera(database, "German road", "Axis IP Camera", "http://203.0.113.7", "1", "", ""); break;
		case 9: addCamera(database, "Qatar construction", "Axis IP Camera", "http://203.0.113.8", "1", "", ""); break;
		default: addCamera(database, "Czech mountain", "Axis IP Camera", "http://203.0.113.9:8001", "1", "", ""); break;
		}
		// Truncation gives 0..3 and there is no case 0, so on average one call in four adds no
		// second random row.
		switch((int)(Math.random() * 4)) {
		case 1: addCamera(database, "Japan steel", "Panasonic BB Series", "http://203.0.113.12", "1", "", ""); break;
		case 2: addCamera(database, "Tokyo Skyline", "Panasonic BB Series", "http://203.0.113.11", "1", "", ""); break;
		case 3: addCamera(database, "canadian pier", "Panasonic BL Series", "http://203.0.113.10:8080", "1", "", ""); break;
		}

		// Runs after the inserts so that rows of types the current factory cannot serve, demo rows
		// or not, are removed at once.
		deleteInvalidCameras(context, database);
	}

	/**
	 * Non-browse check, so the SELECTABLE_ROOT_URL requirement is skipped.
	 */
	public static boolean isValidCameraRow(Context context, CameraRow row) {
		return isValidCameraRow(context, row, false);
	}

	/**
	 * Starts from valid and returns true only if no check clears the flag; the row can be changed
	 * here, since an unknown type is replaced by its compatible type.
	 */
	public static boolean isValidCameraRow(Context context, CameraRow row, boolean bForBrowse) {
		boolean bValid = true;
		try {
			CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(row.type);
			if (provider == null) {
				/*
				 * Provider no longer exists: switch the row to a compatible type if one is known
				 * (only when IP cameras are allowed), otherwise the row is invalid.
				 */
				// The return value is discarded. The call stays ahead of reading the
				// compatible-type map.
				CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
				Map<String, String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
				String strNewType = null;
				if (mapTypeToCompatibleType != null) {
					strNewType = mapTypeToCompatibleType.get(row.type);
				}
				if (strNewType == null || !g_bAllowIpCameras) {
					bValid = false;
				} else {
					row.type = strNewType;
					provider = CameraFactory.getSingleton().getProvider(row.type);
					// Only rows with a positive _id are written back, through a database
					// connection opened and closed here; other rows change in memory only.
					if (row._id > 0) {
						WebCamCamerasDb database = new WebCamCamerasDb(context);
						try {
							database.open();
							database.updateRow(row);
						} finally {
							database.close();
						}
					}
				}
			} else {
				// IS_WEBCAM providers need a created camera with a non-null URL
				// root. All others pass only while g_bAllowIpCameras is set.
				if (provider.hasCapability(CameraCapability.IS_WEBCAM)) {
					CameraInterface camera = CameraFactory.getSingleton().createCamera(context, row.type, row.url, row.username, row.password, row.camInstance);
					if (camera == null || camera.getUrlRoot() == null) {
						bValid = false;
					}
				} else {
					if (!g_bAllowIpCameras) {
						bValid = false;
					}
				}
			}
			// In browse mode, a provider without SELECTABLE_ROOT_URL makes the row invalid, whatever
			// the checks above decided.
			if (bForBrowse && !provider.hasCapability(CameraCapability.SELECTABLE_ROOT_URL)) {
				bValid = false;
			}
		} catch (Exception e) {
			bValid = false;
		}
		return bValid;
	}

	public static int deleteInvalidCameras(Context context, WebCamCamerasDb database) {
		return deleteInvalidCameras(context, database, false);
	}

	/**
	 * Returns how many rows were deleted; 0 when all rows pass or none are fetched.
	 */
	public static int deleteInvalidCameras(Context context, WebCamCamerasDb database, boolean bForBrowse) {
		int nDeleted = 0;
		for(CameraRow row : database.fetchAllRows(false)) {
			if (!isValidCameraRow(context, row, bForBrowse)) {
				database.deleteRow(row._id);
				nDeleted++;
			}
		}
		return nDeleted;
	}

}
