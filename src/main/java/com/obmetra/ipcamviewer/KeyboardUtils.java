package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Window;

public class KeyboardUtils
{
	public static void toggleMenu(Activity activity)
	{
		// A single synthetic menu key-down opens the options panel, or closes it if it is open.
		KeyEvent ke=new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MENU);
		activity.getWindow().togglePanel(Window.FEATURE_OPTIONS_PANEL,ke);
	}

	public static void sendKeyPress(final Activity activity,final int keyCode)
	{
		// The down/up pair is dispatched on a new thread, not the caller's, so this returns before
		// the keys are handled.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				KeyEvent backEvtDown=new KeyEvent(KeyEvent.ACTION_DOWN,keyCode);
			    KeyEvent backEvtUp=new KeyEvent(KeyEvent.ACTION_UP,keyCode);
			    activity.dispatchKeyEvent(backEvtDown);
			    activity.dispatchKeyEvent(backEvtUp);
			}
			
		}).start();
	}
}
