package com.mopub.common;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the MoPub SDK's BaseAdapterConfiguration (the SDK is not available here): the
 * members a network's adapter configuration overrides.
 */
public abstract class BaseAdapterConfiguration {
	public abstract String getAdapterVersion();

	public abstract String getBiddingToken(Context context);

	public abstract String getMoPubNetworkName();

	public abstract String getNetworkSdkVersion();

	public abstract void initializeNetwork(Context context, Map<String, String> configuration, OnNetworkInitializationFinishedListener listener);
}
