package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AppLovin SDK's AppLovinSdk (AppLovin MAX SDK, not available here): settings are only kept; initializing
 * contacts nothing and reports done on the main thread.
 */
public class AppLovinSdk {
	public interface SdkInitializationListener {
		void onSdkInitialized(AppLovinSdkConfiguration configuration);
	}

	static AppLovinSdk g_instance;
	final AppLovinSdkSettings _settings = new AppLovinSdkSettings();
	String _strMediationProvider;

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (g_instance == null)
			g_instance = new AppLovinSdk();
		return g_instance;
	}

	public static void initializeSdk(Context context, final SdkInitializationListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onSdkInitialized(new AppLovinSdkConfiguration());
			}
		});
	}

	public void setMediationProvider(String strMediationProvider) {
		_strMediationProvider = strMediationProvider;
	}

	public AppLovinSdkSettings getSettings() {
		return _settings;
	}
}
