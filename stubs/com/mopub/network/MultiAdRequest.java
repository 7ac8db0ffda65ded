package com.mopub.network;

import com.mopub.common.AdFormat;
import com.mopub.volley.VolleyError;

/**
 * Stand-in for the MoPub SDK's MultiAdRequest (the SDK is not available here): the ad format and
 * unit id of a request, and where its response or error goes. Nothing in the app builds one.
 */
public abstract class MultiAdRequest {
	public final AdFormat mAdFormat;
	public final String mAdUnitId;

	protected MultiAdRequest(AdFormat adFormat, String strAdUnitId) {
		mAdFormat = adFormat;
		mAdUnitId = strAdUnitId;
	}

	protected abstract void deliverResponse(MultiAdResponse multiAdResponse);

	public abstract void deliverError(VolleyError error);
}
