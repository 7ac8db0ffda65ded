/*
 * Helpers over the camera table for counting cameras, XML export and import, and named camera
 * sets. The count and set-name methods try WebCamCamerasDbCache first and fall back to
 * WebCamCamerasDb when the cache returns null. Each row's enabled state is a string, and a null
 * value counts as enabled. Saving a set records the currently enabled rows in their setNames.
 * Loading a set rewrites the enabled flags from that membership.
 */
package com.obmetra.ipcamviewer.database;

import android.database.Cursor;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.LastBitmapCache;
import com.obmetra.jsputils.EncodingUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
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

	public static final String SET_ALL = "All";
	public static final String SET_NONE = "None";

	/**
	 * Counts all rows, disabled included. A cached list wins; otherwise the count comes from a
	 * database cursor, which is closed after use. With no cache and a null dbHelper the result is
	 * 0.
	 */
	public static int getTotalCameraCount(WebCamCamerasDb dbHelper) {
		int output = 0;
		
		List<CameraRow> cams = WebCamCamerasDbCache.fetchAllRows(false);
		if (cams != null)
			output = cams.size();
		else if (dbHelper != null) {
			Cursor c = dbHelper.fetchAllCursor();
			output = c.getCount();
			c.close();
		}
		
		return output;
	}

	public static boolean hasOneOrMoreCameras(WebCamCamerasDb dbHelper) {
		return (getTotalCameraCount(dbHelper) > 0);
	}
	/**
	 * Works the same way as getTotalCameraCount, but passes true to the cache and uses the
	 * enabled-only cursor.
	 */
	public static boolean hasOneOrMoreEnabledCameras(WebCamCamerasDb dbHelper) {
		
		boolean result;
		List<CameraRow> cams = WebCamCamerasDbCache.fetchAllRows(true);
		if (cams != null)
			result = (cams.size() > 0);
		else {
			if (dbHelper == null)
				result = false;
			else {
				Cursor c = dbHelper.fetchAllEnabledCursor();
				result = (c.getCount() > 0);
				c.close();
			}
		}
		
		return result;
	}

	/**
	 * A row matches the -1 mode when enabled is null or parses as true, case-insensitively. With
	 * no matches the result is just the empty cameras element.
	 */
	public static String exportCamerasToXml(WebCamCamerasDb dbHelper, Integer specificId) {
		StringBuilder buf = new StringBuilder();
		buf.append("<cameras>\n");
		
        List<CameraRow> cams = dbHelper.fetchAllRows(false);
        for( CameraRow row : cams) {
        	// null = all cameras, -1 = enabled cameras only, otherwise a single camera id
        	boolean bMatched = ((specificId == null)
					|| ((specificId.intValue() == -1) ? ((row.enabled == null) || Boolean.parseBoolean(row.enabled))
							: specificId.equals(Integer.valueOf(row._id))));
			if (bMatched) {
				row.appendXml(buf);
				buf.append("\n");
			}
        }
		
		buf.append("</cameras>\n");

		return buf.toString();
	}
	
	/**
	 * A cached list is returned as is. Otherwise the names from every row's setNames are
	 * collected, sorted, and stored in the cache for later calls.
	 */
	public static List<String> getSelectionNames(WebCamCamerasDb dbHelper) {
		List<String> output;

		List<String> outputTemp = WebCamCamerasDbCache.getSelectionNames();
		if (outputTemp == null) {
			output = new ArrayList<String>();

			List<CameraRow> cams = dbHelper.fetchAllRows(false);
			for( CameraRow row : cams)
				CameraRow.getSetNames(row.setNames, output);
			Collections.sort(output);

			WebCamCamerasDbCache.setSelectionNames(output);
		} else
			output = outputTemp;

		return output;
	}

	/**
	 * Membership in strSetName mirrors each row's current state: rows with a null or true enabled
	 * value gain the name, and explicitly disabled rows lose it. Only rows that actually changed
	 * are written back.
	 */
	public static void saveSelectionAsName(WebCamCamerasDb dbHelper, String strSetName) {
        List<CameraRow> cams = dbHelper.fetchAllRows(false);
        for( CameraRow row : cams) {
        	
        	boolean bChanged;
        	if ((row.enabled != null) && !Boolean.valueOf(row.enabled))
        		bChanged = row.removeSetName(strSetName);
        	else
        		bChanged = row.addSetName(strSetName);
        	
        	if (bChanged)
        		dbHelper.updateRow(row);
        }
	}
	
	/**
	 * SET_NONE disables every row and SET_ALL enables every row; any other name enables exactly
	 * the rows that are in that set. For example, a row with enabled "false" that belongs to the
	 * set gets bEnabled false and bShouldBeEnabled true, so "true" is written.
	 */
	public static void loadSelectionName(WebCamCamerasDb dbHelper, String strSetName) {
		boolean bNone = SET_NONE.equals(strSetName);
		boolean bAll = SET_ALL.equals(strSetName);
		
        List<CameraRow> cams = dbHelper.fetchAllRows(false);
        for( CameraRow row : cams) {
        	boolean bEnabled = !((row.enabled != null) && !Boolean.valueOf(row.enabled));

        	// Because !bNone is applied last, SET_NONE overrides everything else.
        	boolean bShouldBeEnabled = (bAll || row.isInSetName(strSetName)) && !bNone;
			if (bEnabled != bShouldBeEnabled) {
				row.enabled = Boolean.toString(bShouldBeEnabled);
				dbHelper.updateRow(row);
			}
        }
        
        // Cleared after the rows are updated, so stale frames from cameras whose state changed are
        // not kept.
        LastBitmapCache.clearCache();
	}

	/**
	 * Trims the name, then deletes every comma and apostrophe. For example, " Bob's, Yard "
	 * becomes "Bobs Yard". Null is returned unchanged.
	 */
	public static String filterSetName(String strSetName) {
		String output = strSetName;
		
		if (output != null) {
			output = output.trim();
			if (output.contains(","))
				output = output.replaceAll(",", "");
			if (output.contains("'"))
				output = output.replaceAll("'", "");
		}

		return output;
	}
	
	/**
	 * Returns false only when the iMaxCameras limit stops the loop early. Skipped duplicates and
	 * elements that fail are not reported in the result.
	 */
	public static boolean importXml(WebCamCamerasDb dbHelper, int iMaxCameras, InputStream is, StringBuilder firstCameraName) throws ParserConfigurationException, SAXException, IOException {
		boolean output = true;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// If the factory rejects these features, the exception is swallowed and parsing continues
		// with the factory's defaults.
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);
		
		// Only names already stored are compared, so names added by this import are not in the
		// list.
		List<CameraRow> existingCameras = dbHelper.fetchAllRows(false);
		List<String> existingNames = new ArrayList<String>();
		for( CameraRow row : existingCameras)
			existingNames.add(row.name);
		
		NodeList cameras = doc.getElementsByTagName("camera");
		// The limit counts existing rows plus the rows created here. With a limit of 10, 9
		// existing rows and 3 elements, the first element is added and the next pass returns
		// false.
		int iCurrCount = getTotalCameraCount(dbHelper);
		int iCount = cameras.getLength();
		
		for( int i=0; i<iCount; i++) {
			if (iCurrCount >= iMaxCameras) {
				output = false;
				break;
			}
	
			// Declared outside the try so the catch block can log the failing node.
			Object n;
			Node node = cameras.item(i);
			n = node;
			NamedNodeMap attrs = node.getAttributes();
	
			try {
				CameraRow row = new CameraRow();
				// The name, type and url attributes are required. If one is missing, getNamedItem
				// returns null, the exception is logged, and the loop moves on to the next
				// element. The name is filtered before the duplicate check.
				row.name = CameraRow.filterName(attrs.getNamedItem("name").getNodeValue());
				if (!existingNames.contains(row.name)) {
					row.type = attrs.getNamedItem("type").getNodeValue();
					row.url = attrs.getNamedItem("url").getNodeValue();
					// Defaults apply when an attribute is absent: instance "1", empty credentials,
					// enabled "true" and no sets. The password is decoded with
					// EncodingUtils.decodeVar, and bitOptions falls back to 0 through toint.
					row.camInstance = "1";
					if (attrs.getNamedItem("camInstance") != null)
						row.camInstance = attrs.getNamedItem("camInstance").getNodeValue();
					row.username = "";
					if (attrs.getNamedItem("username") != null)
						row.username = attrs.getNamedItem("username").getNodeValue();
					row.password = "";
					if (attrs.getNamedItem("password") != null)
						row.password = EncodingUtils.decodeVar(attrs.getNamedItem("password").getNodeValue());
	
					row.enabled = Boolean.TRUE.toString();
					if (attrs.getNamedItem("enabled") != null)
						row.enabled = attrs.getNamedItem("enabled").getNodeValue();
					row.setNames = "";
					if (attrs.getNamedItem("setNames") != null)
						row.setNames = attrs.getNamedItem("setNames").getNodeValue();
					if (attrs.getNamedItem("bitOptions") != null)
						row.bitOptions = StringUtils.toint(attrs.getNamedItem("bitOptions").getNodeValue(), 0);
	
					// Max ordinal is read again for each row, so each new camera is placed after
					// the previous one.
					row.ordinal = dbHelper.getMaxOrdinal()+1;
					
					dbHelper.createRow(row);
	
					// Filled only once, with the first camera created, and only if the caller
					// passed an empty builder.
					if ((firstCameraName != null) && (firstCameraName.length() == 0))
						firstCameraName.append(row.name);
	
					iCurrCount++;
				}
			} catch (Exception e) {
				Log.e(TAG, "failed to add camera: " + n.toString(), e);
			}
		}
		
		return output;
	}
}
