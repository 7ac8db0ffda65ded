package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the MoPub SDK's MoPubInterstitial (the SDK is not available here): load() fills
 * nothing and reports NETWORK_NO_FILL to the listener on the main thread; show() has nothing to
 * show.
 */
public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);
		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
		void onInterstitialShown(MoPubInterstitial interstitial);
		void onInterstitialClicked(MoPubInterstitial interstitial);
		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	InterstitialAdListener _listener;

	public MoPubInterstitial(Activity activity, String strAdUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		_listener = listener;
	}

	public void setTesting(boolean bTesting) {
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (_listener != null)
					_listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NETWORK_NO_FILL);
			}
		});
	}

	public boolean show() {
		return false;
	}

	public void destroy() {
		_listener = null;
	}
}
