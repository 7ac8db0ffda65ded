package com.applovin.mediation;

/**
 * Stand-in for the AppLovin SDK's MaxAdViewAdListener (AppLovin MAX SDK, not available here).
 */
public interface MaxAdViewAdListener extends MaxAdListener {
	void onAdExpanded(MaxAd ad);
	void onAdCollapsed(MaxAd ad);
}
