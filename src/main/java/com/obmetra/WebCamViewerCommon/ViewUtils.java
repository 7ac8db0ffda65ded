package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;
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
}
