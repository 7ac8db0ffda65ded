package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd (Google Mobile Ads SDK, not available here): load() fills nothing and
 * reports onAdFailedToLoad (no fill) to the callback on the main thread, so no ad is ever made.
 */
public abstract class InterstitialAd {
	public static void load(Context context, String strAdUnitId, AdRequest adRequest, final InterstitialAdLoadCallback loadCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				loadCallback.onAdFailedToLoad(new LoadAdError("No fill."));
			}
		});
	}

	public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

	public abstract void show(Activity activity);
}
