package com.amazon.device.ads;

import android.view.View;

/**
 * Stand-in for the Amazon APS SDK's DTBAdListener (Amazon Publisher Services SDK, not available here): the events of a fetched creative.
 */
public interface DTBAdListener {
	void onAdLoaded(View adView);
	void onAdFailed(View adView);
	void onAdClicked(View adView);
	void onAdLeftApplication(View adView);
	void onAdOpen(View adView);
	void onAdClosed(View adView);
	void onImpressionFired(View adView);
}
