package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.logging.MoPubLog;

/**
 * Stand-in for the MoPub SDK's com.mopub.common.MoPub (the SDK is not available here). Called
 * members only: initializing contacts nothing, it takes the configuration's log level and counts
 * as done; no consent is held, so personal information may not be collected.
 */
public class MoPub {
	static volatile boolean g_bInitialized;

	public static void initializeSdk(Context ctx, SdkConfiguration sdkConfiguration, final SdkInitializationListener listener) {
		MoPubLog.setLogLevel(sdkConfiguration.getLogLevel());
		g_bInitialized = true;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onInitializationFinished();
				}
			});
		}
	}

	public static boolean isSdkInitialized() {
		return g_bInitialized;
	}

	public static boolean canCollectPersonalInformation() {
		return false;
	}
}
