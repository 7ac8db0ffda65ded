package com.mopub.volley;

/**
 * Stand-in for the Volley error class the MoPub SDK bundles, com.mopub.volley.VolleyError (the SDK
 * is not available here).
 */
public class VolleyError extends Exception {
	public VolleyError(String strMessage) {
		super(strMessage);
	}
}
