/*
 * ListActivity counterpart of BaseActivity with the same backgrounding logic. It keeps its own
 * per-instance state but updates BaseActivity's static activity count and background flag and
 * calls its global hooks. For its lifetime it registers the shared finish-all receiver, which
 * calls finish and then finishApp here.
 */
package com.obmetra.WebCamViewerCommon;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class BaseListActivity extends ListActivity {

	private static final int BACKGROUNDING_NONE           = 0;
	private static final int BACKGROUNDING_IN_PROGRESS    = 1;
	private static final int BACKGROUNDING_FINISHED_APP   = 2;

	/**
	 * In progress until startActivity or an in-app finish sets it to none, so an onStop without
	 * either marks the app as going to background.
	 */
	private int _iBackgrounding= BACKGROUNDING_IN_PROGRESS;
	
	public boolean isBackgrounding() { return _iBackgrounding != BACKGROUNDING_NONE; }
	
	protected volatile boolean _bIsPaused;

	/// receiving
	
	private BaseActivity.BaseActivityReceiver _baseActivityReceiver= new BaseActivity.BaseActivityReceiver(this);
	
	/// ---
	
	protected void onCreate(Bundle savedInstanceState)
	{
		// Counts into the same total as BaseActivity, so finish() in either class sees every live
		// activity.
		BaseActivity._iActivityCount++;
		
		BaseActivity.setupAppTheme(this);
		
		super.onCreate(savedInstanceState);
		
		BaseActivity.registerBaseActivityReceiver(this, _baseActivityReceiver);
	}
	
	protected void onStart() {
		super.onStart();
		_bIsPaused= false;
		_iBackgrounding= BACKGROUNDING_IN_PROGRESS;
		
		if( BaseActivity._gActivityHooks != null)
			try { BaseActivity._gActivityHooks.onStart(this); } catch(Exception ex) {} 

		// Cleared after the hooks run, so they can tell a start from the background.
		BaseActivity._bStartingFromBackground= false;
	}
	
	protected void onStop() {
		super.onStop();
		_bIsPaused= true;
		
		if( BaseActivity._gActivityHooks != null )
			try { BaseActivity._gActivityHooks.onStop(this); } catch(Exception ex) {} 

		if( _iBackgrounding != BACKGROUNDING_NONE ) // = started another activity when _iBackgrounding is BACKGROUNDING_NONE 
			BaseActivity._bStartingFromBackground= true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		BaseActivity.unRegisterBaseActivityReceiver(this, _baseActivityReceiver);
		BaseActivity._iActivityCount--;
	}
	
	public void startActivity(Intent intent)
	{
		BaseActivity._bStartingFromBackground= false;
		_iBackgrounding= BACKGROUNDING_NONE;
		super.startActivity(intent);
	}
	
	public void startActivityForResult(Intent intent, int requestCode)
	{
		BaseActivity._bStartingFromBackground= false;
		_iBackgrounding= BACKGROUNDING_NONE;
		super.startActivityForResult(intent, requestCode);
	}
	
	public void finish()
	{
		// Applies only while another activity is alive; the last one keeps its state, so its
		// onStop sets the background flag.
		if( _iBackgrounding == BACKGROUNDING_IN_PROGRESS &&
			BaseActivity._iActivityCount > 1 ) { // = app still has at least one active (not yet destroyed) activity
			BaseActivity._bStartingFromBackground= false;
			_iBackgrounding= BACKGROUNDING_NONE;
		}
			
		super.finish();
	}
	
	public void finishApp() 
	{
		BaseActivity._bStartingFromBackground= true;
		_iBackgrounding= BACKGROUNDING_FINISHED_APP;
	}
	
	protected boolean doBack() { return false; }
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			// Canceled Back releases are consumed; doBack returning false falls through to the
			// default handling.
			if( event.isCanceled() == false )
				if( doBack() == false )
					return super.onKeyUp(keyCode, event);
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
}
