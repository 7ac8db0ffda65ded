package com.mopub.common;

import com.mopub.mobileads.MoPubErrorCode;

/**
 * Stand-in for the MoPub SDK's OnNetworkInitializationFinishedListener (the SDK is not available
 * here).
 */
public interface OnNetworkInitializationFinishedListener {
	void onNetworkInitializationFinished(Class<? extends BaseAdapterConfiguration> clazz, MoPubErrorCode moPubErrorCode);
}
