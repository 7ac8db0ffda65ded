package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the Amazon APS SDK's banner view DTBAdView (Amazon Publisher Services SDK, not available here): an empty view; fetchAd()
 * fills nothing and reports onAdFailed to the listener on the main thread.
 */
public class DTBAdView extends FrameLayout {
	DTBAdBannerListener _listener;

	public DTBAdView(Context context, DTBAdBannerListener listener) {
		super(context);
		_listener = listener;
	}

	public void fetchAd(String strBidInfo) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (_listener != null)
					_listener.onAdFailed(DTBAdView.this);
			}
		});
	}

	public void destroy() {
		_listener = null;
	}
}
