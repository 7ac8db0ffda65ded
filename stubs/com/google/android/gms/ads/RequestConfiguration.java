package com.google.android.gms.ads;

import java.util.List;

/**
 * Stand-in for the Google Mobile Ads SDK's RequestConfiguration (Google Mobile Ads SDK, not available here): the test device ids.
 */
public class RequestConfiguration {
	final List<String> _listTestDeviceIds;

	RequestConfiguration(List<String> listTestDeviceIds) {
		_listTestDeviceIds = listTestDeviceIds;
	}

	public static class Builder {
		List<String> _listTestDeviceIds;

		public Builder setTestDeviceIds(List<String> listTestDeviceIds) {
			_listTestDeviceIds = listTestDeviceIds;
			return this;
		}

		public RequestConfiguration build() {
			return new RequestConfiguration(_listTestDeviceIds);
		}
	}
}
