package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * J25: while not upgraded, the app asks for a banner and an interstitial the way the start and
 * the live view do; the ad SDK stand-ins fill nothing, and the app carries on.
 */
@RunWith(RobolectricTestRunner.class)
public class J25AdsTest {
	@Test
	public void adsAreAskedForAndTheAppCarriesOnWithoutFill() throws Exception {
		Activity view = Robolectric.buildActivity(Activity.class).setup().get();

		// banner: WebCamViewerActivity's start, then ImageViewActivity.startAdview
		AdUtils.initializedMoPubOnStartup(view.getApplicationContext());
		assertTrue(AdUtils.isInitializedMoPub());
		MoPubView adView = AdUtils.getAdViewSingleton(view);
		assertTrue("an ad was asked for", AdUtils._lMillisLastLoadAd > 0);
		FrameLayout container = new FrameLayout(view);
		AdUtils.addAdViewToViewGroup(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
		assertSame(adView, container.getChildAt(0));
		assertEquals("no fill", 0, adView.getChildCount());
		AdUtils.removeAdViewFromViewGroup(container);
		assertEquals(0, container.getChildCount());

		// interstitial: ImageViewActivity's HANDLER_INTERSTITIAL message
		InterstitialAdActivity.showInterstitialAd(view, null);
		Intent intent = shadowOf(view).getNextStartedActivity();
		assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<InterstitialAdActivity> controller = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
		InterstitialAdActivity ad = controller.get();
		ad._threadSetup.join();
		shadowOf(Looper.getMainLooper()).idle();
		// MoPub, Amazon and AdMob reported no fill: the round ended with a retry queued
		assertEquals(0, ad._iCurrNetworkIndex);
		assertFalse(ad._bTryingNetworks);
		assertFalse(ad._bShowingAd);
		assertEquals("AdMob reached", 1, countNoFill());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("a new round after 30 s", 2, countNoFill());
		assertEquals(0, ad._iCurrNetworkIndex);
		assertFalse(ad.isFinishing());

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ad.isFinishing());
		controller.pause().stop().destroy();
	}

	static int countNoFill() {
		int iCount = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InterstitialAdActivity.TAG))
			if ("No fill.".equals(item.msg))
				iCount++;
		return iCount;
	}
}
