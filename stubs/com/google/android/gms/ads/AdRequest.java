package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Mobile Ads SDK's AdRequest (Google Mobile Ads SDK, not available here): the network extras of a request.
 */
public class AdRequest {
	final Map<Class<?>, Bundle> _mapNetworkExtras;

	AdRequest(Map<Class<?>, Bundle> mapNetworkExtras) {
		_mapNetworkExtras = mapNetworkExtras;
	}

	public static class Builder {
		final Map<Class<?>, Bundle> _mapNetworkExtras = new HashMap<Class<?>, Bundle>();

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
			_mapNetworkExtras.put(adapterClass, networkExtras);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(_mapNetworkExtras);
		}
	}
}
