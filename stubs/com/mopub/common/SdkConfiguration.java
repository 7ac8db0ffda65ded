package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

/**
 * Stand-in for the MoPub SDK's SdkConfiguration (the SDK is not available here): the ad unit id
 * and log level that MoPub.initializeSdk takes.
 */
public class SdkConfiguration {
	final String _strAdUnitId;
	final MoPubLog.LogLevel _logLevel;

	SdkConfiguration(String strAdUnitId, MoPubLog.LogLevel logLevel) {
		_strAdUnitId = strAdUnitId;
		_logLevel = logLevel;
	}

	public MoPubLog.LogLevel getLogLevel() {
		return _logLevel;
	}

	public static class Builder {
		final String _strAdUnitId;
		MoPubLog.LogLevel _logLevel = MoPubLog.LogLevel.NONE;

		public Builder(String strAdUnitId) {
			_strAdUnitId = strAdUnitId;
		}

		public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
			_logLevel = logLevel;
			return this;
		}

		public SdkConfiguration build() {
			return new SdkConfiguration(_strAdUnitId, _logLevel);
		}
	}
}
