package com.obmetra.androidutils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

public class ViewUtils
{
	final static String TAG=ViewUtils.class.getSimpleName();

	static boolean	g_checkedSetSystemUiVisibility;
	static Method g_methodSetSystemUiVisibility;
	/**
	 * Looks the method up by reflection only once; a failed lookup stays cached as null and is
	 * never retried.
	 */
	static Method getMethodSetSystemUiVisibility()
	{
		if (!g_checkedSetSystemUiVisibility)
		{
			g_checkedSetSystemUiVisibility=true;
			try
			{
				g_methodSetSystemUiVisibility=View.class.getMethod("setSystemUiVisibility",int.class);
			} catch (Exception e)
			{
			}
		}
		return g_methodSetSystemUiVisibility;
	}

	public static void setSystemUiVisibility(View view,int visibility)
	{
		try
		{
			Method m=getMethodSetSystemUiVisibility();
			m.invoke(view,visibility);
		} catch (Exception ex)
		{
			Log.e(TAG,"setSystemUiVisibility",ex);
		}
	}

	static boolean	g_checkedHasPermanentMenuKey;
	static Method g_methodHasPermanentMenuKey;
	static Method getMethodHasPermanentMenuKey()
	{
		if (!g_checkedHasPermanentMenuKey)
		{
			g_checkedHasPermanentMenuKey=true;
			try
			{
				g_methodHasPermanentMenuKey=ViewConfiguration.class.getMethod("hasPermanentMenuKey");
			} catch (Exception ex)
			{
			}
		}
		return g_methodHasPermanentMenuKey;
	}
	/**
	 * Returns true when the lookup or the call fails, so the device is then treated as having a
	 * permanent menu key.
	 */
	public static boolean hasPermanentMenuKey(Context ctx)
	{
		boolean output=true;
		try
		{
			ViewConfiguration viewConfig=ViewConfiguration.get(ctx);
			Method m=getMethodHasPermanentMenuKey();
			output=(Boolean)m.invoke(viewConfig);
		} catch (Exception ex)
		{
			Log.e(TAG,"hasPermanentMenuKey",ex);
		}
		return output;
	}

	// the old built-in zoom buttons of a WebView, or null where the platform no longer has them
	public static View WebViewGetZoomControls(WebView webView)
	{
		try
		{
			Method m=WebView.class.getMethod("getZoomControls");
			return (View)m.invoke(webView);
		} catch (Exception ex)
		{
			return null;
		}
	}

	// the started activity becomes the only one of a new task
	public static void intentClearTaskList(Intent intent)
	{
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	/**
	 * The view's layout params with iMoveDown added to the top margin (in dp when bDip, else in
	 * pixels; negative moves it up). The caller sets them back on the view.
	 */
	public static RelativeLayout.LayoutParams moveDownRelativeLayoutMarginTop(Context ctx,View view,int iMoveDown,boolean bDip)
	{
		RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)view.getLayoutParams();
		if (bDip)
			iMoveDown=(int)(iMoveDown*ctx.getResources().getDisplayMetrics().density);
		lp.topMargin+=iMoveDown;
		return lp;
	}
}
