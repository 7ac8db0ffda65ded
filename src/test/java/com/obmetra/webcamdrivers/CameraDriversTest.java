package com.obmetra.webcamdrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.standin.CameraStandIn;
import com.obmetra.standin.TextCamera;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.impl.AudioComproIpSeries;
import com.obmetra.webcamdrivers.cameras.impl.AudioFfmpeg;
import com.obmetra.webcamdrivers.cameras.impl.CameraActi;
import com.obmetra.webcamdrivers.cameras.impl.CameraAlinkingAlcSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTech7xxSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraAvTechServer2;
import com.obmetra.webcamdrivers.cameras.impl.CameraAviosys9100B;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis;
import com.obmetra.webcamdrivers.cameras.impl.CameraBoschDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraChubbDvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraCompro;
import com.obmetra.webcamdrivers.cameras.impl.CameraEneoNld1401;
import com.obmetra.webcamdrivers.cameras.impl.CameraEverfocusEdsrSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraFlexWatchNvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoscamFiSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraFritzCamApp;
import com.obmetra.webcamdrivers.cameras.impl.CameraGadspotN1000;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;
import com.obmetra.webcamdrivers.cameras.impl.CameraGeovisionServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraLinksysWvc54Gca;
import com.obmetra.webcamdrivers.cameras.impl.CameraMessoaNdf831;
import com.obmetra.webcamdrivers.cameras.impl.CameraMicronetSp55xxHtm;
import com.obmetra.webcamdrivers.cameras.impl.CameraNuSpectraType2;
import com.obmetra.webcamdrivers.cameras.impl.CameraPixordP1401VideoServer;
import com.obmetra.webcamdrivers.cameras.impl.CameraReolinkC2;
import com.obmetra.webcamdrivers.cameras.impl.CameraTecVozMpeg4Dvr;
import com.obmetra.webcamdrivers.cameras.impl.CameraTenvisJpt3815w2013;
import com.obmetra.webcamdrivers.cameras.impl.CameraTrendNetIp100n200Series;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodo8104UVMobilePort_2dot5;
import com.obmetra.webcamdrivers.cameras.impl.CameraZmodoH9106_4;
import com.obmetra.webcamdrivers.cameras.impl.CameraZoneminder;
import com.obmetra.webcamdrivers.cameras.impl.CameraZoneminderApi;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Drivers built through CameraFactory, as the app builds them, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraDriversTest {
	CameraStandIn _standIn;
	String _strRoot;
	Context _context;

	@Before
	public void setUp() throws Exception {
		_standIn = new CameraStandIn();
		_strRoot = "http://127.0.0.1:" + _standIn.start(0);
		_context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		_standIn.stop();
	}

	/**
	 * Every driver made here gets user admin, password pw and last argument "1"; tests that need
	 * other values call createCamera directly.
	 */
	CameraInterface create(String strMakeModel, String strUrl) {
		return CameraFactory.getSingleton().createCamera(_context, strMakeModel, strUrl, "admin", "pw", "1");
	}

	@Test
	public void driversFetchFramesAndSendCommandsToTheCamera() {
		assertNotNull(create(CameraGenericUrlImage.CAMERA_MAKE_MODEL, _strRoot + "/image.jpg").getBitmap(640, 480, false));

		CameraInterface axis = create(CameraAxis.CAMERA_AXIS_IP_CAM, _strRoot);
		assertNotNull(axis.getBitmap(640, 480, true));
		assertTrue(axis.pan(PanDirection.Left));
		assertTrue(axis.gotoPreset(2));
		assertTrue(axis.setRelay(1, true));
		// The commands compared are request paths with their query, so each driver call is checked
		// by the exact request it produced.
		assertTrue(_standIn.getCommands().contains("/axis-cgi/com/ptz.cgi?move=left"));
		assertTrue(_standIn.getCommands().contains("/axis-cgi/com/ptz.cgi?gotoserverpresetno=2"));
		assertTrue(_standIn.getCommands().contains("/axis-cgi/io/output.cgi?action=1:/"));

		CameraInterface foscam = create(CameraFoscamFiSeries.CAMERA_FOSCAM_FI8918W, _strRoot);
		assertNotNull(foscam.getBitmap(640, 480, false));
		assertNotNull(foscam.getBitmap(640, 480, true));
		foscam.lostFocus();
		assertTrue(foscam.panKeyDown(PanDirection.Up));
		assertTrue(foscam.gotoPreset(1));
		// Pan up is expected as command 0, with the login in the query.
		assertTrue(_standIn.getCommands().contains("/decoder_control.cgi?command=0&user=admin&pwd=pw"));
	}

	@Test
	public void chubbPresetReachesTheCamera() {
		create(CameraChubbDvr.CAMERA_CHUBB_DVR, _strRoot).gotoPreset(2);
		// The preset number is expected as size=2.
		assertTrue(_standIn.getCommands().contains("/null.html?dir=goto&size=2"));
	}

	@Test
	public void boschPresetFailsWhenTheCameraIsOff() throws Exception {
		// Binds a free port and closes it again, so the driver points at a port with nothing
		// listening and the preset call has to report false.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int iPort = ss.getLocalPort();
		ss.close();
		assertFalse(create(CameraBoschDvr.CAMERA_MAKE_MODEL, "http://127.0.0.1:" + iPort).gotoPreset(1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void removeBottomHalfKeepsTheTopHalf() {
		CameraInterface camera = create(CameraGenericUrlImage.CAMERA_MAKE_MODEL, _strRoot + "/image.jpg");
		// Adds option bit 64 to whatever options are already set; the assertions below check it as
		// the crop that keeps the top half.
		camera.setBitOptions(camera.getBitOptions() | 64L);
		Bitmap bitmap = camera.getBitmap(640, 480, false);
		assertNotNull(bitmap);
		// Works on a copy so that bitmap stays as fetched for the pixel comparison.
		Bitmap half = CameraUtils.performImageOptions(camera, bitmap.copy(bitmap.getConfig(), false));
		// The checked rows scale with the height, e.g. 100 and 180 at 480 or 50 and 90 at 240,
		// both inside the top half, and every second column is compared.
		assertEquals(bitmap.getHeight() / 2, half.getHeight());
		// rows of the 640x480 frame: 100 (above the frame number), 180 (the frame number)
		for (int y : new int[] { bitmap.getHeight() * 100 / 480, bitmap.getHeight() * 180 / 480 })
			for (int x = 0; x < half.getWidth(); x += 2)
				assertEquals("pixel " + x + "," + y, bitmap.getPixel(x, y), half.getPixel(x, y));
	}

	@Test
	public void everyListedMakeModelCreatesACamera() {
		CameraFactory factory = CameraFactory.getSingleton();
		List<String> listFailed = new ArrayList<String>();
		int iCount = 0;
		// Goes through both lists the factory offers and collects each make-model for which no
		// driver comes back.
		for (boolean bWebCams : new boolean[] { false, true }) {
			for (String strMakeModel : factory.getCameraMakeModels(bWebCams)) {
				iCount++;
				if (create(strMakeModel, _strRoot) == null)
					listFailed.add(strMakeModel);
			}
		}
		// More than 50 guards against empty lists; comparing the failures to "[]" puts their names
		// in the failure message.
		assertTrue(iCount > 50);
		assertEquals("[]", listFailed.toString());
	}

	@Test
	public void listeningEndsWhenTheCameraAudioStreamEnds() throws Exception {
		// the stand-in has no audio path: its short answer ends, and the listener must hear of it
		AudioStub audio = create(CameraLinksysWvc54Gca.CAMERA_LINKSYS_WVC54GCA, _strRoot).createAudio();
		// A one-element array lets the anonymous listener set a flag that the test reads.
		final boolean[] abFailed = new boolean[1];
		audio.startPlayback(new AudioPlaybackListener() {
			public void playbackFailed() { abFailed[0] = true; }
			public void playbackStopped() { }
		});
		// Waits up to 10 s in 50 ms steps; stopPlayback runs before the assert whether or not the
		// failure came.
		long lEnd = System.currentTimeMillis() + 10000;
		while (!abFailed[0] && System.currentTimeMillis() < lEnd)
			Thread.sleep(50);
		audio.stopPlayback();
		assertTrue(abFailed[0]);
	}

	@Test
	public void listeningReportsACameraThatGoesAway() throws Exception {
		AudioStub audio = create(CameraAviosys9100B.CAMERA_AVIOSYS_9100B, _strRoot).createAudio();
		final boolean[] abFailed = new boolean[1];
		audio.startPlayback(new AudioPlaybackListener() {
			public void playbackFailed() { abFailed[0] = true; }
			public void playbackStopped() { }
		});
		long lEnd = System.currentTimeMillis() + 10000;
		while (!_standIn.getCommands().contains("/GetAudioData.cgi?Format=Pcm") && System.currentTimeMillis() < lEnd)
			Thread.sleep(20);
		_standIn.stop();
		while (!abFailed[0] && System.currentTimeMillis() < lEnd)
			Thread.sleep(50);
		audio.stopPlayback();
		assertTrue(abFailed[0]);
	}

	@Test
	public void actiAutoScanFirstPressStartsTheTour() throws Exception {
		TextCamera cam = new TextCamera("VIDEO_BRIGHTNESS='50'\nVIDEO_CONTRAST='50'\nVIDEO_SATURATION='50'\nOK\n");
		try {
			CameraInterface acti = create(CameraActi.CAMERA_ACTI_IP_CAMERA, cam._strRoot);
			// The first press must send the scan tour state, with the login in the query.
			assertTrue(acti.extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.AUTO_SCAN));
			assertTrue(cam._listPaths.toString(), cam._listPaths.contains("/cgi-bin/encoder?USER=admin&PWD=pw&PTZ_TOUR_STATE=SCAN"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void avtechDvrPresetTwelveSendsOneHexByte() throws Exception {
		TextCamera cam = new TextCamera("OK");
		try {
			CameraInterface dvr = create(CameraAvTechServer2.CAMERA_AVTECH_DVR, cam._strRoot);
			assertTrue(dvr.gotoPreset(12));
			// Only the first request's path is checked, by the end of its data parameter.
			assertTrue(cam._listPaths.toString(), cam._listPaths.get(0).endsWith("&data=07%20D0%2000%2055%2050%200B%2000%2075%2000%2023"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void avtech7xxHomeBeforeAnyFrameSendsTheSessionCookie() throws Exception {
		// The reply carries the session id AB12, which the home command must send as Cookie even
		// though no frame was fetched before it.
		TextCamera cam = new TextCamera("Session-ID=AB12;\n200 OK\n");
		try {
			CameraInterface dvr = create(CameraAvTech7xxSeries.CAMERA_AVTECH_7xx, cam._strRoot);
			assertTrue(dvr.gotoHomePosition());
			assertTrue(cam._listPaths.toString(), cam._listPaths.contains("/RS485Cmd.cgi?Control=787E&MASTER=1&Cookie=AB12"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void eneoRelaySwitchSendsTheRelayNumber() throws Exception {
		TextCamera cam = new TextCamera("OK");
		try {
			CameraInterface eneo = create(CameraEneoNld1401.CAMERA_ENEO_N_SERIES, cam._strRoot);
			assertTrue(eneo.setRelay(2, true));
			// Relay 2 switched on is expected as trigger 21.
			assertTrue(cam._listPaths.toString(), cam._listPaths.contains("/event/trigger.php?app=set&make_trigger=21"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void fritzLightButtonLogsInBeforeTheControlPost() throws Exception {
		TextCamera cam = new TextCamera("OK");
		try {
			CameraInterface fritz = create(CameraFritzCamApp.CAMERA_FRITZ_CAM_APP, cam._strRoot);
			assertTrue(fritz.extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.LIGHT_ON));
			// Exactly two requests, with login first; the control body is the second one recorded.
			assertEquals("[/login, /control]", cam._listPaths.toString());
			assertEquals("light=on", cam._listBodies.get(1));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void gadspotBrightnessButtonWorksWhenTheLastSettingEndsWithoutANewline() throws Exception {
		// Brightness comes first and contrast last, with no newline after it; the press must turn
		// brightness 50 into 60.
		TextCamera cam = new TextCamera("ImageSource.I0.Sensor.Brightness=50\nImageSource.I0.Sensor.Saturation=50\nImageSource.I0.Sensor.Contrast=50");
		try {
			CameraInterface gadspot = create(CameraGadspotN1000.CAMERA_GADSPOT_N1000, cam._strRoot);
			assertTrue(gadspot.extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.BRIGHTNESS_INCR));
			assertTrue(cam._listPaths.toString(), cam._listPaths.contains("/cgi-bin/operator/param?action=update&ImageSource.I0.Sensor.Brightness=60"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void geovisionServerOldLoginEncodesAnAmpersandInThePassword() throws Exception {
		TextCamera cam = new TextCamera("<html><a href=\"K12/a.htm\">live</a></html>");
		try {
			// A password with & in it must reach the login form body as %26.
			CameraInterface geovision = CameraFactory.getSingleton().createCamera(_context, CameraGeovisionServer.CAMERA_GEOVISION, cam._strRoot, "admin", "p&w", "1");
			geovision.getBitmap(640, 480, false);
			// Bodies and paths are recorded once per request, so for requests made one at a time
			// the index of /phoneinfo finds its body.
			int iIndex = cam._listPaths.indexOf("/phoneinfo");
			assertTrue(cam._listPaths.toString(), iIndex >= 0);
			assertEquals("id=admin&pwd=p%26w", cam._listBodies.get(iIndex));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void nuSpectraSessionIdEndingInALineFeedOpensTheImage() throws Exception {
		// The session id ends in a line feed, which must not reach the image path.
		TextCamera cam = new TextCamera("id=abc\n");
		try {
			CameraInterface nuSpectra = create(CameraNuSpectraType2.CAMERA_NUSPECTRA_TYPE2, cam._strRoot);
			nuSpectra.getBitmap(640, 480, false);
			assertTrue(cam._listPaths.toString(), cam._listPaths.contains("/vid.cgi?id=abc&doc=1&nc=0"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void micronetRelayOnSendsOneSlash() throws Exception {
		TextCamera cam = new TextCamera("OK");
		try {
			CameraInterface micronet = create(CameraMicronetSp55xxHtm.CAMERA_MICRONET_SP55XXHTM, cam._strRoot);
			assertTrue(micronet.setRelay(0, true));
			// Comparing the whole list checks that there was one request and that action=1: ends
			// in a single slash.
			assertEquals("[/cgi-bin/io/output.cgi?action=1:/]", cam._listPaths.toString());
		} finally {
			cam.stop();
		}
	}

	@Test
	public void messoaZoomReleaseStopsTheZoom() throws Exception {
		TextCamera cam = new TextCamera("OK");
		try {
			CameraInterface messoa = create(CameraMessoaNdf831.CAMERA_MESSOA_NDF831, cam._strRoot);
			assertTrue(messoa.zoomKeyUp(CameraInterface.ZOOM.IN));
			// Releasing zoom in is expected as a single continuous-zoom request with value 0.
			assertEquals("[/ptz.cgi?continuouszoommove=0]", cam._listPaths.toString());
		} finally {
			cam.stop();
		}
	}

	@Test
	public void pixordPresetTwelveSendsOneHexByte() throws Exception {
		TextCamera cam = new TextCamera("OK");
		try {
			CameraInterface server = create(CameraPixordP1401VideoServer.CAMERA_PIXORD_P1401, cam._strRoot);
			assertTrue(server.gotoPreset(12));
			// Preset 12 is expected as 0C inside the hex of the write parameter.
			assertTrue(cam._listPaths.toString(), cam._listPaths.contains("/serial.cgi?action=apply&port=2&write=FF010007000C14&time=7"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void reolinkLoginSendsAPasswordWithAQuoteAsValidJson() throws Exception {
		TextCamera cam = new TextCamera("OK");
		try {
			// The quote in the password must be escaped for the login body to parse as JSON.
			CameraInterface reolink = CameraFactory.getSingleton().createCamera(_context, CameraReolinkC2.CAMERA_REOLINK_C2, cam._strRoot, "admin", "p\"w", "1");
			reolink.gotoPreset(1);
			String strLogin = cam._listBodies.get(0);
			// Parsing throws a JSONException if the quote went out raw; the raw body is the assert
			// message.
			assertEquals(strLogin, "p\"w", new JSONArray(strLogin).getJSONObject(0).getJSONObject("param").getJSONObject("User").getString("password"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void tecVozDvrConnectsToTheDataPortItsPageNames() throws Exception {
		// A second listener stands in for the data port; its port number goes into the page that
		// the text server returns.
		final ServerSocket ssData = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final boolean[] abConnected = new boolean[1];
		// Accepts one connection and closes it; if the listener is closed first, accept throws and
		// the flag stays false.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					ssData.accept().close();
					abConnected[0] = true;
				} catch (Exception e) {
				}
			}
		});
		t.start();
		TextCamera cam = new TextCamera("<input name=\"GeneralPort\" VALUE=\"" + ssData.getLocalPort() + "\">");
		try {
			create(CameraTecVozMpeg4Dvr.CAMERA_TECVOZ_MPEG4_DVR, cam._strRoot).getBitmap(640, 480, false);
			// Waits up to 5 s for the connection; closing ssData in finally also ends an accept
			// that is still waiting.
			t.join(5000);
			assertTrue(abConnected[0]);
		} finally {
			cam.stop();
			ssData.close();
		}
	}

	@Test
	public void tenvisMotionOnWorksWhenNoAlarmPresetIsSelected() throws Exception {
		// The page has motion detection off and an alarm preset list whose only option isn't
		// selected.
		TextCamera cam = new TextCamera("var mv_det =0;\nvar mvdet_lev_cur = 5;\n<input name=\"alm_email\" type=\"checkbox\">\n<select name=\"almptz_pos\"><option value=\"1\">1</option></select>\n");
		try {
			CameraInterface tenvis = create(CameraTenvisJpt3815w2013.CAMERA_TENVIS_JPT3815W_2013, cam._strRoot);
			tenvis.getBitmap(640, 480, false);
			assertTrue(tenvis.extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.MOTION_ON));
			// Only the last request is checked: the saved alarm settings must start with
			// chkmove_det=2.
			assertTrue(cam._listPaths.toString(), cam._listPaths.get(cam._listPaths.size() - 1).startsWith("/goform/formSetAlarmCfg?chkmove_det=2&"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void trendnetLightOnAfterAutoLightSetsManualDayNightModeAgain() throws Exception {
		TextCamera cam = new TextCamera("OK");
		try {
			CameraInterface trendnet = create(CameraTrendNetIp100n200Series.CAMERA_TRENDNET_100_200_400, cam._strRoot);
			trendnet.getBitmap(640, 480, false);
			assertTrue(trendnet.extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.LIGHT_ON));
			assertTrue(trendnet.extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.LIGHT_AUTO));
			// Clearing leaves only the bodies of the third press, so the day-night save must come
			// from it.
			cam._listBodies.clear();
			assertTrue(trendnet.extraButtonKeyDown(ExtraButtons.EXTRA_LABEL.LIGHT_ON));
			assertTrue(cam._listBodies.toString(), cam._listBodies.contains("ReplySuccessPage=night.htm&ReplyErrorPage=errrnght.htm&DayNightMode=1&ConfigDayNightMode=Save"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void zoneminderWatchPageEndingInTheAuthTokenGivesFramesThatToken() throws Exception {
		// The watch page's stream URL ends in the auth token; the frame request must keep the
		// token and switch mode from jpeg to single.
		TextCamera cam = new TextCamera("<input type=\"hidden\" name=\"url\" value=\"/cgi-bin/nph-zms?mode=jpeg&monitor=1&auth=9060a6caffb53eb9\">");
		try {
			create(CameraZoneminder.CAMERA_MAKE_MODEL, cam._strRoot).getBitmap(640, 480, false);
			assertTrue(cam._listPaths.toString(), cam._listPaths.contains("/cgi-bin/nph-zms?mode=single&monitor=1&auth=9060a6caffb53eb9"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void zmodoJn6108LoginCarriesTheUserNameAndPassword() throws Exception {
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Receives exactly 88 bytes of login; a shorter login makes readFully throw, which leaves
		// the rest zero.
		final byte[] abLogin = new byte[88];
		Thread t = new Thread(new Runnable() {
			public void run() {
				try (Socket s = ss.accept()) {
					new DataInputStream(s.getInputStream()).readFully(abLogin);
				} catch (IOException e) {
					// the login was short
				}
			}
		});
		t.start();
		try {
			create(CameraZmodo8104UVMobilePort_2dot5.CAMERA_JN_6108AR_A, "http://127.0.0.1:" + ss.getLocalPort()).getBitmap(640, 480, false);
			// Waits up to 10 s for the login; closing the listener in finally ends an accept that
			// never came.
			t.join(10000);
		} finally {
			ss.close();
		}
		// Bytes 21 to 52 hold the user name and 53 to 79 the password; trim drops the zero
		// padding, since it removes chars up to space.
		assertEquals("admin", new String(abLogin, 21, 32).trim());
		assertEquals("pw", new String(abLogin, 53, 27).trim());
	}

	@Test
	public void zoneminderApiLogsInWithAnAmpersandPasswordAndZoomsOnWhileHeld() throws Exception {
		// The login reply gives the access token tok, which later control requests must carry as
		// token=tok.
		TextCamera cam = new TextCamera("{\"access_token\":\"tok\",\"credentials\":\"auth=abc\",\"append_password\":0,\"apiversion\":\"2.0\",\"version\":\"1\"}");
		try {
			CameraInterface zoneminder = CameraFactory.getSingleton().createCamera(_context, CameraZoneminderApi.CAMERA_ZONEMINDER_API, cam._strRoot, "admin", "p&w", "1");
			assertTrue(zoneminder.zoomKeyDown(CameraInterface.ZOOM.IN));
			// The first request is the form login, with & in the password sent as %26.
			assertEquals("user=admin&pass=p%26w", cam._listBodies.get(0));
			// The last request, made while zoom in is held, must carry the zoom control, 75 and
			// the token.
			assertTrue(cam._listPaths.toString(), cam._listPaths.get(cam._listPaths.size() - 1).contains("&control=zoomConTele&yge=75&token=tok"));
		} finally {
			cam.stop();
		}
	}

	/** An Everfocus EDSR recorder on 127.0.0.1: keeps the commands its control port gets, and sends one frame of channel 1 on its data port. */
	static class EdsrRecorder {
		/**
		 * Each listener takes one pending connection on a free loopback port; field initializers
		 * run before the constructor body, so both exist before the threads start.
		 */
		final ServerSocket _ssControl = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final ServerSocket _ssData = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final String _strRoot = "http://127.0.0.1:" + _ssControl.getLocalPort();
		/**
		 * Synchronized because the server threads add entries while the test and stop read them.
		 */
		final List<String> _listCommands = Collections.synchronizedList(new ArrayList<String>());
		final List<Socket> _listSockets = Collections.synchronizedList(new ArrayList<Socket>());

		EdsrRecorder() throws IOException {
			new Thread(new Runnable() {
				public void run() {
					try {
						// Serves one control connection and records each line trimmed. The reply
						// depends on the line's first word: START gets the data port, POLL gets an
						// empty ack, and anything else gets ACK, the word and 1, e.g. "PLAY" gives
						// "ACKPLAY 1".
						Socket s = _ssControl.accept();
						_listSockets.add(s);
						BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
						OutputStream os = s.getOutputStream();
						for (String strLine; (strLine = reader.readLine()) != null; ) {
							_listCommands.add(strLine.trim());
							String strCommand = strLine.split(" ")[0];
							os.write((strCommand.equals("START") ? "ACKSTART " + _ssData.getLocalPort() + "\n" : strCommand.equals("POLL") ? "ACKPOLL \n" : "ACK" + strCommand + " 1\n").getBytes());
						}
					} catch (IOException e) {
						// stopped
					}
				}
			}).start();
			new Thread(new Runnable() {
				public void run() {
					try {
						// Serves one data connection: three fixed bytes, then a black 32x24 JPEG,
						// and leaves the socket open until stop.
						Socket s = _ssData.accept();
						_listSockets.add(s);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						baos.write(new byte[] { 0x12, 0x34, 0 });
						ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", baos);
						s.getOutputStream().write(baos.toByteArray());
					} catch (IOException e) {
						// stopped
					}
				}
			}).start();
		}

		/**
		 * Closing the listeners and the accepted sockets ends the blocked accept and readLine
		 * calls in the threads with an IOException.
		 */
		void stop() throws IOException {
			_ssControl.close();
			_ssData.close();
			for (Socket s : _listSockets)
				s.close();
		}
	}

	@Test
	public void everfocusEdsrRecordersOnTwoHostsEachUseTheirOwnConnection() throws Exception {
		// Each recorder accepts only one control connection, so B sees START only if the second
		// driver opened its own connection to B's address.
		EdsrRecorder recorderA = new EdsrRecorder();
		EdsrRecorder recorderB = new EdsrRecorder();
		try {
			assertNotNull(create(CameraEverfocusEdsrSeries.CAMERA_EDSR, recorderA._strRoot).getBitmap(640, 480, true));
			assertNotNull(create(CameraEverfocusEdsrSeries.CAMERA_EDSR, recorderB._strRoot).getBitmap(640, 480, true));
			assertTrue(recorderB._listCommands.toString(), recorderB._listCommands.contains("START"));
		} finally {
			recorderA.stop();
			recorderB.stop();
		}
	}

	@Test
	public void zmodoX2r8nReadsAKeyFrameOfMoreThanThirtyPacketsToItsEnd() throws Exception {
		// Backlog 2 leaves room for both the control and the data connection.
		final ServerSocket ss = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
		final boolean[] abAwaitsNextFrame = new boolean[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				try (Socket sControl = ss.accept()) {
					// On control, reads the 96-byte request and answers with 16 bytes; on data, it
					// then reads 28 bytes and sends a 16-byte zero header before the frame.
					new DataInputStream(sControl.getInputStream()).readFully(new byte[96]);
					sControl.getOutputStream().write(new byte[] { 2, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
					try (Socket sData = ss.accept()) {
						new DataInputStream(sData.getInputStream()).readFully(new byte[28]);
						OutputStream os = sData.getOutputStream();
						os.write(new byte[16]);
						// a key frame of 35 full 1400-byte packets and a short last one
						for (int i = 0; i <= 35; i++) {
							int iSize = i < 35 ? 1400 : 100;
							// Each packet has a 12-byte header with the payload size in bytes 10
							// and 11, low byte first: 1400 goes as 0x78, 0x05 and 100 as 0x64,
							// 0x00, and the frame is 35 × 1400 + 100 = 49100 bytes.
							os.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, (byte) iSize, (byte) (iSize >> 8) });
							os.write(new byte[iSize]);
						}
						// A driver that read the frame to its end waits for the next one, so this
						// read times out after 2 s and sets the flag; if the driver hangs up, read
						// returns -1 or throws and the flag stays false.
						sData.setSoTimeout(2000);
						sData.getInputStream().read();
					} catch (SocketTimeoutException e) {
						abAwaitsNextFrame[0] = true;
					}
				} catch (IOException e) {
					// the driver hung up
				}
			}
		});
		t.start();
		try {
			create(CameraZmodoH9106_4.CAMERA_ZMODO_H9106_4, "http://127.0.0.1:" + ss.getLocalPort()).getBitmap(640, 480, true);
			t.join(10000);
		} finally {
			ss.close();
		}
		assertTrue(abAwaitsNextFrame[0]);
	}

	@Test
	public void alinkingSavePresetSendsTheSetParameter() throws Exception {
		TextCamera cam = new TextCamera("OK");
		try {
			// Saving preset 3 is expected as a single request for server preset 2.
			assertTrue(create(CameraAlinkingAlcSeries.CAMERA_ALC_SERIES, cam._strRoot).setPreset(3));
			assertEquals("[/ptzconfig.cgi?setserverpresetno=2]", cam._listPaths.toString());
		} finally {
			cam.stop();
		}
	}

	@Test
	public void comproTalkSendsTheHostAndTheLogin() throws Exception {
		TextCamera cam = new TextCamera("OK");
		try {
			// recordSocketPlay belongs to the driver's own audio class, hence the cast.
			AudioComproIpSeries audio = (AudioComproIpSeries) create(CameraCompro.CAMERA_COMPRO_IP50_70, cam._strRoot).createAudio();
			try {
				audio.recordSocketPlay();
			} catch (NullPointerException e) {
				// the g711 encoder is native and not loaded here; the request header went out before it
			}
			long lEnd = System.currentTimeMillis() + 5000;
			// Headers are recorded as soon as they are read, before any body, so this wait ends
			// even when no audio follows.
			while (cam._listHeaders.isEmpty() && System.currentTimeMillis() < lEnd)
				Thread.sleep(20);
			audio.recordSocketStop();
			// Host must be the bare address, and authorization must be the Basic value this test
			// expects for admin and pw.
			assertEquals("127.0.0.1", cam._listHeaders.get(0).get("host"));
			assertEquals("Basic YWRtaW46cHc=", cam._listHeaders.get(0).get("authorization"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void flexWatchSmartNvrReadsModuleThenChannel() throws Exception {
		TextCamera cam = new TextCamera("OK");
		try {
			// The last argument "2,1" is expected as ServerId 2 and PortId 1 on the first request.
			CameraFactory.getSingleton().createCamera(_context, CameraFlexWatchNvr.CAMERA_FLEXWATCH_SMARTNVR, cam._strRoot, "admin", "pw", "2,1").getBitmap(640, 480, false);
			assertTrue(cam._listPaths.toString(), cam._listPaths.get(0).startsWith("/cgi-bin/fwstream.cgi?ServerId=2&AppKey=0x00006784&PortId=1&"));
		} finally {
			cam.stop();
		}
	}

	@Test
	public void geovisionServerRtspUrlCarriesTheSubStream() {
		// With the same "2,1" form, the RTSP URL must name cam2_stream1; the driver is read
		// through its playback-URL callback.
		CameraInterface geovision = CameraFactory.getSingleton().createCamera(_context, CameraGeovisionServer.CAMERA_GEOVISION, _strRoot, "admin", "pw", "2,1");
		String strUrl = ((AudioFfmpeg.PlaybackUrlCallback) geovision).getRtspPlaybackUrl();
		assertTrue(strUrl, strUrl.contains("/cam2_stream1?"));
	}
}
