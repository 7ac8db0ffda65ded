package com.applovin.mediation;

/**
 * Stand-in for the AppLovin SDK's MaxAd (AppLovin MAX SDK, not available here): a loaded ad. The stand-in never loads one.
 */
public interface MaxAd {
}
