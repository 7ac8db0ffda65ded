/*
 * Drives RecordSettingsActivity, RecordHelpActivity and MotionNotificationSettingsActivity through
 * their views, and checks what is read back afterwards. Tests null RecordSettings.g_singleton
 * before building a screen, and most do so again before reading, so values come from what the
 * screen saved rather than from the instance it edited. The e-mail tests start
 * NotifyServiceStandIn on the port of the URI in the ipcamviewer.notifyServer system property,
 * where the app sends its requests. They stop it in finally, so a failed assertion does not leave
 * the port bound.
 */
package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obmetra.WebCamViewerCommon.SpinnerUtils;
import com.obmetra.recreation.TestUpgrade;
import com.obmetra.standin.NotifyServiceStandIn;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Record settings are saved and read back, recordings are cleared, the help screen keeps its choice,
 * the test e-mail reaches the notification service and its status shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordSettingsTest {

	@Test
	public void settingsSavedReadBackAndRecordingsCleared() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec");
		// A frame file three folders deep under the record folder gives clearing something to
		// remove.
		File frame = new File(dir, "2026_01_15/10_20/Cam_1/x.jpg");
		frame.getParentFile().mkdirs();
		frame.createNewFile();
		RecordSettings.g_singleton = null;
		RecordSettingsActivity a = Robolectric.buildActivity(RecordSettingsActivity.class).setup().get();

		((TextView)a.findViewById(R.id.txtRecordPath)).setText(dir.getPath() + "/");
		// Each spinner value picked here is read back below from freshly loaded settings.
		SpinnerUtils.selectSpinnerValue(a._spinnerRateIpcam, 5);
		SpinnerUtils.selectSpinnerValue(a._spinnerRateWebcam, 60);
		SpinnerUtils.selectSpinnerValue(a._spinnerQuality, 60);
		SpinnerUtils.selectSpinnerValue(a._spinnerRecycleAt, 1000);
		SpinnerUtils.selectSpinnerValue(a._spinnerDiscardAfterDays, 7);
		SpinnerUtils.selectSpinnerValue(a._spinnerStayInMd, 30);
		((TextView)a.findViewById(R.id.motion_email_address)).setText("me@example.com");

		a.findViewById(R.id.btn_clear_all).performClick();
		// Clearing runs off the main thread behind a progress dialog; the main looper is idled up
		// to 200 times at 20 ms, about four seconds, until _pd is gone.
		for (int i = 0; i < 200 && a._pd != null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The date folder is removed while the record folder itself is kept.
		assertFalse(new File(dir, "2026_01_15").exists());
		assertTrue(dir.isDirectory());

		// Back saves and hands on to the record view before finishing.
		a.findViewById(R.id.back).performClick();
		assertTrue(a.isFinishing());
		assertEquals(RecordViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		RecordSettings.g_singleton = null;
		RecordSettings rs = RecordSettings.getSingleton(a);
		assertEquals(dir.getPath(), rs.getRecordPath());
		assertEquals(5, rs.getRateIpCamSeconds());
		assertEquals(60, rs.getRateWebCamSeconds());
		assertEquals(60, rs.getRecordQuality());
		assertEquals(1000, rs.getRecycleAtMb());
		assertEquals(7, rs.getDiscardAfterDays());
		assertEquals(30, rs.getStayInMdSeconds());
		assertEquals("me@example.com", rs.getRecordMotionEmailAddress());
	}

	@Test
	public void invalidEmailKeepsTheScreenAndSavesNothing() {
		RecordSettings.g_singleton = null;
		RecordSettingsActivity a = Robolectric.buildActivity(RecordSettingsActivity.class).setup().get();
		SpinnerUtils.selectSpinnerValue(a._spinnerQuality, 50);
		((TextView)a.findViewById(R.id.motion_email_address)).setText("not an address");
		// An address that is not valid keeps the screen open on back.
		a.findViewById(R.id.back).performClick();
		assertFalse(a.isFinishing());
		RecordSettings.g_singleton = null;
		// 80, the quality read when nothing was saved, comes back rather than the 50 picked, so
		// nothing was written.
		assertEquals(80, RecordSettings.getSingleton(a).getRecordQuality());
	}

	/** Record settings of an upgraded user, with me@example.com typed as the motion e-mail address. */
	static RecordSettingsActivity openUpgradedWithEmailAddress() {
		RecordSettings.g_singleton = null;
		TestUpgrade.markUpgraded(RuntimeEnvironment.getApplication());
		RecordSettingsActivity a = Robolectric.buildActivity(RecordSettingsActivity.class).setup().get();
		((TextView)a.findViewById(R.id.motion_email_address)).setText("me@example.com");
		return a;
	}

	@Test
	public void testEmailReachesTheNotificationServiceAndItsStatusShows() throws Exception {
		NotifyServiceStandIn service = new NotifyServiceStandIn();
		service.start(URI.create(System.getProperty("ipcamviewer.notifyServer")).getPort());
		try {
			RecordSettingsActivity a = openUpgradedWithEmailAddress();
			UiSteps.click(a, R.id.send_test_email);
			UiSteps.waitFor(() -> a.getString(R.string.record_setting_sent_test_email).equals(ShadowToast.getTextOfLatestToast()), 10000);
			// The first e-mail the service received is a verify mail to the typed address.
			assertEquals("verify", service.getEmails().get(0).strKind);
			assertEquals("me@example.com", service.getEmails().get(0).strTo);

			UiSteps.click(a, R.id.motion_check_email_status);
			MotionNotificationSettingsActivity m = UiSteps.next(a, MotionNotificationSettingsActivity.class);
			UiSteps.waitFor(() -> "0".equals(((TextView)m.findViewById(R.id.notif_available)).getText().toString()), 10000); // unpaid: no credits
			// The status screen reports the address as verified.
			assertEquals(m.getString(R.string.motion_notif_email_label, "Verified"), ((TextView)m.findViewById(R.id.email_address_label)).getText().toString());
		} finally {
			service.stop();
		}
	}

	@Test
	public void secondTestEmailCanBeSent() throws Exception {
		NotifyServiceStandIn service = new NotifyServiceStandIn();
		service.start(URI.create(System.getProperty("ipcamviewer.notifyServer")).getPort());
		try {
			RecordSettingsActivity a = openUpgradedWithEmailAddress();
			for (int i = 1; i <= 2; i++) {
				// Clearing the toast first means the second wait cannot be met by the toast left
				// over from the first send.
				ShadowToast.reset();
				// checkedPerformClick fails on a view that cannot be clicked, so the second round
				// also shows the button is usable again after a send.
				shadowOf((android.view.View)a.findViewById(R.id.send_test_email)).checkedPerformClick();
				UiSteps.waitFor(() -> a.getString(R.string.record_setting_sent_test_email).equals(ShadowToast.getTextOfLatestToast()), 10000);
			}
			assertEquals(2, service.getEmails().size());
		} finally {
			service.stop();
		}
	}

	@Test
	public void helpScreenKeepsItsShowOnStartChoice() {
		RecordSettings.g_singleton = null;
		RecordHelpActivity h = Robolectric.buildActivity(RecordHelpActivity.class,
				RecordHelpActivity.createIntent(RuntimeEnvironment.getApplication(), true)).setup().get();
		assertTrue(((TextView)h.findViewById(R.id.help_content)).getText().toString().startsWith("Record mode"));
		((CheckBox)h.findViewById(R.id.show_help_on_start)).setChecked(false);
		h.findViewById(R.id.btn_close).performClick();
		assertEquals(RecordViewActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
		RecordSettings.g_singleton = null;
		assertEquals(RecordViewActivity.class.getName(),
				RecordHelpActivity.createIntent(h, true).getComponent().getClassName());
	}
}
