package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK's AppLovinSdkConfiguration (AppLovin MAX SDK, not available here).
 */
public class AppLovinSdkConfiguration {
}
