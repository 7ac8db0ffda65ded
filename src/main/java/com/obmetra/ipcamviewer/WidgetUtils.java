/*
 * Maps integer widget ids to camera row ids and keeps the map in one process-wide cache that is
 * loaded lazily from shared preferences. getWidgetMappings reads the stored string once, on first
 * use. Each add or remove changes the cache and then rewrites the whole map through
 * saveWidgetMappings. getCameraRowForWidgetId resolves a widget id through the cache and then
 * through the camera database.
 */
package com.obmetra.ipcamviewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import java.util.HashMap;
import java.util.Map;

public class WidgetUtils {
    static final String PREFS_NAME = "widgets";
    static final String PREFS_KEY_MAPPINGS = "mappings";

    /**
     * Null until getWidgetMappings first builds it; volatile so the double-checked lock below
     * publishes only a fully built map.
     */
    static volatile HashMap<Integer, Long> _gWidgetMappings;
    
    public static Long getCameraRowIdForWidgetId(Context ctx, int widgetId) {
        return getWidgetMappings(ctx).get(widgetId);
    }
    public static CameraRow getCameraRowForWidgetId(Context ctx, int widgetId, WebCamCamerasDb db) {
        CameraRow row = null;
        Long cameraRowId = getCameraRowIdForWidgetId(ctx, widgetId);
        if (cameraRowId != null) {
            row = db.fetchRow(cameraRowId);
            // A fetched row with a negative _id is returned as null, just like an unmapped widget
            // id.
            if ((row != null) && (row._id < 0))
                row = null;
        }
        return row;
    }

    /**
     * put replaces any camera already mapped to this widget id, and the full map is persisted
     * right after.
     */
    public static void addWidgetIdForCameraRowId(Context ctx, int widgetId, Long cameraId) {
        getWidgetMappings(ctx).put(widgetId, cameraId);
        saveWidgetMappings(ctx);
    }
    
    public static void removeWidgetId(Context ctx, int widgetId) {
        getWidgetMappings(ctx).remove(widgetId);
        saveWidgetMappings(ctx);
    }

    static HashMap<Integer, Long> getWidgetMappings(Context ctx) {
        if (_gWidgetMappings == null) {
            synchronized (WidgetUtils.class) {
                if (_gWidgetMappings == null) {
                    HashMap<Integer, Long> mappings = new HashMap<Integer, Long>();
                    
                    SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    // With no stored value, the split yields a single empty element, which the
                    // length check skips, so the map starts empty.
                    String strMappings = prefs.getString(PREFS_KEY_MAPPINGS, "");
                    String[] rgstrMappings = strMappings.split(",");
                    for (String strMapping : rgstrMappings) {
                        if ((strMapping == null) || (strMapping.length() <= 0))
                            continue;
                        
                        // Each entry has the form widgetId=rowId, so "12=345" stores key 12 with
                        // value 345.
                        String rgstrParts[] = strMapping.split("=");
                        int iWidgetId = Integer.parseInt(rgstrParts[0]);
                        long cameraRowId = Long.parseLong(rgstrParts[1]);
                        mappings.put(iWidgetId, cameraRowId);
                    }
                    _gWidgetMappings = mappings;
                }
            }
        }
        
        return _gWidgetMappings;
    }
    
    /**
     * Must run after getWidgetMappings has loaded the cache; the add and remove methods ensure
     * this. For example, {12→345, 7→8} is written as "12=345,7=8," in hash order, and the loader
     * skips the empty piece after the trailing comma.
     */
    static void saveWidgetMappings(Context ctx) {
        synchronized (WidgetUtils.class) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Integer, Long> entry : _gWidgetMappings.entrySet()) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                sb.append(",");
            }
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_KEY_MAPPINGS, sb.toString());
            // commit writes synchronously, so the stored string is updated before the caller
            // returns.
            editor.commit();
        }
    }
}
