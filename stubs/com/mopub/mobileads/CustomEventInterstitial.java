package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the MoPub SDK's CustomEventInterstitial (the SDK is not available here): the base
 * class and listener of the app's interstitial custom events.
 */
public abstract class CustomEventInterstitial {
	public interface CustomEventInterstitialListener {
		void onInterstitialLoaded();
		void onInterstitialFailed(MoPubErrorCode errorCode);
		void onInterstitialShown();
		void onInterstitialClicked();
		void onInterstitialImpression();
		void onLeaveApplication();
		void onInterstitialDismissed();
	}

	boolean _bAutomaticImpressionAndClickTracking = true;

	protected abstract void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras);

	protected abstract void showInterstitial();

	protected abstract void onInvalidate();

	protected void setAutomaticImpressionAndClickTracking(boolean bEnable) {
		_bAutomaticImpressionAndClickTracking = bEnable;
	}
}
