package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Amazon APS SDK's DTBAdRequest (Amazon Publisher Services SDK, not available here): loadAd() wins no bid and reports
 * onFailure (no fill) to the callback on the main thread.
 */
public class DTBAdRequest {
	DTBAdSize[] _sizes;

	public void setSizes(DTBAdSize... sizes) {
		_sizes = sizes;
	}

	public void loadAd(final DTBAdCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onFailure(new AdError("no fill"));
			}
		});
	}
}
