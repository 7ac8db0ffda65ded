package com.mopub.network;

import android.content.Context;

import com.mopub.common.AdFormat;
import com.mopub.volley.NetworkResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the MoPub SDK's MultiAdResponse (the SDK is not available here): parses the
 * response body as the SDK's JSON; a body without "ad-responses" is a MoPubNetworkError.
 */
public class MultiAdResponse {
	final JSONObject _json;

	public MultiAdResponse(Context ctx, NetworkResponse networkResponse, AdFormat adFormat, String strAdUnitId) throws JSONException, MoPubNetworkError {
		_json = new JSONObject(new String(networkResponse.data));
		if (!_json.has("ad-responses"))
			throw new MoPubNetworkError("no ad-responses for " + adFormat + " " + strAdUnitId);
	}
}
