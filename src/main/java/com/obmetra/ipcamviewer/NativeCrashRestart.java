/*
 * Restarts the app after a native library crash and sets up native signal handling. setup
 * registers one listener with NativeLibListener per process, and none when ApplicationUtils.isD is
 * true. When the first native library loads, the listener runs sighandler_init once. On a crash it
 * sets two alarms. One sends a broadcast to OnOffReceiver after one second. The other comes only
 * if an app activity was active: it relaunches WebCamViewerActivity after two seconds with the
 * view to reopen.
 */
package com.obmetra.ipcamviewer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.audio.NativeLib;
import com.obmetra.ipcamviewer.background.BackgroundService;
import com.obmetra.ipcamviewer.background.OnOffReceiver;
import com.obmetra.libffmpeg.NativeLibListener;

public class NativeCrashRestart implements NativeLibListener.Listener {
	/**
	 * A process-wide guard, so that only the first setup call registers a listener.
	 */
	static volatile boolean g_bSetupCalled;
	
	boolean _bSigInitialized;
	Context _applicationCtx;

	NativeCrashRestart(Context ctx) {
		_applicationCtx = ctx;
	}
	
	static public void setup(Context ctx) {
		
		if (!g_bSetupCalled) {
			g_bSetupCalled = true;
			
			// When isD is true, no listener is registered, so neither signal handling nor crash
			// restart happens.
			if (!ApplicationUtils.isD(ctx)) {
				NativeLibListener.setListener(new NativeCrashRestart(ctx));
			}
		}
	}

	@Override
	public void nativeLibLoaded(String libName) {
		// The double check under a class lock means that even if several libraries load,
		// sighandler_init runs once; a failure is logged but still marked done, so it is never
		// retried.
		if (!_bSigInitialized) {
			synchronized(NativeCrashRestart.class) {
				if (!_bSigInitialized) {
					int nRet = NativeLib.getNativeLib().sighandler_init();
					if (nRet != 0) {
						Log.e(NativeCrashRestart.class.getSimpleName(), "failed sighandler_init: " + nRet);
					}
					
					_bSigInitialized = true;
				}
			}
		}
	}

	@Override
	public boolean nativeLibCrashed(String libName) {
		// The explicit receiver class, the boot-completed action and the extra flag are all
		// delivered together to OnOffReceiver when the alarm fires.
		Intent i = new Intent();
    	i.setClass(_applicationCtx, OnOffReceiver.class);
        i.setAction(Intent.ACTION_BOOT_COMPLETED);
        i.putExtra("nativeCrashRestart", true);
        PendingIntent pi = PendingIntent.getBroadcast(_applicationCtx, 0, i, PendingIntent.FLAG_IMMUTABLE);
        
        AlarmManager mgr = (AlarmManager)_applicationCtx.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm uses wall-clock time and does not wake the device; it fires 1000 ms after
        // the crash.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pi);

        // if application was active, then restart it also
        if (BackgroundService.isAppActivitySet()) {
            Intent intentWebCamViewerActivity = new Intent(_applicationCtx, WebCamViewerActivity.class);
            intentWebCamViewerActivity.putExtra("nativeCrashRestart", true);
            
            // Only the gallery, matrix and record activities map to a start view; any other class
            // leaves start_act null, and no selectView extra is sent.
            Class<?> cls = BackgroundService.getAppActivityClass();
            
            Settings.START_ACTIVITY start_act = null;
            
            if (cls == GalleryViewActivity.class) {
            	start_act = Settings.START_ACTIVITY.GALLERY_VIEW;
            }
            else if (cls == MatrixViewActivity.class) {
            	start_act = Settings.START_ACTIVITY.MATRIX_VIEW;
            }
            else if (cls == RecordViewActivity.class) {
            	start_act = Settings.START_ACTIVITY.RECORD_VIEW;
            }
            
            if (start_act != null) {
                intentWebCamViewerActivity.putExtra("selectView", start_act.toString());
            }
            
            intentWebCamViewerActivity.setAction(Intent.ACTION_MAIN);
            // These flags start the activity in a fresh task and clear any existing task.
            intentWebCamViewerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent piWebCamViewerActivity = PendingIntent.getActivity(_applicationCtx, 0, intentWebCamViewerActivity, 
            		PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            AlarmManager mgrWebCamViewerActivity = (AlarmManager)_applicationCtx.getSystemService(Context.ALARM_SERVICE);
            // Set for 2000 ms, one second after the receiver broadcast.
            mgrWebCamViewerActivity.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, piWebCamViewerActivity);
        }
		
		// Returns true for every crash, whether or not an activity restart was scheduled.
		return true;
	}
}
