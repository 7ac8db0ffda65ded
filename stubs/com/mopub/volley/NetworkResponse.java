package com.mopub.volley;

/**
 * Stand-in for the Volley response class the MoPub SDK bundles, com.mopub.volley.NetworkResponse
 * (the SDK is not available here): the response body.
 */
public class NetworkResponse {
	public final byte[] data;

	public NetworkResponse(byte[] data) {
		this.data = data;
	}
}
