/*
 * Checks the ad paths while the app is not upgraded. A banner is requested, attached to a
 * container and removed again. An interstitial screen is started, runs through its networks
 * without fill, queues a new round that runs 30 seconds later, and finishes when its dialog is
 * confirmed. A second test opens a camera's live view from the gallery and checks that the shared
 * banner enters and leaves the view's ad strip.
 */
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
import android.widget.GridView;

import com.mopub.mobileads.MoPubView;
import com.obmetra.standin.CameraStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * While not upgraded, the app asks for a banner and an interstitial the way the start and
 * the live view do; the ad SDK stand-ins fill nothing, and the app carries on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends UiSteps {
	/**
	 * Serves HTTP on the loopback port returned by start(0); stopped after each test.
	 */
	final CameraStandIn _standIn = new CameraStandIn();

	@After
	public void stop() {
		_standIn.stop();
	}

	@Test
	public void adsAreAskedForAndTheAppCarriesOnWithoutFill() throws Exception {
		Activity view = Robolectric.buildActivity(Activity.class).setup().get();

		// banner: WebCamViewerActivity's start, then ImageViewActivity.startAdview
		AdUtils.initializedMoPubOnStartup(view.getApplicationContext());
		assertTrue(AdUtils.isInitializedMoPub());
		MoPubView adView = AdUtils.getAdViewSingleton(view);
		// _lMillisLastLoadAd is set when a load is requested, so a positive value shows a request
		// went out.
		assertTrue("an ad was asked for", AdUtils._lMillisLastLoadAd > 0);
		FrameLayout container = new FrameLayout(view);
		AdUtils.addAdViewToViewGroup(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
		// The container holds the same banner instance that getAdViewSingleton returned.
		assertSame(adView, container.getChildAt(0));
		assertEquals("no fill", 0, adView.getChildCount());
		AdUtils.removeAdViewFromViewGroup(container);
		assertEquals(0, container.getChildCount());

		// interstitial: ImageViewActivity's HANDLER_INTERSTITIAL message
		InterstitialAdActivity.showInterstitialAd(view, null);
		// Robolectric records the start instead of running it, so the activity is built by hand
		// from that intent.
		Intent intent = shadowOf(view).getNextStartedActivity();
		assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<InterstitialAdActivity> controller = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
		InterstitialAdActivity ad = controller.get();
		// The setup thread is joined, then the main looper is idled so its posted callbacks run
		// before the state is read.
		ad._threadSetup.join();
		shadowOf(Looper.getMainLooper()).idle();
		// MoPub, Amazon and AdMob reported no fill: the round ended with a retry queued
		assertEquals(0, ad._iCurrNetworkIndex);
		assertFalse(ad._bTryingNetworks);
		assertFalse(ad._bShowingAd);
		assertEquals("AdMob reached", 1, countNoFill());
		// Advancing the clock 30 seconds runs the queued retry, which logs a second "No fill."
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("a new round after 30 s", 2, countNoFill());
		assertEquals(0, ad._iCurrNetworkIndex);
		assertFalse(ad.isFinishing());

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Confirming the dialog is what finishes the interstitial activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ad.isFinishing());
		controller.pause().stop().destroy();
	}

	/** From the start and the gallery, the live view's first frame puts the banner in its ad strip; leaving the screen takes it out. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void liveViewShowsTheBannerAndLeaves() throws Exception {
		// Both cameras use the same loopback image URL; clicking grid position 1 opens the second
		// one.
		String strUrl = "http://127.0.0.1:" + _standIn.start(0) + "/image.jpg";
		addCamera("Cam A", GalleryViewTest.GENERIC_URL, strUrl, true);
		addCamera("Cam B", GalleryViewTest.GENERIC_URL, strUrl, true);
		grantStorage();
		WebCamViewerActivity start = Robolectric.buildActivity(WebCamViewerActivity.class, launcherIntent()).setup().get();
		click(start, R.id.btnOk);
		GalleryViewActivity gallery = next(start, GalleryViewActivity.class);
		GridView grid = (GridView)gallery.findViewById(R.id.gallery);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		ActivityController<ImageViewActivity> controller = Robolectric.buildActivity(ImageViewActivity.class, started(gallery, ImageViewActivity.class)).setup();
		ViewGroup strip = (ViewGroup)controller.get().findViewById(R.id.layoutAdmob);
		// Waits up to 20000 for the first frame to put the banner into the strip.
		waitFor(() -> strip.getChildCount() > 0, 20000);
		MoPubView adView = (MoPubView)strip.getChildAt(0);
		// The strip holds the same banner the start screen created, not a new one.
		assertSame(AdUtils.getAdViewWithoutCreation(start), adView);
		assertEquals("no fill", 0, adView.getChildCount());
		// Pausing and stopping the screen takes the banner back out of its strip.
		controller.pause().stop();
		assertEquals(0, strip.getChildCount());
		controller.destroy();
	}

	/**
	 * Counts the log lines under the interstitial tag whose message is exactly "No fill.".
	 */
	static int countNoFill() {
		int iCount = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InterstitialAdActivity.TAG))
			if ("No fill.".equals(item.msg))
				iCount++;
		return iCount;
	}
}
