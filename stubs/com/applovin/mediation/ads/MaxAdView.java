package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

/**
 * Stand-in for the AppLovin SDK's banner view MaxAdView (AppLovin MAX SDK, not available here): an empty view; loadAd() fills
 * nothing and reports onAdLoadFailed (no fill) to the listener on the main thread.
 */
public class MaxAdView extends FrameLayout {
	final String _strAdUnitId;
	MaxAdViewAdListener _listener;

	public MaxAdView(String strAdUnitId, Context context) {
		super(context);
		_strAdUnitId = strAdUnitId;
	}

	public void setListener(MaxAdViewAdListener listener) {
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

	public void destroy() {
		_listener = null;
	}
}
