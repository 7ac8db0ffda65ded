/*
 * Sets up ad SDKs at startup and keeps one shared banner ad view that screens move between their
 * layouts. initializedMoPubOnStartup turns on debug logging and test devices for several ad
 * networks when ApplicationUtils.isD reports true, then initializes MoPub with the ad unit id from
 * getMoPubAdUnitId. getAdViewSingleton creates and configures the view on first use and reloads it
 * at most once per five minutes. addAdViewToViewGroup and removeAdViewFromViewGroup record the
 * current parent in _viewGroupLast, so the view can be detached before it is attached elsewhere.
 */
package com.obmetra.ipcamviewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdRegistration;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubView;
import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AdUtils
{

static public boolean isInitializedFacebook()
{
	return g_bFacebookInitialized;
}

/**
 * Cached ad unit id, shared by startup initialization and every ad view setup.
 */
static String g_mopubAdUnitId;

/**
 * Decodes the stored id only on the first call; once isD has replaced it with the debug id, the
 * cache keeps the debug id and later calls do not decode again.
 */
static String getMoPubAdUnitId(Context ctx)
{	
	if (g_mopubAdUnitId == null) {
		String sEnc  = "_.-*RNiaxkZ3kMVxlbYS0NUktdZngLAkEON35fVRxSY31ZUhkIYig=";
		g_mopubAdUnitId = EncodingUtils.decodeVar(sEnc);
	}

	if (ApplicationUtils.isD(ctx)) 
		g_mopubAdUnitId = "YOUR_MOPUB_DEBUG_AD_UNIT_ID";
	
	return g_mopubAdUnitId;
}

/**
 * Only the debug branches touch the Amazon, Facebook and AdMob settings; MoPub.initializeSdk runs
 * on every call, with a null listener, so nothing is notified when initialization completes.
 */
static public void initializedMoPubOnStartup(Context ctx)
{
	if (ApplicationUtils.isD(ctx)) {
		com.amazon.device.ads.AdRegistration.enableLogging(true);
	}
	
	if (ApplicationUtils.isD(ctx)) {
		AdSettings.setDebugBuild(true);
		AdSettings.addTestDevice("YOUR_FACEBOOK_TEST_DEVICE_ID");
		com.facebook.ads.AdSettings.turnOnSDKDebugger(ctx);
	}
	
	if (ApplicationUtils.isD(ctx))
	{
	
		String deviceId = "YOUR_ADMOB_TEST_DEVICE_ID";
		RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
		builder.setTestDeviceIds(java.util.Arrays.asList(deviceId)).build();
		MobileAds.setRequestConfiguration(builder.build());
	}
	
    // The same ad unit id set on the banner in setupMoPubAdView is used here to configure the SDK.
    String mopubAdUnitId = getMoPubAdUnitId(ctx);
    SdkConfiguration.Builder sdkConfigBuilder = new SdkConfiguration.Builder(mopubAdUnitId);
	if (ApplicationUtils.isD(ctx)) sdkConfigBuilder.withLogLevel(MoPubLog.LogLevel.DEBUG);
	
    // Initialize the SDK.
    MoPub.initializeSdk(ctx, sdkConfigBuilder.build(), null);
}

static public boolean isInitializedMoPub()
{
	return MoPub.isSdkInitialized();
}

static final String ADMOB_KEYWORDS = "network camera dvr nvr ip cam web cam webcam security remote monitoring cctv vacation home baby business";

/**
 * The map is filled before setLocalExtras is called; in debug the view is marked as testing and
 * the test device id goes into the same map.
 */
static void setupMoPubAdView(Context ctx, MoPubView view)
{
	AdUtils.setupAnalyticsIfNeeded(ctx);
	
	view.setAdUnitId(getMoPubAdUnitId(ctx));
	view.setKeywords("groupon:1,aff:1");
	
	Map<String, Object> localExtras = new HashMap<String,Object>();
	localExtras.put("keywords", ADMOB_KEYWORDS);
	if (ApplicationUtils.isD(ctx)) {
		view.setTesting(true);
		String deviceId = "YOUR_ADMOB_TEST_DEVICE_ID";
		localExtras.put("testDevices", deviceId);
	}
	view.setLocalExtras(localExtras);
}

/**
 * One ad view for the whole process, created with the first Activity passed to getAdViewSingleton.
 */
static MoPubView _gAdView;
static ViewGroup _viewGroupLast;
/**
 * Time of the last loadAd that did not throw; its initial value of 0 makes the first call always
 * load.
 */
static long _lMillisLastLoadAd;

static public MoPubView getAdViewWithoutCreation(Context ctx)
{
	return _gAdView;
}

/**
 * Synchronized, so concurrent first calls create a single view.
 */
static public synchronized MoPubView getAdViewSingleton(Activity activity)
{
	if (_gAdView == null) {

		if (_gAdView == null) {
			_gAdView = new MoPubView(activity);
			setupMoPubAdView(activity, _gAdView);
		}
	}
	
	// Reloads only when more than 300,000 ms have passed: with a last load at 1,000,000, a call at
	// 1,200,000 (diff 200,000) returns the existing ad and a call at 1,400,000 (diff 400,000)
	// reloads.
	long lNow = System.currentTimeMillis();
	long lDiff = lNow - _lMillisLastLoadAd;
	if (lDiff > 5 * 60 * 1000) { //5 minutes
		try {
			_gAdView.loadAd();
			// The timestamp is updated only when loadAd does not throw, so a failed load is
			// retried on the next call.
			_lMillisLastLoadAd = System.currentTimeMillis();
		}
		catch (Exception e) {
			Log.e(AdUtils.class.getSimpleName(), "ad exception", e);
		}
		
	}
	return _gAdView;	
}

/**
 * Expects getAdViewSingleton to have created the view first.
 */
static public void addAdViewToViewGroup(ViewGroup viewGroup, ViewGroup.LayoutParams layoutParams)
{
	// A View can have only one parent, so the view is removed from the previous container before
	// addView.
	if (_viewGroupLast != null) {
		_viewGroupLast.removeView(_gAdView);
	}
	viewGroup.addView(_gAdView, layoutParams);
	_viewGroupLast = viewGroup;
}

/**
 * _viewGroupLast is cleared only when it matches the given group, so removing from another group
 * keeps the record of the real parent.
 */
static public void removeAdViewFromViewGroup(ViewGroup viewGroup)
{
		viewGroup.removeView(_gAdView);
		if (_viewGroupLast == viewGroup) _viewGroupLast = null;
}

static void setupAnalyticsIfNeeded(Context ctx)
{
}


/**
 * Set before the lookup, so a failed lookup is not repeated and leaves g_methodSetLayerType null.
 */
static boolean g_checkedSetLayerType;
static Method g_methodSetLayerType;

// View.setLayerType is looked up by reflection once and cached
static Method getMethodSetLayerType()
{
	if (!g_checkedSetLayerType)
	{
		// Any failure in getMethod is swallowed and the method stays null.
		g_checkedSetLayerType = true;
		try {
			g_methodSetLayerType = View.class.getMethod("setLayerType", new Class[]{int.class, Paint.class});
		}
		catch (Exception e) {}
	}
	return g_methodSetLayerType;
}


/**
 * Does nothing when the method was not found; any exception thrown by invoke is swallowed. The int
 * and Paint arguments are boxed into the varargs array.
 */
static public void setLayerType(View view, int layerType, Paint paint)
{
	try {
		Method method = getMethodSetLayerType();
		if (method != null) {
			method.invoke(view, layerType, paint);
		}
	}
	catch (Exception e) {}
}



static boolean g_bFacebookInitialized;
}
