package com.mopub.mobileads;

/**
 * Stand-in for the MoPub SDK's MoPubErrorCode (the SDK is not available here): the codes the app
 * names.
 */
public enum MoPubErrorCode {
	ADAPTER_INITIALIZATION_SUCCESS,
	NO_FILL,
	NETWORK_NO_FILL,
	ADAPTER_CONFIGURATION_ERROR,
	UNSPECIFIED;

	public int getIntCode() {
		return ordinal();
	}
}
