package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's AppLovinAdSize (AppLovin MAX SDK, not available here): the banner size.
 */
public class AppLovinAdSize {
	public static final AppLovinAdSize BANNER = new AppLovinAdSize(50);

	final int _iHeight;

	AppLovinAdSize(int iHeight) {
		_iHeight = iHeight;
	}

	public int getHeight() {
		return _iHeight;
	}
}
