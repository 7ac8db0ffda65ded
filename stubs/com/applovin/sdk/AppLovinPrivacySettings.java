package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for the AppLovin SDK's AppLovinPrivacySettings (AppLovin MAX SDK, not available here): the consent is only kept.
 */
public class AppLovinPrivacySettings {
	static boolean g_bHasUserConsent;

	public static void setHasUserConsent(boolean bHasUserConsent, Context context) {
		g_bHasUserConsent = bHasUserConsent;
	}
}
