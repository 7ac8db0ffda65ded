/*
 * Configures the AppLovin network for MoPub mediation by reporting the adapter name and versions,
 * starting the AppLovin SDK when MoPub asks, and offering a helper that marks AdMob requests as
 * non-personalized. initializeNetwork runs its setup under a lock on the class object and tells
 * the listener either success or a configuration error.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.mopub.common.BaseAdapterConfiguration;
import com.mopub.common.MoPub;
import com.mopub.common.OnNetworkInitializationFinishedListener;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

public class CustomAppLovinAdapterConfiguration extends BaseAdapterConfiguration {
    private static final String ADAPTER_VERSION = "10.3.4.0";
    private static final String MOPUB_NETWORK_NAME = "applovin_sdk";

    private static final String PLACEMENT_IDS_KEY = "placement_ids";

    @Override
    public String getAdapterVersion() {
        return ADAPTER_VERSION;
    }

    @Override
    public String getBiddingToken(Context context) {
        // No bidding token is offered for this network.
        return null;
    }

    @Override
    public String getMoPubNetworkName() {
        return MOPUB_NETWORK_NAME;
    }

    @Override
    public String getNetworkSdkVersion() {
        // Returning only major, minor, and patch versions of the SDK
        final String adapterVersion = getAdapterVersion();
        return !TextUtils.isEmpty(adapterVersion) ? adapterVersion.substring(0, adapterVersion.lastIndexOf('.')) : "";
    }

    @Override
    public void initializeNetwork(Context context, Map<String, String> configuration, final OnNetworkInitializationFinishedListener listener) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(listener);

        // Below API 16 the SDK is never touched, and the listener gets a configuration error at
        // once.
        if (Build.VERSION.SDK_INT < 16) {
            listener.onNetworkInitializationFinished(CustomAppLovinAdapterConfiguration.class , MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            return;
        }

        boolean result = true;
        // Holding the class lock stops concurrent callers from running the SDK setup at the same
        // time.
        synchronized (CustomAppLovinAdapterConfiguration.class) {
            try {
                final AppLovinSdk sdk = AppLovinSdk.getInstance(context);
                sdk.setMediationProvider( "max" );

                // Enable verbose logging when MoPub logs at debug level
                final MoPubLog.LogLevel logLevel = MoPubLog.getLogLevel();
                final boolean verboseLoggingEnabled = logLevel == MoPubLog.LogLevel.DEBUG;
                // Any other level, such as INFO, turns verbose SDK logging off.
                sdk.getSettings().setVerboseLogging(verboseLoggingEnabled);

                // The callback is empty, so success below is reported as soon as this call returns
                // without throwing, not when the SDK finishes initializing.
                AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
                    @Override
                    public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {

                    }
                });
            } catch (Exception e) {
                MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM_WITH_THROWABLE, "Initializing AppLovin has encountered an exception.", e);
                // An exception from getInstance, the settings calls or initializeSdk turns into a
                // configuration error for the listener.
                result = false;
            }
        }

        if (result){
            listener.onNetworkInitializationFinished(CustomAppLovinAdapterConfiguration.class, MoPubErrorCode.ADAPTER_INITIALIZATION_SUCCESS);
        } else{
            listener.onNetworkInitializationFinished(CustomAppLovinAdapterConfiguration.class, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    /**
     * Adds "npa"="1" to the AdMob network extras only when MoPub may not collect personal
     * information, and returns the same builder so calls can be chained.
     */
    public static AdRequest.Builder forwardNpaIfSet(AdRequest.Builder builder) {
        Bundle extras = new Bundle();

        if (!MoPub.canCollectPersonalInformation()) {
            extras.putString("npa", "1");
        }

        // An empty bundle is not attached, so requests for consenting users carry no AdMob extras.
        if (!extras.isEmpty()) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder;
    }
}
