/*
 * Home-screen widget provider that shows a still picture from a configured camera. onUpdate starts
 * the background service and hands the widget ids to one daemon BackgroundThread. While that
 * thread is alive, a new update only posts the service runnable. The thread calls updateWidget for
 * each id; updateWidget reuses the cached bitmap or fetches a fresh one, then builds RemoteViews
 * with the name, timestamp and click intent. A count of placed widgets is kept in shared
 * preferences, and incWidgetProvider and decWidgetProvider start or stop the service as that count
 * changes.
 */
package com.obmetra.ipcamviewer.background;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.ipcamviewer.WebCamViewerActivity;
import com.obmetra.ipcamviewer.WidgetUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public class WidgetCameraProvider extends AppWidgetProvider {
	/**
	 * Set by onUpdate and cleared by the thread itself at the end of run. onUpdate also checks
	 * isAlive before reusing it.
	 */
	static BackgroundThread _backgroundThread;
	/**
	 * Null means not yet computed; updateWidget fills it once from the release string.
	 */
	static Boolean g_bIsOlderThanHoneycomb;
	/**
	 * Set on the first getProviderInstances call, before the recount runs, so the widget
	 * enumeration happens at most once per process, even if it throws.
	 */
	static boolean g_bComputedProviderInstances;
	/**
	 * Time of the latest updateWidget call. It is stamped before the camera-row check, so it also
	 * changes for widgets that have no row.
	 */
	public static long g_lLastOnUpdate;
	
	/**
	 * Besides being the preference key, this interned string constant is the lock that serialises
	 * picture fetches in updateWidget.
	 */
	static final String KEY_PROVIDER_INSTANCES = "providerInstances";
	/**
	 * The first call recounts the widgets that have a camera row across all six size providers and
	 * stores that number. Later calls only read the stored count.
	 */
	public static int getProviderInstances(Context context) {
    	if (!g_bComputedProviderInstances) {
        	g_bComputedProviderInstances = true;
        	
        	WebCamCamerasDb db = null;
        	try {
        		db = new WebCamCamerasDb(context);
        		db.open();

        		AppWidgetManager gm = AppWidgetManager.getInstance(context);
        		ArrayList<Integer> arWidgetIds = WidgetCameraProvider.getAllWidgetIds(context, gm, db);
        		if (arWidgetIds != null) {
        			int iProviderInstances = arWidgetIds.size();
        			setProviderInstances(context, iProviderInstances);
        			return iProviderInstances;
        		}
        	}
        	finally {
        		if (db!=null)
        			db.close();
        	}
    	}
    	
	    // The stored count defaults to 0 when it was never written.
	    SharedPreferences prefs = context.getSharedPreferences(WidgetCameraProvider.class.getSimpleName(), 0);
	    int iProviderInstances = prefs.getInt(KEY_PROVIDER_INSTANCES, 0);
	    return iProviderInstances;
	}
	
	/**
	 * Static synchronized, so it holds the same class monitor that incWidgetProvider and
	 * decWidgetProvider take. commit writes synchronously.
	 */
	static synchronized void setProviderInstances(Context context, int iProviderInstances) {
	    SharedPreferences prefs = context.getSharedPreferences(WidgetCameraProvider.class.getSimpleName(), 0);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putInt(KEY_PROVIDER_INSTANCES, iProviderInstances);
	    edit.commit();
	    Log.i(Settings.TAG, "*** " + WidgetCameraProvider.class.getSimpleName() + " instances = " + iProviderInstances);
	}
	
	/**
	 * Read-modify-write clamped at 0, so stored 2 with delta -1 gives 1, and stored 0 with delta
	 * -1 stays 0. Callers hold the class lock.
	 */
	static int alterProviderInstances(Context context, int iDelta) {
	    SharedPreferences prefs = context.getSharedPreferences(WidgetCameraProvider.class.getSimpleName(), 0);
	    int iProviderInstances = prefs.getInt(KEY_PROVIDER_INSTANCES, 0);
	    iProviderInstances += iDelta;
	    if (iProviderInstances<0) iProviderInstances = 0;
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putInt(KEY_PROVIDER_INSTANCES, iProviderInstances);
	    edit.commit();
	    Log.i(Settings.TAG, "*** " + WidgetCameraProvider.class.getSimpleName() + " instances = " + iProviderInstances);
	    return iProviderInstances;
	}
	
	/**
	 * With a stored count of 0 or more, the increment leaves at least 1, so the service is started
	 * and the widget services are enabled. Any exception is only logged.
	 */
	public static void incWidgetProvider(Context context) {
		try {
			synchronized (WidgetCameraProvider.class) {
				int instances = alterProviderInstances(context, 1);
				if (instances>0) {
					// start background service
					BackgroundService.actionStartService(context);
					BackgroundService.setWidgetServicesEnabled(context, true, null);
				}
			}
		}
		catch (Exception e) {
			Log.e(Settings.TAG, "incWidgetProvider exceptioned", e);
		}
	}
	
	/**
	 * The service stops whenever the count ends at 0, including when it was already 0 and the
	 * clamp kept it there.
	 */
	public static void decWidgetProvider(Context context) {
		try {
			synchronized (WidgetCameraProvider.class) {
				int instances = alterProviderInstances(context, -1);
				if (instances==0) {
					// last widget gone, stop the background service
					BackgroundService.setWidgetServicesEnabled(context, false, null);
					BackgroundService.actionStopService(context);
				}
			}
		}
		catch (Exception e) {
			Log.e(Settings.TAG, "decWidgetProvider exceptioned", e);
		}
	}
	
	/**
	 * Runs when this provider class gets its first widget, and does the one-time init with an
	 * empty Settings holder.
	 */
	@Override
	public void onEnabled (Context context) {
		Log.i(Settings.TAG, "*** " + getClass().getSimpleName() + " provider enabled");
		
		BackgroundService.runOneTimeInit(context.getApplicationContext(), new Ptr<Settings>());
	}
	
	/**
	 * Only logs; stopping the service is left to decWidgetProvider, which onDeleted calls.
	 */
	@Override
	public void onDisabled (Context context) {
		Log.i(Settings.TAG, "*** " + getClass().getSimpleName() + " provider disabled");
	}
	
	@Override
	public void onDeleted (Context context, int[] appWidgetIds) {
		Log.i(Settings.TAG, "*** " + getClass().getSimpleName() + " provider widget deleted " + appWidgetIds.length);
		// Each deleted id loses its camera association and lowers the count once. An exception
		// stops the loop, so later ids in the array are skipped.
		try {
			for (int i=0; i<appWidgetIds.length; i++) {
				WidgetUtils.removeWidgetId(context, appWidgetIds[i]);
				
				decWidgetProvider(context.getApplicationContext());
			}
		}
		catch (Exception e) {
			Log.e(Settings.TAG, "onDeleted exceptioned", e);
		}
	}

	/**
	 * Worker that refreshes the ids it was given with the application context. It is non-static,
	 * so it keeps a reference to the provider that created it.
	 */
	class BackgroundThread extends Thread {
    	Context context;
        AppWidgetManager appWidgetManager;
        int[] appWidgetIds;
        BackgroundThread(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        	this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetIds = appWidgetIds;
        }
        
		@Override
		public void run() {
			WebCamCamerasDb db = null;
			try {
		        // Loads the settings, then runs the one-time init with them. If the app activity
		        // is set, widgets keep their cached picture unless nothing is cached yet.
		        Settings settings = Settings.createFromSharedPreferences(context.getSharedPreferences("SharedPrefs", 0));
		        BackgroundService.runOneTimeInit(context.getApplicationContext(), new Ptr<Settings>(settings));

		        boolean bIsAppActive = BackgroundService.isAppActivitySet();

		        
			    db = new WebCamCamerasDb(context);
			    db.open();

		        AppWidgetManager widgetManager = appWidgetManager;
		        int[] allWidgetIds = appWidgetIds;
		        
		        // For each widget that needs an update, get the picture and the information and 
		        // update its appearance.
		        for (int appWidgetId : allWidgetIds) {
		        	// Errors are caught per widget so one failure does not stop the rest. On
		        	// OutOfMemoryError the bitmap cache is cleared and a GC requested, then the
		        	// loop goes on.
		        	try {
		        		updateWidget(context, widgetManager,  db, settings, appWidgetId, !bIsAppActive);
		        	}
		        	catch (OutOfMemoryError e) {
		        		try {
		        			LastBitmapCache.clearCache();
		        			System.gc();
		        		}
		        		catch (Exception e1) {
		        		}
		        	}
		        	catch (Exception e) {
		        		Log.e(Settings.TAG, "updateWidget exceptioned", e);
		        	}
		        }
			}
			catch (Exception e) {
				Log.e(Settings.TAG, "failed background onUpdate", e);
			}
			finally {
				if (db != null)
					db.close();
			}
			
			// postRunnable runs after every pass, even a failed one. The reference is cleared in
			// finally so that a later onUpdate can start a new thread even if postRunnable throws.
			try {
				BackgroundService.postRunnable();
			}
			finally {
				_backgroundThread = null;
			}
		}
    }
	
	/**
	 * Reports only whether the reference is set, not whether the thread is alive.
	 */
	public static boolean isBackgroundThreadRunning() {
		return _backgroundThread!=null;
	}

    /**
     * The service is started and prepared on every update, before the thread check. If a previous
     * thread is still alive, or thread creation throws, this update's ids are not refreshed and
     * only postRunnable runs.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        BackgroundService.debugNotification(context, "WidgetCamProvider", "onUpdate");
        
        Log.i(Settings.TAG, "*** " + getClass().getSimpleName() + " provider widget update " + appWidgetIds.length);
        
        boolean bHandledLocally = false;

        BackgroundService.actionStartService(context);
        BackgroundService.preStart(context);
        
    	try {
    		if (_backgroundThread!=null && _backgroundThread.isAlive()) {
    			bHandledLocally = true;
    		}
    		else {
    			bHandledLocally = false;
                
        		// The application context is passed because the receiver's context is short-lived,
        		// while the thread outlives the broadcast.
        		_backgroundThread = new BackgroundThread(context.getApplicationContext(), appWidgetManager, appWidgetIds);
        		_backgroundThread.setDaemon(true);
        		_backgroundThread.start();
        	}
    	}
    	catch (Exception e) {
    		Log.e(Settings.TAG, "onUpdate exception", e);
    		bHandledLocally = true;
    	}
    	
        if (bHandledLocally) {
        	BackgroundService.postRunnable();
        	return;
        }
    }

	/**
	 * Collects ids from the six size providers and then drops ids that have no camera row. For
	 * example, ids [4,7,9] with no row for 7 leave [4,9].
	 */
	public static ArrayList<Integer> getAllWidgetIds(Context context, AppWidgetManager widgetManager, WebCamCamerasDb db) {
        ArrayList<Integer> widgetIds = new ArrayList<Integer>();
        
		int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetCameraProviderSmall.class));
		for (int id : appWidgetIds)
			widgetIds.add(id);

		appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetCameraProviderSmallTall.class));
		for (int id : appWidgetIds)
			widgetIds.add(id);

		appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetCameraProviderMedium.class));
		for (int id : appWidgetIds)
			widgetIds.add(id);

		appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetCameraProviderMediumTall.class));
		for (int id : appWidgetIds)
			widgetIds.add(id);

		appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetCameraProviderMediumNarrow.class));
		for (int id : appWidgetIds)
			widgetIds.add(id);

		appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetCameraProviderLarge.class));
		for (int id : appWidgetIds)
			widgetIds.add(id);

		// remove any widget ids we have lost the association for!
		for (int i=0; i<widgetIds.size(); ) {
			Integer widgetId = widgetIds.get(i);
			CameraRow cameraRow = WidgetUtils.getCameraRowForWidgetId(context, widgetId, db);
			if (cameraRow==null) {
				// remove(int) removes by index, not by value, and i advances only when an id is
				// kept, because removal shifts the next id into slot i.
				widgetIds.remove(i);
			}
			else
				i++;
		}
		return widgetIds;
	}
	
	/**
	 * Needs an open db. Without a camera row the widget is left untouched. Otherwise it picks a
	 * size, gets a bitmap from the cache or the camera, then always rebuilds and pushes the widget
	 * views, even after a caught error.
	 */
	public static void updateWidget(
			Context context, AppWidgetManager appWidgetManager, 
			WebCamCamerasDb db, Settings settings, 
			int appWidgetId, boolean bFetchFromNet) {
	        // Prepare to update
			Log.i(Settings.TAG, "*** update widget " + appWidgetId);
	        Bitmap bitmap = null;
	        String urlRoot = null;
	        CameraInterface camera = null;
	                
	        long lNow = System.currentTimeMillis();
	        long lLastCacheUpdate = 0;
	        
	        g_lLastOnUpdate = lNow;
	        
	        CameraRow cameraRow = WidgetUtils.getCameraRowForWidgetId(context, appWidgetId, db);
			if (cameraRow==null) {
				return;
			}

			// A null release, or one starting with "1." or "2.", counts as older. For example,
			// "2.3.3" is older, while "4.4" and "10" are not.
			if (g_bIsOlderThanHoneycomb==null) {
				g_bIsOlderThanHoneycomb = Build.VERSION.RELEASE==null || 
						Build.VERSION.RELEASE.startsWith("1.") || 
						Build.VERSION.RELEASE.startsWith("2.");
			}

	        int iCamColorARGB = Color.WHITE;
	        int iCamTimestampARGB = Color.WHITE;
	        try {
	        	// default to 320x240 for older android
		        WebCamUtils.PictureSize pictureSize = null;
		        int iCX = 320;
		        int iCY = 240;
		        
		        int iMinWidth = appWidgetManager.getAppWidgetInfo(appWidgetId).minWidth;
		        int iMinHeight = appWidgetManager.getAppWidgetInfo(appWidgetId).minHeight;
		        // Newer platforms cap the width at 1024 and scale the height to match, using
		        // integer division. For example, 2048x1000 becomes 1024x500. Older ones always use
		        // 320x240.
		        if (!g_bIsOlderThanHoneycomb) {
		            if (iMinWidth>1024) {
		            	// cap the requested width at 1024, the height scaled alike
		            	iMinHeight = iMinHeight * 1024 / iMinWidth;
		            	iMinWidth = 1024;
		            }
				}
		        else {
		        	iMinWidth = iCX;
		        	iMinHeight = iCY;
		        }
		        
				pictureSize = new WebCamUtils.PictureSize(iMinWidth, iMinHeight);
		        
				// The loop body runs once; every path leaves through a break, so the inner break
				// skips the rest of the body after a fetch.
				do {
					String camInstance = (cameraRow.camInstance==null ? "" : cameraRow.camInstance);
					CameraFactory cameraFactory = CameraFactory.getSingleton();
					camera = cameraFactory.createCamera(context, cameraRow.type, cameraRow.url, cameraRow.username, cameraRow.password, camInstance);
	    			camera.setBitOptions(cameraRow.bitOptions);
					camera.setPortOverrides(cameraRow.getPortOverrideMap());
					camera.setWakeOnLanInfo(cameraRow.wakeOnLan);
    					
					urlRoot = camera.getUrlRoot();
					
					// The cache is keyed by the camera's URL root, and its time feeds the
					// timestamp label.
					lLastCacheUpdate = LastBitmapCache.getLastBitmapTime(urlRoot);
					bitmap = LastBitmapCache.getLastBitmap(urlRoot);
					
					// fetch a fresh picture when nothing is cached or when forced
					if (bitmap==null || bFetchFromNet) {
						// Without network the cached bitmap, possibly null, is kept, and the
						// labels stay white.
						if (NetworkUtils.hasNetwork(context, settings.getWidgetRoaming())) {
							camera.getScaleState().setInitialScaleDown(1, 1);
	
							// only one widget picture fetch at a time
							synchronized (KEY_PROVIDER_INSTANCES) {
								// One lock for every provider subclass and thread, so two widgets
								// never fetch at the same time.
								bitmap = camera.getBitmap(pictureSize._pictureWidth, pictureSize._pictureHeight, false);
							}
							// The camera is logged out and discarded after each fetch, whether or
							// not it succeeded.
							CameraUtils.logout(camera);
							CameraUtils.discard(camera);
							
							if (bitmap!=null) {
								// Wider pictures are shrunk in proportion. For example, 1280 wide
								// with a requested 320 uses a scale of 0.25.
								if (bitmap.getWidth()>iMinWidth) {
					        		if (bitmap.getWidth()>iMinWidth) {
					        			float fScale = (float)iMinWidth/(float)bitmap.getWidth();
					        			bitmap = WebCamUtils.scaleBitmap(bitmap, fScale, false);
									}
								}
								// Image options are applied after scaling, and the result is
								// cached. Green marks a fresh picture. Red marks a failed fetch,
								// which keeps any cache time read earlier.
								bitmap = CameraUtils.performImageOptions(camera, bitmap);
								iCamColorARGB = Color.GREEN;
								
								LastBitmapCache.setBitmap(urlRoot, bitmap);
								lLastCacheUpdate = System.currentTimeMillis();
								iCamTimestampARGB = Color.GREEN;
							}
							else {
								iCamTimestampARGB = Color.RED;
								iCamColorARGB = Color.RED;
							}
							
							break;
						}
					}
					
					break;
				} while (true);
			}
			catch (OutOfMemoryError e) {
				// The error is logged, and the widget is still rebuilt below with whatever bitmap
				// and colours were reached.
				LastBitmapCache.clearCache();
				LastBitmapCache.setOutOfMemory();
	            Log.e(Settings.TAG, "widget out of memory", e);
			}
			catch (Exception e) {
	            Log.e(Settings.TAG, "widget exceptioned", e);
			}
			
	        // Build the widget update
	        int iLayout = R.layout.widget_camera;
	        // getAppWidgetOptions is looked up by reflection since older platforms lack it
	        try {
	        	Method methodGetOptions = AppWidgetManager.class.getMethod("getAppWidgetOptions", int.class);
	        	if (methodGetOptions != null) {
		            Bundle appWidgetOptions = (Bundle)methodGetOptions.invoke(appWidgetManager, appWidgetId);
		            // A widget in the keyguard category gets the lock-screen layout. Any
		            // reflection failure keeps the default layout.
		            boolean bIsLockScreen = 
		            		appWidgetOptions != null && 
		            		(appWidgetOptions.getInt("appWidgetCategory", -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		            if (bIsLockScreen)
		            	iLayout = R.layout.widget_camera_lockscreen;
	        	}
	        }
	        catch (Exception e) {
	        }
	        
	        RemoteViews updateViews = new RemoteViews(context.getPackageName(), iLayout);
	        
			// All four corner labels are blanked first, so only the two chosen below show text.
			updateViews.setTextViewText(R.id.nameTL, "");
			updateViews.setTextViewText(R.id.nameTR, "");
			updateViews.setTextViewText(R.id.nameBL, "");
			updateViews.setTextViewText(R.id.nameBR, "");
			
			int iCameraNameId = 0;
			int iTimeStampId = R.id.nameTR;
			int iWCVSettingsWidgetNameLocation = settings.getWidgetNameLocation();
			// For example, setting 3 puts the name bottom left and the timestamp bottom right. Any
			// value other than 1 to 4 hides the name (id 0) and puts the timestamp bottom right.
			switch (iWCVSettingsWidgetNameLocation) {
				case 1: // top left
					iCameraNameId = R.id.nameTL;
					break;
				case 2: // top right
					iCameraNameId = R.id.nameTR; iTimeStampId = R.id.nameTL;
					break;
				case 3: // bottom left
					iCameraNameId = R.id.nameBL; iTimeStampId = R.id.nameBR;
					break;
				case 4: // bottom right
					iCameraNameId = R.id.nameBR; iTimeStampId = R.id.nameBL;
					break;
				default: 
					iCameraNameId = 0; iTimeStampId = R.id.nameBR;
					break;
			}
	        
			// The name colour is white when no fetch was tried, green after a good fetch and red
			// after a failed one.
			if (iCameraNameId>0) {
				if (settings.getShowWidgetCameraName()) {
					updateViews.setTextViewText(iCameraNameId, cameraRow.name);
					updateViews.setTextColor(iCameraNameId, iCamColorARGB);
				}
			}
			// The timestamp appears only when a cache time above 0 is known.
			if (iTimeStampId>0 && lLastCacheUpdate>0) {
				if (settings.getShowWidgetTimestamp()) {
					String strTimeStamp = StringUtils.timeToString(new Date(lLastCacheUpdate));
					updateViews.setTextViewText(iTimeStampId, strTimeStamp);
					updateViews.setTextColor(iTimeStampId, iCamTimestampARGB);
				}
			}
	        if (bitmap!=null)
	        	updateViews.setImageViewBitmap(R.id.image, bitmap);

        	// A tap opens the viewer activity for this widget's camera row.
        	updateViews.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, WebCamViewerActivity.createIntent(context, cameraRow._id), PendingIntent.FLAG_IMMUTABLE));
	        
        	appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}
	
	/**
	 * Returns the highest of 8, 4, 2 or 1 that is set in width/iRequestedWidth. For example,
	 * 1280/320=4 gives 4, and 16 gives 1. iRequestedWidth must be nonzero.
	 */
	static int determineScaleDown(int iRequestedWidth, Bitmap bitmapJustScaled) {
        int iScale = 1;
        int iCurrScale = bitmapJustScaled.getWidth() / iRequestedWidth;
    	// Bits are tested from high to low. For example, a ratio of 12 gives 8, 6 gives 4, and 0
    	// (a bitmap narrower than requested) gives 1.
    	if ((iCurrScale & 8) > 0) iScale = 8;
    	else
        	if ((iCurrScale & 4) > 0) iScale = 4;
        	else
            	if ((iCurrScale & 2) > 0) iScale = 2;
            	else
                	if ((iCurrScale & 1) > 0) iScale = 1;
        return iScale;
	}
}
