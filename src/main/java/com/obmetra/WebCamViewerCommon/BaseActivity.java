/*
 * Base activity that tracks, across all the app's activities, whether the app is going to or
 * returning from the background, and lets any activity close them all. startActivity, and a finish
 * that leaves another live activity, set the per-instance state to none. The onStop that follows
 * then counts as in-app navigation, while any other onStop sets the static
 * _bStartingFromBackground flag. Hooks read that flag in onStart before it is cleared.
 * BaseListActivity shares the static count and flag. Each instance registers a finish-all receiver
 * from onCreate to onDestroy.
 */
package com.obmetra.WebCamViewerCommon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;

public class BaseActivity extends Activity {
	
	public interface BaseActivityHooks {
		void onStop(Activity activity);
		void onStart(Activity activity);
	}
	
	/**
	 * Optional global hooks called on every start and stop; exceptions they throw are swallowed.
	 */
	static BaseActivityHooks _gActivityHooks;
	public static void setActivityHooks(BaseActivityHooks activityHooks)
	{
		_gActivityHooks= activityHooks;
	}

	/**
	 * Live activities of both base classes, counted up in onCreate and down in onDestroy.
	 */
	static int _iActivityCount;
	
	private static final int BACKGROUNDING_NONE           = 0;
	private static final int BACKGROUNDING_IN_PROGRESS    = 1;
	private static final int BACKGROUNDING_FINISHED_APP   = 2;

	/**
	 * Starts as in progress, so an onStop not preceded by startActivity or an in-app finish marks
	 * the app as going to background.
	 */
	private int _iBackgrounding= BACKGROUNDING_IN_PROGRESS;
	
	static boolean _bStartingFromBackground= true;
	
	public static boolean isStartingFromBackground() 
	{
		return _bStartingFromBackground; 
	}
	
	public boolean isBackgrounding() 
	{
		return _iBackgrounding != BACKGROUNDING_NONE; 
	}
	
	protected volatile boolean _bIsPaused;

	/// receiving
	
	final static String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.obmetra.ipcam.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";

	private static IntentFilter createIntentFilter()
	{
		IntentFilter intentFilter= new IntentFilter();
		intentFilter.addAction(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
		return intentFilter;
	}
	
	final static IntentFilter INTENT_FILTER = createIntentFilter();

	public static class BaseActivityReceiver extends BroadcastReceiver
	{
		Activity _activity;
		
		public BaseActivityReceiver(Activity activity)
		{
			_activity= activity;
		}
		
		public void onReceive(Context context, Intent intent) {
			try {
				String strAction= intent.getAction();
				if( strAction == null ) return;
				
				if( strAction.equals(BaseActivity.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION) ) {
					// finish runs before finishApp, so finishApp sets the flag back to true after
					// any reset that finish made.
					_activity.finish();
					if( _activity instanceof BaseActivity )
						((BaseActivity)_activity).finishApp();
					else if( _activity instanceof BaseListActivity )
						((BaseListActivity)_activity).finishApp();
				}
			}
			catch(Exception ex) {
			}
			
		}
	}

	static void registerBaseActivityReceiver(Context context, BaseActivityReceiver baseActivityReceiver)
	{
		context.registerReceiver(baseActivityReceiver, INTENT_FILTER);
	}

	static void unRegisterBaseActivityReceiver(Context context, BaseActivityReceiver baseActivityReceiver)
	{
		context.unregisterReceiver(baseActivityReceiver);
	}
	
	private BaseActivityReceiver _baseActivityReceiver= new BaseActivityReceiver(this);
	
	/// ---

	
	public static void closeAllActivities(Context context)
	{
		context.sendBroadcast(new Intent(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION));
	}
	
	public static void setupAppTheme(Activity activity)
	{
		// Models starting with "AFT" get the AppThemeFireTv style; other devices below SDK 11 keep
		// the default theme.
		if( StringUtils.startsWith(android.os.Build.MODEL, "AFT") ) 
			activity.setTheme(R.style.AppThemeFireTv);
		else if( FragmentationUtils.getSdkInt() >= 11 )
			activity.setTheme(R.style.IpcAppTheme);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		_iActivityCount++;
		
		setupAppTheme(this);
		
		super.onCreate(savedInstanceState);
		
		registerBaseActivityReceiver(this, _baseActivityReceiver);
	}
	
	protected void onStart() {
		super.onStart();		
		_bIsPaused= false;
		_iBackgrounding= BACKGROUNDING_IN_PROGRESS; 
		
		if( _gActivityHooks != null )
			try { _gActivityHooks.onStart(this); } catch(Exception ex) {} 
			
		// Cleared only after the hooks run, so they can still tell whether this start came from
		// the background.
		_bStartingFromBackground= false;
	}
	
	protected void onStop() {
		super.onStop();
		_bIsPaused= true;
		
		if( _gActivityHooks != null )
			try { _gActivityHooks.onStop(this); } catch(Exception ex) {} 
		
		// Also true for BACKGROUNDING_FINISHED_APP, which finishApp sets.
		if( _iBackgrounding != BACKGROUNDING_NONE ) // = started another activity when _iBackgrounding is BACKGROUNDING_NONE 
			_bStartingFromBackground= true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		unRegisterBaseActivityReceiver(this, _baseActivityReceiver);
		_iActivityCount--;
	}

	public void startActivity(Intent intent)
	{
		_bStartingFromBackground= false;
		_iBackgrounding= BACKGROUNDING_NONE;
		super.startActivity(intent);
	}
	
	public void startActivityForResult(Intent intent, int requestCode)
	{
		_bStartingFromBackground= false;
		_iBackgrounding= BACKGROUNDING_NONE;
		super.startActivityForResult(intent, requestCode);
	}
	
	public void finish()
	{
		// Finishing back to another live activity counts as in-app navigation. Finishing the last
		// one leaves the state in progress, so its onStop marks the app as backgrounded.
		if( _iBackgrounding == BACKGROUNDING_IN_PROGRESS &&
			_iActivityCount > 1 ) { // = app still has at least one active (not yet destroyed) activity
			_bStartingFromBackground= false;
			_iBackgrounding= BACKGROUNDING_NONE;
		}
			
		super.finish();
	}
	
	public void finishApp() 
	{
		_bStartingFromBackground= true;
		_iBackgrounding= BACKGROUNDING_FINISHED_APP;
	}
	
	/**
	 * Subclasses override this to handle Back themselves; returning true stops the default
	 * handling.
	 */
	protected boolean doBack() { return false; }
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			// A canceled Back release is consumed. Otherwise doBack returning true consumes it,
			// and false falls through to the default handling.
			if( event.isCanceled() == false )
				if( doBack() == false )
					return super.onKeyUp(keyCode, event);
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}

	public final void dismissDialogNoException(int iDialog)
	{
		try { dismissDialog(iDialog); } 
		catch(Exception ex) {}
	}
}
