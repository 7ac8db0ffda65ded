package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * Stand-in for the MoPub SDK's CustomEventBanner (the SDK is not available here): the base class
 * and listener of the app's banner custom events.
 */
public abstract class CustomEventBanner {
	public interface CustomEventBannerListener {
		void onBannerLoaded(View bannerView);
		void onBannerFailed(MoPubErrorCode errorCode);
		void onBannerImpression();
		void onBannerClicked();
		void onBannerExpanded();
		void onBannerCollapsed();
		void onLeaveApplication();
	}

	protected abstract void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras);

	protected abstract void onInvalidate();
}
