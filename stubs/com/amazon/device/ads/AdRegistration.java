package com.amazon.device.ads;

import android.content.Context;

/**
 * Stand-in for the Amazon APS SDK's AdRegistration (Amazon Publisher Services SDK, not available here): registration and settings are only
 * kept; nothing is contacted.
 */
public class AdRegistration {
	static AdRegistration g_instance;
	final String _strAppKey;

	AdRegistration(String strAppKey) {
		_strAppKey = strAppKey;
	}

	public static synchronized AdRegistration getInstance(String strAppKey, Context ctx) {
		if (g_instance == null)
			g_instance = new AdRegistration(strAppKey);
		return g_instance;
	}

	public static void setMRAIDPolicy(MRAIDPolicy policy) {
	}

	public static void useGeoLocation(boolean bUse) {
	}

	public static void enableTesting(boolean bEnable) {
	}

	public static void enableLogging(boolean bEnable) {
	}
}
