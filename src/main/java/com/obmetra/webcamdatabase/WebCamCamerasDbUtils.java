/*
 * Works on the camera table through WebCamCamerasDb: counting cameras, exporting rows as XML,
 * importing them from XML, and managing named selections. A selection name is recorded per camera
 * through CameraRow's set-name methods. Saving a selection tags the currently enabled cameras;
 * loading one flips each camera's enabled value to match membership. Counts are answered from
 * WebCamCamerasDbCache when possible, and every write goes through createRow, updateRow or
 * deleteRow, which clear that cache. A camera counts as enabled when its enabled value is null or
 * "true" in any letter case.
 */
package com.obmetra.webcamdatabase;

import android.database.Cursor;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.cameras.WakeOnLanInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebCamCamerasDbUtils {
	
	private static final String TAG = WebCamCamerasDbUtils.class.getSimpleName();
	
	// The camera selection names are arbitrary, but we have two reserved names "All" meaning all
	// cameras are enabled, and "None" meaning all cameras are disable, which is sometimes convenient
	public static final String SET_ALL = "All";
	public static final String SET_NONE = "None";
	
	/**
	 * Tries the cached count, then the cached full list's size, then a cursor count; only the
	 * count is cached from the cursor. A null database with an empty cache yields 0.
	 */
	public static int getTotalCameraCount(WebCamCamerasDb camerasDb) {
		int result = WebCamCamerasDbCache.countAllRows(false);
		if (result >= 0)
			return result;
		List<CameraRow> rows = WebCamCamerasDbCache.fetchAllRows(false);
		if (rows != null)
			return rows.size();
		
		if (camerasDb == null)
			return 0;
		
		Cursor allCamerasCur = camerasDb.fetchAllCursor();
		result = allCamerasCur.getCount();
		allCamerasCur.close();
		WebCamCamerasDbCache.setCountAllRows(false, result);
		return result;
	}
	
	public static boolean hasOneOrMoreCameras(WebCamCamerasDb camerasDb) {
		return getTotalCameraCount(camerasDb) > 0;
	}
	
	/**
	 * Same lookup order as getTotalCameraCount, but for enabled cameras; a null database with an
	 * empty cache yields false.
	 */
	public static boolean hasOneOrMoreEnabledCameras(WebCamCamerasDb camerasDb) {
		int result = WebCamCamerasDbCache.countAllRows(true);
		if (result >= 0)
			return result > 0;
		
		List<CameraRow> rows = WebCamCamerasDbCache.fetchAllRows(true);
		if (rows != null)
			return rows.size() > 0;
		
		if (camerasDb == null)
			return false;
		
		Cursor allCamerasCur = camerasDb.fetchAllEnabledCursor();
		result = allCamerasCur.getCount();
		allCamerasCur.close();
		WebCamCamerasDbCache.setCountAllRows(true, result);
		return result > 0;
	}
	
	// cameraId of null means all cameras, cameraId of -1 means all cameras except disabled, and otherwise
	// you only export the camera that matches that cameraId, which can be outside the current selection
	public static String exportCamerasToXml(WebCamCamerasDb camerasDb, Integer onlyCameraId) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<cameras>\n");
		// The output is one cameras element wrapping one element per kept row in ordinal order.
		// Example: onlyCameraId 7 exports only the row whose _id is 7, or an empty cameras element
		// if none matches.
		List<CameraRow> allCams = camerasDb.fetchAllRows(false);
		Iterator<CameraRow> it = allCams.iterator();
		while (it.hasNext()) {
			CameraRow cameraRow = it.next();
			
			// -1 treats a camera whose enabled is null as enabled, as elsewhere.
			if (onlyCameraId != null && onlyCameraId == -1) {
				boolean bEnabled = cameraRow.enabled == null || Boolean.parseBoolean(cameraRow.enabled);
				if (!bEnabled)
					continue;
			} else if (onlyCameraId != null && !onlyCameraId.equals(cameraRow._id))
				continue;
			
			cameraRow.appendXml(sb);
			sb.append("\n");
		}
		
		sb.append("</cameras>\n");

		return sb.toString();
	}
	
	/**
	 * Returns the cached copy when present. Otherwise each row's setNames string is passed to
	 * CameraRow.getSetNames with one shared list, which is then sorted and cached as a copy.
	 */
	public static List<String> getSelectionNames(WebCamCamerasDb camerasDb) {
		List<String> selections = null;
		selections = WebCamCamerasDbCache.getSelectionNames();
		if (selections != null)
			return selections;
		
		selections = new ArrayList<String>();
		Iterator<CameraRow> it = camerasDb.fetchAllRows(false).iterator();
		while (it.hasNext()) {
			CameraRow cameraRow = it.next();
			CameraRow.getSetNames(cameraRow.setNames, selections);
		}
		
		Collections.sort(selections);
		WebCamCamerasDbCache.setSelectionNames(selections);
		return selections;
	}
	
	/**
	 * Tags every currently enabled camera with the name and untags every disabled one, writing
	 * only the rows whose set names changed. updateRow clears the cache on each write, but the
	 * loop keeps iterating the list it already fetched.
	 */
	public static void saveSelectionAsName(WebCamCamerasDb camerasDb, String selectionName) {
		Iterator<CameraRow> it = camerasDb.fetchAllRows(false).iterator();
		while (it.hasNext()) {
			CameraRow cameraRow = it.next();
			
			boolean bEnabled = cameraRow.enabled == null || Boolean.parseBoolean(cameraRow.enabled);
			
			boolean bChanged = false;
			if (bEnabled)
				bChanged = cameraRow.addSetName(selectionName);
			else
				bChanged = cameraRow.removeSetName(selectionName);
			
			if (bChanged)
				camerasDb.updateRow(cameraRow);
		}
	}

	// loads the selection name or SET_ALL or SET_NONE
	// returns true if a valid camera is selected, and false otherwise
	public static boolean loadSelectionName(WebCamCamerasDb camerasDb, String selectionName) {
		boolean result = false;
		
		boolean bSetNone = SET_NONE.equals(selectionName);
		boolean bSetAll = SET_ALL.equals(selectionName);
		
		Iterator<CameraRow> it = camerasDb.fetchAllRows(false).iterator();
		while (it.hasNext()) {
			CameraRow cameraRow = it.next();
			
			boolean bEnabled = cameraRow.enabled == null || Boolean.parseBoolean(cameraRow.enabled);
			
			boolean bSave = false;
			if (bEnabled) {
				// Example with selection "Night": an enabled camera outside Night turns off, a
				// disabled camera in Night turns on, and the rest stay as they are. SET_ALL turns
				// every camera on, and SET_NONE turns every camera off.
				if (!bSetAll && !cameraRow.isInSetName(selectionName))
					bEnabled = false;
			} else {
				if (bSetAll || cameraRow.isInSetName(selectionName))
					bEnabled = true;
			}
			
			if (bSetNone)
				bEnabled = false;
			
			// Only rows whose enabled state changes are written; their enabled value is then
			// stored as "true" or "false", never null.
			if (bEnabled != ((cameraRow.enabled == null || Boolean.parseBoolean(cameraRow.enabled)))) {
				bSave = true;
				cameraRow.enabled = Boolean.toString(bEnabled);
			}
			
			if (bSave)
				camerasDb.updateRow(cameraRow);
			
			// Only named selections can set result, so SET_ALL and SET_NONE always return false,
			// even when cameras end up enabled.
			if (bEnabled && !bSetNone && !bSetAll)
				result = true;
		}
		
		LastBitmapCache.clearCache();
		
		return result;
	}
	
	public static void deleteSelectionName(WebCamCamerasDb camerasDb, String selectionName) {
		Iterator<CameraRow> it = camerasDb.fetchAllRows(false).iterator();
		while (it.hasNext()) {
			CameraRow cameraRow = it.next();
			boolean bRemoved = cameraRow.removeSetName(selectionName);
			if (bRemoved)
				camerasDb.updateRow(cameraRow);
		}
	}
	
	/**
	 * Trims, then removes commas and apostrophes; for example " Front, Door's " becomes "Front
	 * Doors". Null is returned as null.
	 */
	public static String filterSetName(String name) {
		if (name != null) {
			name = name.trim();
			if (name.contains(","))
				name = name.replaceAll(",", "");
			if (name.contains("'"))
				name = name.replaceAll("'", "");
		}
		return name;
	}
	
	// returns 0 if a camera failed to import, 2 if the camera limit was reached,
	// and 1 otherwise
	public static int importXml(WebCamCamerasDb camerasDb, int maxCameras, Ptr<Boolean> bOverwrite, InputStream stream, Ptr<Integer> outCameraId, boolean allCamerasDisabled) throws ParserConfigurationException, SAXException, IOException {
		// Parses the whole stream into a DOM, then walks each camera element in document order,
		// creating, updating, skipping or queueing the camera for deletion. Queued deletions run
		// after the loop, even when the camera limit stopped it early.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Turns off external general and parameter entities; if the parser rejects either
			// feature, it is used with its default settings.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document doc = builder.parse(stream);
		
		Node camerasNode = doc.getElementsByTagName("cameras").item(0);
		NamedNodeMap kp = camerasNode.getAttributes();
		Node overwriteAttr = kp.getNamedItem("overwrite");
		// The overwrite attribute can only switch bOverwrite on; otherwise the caller's value
		// stays. The final value is visible to the caller through the Ptr.
		if (overwriteAttr != null && StringUtils.toboolean(overwriteAttr.getNodeValue()))
			bOverwrite.set(true);
		
		List<CameraRow> origRows = camerasDb.fetchAllRows(false);
		// Names are collected once before the loop, so a camera created earlier from the same file
		// does not count as existing for a later element with that name.
		List<String> existingCamerasNames = new ArrayList<String>();
		Iterator<CameraRow> itOrig = origRows.iterator();
		while (itOrig.hasNext()) {
			CameraRow origRow = itOrig.next();
			existingCamerasNames.add(origRow.name);
		}
		List<String> camerasWeHaveToDelete = new ArrayList<String>();
		
		NodeList camerasNodeList = doc.getElementsByTagName("camera");
		int totalCameras = WebCamCamerasDbUtils.getTotalCameraCount(camerasDb);
		
		int result = 1;
		for (int i = 0; i < camerasNodeList.getLength(); ++i) {
			// totalCameras grows after each created or updated camera. Example: with maxCameras 3,
			// two stored cameras and two new elements, the first is created (total 3), then this
			// check sets 2 and the rest are ignored.
			if (totalCameras >= maxCameras) {
				result = 2;
				break;
			}
			
			Node camerasNodeX = camerasNodeList.item(i);
			NamedNodeMap kp1 = camerasNodeX.getAttributes();

			boolean bSkipThisCamera = false;

			try {
				CameraRow cameraRow = new CameraRow();
				// An element without a name attribute throws here; the catch logs it, sets result
				// to 0 and moves on to the next element.
				cameraRow.name = CameraRow.filterName(kp1.getNamedItem("name").getNodeValue());
				Node anDelete = kp1.getNamedItem("delete");
				boolean bDeleteAttr = StringUtils.toboolean((anDelete != null ? anDelete.getNodeValue() : null));
				boolean bUpdate = false;
				if (existingCamerasNames.contains(cameraRow.name)) {
					if (!bOverwrite.get()) {
						bSkipThisCamera = true;
					} else if (bDeleteAttr) {
						camerasWeHaveToDelete.add(cameraRow.name);
						// no point in doing anything else
						bSkipThisCamera = true;
					} else {
						bUpdate = true;
						// For an update, the stored row is loaded so that _id and ordinal keep
						// their current values. Required attributes are checked first, so a missing
						// one leaves the stored row untouched.
						kp1.getNamedItem("type").getNodeValue();
						kp1.getNamedItem("url").getNodeValue();
						// The fetched row may be the same object held in the cache list, so the
						// assignments below change it in place until updateRow clears the cache.
						cameraRow = camerasDb.fetchRowByCameraName(cameraRow.name);
					}
				} else {
					if (bDeleteAttr) {
						// no point in doing anything else
						bSkipThisCamera = true;
					}
				}
				if (bSkipThisCamera)
					continue;
				
				cameraRow.type = kp1.getNamedItem("type").getNodeValue();
				cameraRow.url = kp1.getNamedItem("url").getNodeValue();
				cameraRow.camInstance = "1";
				if (kp1.getNamedItem("camInstance") != null)
					cameraRow.camInstance = kp1.getNamedItem("camInstance").getNodeValue();
				cameraRow.username = "";
				if (kp1.getNamedItem("username") != null)
					cameraRow.username = kp1.getNamedItem("username").getNodeValue();
				
				cameraRow.password = "";
				if (kp1.getNamedItem("password") != null)
					cameraRow.password = EncodingUtils.decodeVar(kp1.getNamedItem("password").getNodeValue());
				
				// With allCamerasDisabled, every imported camera is stored as "false" and its
				// enabled and setNames attributes are ignored. Otherwise enabled defaults to
				// "true" and takes the attribute's text as given.
				cameraRow.enabled = (allCamerasDisabled ? Boolean.FALSE : Boolean.TRUE).toString();
				if (kp1.getNamedItem("enabled") != null && !allCamerasDisabled) {
					cameraRow.enabled = kp1.getNamedItem("enabled").getNodeValue();
				}
				cameraRow.setNames = "";
				if (kp1.getNamedItem("setNames") != null && !allCamerasDisabled)
					cameraRow.setNames = kp1.getNamedItem("setNames").getNodeValue();

				if (kp1.getNamedItem("bitOptions") != null) {
					// Without a bitOptions attribute the row keeps its current value, which for an
					// update is the stored one.
					cameraRow.bitOptions = StringUtils.tolong(kp1.getNamedItem("bitOptions").getNodeValue(), 1<<22);
				}
		
				cameraRow.portOverrides = "";
				if (kp1.getNamedItem("portOverrides") != null)
					cameraRow.portOverrides = kp1.getNamedItem("portOverrides").getNodeValue();
				
				cameraRow.wakeOnLan = new WakeOnLanInfo();
				if (kp1.getNamedItem("wakeOnLan") != null)
					cameraRow.wakeOnLan = WakeOnLanInfo.fromString(kp1.getNamedItem("wakeOnLan").getNodeValue());
				
				if (!bUpdate) {
					// A new row goes after the current last one; for example, a highest ordinal of
					// 4 gives 5. Updates keep the stored ordinal.
					cameraRow.ordinal = camerasDb.getMaxOrdinal() + 1;
				}
				
				if (!bUpdate) {
					camerasDb.createRow(cameraRow);
				} else {
					camerasDb.updateRow(cameraRow);
				}
				
				// outCameraId ends up holding the id of the last camera written; for a new row,
				// createRow sets _id only if the insert succeeded.
				if (outCameraId != null)
					outCameraId.set(cameraRow._id);
				
				totalCameras++;
			} catch (Exception e) {
				Log.e(TAG, "failed to add camera: " + camerasNodeX.toString(), e);
				// A limit hit on a later element replaces this 0 with 2, so the return value
				// reports the last condition met.
				result = 0;
			}
		}
		
		// Deletions look rows up by name at this point, so they see the database after this
		// import's writes.
		Iterator<String> itDeleteCameraNames = camerasWeHaveToDelete.iterator();
		while (itDeleteCameraNames.hasNext()) {
			String deleteName = itDeleteCameraNames.next();
			CameraRow row = camerasDb.fetchRowByCameraName(deleteName);
			if (row != null) {
				camerasDb.deleteRow(row._id);
			}
		}
		
		return result;
	}

	/**
	 * Calls the full version with allCamerasDisabled false, so the enabled and setNames attributes
	 * are used.
	 */
	public static int importXml(WebCamCamerasDb camerasDb, int maxCameras, Ptr<Boolean> bOverwrite, InputStream stream, Ptr<Integer> outCameraId) throws ParserConfigurationException, SAXException, IOException {
		return importXml(camerasDb, maxCameras, bOverwrite, stream, outCameraId, false);
	}
	
}
