package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdError (Google Mobile Ads SDK, not available here).
 */
public class AdError {
	final String _strMessage;

	public AdError(String strMessage) {
		_strMessage = strMessage;
	}

	public String getMessage() {
		return _strMessage;
	}
}
