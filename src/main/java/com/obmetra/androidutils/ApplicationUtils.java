package com.obmetra.androidutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ApplicationUtils {
	/**
	 * Cached tri-state: -1 not yet checked, 0 not debuggable, 1 debuggable. It is set once per
	 * process from the first context passed in.
	 */
	static int g_isD = -1;
	static public boolean isD(Context context) {
		if(g_isD < 0) {
			// Set to 0 before the lookup, so any exception below leaves the answer as not
			// debuggable.
			g_isD = 0;
			try {
				/* get the flags field, if it exists. */
				Field f = ApplicationInfo.class.getField("flags");

				/*
				 * if we found the flags field, get the original 'getApplicationInfo'
				 * method and invoke it, and AND the flags with
				 * ApplicationInfo.FLAG_DEBUGGABLE to see if its set.
				 */
				if (f != null) {
					Method m = Context.class.getMethod("getApplicationInfo");
					if (m != null) {
						g_isD = ((f.getInt((ApplicationInfo) m.invoke(context))
								& ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? 1 : 0;
					}
				}
			} catch (Exception e) {
				/*
				 * we were unable to find the flags field; treat as not debuggable.
				 */
			}
		}
		
		return g_isD == 1 ? true: false;
	}
	
	static public boolean isAppInstalled(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        boolean bInstalled = false;
        try {
            // NameNotFoundException means not installed. Flags 0 request no extra package data.
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
            bInstalled = pi != null;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return bInstalled;
    }
}
