package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Amazon APS SDK's DTBAdInterstitial (Amazon Publisher Services SDK, not available here): fetchAd() fills nothing and
 * reports onAdFailed to the listener on the main thread; show() has nothing to show.
 */
public class DTBAdInterstitial {
	final DTBAdInterstitialListener _listener;

	public DTBAdInterstitial(Context context, DTBAdInterstitialListener listener) {
		_listener = listener;
	}

	public void fetchAd(String strBidInfo) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				_listener.onAdFailed(null);
			}
		});
	}

	public void show() {
	}
}
