package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.obmetra.recreation.PaypalActivity;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.recreation.RecreationSettings;
import com.obmetra.recreation.RegKey;
import com.obmetra.recreation.RegKeyServer;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The upgrade screen opens, a well-formed key is refused because the key server (stand-in)
 * refuses it, and the app stays unregistered with its 6-camera limit.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	/** Well-formed as RegKey reads it (item 1, valid until 2124); no server knows it. */
	static final String KEY = "543,1174,00563,1,00002";

	@Test
	public void wellFormedKeyIsRefusedAndTheAppStaysUnregistered() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		WebCamCamerasDb db = new WebCamCamerasDb(host);
		db.open();
		for (int i = 1; i <= CamerasActivity.MAX_CAMERAS; i++) {
			CameraRow row = new CameraRow();
			row.name = "cam" + i;
			row.type = " Generic URL (e.g. http://x.com/image.jpg)";
			row.url = "http://127.0.0.1:1/image.jpg";
			row.ordinal = i;
			db.createRow(row);
		}
		db.close();
		assertFalse(UpgradeUtils.isUpgraded(host));
		assertTrue(RegKey.decode(KEY).verifyCrc());

		// the camera list's Upgrade menu item opens the upgrade screen
		CamerasActivity cameras = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		assertTrue(cameras.onOptionsItemSelected(new RoboMenuItem(512)));
		Intent started = shadowOf(cameras).getNextStartedActivity();
		assertEquals(PaypalActivity.class.getName(), started.getComponent().getClassName());
		PaypalActivity upgrade = Robolectric.buildActivity(PaypalActivity.class, started).setup().get();
		WebView web = (WebView) upgrade.findViewById(R.id.web_content);
		assertEquals("file:///android_asset/paypal.html", shadowOf(web).getLastLoadedUrl());

		// the page's "enter a registration key" link, then the key typed into the question
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/enter_regkey"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.input)).setText(KEY);
		int iRequests = RegKeyServer.g_iRequests;
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		String strFailed = upgrade.getString(R.string.enter_regkey_failed);
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == ask; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(strFailed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(iRequests + 1, RegKeyServer.g_iRequests);
		assertFalse(UpgradeUtils.isUpgraded(host));
		assertFalse(RecreationSettings.loadSharedPreferences(host).getRegistered());

		// still limited: a seventh camera is not offered
		cameras = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		cameras.addCamera();
		assertEquals(cameras.getString(R.string.max_cameras_reached, CamerasActivity.MAX_CAMERAS), ShadowToast.getTextOfLatestToast());
	}
}
