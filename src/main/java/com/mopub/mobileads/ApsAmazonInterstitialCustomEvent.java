/*
 * Adapts the APS interstitial SDK to MoPub's custom-event interstitial contract, with the same
 * bid-then-fetch flow as the banner adapter. loadInterstitial requires API 19 and reuses
 * ApsAmazonBannerCustomEvent's static SDK initialization and slot lookup. It then sends an
 * interstitial bid request that is built once per instance. onSuccess creates a DTBAdInterstitial
 * to fetch the creative, and its listener callbacks report loaded, shown, clicked, dismissed and
 * leave-application events to MoPub. showInterstitial depends on onSuccess having run, since
 * mAdView is created there.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.SDKUtilities;

import java.util.Map;

public class ApsAmazonInterstitialCustomEvent extends CustomEventInterstitial implements DTBAdCallback, DTBAdInterstitialListener {
    private DTBAdInterstitial mAdView;
    private static final String TAG = "ApsAmazonInterstitialCustomEvent";
    private DTBAdRequest mAdLoader;
    private CustomEventInterstitialListener mCustomEventInterstitialListener;
    private Context mContext;

    @Override
    protected void loadInterstitial(Context ctx, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // Unlike the banner adapter, any Context type is accepted here. Only the API level is
        // checked, and this failure is reported as UNSPECIFIED.
        if (Build.VERSION.SDK_INT < 19) {
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
            return;
        }

        // Stored before the configuration checks, because their failures and all later SDK
        // callbacks report through this listener.
        mCustomEventInterstitialListener = customEventInterstitialListener;
        mContext = ctx;

        // Returns -1 only when the SDK is still uninitialized and neither extras map holds an
        // appKey.
        if (ApsAmazonBannerCustomEvent.initializeAmazonAps(ctx, localExtras, serverExtras) == -1) {
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // Built once per instance, so later loads reuse the slot id from the first load.
        if (mAdLoader == null) {
            String slotId = ApsAmazonBannerCustomEvent.getSlotId(localExtras, serverExtras);
            if (slotId == null) {
                mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                return;
            }
            mAdLoader = new DTBAdRequest();
            // The interstitial size carries only the slot id and no dimensions.
            DTBAdSize.DTBInterstitialAdSize size = new DTBAdSize.DTBInterstitialAdSize(slotId); // sets the size of the ad.
            mAdLoader.setSizes(size);
        }

        mAdLoader.loadAd(this);
    }

    @Override
    protected void onInvalidate() {
        if (mAdView != null) {
            // Clears the reference so that a later onSuccess creates a fresh interstitial.
            mAdView = null;
        }
    }

    @Override
    protected void showInterstitial() {
        // Needs a prior onSuccess, which is where mAdView is created.
        mAdView.show();
    }

    @Override
    public void onFailure(AdError adError) {
        Log.d("MoPub", "APS Amazon interstitial onFailure: " + adError.getMessage());
        // Bid failures are reported as NO_FILL here, where the banner adapter uses UNSPECIFIED.
        mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
    }

    @Override
    public void onSuccess(DTBAdResponse dtbAdResponse) {
        // Uses the context from the latest load, with this object as listener so creative events
        // reach the callbacks below.
        mAdView = new DTBAdInterstitial(mContext, this);

        String bdBidInfo = SDKUtilities.getBidInfo(dtbAdResponse);
        mAdView.fetchAd(bdBidInfo);
    }
    
    @Override
    public void onAdLoaded(View view) {
        // Tells MoPub that showInterstitial can now be called.
        mCustomEventInterstitialListener.onInterstitialLoaded();
    }

    @Override
    public void onAdFailed(View view) {
        mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
    }

    @Override
    public void onAdClicked(View view) {
        mCustomEventInterstitialListener.onInterstitialClicked();
    }

    @Override
    public void onImpressionFired(View view) {
        mCustomEventInterstitialListener.onInterstitialImpression();
    }

    @Override
    public void onAdOpen(View view) {
        // The ad opening means the interstitial has been displayed.
        mCustomEventInterstitialListener.onInterstitialShown();
    }

    @Override
    public void onAdClosed(View view)
    {mCustomEventInterstitialListener.onInterstitialDismissed();}

    @Override
    public void onAdLeftApplication(View view)
    {mCustomEventInterstitialListener.onLeaveApplication();}
    
}
