/*
 * Holds process-wide cached results for WebCamCamerasDb: the two row lists from fetchAllRows,
 * their counts, and the selection names. All accessors synchronize on the class. clearCache,
 * called before each database write, resets everything to null or -1, so the next read goes back
 * to the database.
 */
package com.obmetra.webcamdatabase;

import com.obmetra.common.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WebCamCamerasDbCache {

	static List<CameraRow> g_fetchAllRowsEnabledOnly;
	/**
	 * -1 means unknown. setFetchAllRows fills it from the list size and setCountAllRows from a
	 * cursor count, so a count can be known while its list is still null.
	 */
	static int g_countAllRowsEnabledOnly = -1;
	static List<CameraRow> g_fetchAllRowsAll;
	static int g_countAllRowsAll = -1;
	static List<String> g_selectionNames;
	
	public synchronized static void clearCache() {
		g_fetchAllRowsEnabledOnly = null;
		g_countAllRowsEnabledOnly = -1;
		g_fetchAllRowsAll = null;
		g_countAllRowsAll = -1;
		g_selectionNames = null;
	}

	/**
	 * Returns the stored list itself, not a copy; null means nothing is cached for that flag.
	 */
	public synchronized static List<CameraRow> fetchAllRows(boolean bEnabledOnly) {
		if (bEnabledOnly)
			return g_fetchAllRowsEnabledOnly;
		return g_fetchAllRowsAll;
	}

	public synchronized static void setFetchAllRows(boolean bEnabledOnly, List<CameraRow> rows) {
		if (bEnabledOnly) {
			g_fetchAllRowsEnabledOnly = rows;
			g_countAllRowsEnabledOnly = g_fetchAllRowsEnabledOnly.size();
		} else {
			g_fetchAllRowsAll = rows;
			g_countAllRowsAll = g_fetchAllRowsAll.size();
		}
	}
	
	public synchronized static int countAllRows(boolean bEnabledOnly) {
		if (bEnabledOnly)
			return g_countAllRowsEnabledOnly;
		return g_countAllRowsAll;
	}

	public synchronized static void setCountAllRows(boolean bEnabledOnly, int countAllRows) {
		if (bEnabledOnly)
			g_countAllRowsEnabledOnly = countAllRows;
		else
			g_countAllRowsAll = countAllRows;
}
	
	/**
	 * Searches the full list if it is cached, else the enabled-only list, and returns the first
	 * row with that id or null. A disabled row can only be found through the full list.
	 */
	public synchronized static CameraRow fetchRow(long rowId) {
		List<CameraRow> rows = g_fetchAllRowsAll;
		if (rows == null)
			rows = g_fetchAllRowsEnabledOnly; 
		
		CameraRow result = null;
		if (rows != null) {
			Iterator<CameraRow> it = rows.iterator();
			while (it.hasNext()) {
				CameraRow row = it.next();
				if (row._id == rowId) {
					result = row;
					break;
				}
			}
		}
		
		return result;
	}

	public synchronized static CameraRow fetchRowByCameraName(String name) {
		List<CameraRow> rows = g_fetchAllRowsAll;
		if (rows == null)
			rows = g_fetchAllRowsEnabledOnly; 
		
		CameraRow result = null;
		if (rows != null) {
			Iterator<CameraRow> it = rows.iterator();
			while (it.hasNext()) {
				CameraRow row = it.next();
				if (StringUtils.equals(row.name, name)) {
					result = row;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Both getter and setter copy, so callers cannot change the cached list, and later edits to a
	 * passed-in list do not reach it.
	 */
	public synchronized static List<String> getSelectionNames() {
		if (g_selectionNames == null)
			return null;
		
		return new ArrayList<String>(g_selectionNames);
	}
	
	public synchronized static void setSelectionNames(List<String> selections) {
		g_selectionNames = new ArrayList<String>(selections);
	}
}
