package com.mopub.network;

import com.mopub.volley.VolleyError;

/**
 * Stand-in for the MoPub SDK's MoPubNetworkError (the SDK is not available here).
 */
public class MoPubNetworkError extends VolleyError {
	public MoPubNetworkError(String strMessage) {
		super(strMessage);
	}
}
