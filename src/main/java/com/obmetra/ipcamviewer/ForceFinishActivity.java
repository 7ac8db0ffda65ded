/*
 * An activity that finishes itself when paused, unless the pause follows its own startActivity or
 * startActivityForResult. Those calls clear both flags, and onResume sets them again.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.content.Intent;

public class ForceFinishActivity extends Activity
{
	/**
	 * volatile so other threads see the current pause state.
	 */
	volatile boolean	_bIsPaused;
	private boolean _bDestroyOnPause=true;
	private boolean _bBackgrounding=true;

	@Override protected void onPause()
	{
		super.onPause();

		this._bIsPaused=true;
	    		
		if (_bDestroyOnPause)
		{
			// Finish unless the pause comes from starting another activity
			finish();
		}
	}

	@Override protected void onResume()
	{
		super.onResume();

		this._bIsPaused=false;

		_bDestroyOnPause=true;
		_bBackgrounding=true;
	}

	@Override public void finish()
	{
		_bDestroyOnPause=true;
		super.finish();
	}

	@Override public void startActivity(Intent intent)
	{
		_bDestroyOnPause=false;
		_bBackgrounding=false;
		super.startActivity(intent);
	}

	@Override public void startActivityForResult(Intent intent,int requestCode)
	{
		_bDestroyOnPause=false;
		_bBackgrounding=false;
		super.startActivityForResult(intent,requestCode);
	}

	@Override public boolean isFinishing()
	{
		// Also true while resumed, because onResume resets the flag.
		return _bDestroyOnPause||super.isFinishing();
	}

	public boolean isBackgrounding()
	{
		return _bBackgrounding;
	}
}
