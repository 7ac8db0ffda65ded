package com.obmetra.androidutils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Calls whose form depends on the Android version the app runs on.
 */
public class FragmentationUtils
{
	static Boolean	g_bAppCanExitWhenLaunchedAfterInitialRun;
	/**
	 * Cached after the first call. It starts false, becomes true for models whose name starts with
	 * "VS920", and the pause check can also set it.
	 */
	public static boolean isAppCanExitWhenLaunchedAfterInitialRun()
	{
		if (g_bAppCanExitWhenLaunchedAfterInitialRun!=null)
			return g_bAppCanExitWhenLaunchedAfterInitialRun;
		g_bAppCanExitWhenLaunchedAfterInitialRun=false;
		String	strModel=Build.MODEL;
		if (strModel!=null)
		{
			if (strModel.startsWith("VS920"))
			{
				g_bAppCanExitWhenLaunchedAfterInitialRun=true;
			}
		}
		return g_bAppCanExitWhenLaunchedAfterInitialRun;
	}

	static long g_lAppCanExitWhenLaunchedAfterInitialRun;
	public static void detectAppCanExitWhenLaunchedAfterInitialRunOnResume()
	{
		g_lAppCanExitWhenLaunchedAfterInitialRun=System.currentTimeMillis();
	}
	public static void detectAppCanExitWhenLaunchedAfterInitialRunOnPause()
	{
		// Needs the OnResume call first. For example, a resume at t and a pause at t+400 ms sets
		// the flag. Without a resume the stored time is 0, so the elapsed time is huge and nothing
		// is set.
		long	lElapsed=System.currentTimeMillis()-g_lAppCanExitWhenLaunchedAfterInitialRun;
		if (lElapsed<1000)
			g_bAppCanExitWhenLaunchedAfterInitialRun=true;
	}

	/**
	 * -1 marks the value as not yet read; after the first call the cached result is reused.
	 */
	static int g_iSdkInt=-1;
	public static int getSdkInt()
	{
		if (g_iSdkInt<0)
		{
			// Fallback when SDK_INT cannot be read
			g_iSdkInt=3;
			try
			{
				Field fSdkInt=Build.VERSION.class.getField("SDK_INT");
				if (fSdkInt!=null)
					g_iSdkInt=fSdkInt.getInt(Build.VERSION.class);
			} catch (Exception ex)
			{
			}
		}
		return g_iSdkInt;
	}

	/**
	 * The app's own focus listener; AudioFocusUtils keeps the platform listener that wraps it in
	 * m_sdk8PlusFocusListener, so focus is abandoned with the same object it was requested with.
	 */
	public static abstract class MyOnAudioFocusChangeListener
	{
		public Object m_sdk8PlusFocusListener;
		public abstract void onAudioFocusChange(int focusChange);
	}

	public static int requestAudioFocus(Context ctx, MyOnAudioFocusChangeListener focusListener)
	{
		AudioManager am=(AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		return AudioFocusUtils.audioManagerRequestAudioFocus(am, focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	public static int abandonAudioFocus(Context ctx, MyOnAudioFocusChangeListener focusListener)
	{
		AudioManager am=(AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		return AudioFocusUtils.audioManagerAbandonAudioFocus(am, focusListener);
	}

	public interface ViewOnSystemUiVisibilityChangeListener
	{
		public void onSystemUiVisibilityChange(int visibility);
	}

	public static void setOnSystemUiVisibilityChangeListener(Activity activity, final ViewOnSystemUiVisibilityChangeListener listener)
	{
		activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			public void onSystemUiVisibilityChange(int visibility)
			{
				listener.onSystemUiVisibilityChange(visibility);
			}
		});
	}

	// true where the navigation keys are on screen (Android 4.0 and later, no hardware menu key)
	public static boolean hasIcsNavBar(Context ctx)
	{
		return getSdkInt()>=14 && !ViewUtils.hasPermanentMenuKey(ctx);
	}

	// false from Android 10 on (scoped storage), unless the app still has the legacy view
	public static boolean canReadWriteRootSdcardPathDirectly()
	{
		return getSdkInt()<29 || Environment.isExternalStorageLegacy();
	}

	// lets the caller's thread do disk and network work without StrictMode stopping it
	public static void disableStrictModeThreadPolicy(Context ctx)
	{
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
	}

	public static File[] getExternalFilesDirs(Context ctx, String strType)
	{
		return ctx.getExternalFilesDirs(strType);
	}

	public static File getExternalStorageDirectory(Context ctx)
	{
		return Environment.getExternalStorageDirectory();
	}

	public static File getInternalFilesDir(Context ctx)
	{
		return ctx.getFilesDir();
	}

	/**
	 * Whether the app may draw over other apps. Without it and with bRequest, the system page that
	 * grants it is opened; its result comes back to the activity under iRequestCode.
	 */
	public static boolean hasOverlayPermission(Activity activity, boolean bRequest, int iRequestCode)
	{
		if (getSdkInt()<23 || android.provider.Settings.canDrawOverlays(activity))
			return true;
		if (bRequest)
		{
			Intent intent=new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:"+activity.getPackageName()));
			activity.startActivityForResult(intent, iRequestCode);
		}
		return false;
	}

	public static boolean isAppInLockTaskMode(Context ctx)
	{
		ActivityManager am=(ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		return am!=null && am.getLockTaskModeState()!=ActivityManager.LOCK_TASK_MODE_NONE;
	}

	/**
	 * True when data saver keeps the app off the network in the background; the user is then told
	 * so with the message iMessageResId.
	 */
	public static boolean isRestrictedBackgroundNetwork(Activity activity, int iMessageResId)
	{
		if (getSdkInt()<24)
			return false;
		ConnectivityManager cm=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean bRestricted=cm!=null && cm.isActiveNetworkMetered()
			&& cm.getRestrictBackgroundStatus()==ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
		if (bRestricted)
			Toast.makeText(activity, iMessageResId, Toast.LENGTH_LONG).show();
		return bRestricted;
	}

	public static void startForegroundService(Context ctx, Intent service)
	{
		if (getSdkInt()>=26)
			ctx.startForegroundService(service);
		else
			ctx.startService(service);
	}

	// a closed cursor then reads as empty instead of throwing in adapters that still hold it
	public static Cursor wrapCursorIfNeeded(Cursor c)
	{
		return c==null ? null : new CursorNoErrorOnClosed(c);
	}
}
