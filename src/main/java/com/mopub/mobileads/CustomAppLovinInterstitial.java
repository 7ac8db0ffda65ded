/*
 * Loads and shows AppLovin MAX interstitials for MoPub's interstitial custom-event interface.
 * loadInterstitial stores the MoPub listener and context, creates a MaxInterstitialAd for the
 * server-supplied ad unit ID, and maps its callbacks onto the listener. showInterstitial later
 * displays the ad only if MAX reports it ready. Failure paths and onInvalidate clear some of the
 * shared fields (listener, ad or context), so later calls find no listener or no ad.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.mopub.common.MoPub;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

public class CustomAppLovinInterstitial extends CustomEventInterstitial {
    private static final String ADAPTER_NAME = "CustomAppLovinInterstitial";

    /**
     * Required server-extras key holding the MAX ad unit ID.
     */
    private static final String AD_UNIT_ID_KEY = "adUnitID";
    private static final String TEST_DEVICES_KEY = "testDevices";
    private static final String CONTENT_URL_KEY = "contentUrl";

    private MaxInterstitialAd mMaxInterstitialAd;
    private CustomEventInterstitialListener mInterstitialListener;
    private Context mContext;

    @Override
    protected void loadInterstitial(final Context context, final CustomEventInterstitialListener customEventInterstitialListener, final Map<String, Object> localExtras, final Map<String, String> serverExtras) {
        // Below API 16 the load fails before any state is stored.
        if (Build.VERSION.SDK_INT < 16) {
            MoPubLog.log( MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME );
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mContext = context;
        mInterstitialListener = customEventInterstitialListener;
        // Automatic impression and click tracking by the base class is switched off; shown and
        // clicked events reach MoPub through onInterstitialShown and onInterstitialClicked below.
        setAutomaticImpressionAndClickTracking(false);

        if (extrasAreValid(serverExtras)) {
            final String adUnitId = serverExtras.get(AD_UNIT_ID_KEY);
            AppLovinPrivacySettings.setHasUserConsent(MoPub.canCollectPersonalInformation(), context);
            // The context must be an Activity here; any other context makes this cast throw
            // ClassCastException.
            mMaxInterstitialAd = new MaxInterstitialAd(adUnitId, (Activity) context);
            mMaxInterstitialAd.setListener( new MaxAdListener() {
                @Override
                public void onAdLoaded(final MaxAd ad) {
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialLoaded();
                    }
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, final MaxError errorCode) {
                    final MoPubErrorCode moPubErrorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
                    MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME, moPubErrorCode.getIntCode(), moPubErrorCode);
                    MoPubLog.log(MoPubLog.AdLogEvent.CUSTOM, ADAPTER_NAME, "Failed to load Google interstitial. " + errorCode.getMessage());
                    if (mInterstitialListener != null) {
                        // MoPub always sees no fill for a load failure; the MAX error message goes
                        // only to the log.
                        mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                    }
                    // With the listener cleared, any later MAX callback for this ad is ignored
                    // until the next load assigns a new one.
                    mInterstitialListener = null;
                    mContext = null;
                }

                @Override
                public void onAdDisplayFailed(final MaxAd ad, final MaxError errorCode) {
                    MoPubLog.log(MoPubLog.AdLogEvent.CUSTOM, ADAPTER_NAME, "Failed to show AppLovin interstitial. " + errorCode.getMessage());
                    MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_FAILED, ADAPTER_NAME, MoPubErrorCode.NETWORK_NO_FILL.getIntCode(), MoPubErrorCode.NETWORK_NO_FILL);
                    if (mInterstitialListener != null) {
                        // A show failure reported by MAX reaches MoPub as UNSPECIFIED, and then
                        // the listener and context are dropped.
                        mInterstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
                    }
                    mInterstitialListener = null;
                    mContext = null;
                }

                @Override
                public void onAdDisplayed(final MaxAd ad) {
                    MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_SUCCESS, ADAPTER_NAME);
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialShown();
                    }
                }

                @Override
                public void onAdClicked(final MaxAd ad) {
                    if (mInterstitialListener != null) {
                        mInterstitialListener.onInterstitialClicked();
                    }
                }

                @Override
                public void onAdHidden(final MaxAd ad) {
                    if (mInterstitialListener != null) {
                        // Closing the ad reports dismissal; the ad object itself is kept until
                        // onInvalidate.
                        mInterstitialListener.onInterstitialDismissed();
                    }
                }
            });

            // The result arrives asynchronously through onAdLoaded or onAdLoadFailed above.
            mMaxInterstitialAd.loadAd();
        } else {
            final MoPubErrorCode errorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME, errorCode.getIntCode(), errorCode);
            // The listener was assigned above, so this check only guards against a null argument.
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    @Override
    protected void showInterstitial() {
        MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, ADAPTER_NAME);

        // Showing requires a created ad that MAX reports as ready; otherwise the call fails
        // instead of waiting.
        if (mMaxInterstitialAd != null && mMaxInterstitialAd.isReady()) {
            mMaxInterstitialAd.showAd();
        } else {
            final String message = "Failed to show AppLovin interstitial because it wasn't ready yet.";
            MoPubLog.log( MoPubLog.AdLogEvent.CUSTOM, ADAPTER_NAME, message );
            MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_FAILED, ADAPTER_NAME, MoPubErrorCode.NETWORK_NO_FILL.getIntCode(), MoPubErrorCode.NETWORK_NO_FILL);
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
            // After this failure the ad is destroyed and nulled, so another show without a new
            // load fails the same way; the listener is kept and hears that failure too.
            if (mMaxInterstitialAd != null) {
                mMaxInterstitialAd.setListener( null );
                mMaxInterstitialAd.destroy();
            }
            mMaxInterstitialAd = null;
            mContext = null;
        }
    }

    @Override
    protected void onInvalidate() {
        // This only acts when an ad exists; the listener is detached before destroy so no callback
        // follows invalidation.
        if (mMaxInterstitialAd != null) {
            mMaxInterstitialAd.setListener(null);
            mMaxInterstitialAd.destroy();
            mMaxInterstitialAd = null;
            mContext = null;
        }
    }

    private boolean extrasAreValid(final Map<String, String> serverExtras) {
        // Checks only that the key is present, not that its value is non-empty.
        return serverExtras.containsKey(AD_UNIT_ID_KEY);
    }
}
