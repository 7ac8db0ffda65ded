/*
 * Adapts the APS banner SDK to the MoPub custom-event banner contract in two steps: a bid request,
 * then a creative fetch. loadBanner checks the context and API level and initializes the shared
 * SDK registration through initializeAmazonAps, which is guarded by a static flag. It then builds
 * a 320x50 bid request from the slot id on first use and starts it with this object as
 * DTBAdCallback. A successful bid creates a DTBAdView that fetches the creative, and its
 * DTBAdBannerListener callbacks forward load, failure, click, impression and expand or collapse
 * events to the stored MoPub listener. The interstitial adapter reuses the static initialization
 * and slot lookup.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdView;
import com.amazon.device.ads.MRAIDPolicy;
import com.amazon.device.ads.SDKUtilities;
import com.mopub.common.util.Views;
import com.obmetra.androidutils.ApplicationUtils;

import java.util.Map;

public class ApsAmazonBannerCustomEvent extends CustomEventBanner implements DTBAdCallback, DTBAdBannerListener {
    /**
     * Extras key read by getSlotId, looked up in localExtras first and then in serverExtras.
     */
    public static final String AMAZON_SLOTID = "slotId";
    public static final String AMAZON_APPKEY = "appKey";
    /**
     * Set only after AdRegistration is configured, and tested twice in initializeAmazonAps so that
     * concurrent callers configure the SDK once.
     */
    static boolean _isSdkIntialized = false;
    private DTBAdView mAdView;
    private DTBAdRequest mAdLoader;
    private CustomEventBannerListener mBannerListener;

    /**
     * Context from the first initialization. The banner adapter builds its ad views with the
     * context passed to each load instead.
     */
    public static Context gAppCtx;
    private Context mContext;

    /**
     * The outer test skips the lock after the first call, and the inner test stops a thread that
     * waited on the lock from registering again. Later calls ignore ctx and appKey, so the first
     * key used stays in effect.
     */
    public static void initializeAmazonAps(Context ctx, String appKey) {
        if (!_isSdkIntialized) {
            synchronized (ApsAmazonBannerCustomEvent.class) {
                if (!_isSdkIntialized) {
                    gAppCtx = ctx;
                    AdRegistration.getInstance(appKey, ctx);
                    AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
                    AdRegistration.useGeoLocation(false);
                    // Testing mode is turned on only when ApplicationUtils.isD returns true for
                    // this context.
                    if (ApplicationUtils.isD(ctx))
                    { AdRegistration.enableTesting(true); }

                    // Set after the configuration calls, so if one of them throws, the flag stays
                    // false and the next call tries again.
                    _isSdkIntialized = true;
                }
            }
        }
    }

    /**
     * Returns -1 only when the SDK is not yet initialized and neither map holds an appKey. Once
     * initialized it returns 1 without reading the extras, so a load with no key still passes
     * after an earlier load registered one.
     */
    public static int initializeAmazonAps(Context ctx, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        if (!_isSdkIntialized) {
            String appKey = getAppKey(localExtras, serverExtras);
            if (appKey == null) {
                return -1;
            } else {
                initializeAmazonAps(ctx, appKey);
                return 1;
            }
        }
        return 1;
    }


    /**
     * Accepts only an Activity context on API 19 or higher. Anything else makes loadBanner fail
     * with ADAPTER_CONFIGURATION_ERROR before the listener is stored.
     */
    protected boolean supports(Context ctx, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        if (!(ctx instanceof Activity))
        {return false;}
        return Build.VERSION.SDK_INT >= 19;
    }

    @Override
    protected void loadBanner(Context ctx, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        if (!supports(ctx, localExtras, serverExtras)) {
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        
        // Stored before the initialization and slot checks, because those failures and every later
        // SDK callback report through this field.
        mBannerListener = customEventBannerListener;
        mContext = ctx;
        
        if (initializeAmazonAps(ctx, localExtras, serverExtras) == -1) {
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // The request is built once per adapter instance, so later loads reuse it with the slot id
        // found the first time and ignore slotId in new extras.
        if (mAdLoader == null) {
            String slotId = getSlotId(localExtras, serverExtras);
            if (slotId == null) {
                mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                return;
            }

            mAdLoader = new DTBAdRequest();
            DTBAdSize size = new DTBAdSize(320, 50, slotId); // sets the size of the ad.
            mAdLoader.setSizes(size);
        }
        // The bid result arrives later through onSuccess or onFailure.
        mAdLoader.loadAd(this);
    }

    @Override
    protected void onInvalidate() {
        // The view is detached from its layout before being destroyed, and nulling it makes a
        // second invalidate do nothing.
        if (mAdView != null) {
            Views.removeFromParent(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }

    /**
     * Local extras take precedence, and serverExtras is read only when the local value is missing
     * or null. A non-String local value throws ClassCastException. For example, local {} and
     * server {"appKey":"k"} yield "k".
     */
    private static String getAppKey(Map<String, Object> localExtras, Map<String, String> serverExtras) {
        String appKey = null;
        if (localExtras != null) {
            appKey = (String) localExtras.get(AMAZON_APPKEY);
        }
        if ((appKey == null) && (serverExtras != null)) {
            appKey = serverExtras.get(AMAZON_APPKEY);
        }
        return appKey;
    }

    /**
     * Same precedence as getAppKey, applied to slotId. It is static so the interstitial adapter
     * can call it.
     */
    protected static String getSlotId(Map<String, Object> localExtras, Map<String, String> serverExtras) {
        String slotId = null;
        if (localExtras != null) {
            slotId = (String) localExtras.get(AMAZON_SLOTID);
        }
        if ((slotId == null) && (serverExtras != null)) {
            slotId = serverExtras.get(AMAZON_SLOTID);
        }
        return slotId;
    }

    @Override
    public void onFailure(AdError adError) {
        // The AdError detail goes only to the log, and MoPub receives UNSPECIFIED.
        Log.d("MoPub", "APS Amazon banner onFailure: " + adError.getMessage());
        mBannerListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
    }

    @Override
    public void onSuccess(DTBAdResponse dtbAdResponse) {
        // Uses the context saved by the latest loadBanner and registers this object as the banner
        // listener, so creative events come back through the methods below.
        mAdView = new DTBAdView(mContext, this);
        mAdView.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                                ));

        // The bid info taken from the response is what fetchAd loads, and the view reaches MoPub
        // only in onAdLoaded.
        String bdBidInfo = SDKUtilities.getBidInfo(dtbAdResponse);
        mAdView.fetchAd(bdBidInfo);
    }

    @Override
    public void onAdLoaded(View view) {
        // Hands the view supplied by the SDK callback to MoPub for display.
        mBannerListener.onBannerLoaded(view);
    }

    @Override
    public void onAdFailed(View view) {
        // A creative that fails after a successful bid is reported as NETWORK_NO_FILL, unlike a
        // bid failure.
        mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }

    @Override
    public void onAdLeftApplication(View view) {
        mBannerListener.onLeaveApplication();
    }

    @Override
    public void onImpressionFired(View view) {
        mBannerListener.onBannerImpression();
    }

    @Override
    public void onAdClicked(View view) {
        mBannerListener.onBannerClicked();
    }

    @Override
    public void onAdOpen(View view) {
        // Ad open and close map to MoPub's expanded and collapsed events.
        mBannerListener.onBannerExpanded();
    }

    @Override
    public void onAdClosed(View view) {
        mBannerListener.onBannerCollapsed();
    }
    
}
