package com.obmetra.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obmetra.ipcamviewer.background.RecordService;
import com.obmetra.ipcamviewer.background.RecordStatus;
import com.obmetra.recreation.TestUpgrade;
import com.obmetra.standin.CameraStandIn;
import com.obmetra.standin.NotifyServiceStandIn;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.File;
import java.net.URI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Motion e-mail: motion on a recorded camera sends its name and frame to the notification
 * service while the address has credits, and ends in "no more credits" without.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MotionEmailTest extends UiSteps {
	final CameraStandIn _camera = new CameraStandIn();
	final NotifyServiceStandIn _service = new NotifyServiceStandIn();

	@After
	public void stopRecording() {
		stopRecordMode();
		_camera.stop();
		_service.stop();
		freshProcess(); // no record mode left in the cached settings for the tests that follow
	}

	/** Motion e-mails to me@example.com set in record settings, then record mode over a camera that e-mails on motion. */
	void recordMotion() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		_service.start(URI.create(System.getProperty("ipcamviewer.notifyServer")).getPort());
		File root = new File(app.getFilesDir(), "rec");
		ShadowStatFs.registerStats(root, 1000000, 900000, 900000);
		RecordModeTest.addCamera(app, "Cam M", _camera.start(0), PerCameraBitOptions.setMotionSensitivityInt(8388608L, 4)); // e-mail on motion, highest sensitivity
		TestUpgrade.markUpgraded(app);

		RecordSettings.g_singleton = null;
		RecordSettingsActivity s = Robolectric.buildActivity(RecordSettingsActivity.class).setup().get();
		((TextView)s.findViewById(R.id.txtRecordPath)).setText(root.getPath());
		((CheckBox)s.findViewById(R.id.motion_notif_enable)).setChecked(true);
		((TextView)s.findViewById(R.id.motion_email_address)).setText("me@example.com");
		UiSteps.click(s, R.id.back);
		RecordViewActivity a = UiSteps.next(s, RecordViewActivity.class);
		UiSteps.click(a, R.id.btn_toogle_on_off);
		Robolectric.buildService(RecordService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void motionEmailWithCameraNameAndFrameReachesTheService() throws Exception {
		_service.addCredits("me@example.com", 5);
		recordMotion();
		UiSteps.waitFor(() -> !_service.getEmails().isEmpty(), 20000);
		NotifyServiceStandIn.Email email = _service.getEmails().get(0);
		assertEquals("me@example.com", email.strTo);
		assertEquals("Cam M", email.strCameraName);
		assertTrue(email.jpeg.length > 1000 && (email.jpeg[0] & 0xff) == 0xff && (email.jpeg[1] & 0xff) == 0xd8); // a JPEG
	}

	@Test
	public void withoutCreditsMotionEndsInNoMoreCredits() throws Exception {
		recordMotion();
		UiSteps.waitFor(() -> "no more email notification credits, see record settings.".equals(RecordStatus.getSingleton(RuntimeEnvironment.getApplication()).getStatus()), 20000);
		assertEquals(0, RecordSettings.getRecordMotionEmailCountAvailable()); // the service's answer: no credits
		assertTrue(_service.getEmails().isEmpty());
	}
}
