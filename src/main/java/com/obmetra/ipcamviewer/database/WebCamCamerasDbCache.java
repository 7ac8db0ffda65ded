/*
 * Memoises WebCamCamerasDb results for the whole process: one row list for each enabled filter,
 * plus a list of selection names, all guarded by the class lock. WebCamCamerasDb clears it on
 * every write, and a null field means nothing is cached.
 */
package com.obmetra.ipcamviewer.database;

import com.obmetra.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WebCamCamerasDbCache
{
	
	static List<CameraRow> g_fetchAllRowsEnabledOnly;
	static List<CameraRow> g_fetchAllRowsAll;
	static List<String> g_selectionNames;
	
	
	public synchronized static void clearCache()
	{
		g_fetchAllRowsEnabledOnly = null;
		g_fetchAllRowsAll = null;
		g_selectionNames = null;
	}
	
	public synchronized static List<CameraRow> fetchAllRows(boolean bUseEnabled)
	{
		List<CameraRow> output;
		
		if (bUseEnabled)
		{
			output = g_fetchAllRowsEnabledOnly;
		}
		else
		{
			output = g_fetchAllRowsAll;
		}
		
		return output;
	}	
	
	public synchronized static void setFetchAllRows(boolean bUseEnabled, List<CameraRow> result)
	{
		if (bUseEnabled)
		{
			g_fetchAllRowsEnabledOnly = result;
		}
		else
		{
			g_fetchAllRowsAll = result;
		}	
	}	
	
	/**
	 * Searches the full list if it is cached, otherwise the enabled-only list. It returns the
	 * cached object itself, so changes made to it show up in later cache reads until the next
	 * clear.
	 */
	public synchronized static CameraRow fetchRow(long rowId)
	{
		CameraRow output = null;
		
		List<CameraRow> toCheck;
		
		if (g_fetchAllRowsAll != null)
		{
			toCheck = g_fetchAllRowsAll;
		}
		else
		{
			toCheck = g_fetchAllRowsEnabledOnly;
		}
		
		if (toCheck != null)
		{
			for (CameraRow row: toCheck)
			{
				if (row._id == rowId)
				{
					output = row;
					break;
				}
			}
		}
				
		return output;
	}	
	
	public synchronized static CameraRow fetchRowByCameraName(String cameraName)
	{
		CameraRow output = null;
		
		List<CameraRow> toCheck;
		
		if (g_fetchAllRowsAll != null)
		{
			toCheck = g_fetchAllRowsAll;
		}
		else
		{
			toCheck = g_fetchAllRowsEnabledOnly;
		}
		
		if (toCheck != null)
		{
			for (CameraRow row: toCheck)
			{
				if (StringUtils.equals(row.name, cameraName))
				{
					output = row;
					break;
				}
			}
		}
				
		return output;
	}	
	
	/**
	 * Returns a copy, or null before setSelectionNames is called or after clearCache.
	 */
	public synchronized static List<String> getSelectionNames()
	{
		List<String> output = null;
		
		if (g_selectionNames != null)
		{
			output = new ArrayList<String>(g_selectionNames);
		}
		
		return output;
	}
	
	public synchronized static void setSelectionNames(List<String> names)
	{		
		// The copy means later changes to the caller's list do not reach the cache.
		g_selectionNames = new ArrayList<String>(names);
	}
}
