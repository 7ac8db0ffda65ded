/*
 * Picks the form of two Context calls by platform level: a permission check uses this process's
 * pid and uid, and a service starts as a foreground service from API 26 on.
 */
package com.obmetra.androidutils.supportv4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

/**
 * Context calls that take another form on older Android versions.
 */
public class ContextCompat
{
	public static int checkSelfPermission(Context ctx,String strPermission)
	{
		return ctx.checkPermission(strPermission,Process.myPid(),Process.myUid());
	}

	public static void startForegroundService(Context ctx,Intent intent)
	{
		if (Build.VERSION.SDK_INT>=26)
			ctx.startForegroundService(intent);
		else
			ctx.startService(intent);
	}
}
