package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

/**
 * Stand-in for the AppLovin SDK's MaxInterstitialAd (AppLovin MAX SDK, not available here): loadAd() fills nothing and reports
 * onAdLoadFailed (no fill) to the listener on the main thread; it is never ready to show.
 */
public class MaxInterstitialAd {
	final String _strAdUnitId;
	MaxAdListener _listener;

	public MaxInterstitialAd(String strAdUnitId, Activity activity) {
		_strAdUnitId = strAdUnitId;
	}

	public void setListener(MaxAdListener listener) {
		_listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (_listener != null)
					_listener.onAdLoadFailed(_strAdUnitId, new MaxError("No fill"));
			}
		});
	}

	public boolean isReady() {
		return false;
	}

	public void showAd() {
	}

	public void destroy() {
		_listener = null;
	}
}
