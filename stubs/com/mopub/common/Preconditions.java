package com.mopub.common;

/**
 * Stand-in for the MoPub SDK's Preconditions (the SDK is not available here).
 */
public class Preconditions {
	public static void checkNotNull(Object object) {
		if (object == null)
			throw new NullPointerException("Object can not be null.");
	}
}
