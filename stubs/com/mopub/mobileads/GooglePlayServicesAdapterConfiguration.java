package com.mopub.mobileads;

import android.content.Context;

/**
 * Stand-in for MoPub's AdMob adapter configuration GooglePlayServicesAdapterConfiguration (the
 * mediation adapter is not available here): initializing the Google Mobile Ads stand-in needs
 * nothing, so this only records that it was asked.
 */
public class GooglePlayServicesAdapterConfiguration {
	static boolean g_bInitialized;

	public static void initializeAdmobSdk(Context context) {
		g_bInitialized = true;
	}
}
