package com.mopub.common;

/**
 * Stand-in for the MoPub SDK's SdkInitializationListener (the SDK is not available here).
 */
public interface SdkInitializationListener {
	void onInitializationFinished();
}
