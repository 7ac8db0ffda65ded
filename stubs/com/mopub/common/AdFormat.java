package com.mopub.common;

/**
 * Stand-in for the MoPub SDK's AdFormat (the SDK is not available here).
 */
public enum AdFormat {
	BANNER,
	INTERSTITIAL
}
