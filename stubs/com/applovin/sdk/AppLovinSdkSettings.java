package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's AppLovinSdkSettings (AppLovin MAX SDK, not available here).
 */
public class AppLovinSdkSettings {
	boolean _bVerboseLogging;

	public void setVerboseLogging(boolean bVerboseLogging) {
		_bVerboseLogging = bVerboseLogging;
	}
}
