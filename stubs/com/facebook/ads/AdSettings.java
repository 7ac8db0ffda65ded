package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook Audience Network SDK's AdSettings (the SDK is not available here):
 * debug settings are only kept.
 */
public class AdSettings {
	static boolean g_bDebugBuild;
	static String g_strTestDevice;

	public static void setDebugBuild(boolean bDebugBuild) {
		g_bDebugBuild = bDebugBuild;
	}

	public static void addTestDevice(String strDeviceHash) {
		g_strTestDevice = strDeviceHash;
	}

	public static void turnOnSDKDebugger(Context context) {
	}
}
