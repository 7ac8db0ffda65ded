/*
 * Keeps one process-wide ActivityHooks object that enforces the app password when activities start
 * and stop. When the app returns from the background to any activity other than the viewer, import
 * or camera-selection screens, and a password is set whose timeout has passed, onStart finishes
 * that activity and opens WebCamViewerActivity with forceAppPassword. When an activity goes to the
 * background and the timeout is zero, onStop closes every activity.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.common.StringUtils;

public class AppWideActivityUtils {

/**
 * Creates the hooks only when both arguments are non-null, so the result can be null; later calls
 * swap in a non-null settings object.
 */
public static ActivityHooks getSingletonActivityHooks(Context ctx, Settings settings)
{
	if (g_activityHooks == null) {
		if (ctx != null & settings != null) g_activityHooks = new ActivityHooks(ctx, settings);
	}
	else {
		if (settings != null) g_activityHooks.refreshSettings(settings);
	}
	return g_activityHooks;
}

static ActivityHooks g_activityHooks;

static class ActivityHooks implements BaseActivity.BaseActivityHooks
{
	Context _ctx;
	Settings _settings;

	public ActivityHooks(Context ctx, Settings settings) {
		_ctx = ctx;
		_settings = settings;
	}

	public void refreshSettings(Settings settings) {
		_settings = settings;
	}

	@Override
	public void onStart(Activity activity) {
		
		if (BaseActivity.isStartingFromBackground())
		{
			Class<? extends Activity> cls = activity.getClass();
			if (
					cls != WebCamViewerActivity.class &&
					cls != ImportActivity.class &&
					cls != SelectCameraActivity.class &&
				 	 !StringUtils.isEmpty(_settings.getAppPassword())
				 	 ) 
			{
				// A timeout of 0 always forces the password. Otherwise the time since
				// WebCamViewerActivity.g_lLastLockCode is compared with the timeout: with a
				// timeout of 60,000, a last lock at 100,000 and a current time of 170,000, the gap
				// is 70,000, which exceeds the timeout, so the password screen opens.
				if (_settings.getAppPasswordTimeoutMillis() == 0 || 
						System.currentTimeMillis() - WebCamViewerActivity.g_lLastLockCode >
									_settings.getAppPasswordTimeoutMillis()) 
				{
					// The protected activity is finished first, so only the password screen
					// remains for the user.
					activity.finish();
					Intent intent = new Intent(activity, WebCamViewerActivity.class);
					intent.putExtra("forceAppPassword", true);					
					activity.startActivity(intent);
				}
			}
		}

	}

	@Override
	public void onStop(Activity activity) {

		// Only BaseActivity and BaseListActivity report backgrounding; any other activity type
		// leaves this false, and then nothing is closed.
		boolean bSubactivity = false;
        
        if (activity instanceof BaseActivity)
        {
			BaseActivity baseActivity = (BaseActivity)activity;
			bSubactivity = baseActivity.isBackgrounding();
        }
        else if (activity instanceof BaseListActivity)
        {
			BaseListActivity baseActivity = (BaseListActivity)activity;
			bSubactivity = baseActivity.isBackgrounding();       	
        }
        
		if (bSubactivity && !StringUtils.isEmpty(_settings.getAppPassword())) 
		{
			//if the timeout for password is immediately when screen turns off 
			// then close all the activities so that when action re-launched will cause
			// password to have to be entered.
			if (_settings.getAppPasswordTimeoutMillis() == 0) 
			{
				BaseActivity.closeAllActivities(activity.getApplicationContext());
			}
		}
	}

}

}
