/*
 * Shows AppLovin MAX banners through MoPub's banner custom-event interface. loadBanner checks the
 * context and API level with supports and requires an ad unit ID in the server extras. It then
 * builds a MaxAdView and forwards that view's load, failure and click callbacks to the stored
 * MoPub listener. onInvalidate is the counterpart that detaches and destroys the view when MoPub
 * discards the banner.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.mopub.common.MoPub;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.util.Views;

import java.util.Map;

public class CustomAppLovinBanner extends CustomEventBanner {
    private static final String ADAPTER_NAME = "CustomAppLovinBanner";

    /**
     * Server-extras key whose value is passed to MaxAdView as the ad unit ID; its presence is the
     * only validation done.
     */
    private static final String AD_UNIT_ID_KEY = "adUnitID";

    private MaxAdView mMaxAdView;
    private CustomEventBannerListener mBannerListener;

    @Override
    protected void loadBanner(final Context context, final CustomEventBannerListener customEventBannerListener, final Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        // Only load in an Activity context on a supported API level
        if (!supports(context, localExtras, serverExtras)) {
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // Stored so the MAX callbacks, which run later, can reach MoPub; each callback checks it
        // for null.
        mBannerListener = customEventBannerListener;

        if (extrasAreValid(serverExtras)) {
            final String adUnitId = serverExtras.get(AD_UNIT_ID_KEY);
            // AppLovin consent follows MoPub's current personal-information setting on every load.
            AppLovinPrivacySettings.setHasUserConsent(MoPub.canCollectPersonalInformation(), context);
            mMaxAdView = new MaxAdView(adUnitId, context);

            mMaxAdView.setListener(new MaxAdViewAdListener() {

                @Override
                public void onAdLoaded(final MaxAd ad) {
                    Log.d("MoPub", "AppLovin banner ad loaded successfully. Showing ad...");
                    if (mBannerListener != null) {
                        // The view is made visible before MoPub receives it for display.
                        mMaxAdView.setVisibility(View.VISIBLE);
                        mBannerListener.onBannerLoaded(mMaxAdView);
                    }
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, final MaxError errorCode) {
                    Log.d("MoPub", "AppLovin banner ad failed to load.");
                    if (mBannerListener != null) {
                        // Every MAX load failure is reported as no fill, whatever the MaxError
                        // says.
                        mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
                    }
                }

                @Override
                public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
                    Log.d("MoPub", "AppLovin banner ad failed to display.");
                    if (mBannerListener != null) {
                        // A display failure after loading is also surfaced to MoPub as a banner
                        // failure with no fill.
                        mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
                    }
                }

                @Override
                public void onAdClicked(final MaxAd ad) {
                    Log.d("MoPub", "AppLovin banner ad clicked.");
                    if (mBannerListener != null) {
                        mBannerListener.onBannerClicked();
                    }
                }

                @Override
                public void onAdExpanded(final MaxAd ad) { }

                @Override
                public void onAdCollapsed(final MaxAd ad) { }

                @Override
                public void onAdDisplayed(final MaxAd ad) { }

                @Override
                public void onAdHidden(final MaxAd ad) { }
            });
            // Full width, AppLovin's standard banner height
            final int heightDp = AppLovinAdSize.BANNER.getHeight();
            // Converts dp to pixels: if the height were 50 dp at density 2.75, round(137.5) gives
            // 138 px.
            final int heightPx = Math.round( heightDp * context.getResources().getDisplayMetrics().density );
            mMaxAdView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, heightPx ) );

            try
            {
                // If an AppLovin class is missing at load time, the error is turned into a no-fill
                // failure instead of propagating.
                mMaxAdView.loadAd();
            }
            catch (NoClassDefFoundError e)
            {
                mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        } else {
            // Without the ad unit ID no view is created, and MoPub gets a configuration error.
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    /**
     * This will be used to validate the Activity context provided in loadBanner()
     */
    protected boolean supports(final Context context, final Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        // An Application or Service context fails here, as does any other non-Activity context.
        if (!(context instanceof Activity)) {
            MoPubLog.log( MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME );
            return false;
        }

        if (Build.VERSION.SDK_INT < 16) {
            MoPubLog.log( MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME );
            return false;
        }

        return true;
    }

    @Override
    protected void onInvalidate() {
        // The view is taken out of its parent first; clearing the listener before destroy stops
        // further callbacks from reaching MoPub.
        Views.removeFromParent(mMaxAdView);
        if (mMaxAdView != null) {
            mMaxAdView.setListener(null);
            mMaxAdView.destroy();
        }
    }

    private boolean extrasAreValid(final Map<String, String> serverExtras) {
        // Only the presence of the key is checked, so a null or empty ID still passes.
        return serverExtras.containsKey(AD_UNIT_ID_KEY);
    }
}
