package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's MobileAds (Google Mobile Ads SDK, not available here): the request configuration is only
 * kept.
 */
public class MobileAds {
	static RequestConfiguration g_requestConfiguration;

	public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
		g_requestConfiguration = requestConfiguration;
	}
}
