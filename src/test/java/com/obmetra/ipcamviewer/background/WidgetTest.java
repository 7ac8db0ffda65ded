/*
 * Checks the widget path from placement to refresh. The test stores one camera row and turns on
 * the widget's camera name, then makes a large widget 320 wide. It clicks the first row of the
 * configure screen twice: once before TestUpgrade.markUpgraded and once after. runNextUpdate plays
 * the part Android plays for the update requests the app sends, running BackgroundService by hand
 * and waiting on the static thread fields of the provider and the service. It runs once after
 * binding and once after the OnOffReceiver broadcast. Static state such as g_appActivity and
 * g_lLastOnUpdate is shared with the app code, so the order of steps matters.
 */
package com.obmetra.ipcamviewer.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.ipcamviewer.R;
import com.obmetra.ipcamviewer.SelectCameraActivity;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.ipcamviewer.UiSteps;
import com.obmetra.ipcamviewer.WidgetUtils;
import com.obmetra.recreation.TestUpgrade;
import com.obmetra.standin.CameraStandIn;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * A large widget is bound to a stand-in camera through SelectCameraActivity (once upgraded),
 * BackgroundService draws the camera's frame with its name and time, and the widget alarm
 * (OnOffReceiver) refreshes every widget.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends UiSteps {
	/**
	 * Serves frames over HTTP on a port picked by start(0), and stays up until tearDown.
	 */
	final CameraStandIn _standIn = new CameraStandIn();
	/**
	 * Set at the start of the test method; runNextUpdate reads it, so it must not be called before
	 * then.
	 */
	Application _app;

	@After
	public void tearDown() {
		// Frees the port and the server thread so the next test can start its own.
		_standIn.stop();
	}

	/** Runs the service the way Android does for the next update request the app sent. */
	void runNextUpdate() throws Exception {
		Intent intent;
		// Each call takes one intent off Robolectric's started-service queue and skips those with
		// other actions, so the second call only sees requests made after the first.
		do {
			intent = shadowOf(_app).getNextStartedService();
		} while (!BackgroundService.ACTION_UPDATE_NOW.equals(intent.getAction()));
		// One deadline covers both waits below, so a call waits at most about 15 s in all.
		long lEnd = System.currentTimeMillis() + 15000;
		// Waits until the provider reports no background thread of its own running, or until the
		// deadline passes.
		while (WidgetCameraProvider.isBackgroundThreadRunning() && System.currentTimeMillis() < lEnd)
			Thread.sleep(50);
		// Robolectric only records startService, so a service is built with the captured intent
		// and given onCreate, then onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1);
		// The service's thread field stays non-null while it works; poll until it is cleared.
		while (BackgroundService._backgroundThread != null && System.currentTimeMillis() < lEnd)
			Thread.sleep(50);
		// Whatever the threads posted to the main looper, such as the widget's views, is only
		// applied once the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void boundWidgetIsDrawnWithItsFrameAndRefreshedByTheAlarm() throws Exception {
		_app = RuntimeEnvironment.getApplication();
		// Left null so BackgroundService treats the app as having no screen open.
		BackgroundService.g_appActivity = null; // no screen of the app is in front
		CameraRow row = new CameraRow();
		row.name = "Cam A";
		row.type = " Generic URL (e.g. http://x.com/image.jpg)";
		// start(0) returns the port the server actually bound.
		row.url = "http://127.0.0.1:" + _standIn.start(0) + "/snapshot.cgi";
		WebCamCamerasDb db = new WebCamCamerasDb(_app);
		db.open();
		db.createRow(row);
		db.close();
		SharedPreferences prefs = _app.getSharedPreferences("SharedPrefs", 0);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		settings.setShowWidgetCameraName(true);
		settings.saveToSharedPreferences(prefs);

		// the launcher places the widget (its size from res/xml/widget_camera_large.xml) and opens its configure screen
		AppWidgetManager manager = AppWidgetManager.getInstance(_app);
		ShadowAppWidgetManager shadowManager = shadowOf(manager);
		// Returns the new widget's id, which the configure intent and the later lookups use.
		int iWidgetId = shadowManager.createWidget(WidgetCameraProviderLarge.class, R.layout.widget_camera);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(_app, WidgetCameraProviderLarge.class);
		info.minWidth = 320;
		info.minHeight = 250;
		shadowManager.putWidgetInfo(iWidgetId, info);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(_app, SelectCameraActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iWidgetId);
		SelectCameraActivity select = Robolectric.buildActivity(SelectCameraActivity.class, configure).setup().get();
		ListView list = select.getListView();
		// Builds the first row's view from the adapter, so the click below carries a real view
		// with position 0 and the adapter's id.
		View rowView = list.getAdapter().getView(0, null, list);
		list.performItemClick(rowView, 0, list.getAdapter().getItemId(0)); // not upgraded: not bound
		assertNull(WidgetUtils.getCameraRowIdForWidgetId(_app, iWidgetId));

		TestUpgrade.markUpgraded(_app);
		list.performItemClick(rowView, 0, list.getAdapter().getItemId(0));
		assertEquals(Long.valueOf(row._id), WidgetUtils.getCameraRowIdForWidgetId(_app, iWidgetId));
		assertTrue(select.isFinishing());
		// The binding requested an update through an ACTION_UPDATE_NOW service start; run it now.
		runNextUpdate();

		View widget = shadowManager.getViewFor(iWidgetId);
		Bitmap frame = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals("the stand-in's frame scaled to the widget", 320, frame.getWidth());
		assertEquals("Cam A", ((TextView) widget.findViewById(R.id.nameBR)).getText().toString());
		// The left label only has to be non-empty, since the time it holds varies.
		assertTrue(((TextView) widget.findViewById(R.id.nameBL)).getText().length() > 0);

		// the widget alarm refreshes all widgets, the large one included, and stays set
		long lLastUpdate = WidgetCameraProvider.g_lLastOnUpdate;
		Thread.sleep(5);
		// Sent explicitly to OnOffReceiver, as the alarm's broadcast is.
		_app.sendBroadcast(new Intent(BackgroundService.ACTION_UPDATE_NOW).setClass(_app, OnOffReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		runNextUpdate();
		assertTrue(WidgetCameraProvider.g_lLastOnUpdate > lLastUpdate);
		// Still one provider instance, and the widget service stays on for later alarms.
		assertEquals(1, WidgetCameraProvider.getProviderInstances(_app));
		assertTrue(BackgroundService.isWidgetServiceEnabled());
	}
}
