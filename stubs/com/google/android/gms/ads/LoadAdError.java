package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's LoadAdError (Google Mobile Ads SDK, not available here).
 */
public class LoadAdError extends AdError {
	public LoadAdError(String strMessage) {
		super(strMessage);
	}
}
