/*
 * Starts the built-in web server the way the app does and queries it over HTTP. setUp picks a free
 * port, saves the server settings and viewer login to SharedPrefs, and applies them through
 * DelayedStopController.reinitialize. It also adds one enabled generic-URL camera whose image
 * comes from a CameraStandIn server. Each test then starts something that uses the server (a
 * CamerasActivity or RecordService), waits in serverUrl until the singleton reports its URL, and
 * sends requests through get, with or without a Basic login. tearDown stops record mode, then the
 * server, then the camera server.
 */
package com.obmetra.ipcamviewer.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obmetra.ipcamviewer.CamerasActivity;
import com.obmetra.ipcamviewer.Settings;
import com.obmetra.ipcamviewer.UiSteps;
import com.obmetra.ipcamviewer.background.RecordService;
import com.obmetra.recreation.TestUpgrade;
import com.obmetra.standin.CameraStandIn;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** The built-in web server, started as the app starts it, asked over HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
	/**
	 * Answers the camera's /image.jpg requests; started in setUp on a free port.
	 */
	CameraStandIn _camera = new CameraStandIn();
	Context _ctx;

	@Before
	public void setUp() throws Exception {
		_ctx = RuntimeEnvironment.getApplication();
		int iCamPort = _camera.start(0);
		int iPort;
		// Port 0 asks the system for a free port; the socket is closed at once, so the server can
		// bind that port.
		try (ServerSocket ss = new ServerSocket(0)) {
			iPort = ss.getLocalPort();
		}
		// the web-server settings as SettingsActivity saves them, then applied as the app applies them
		SharedPreferences prefs = _ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		settings.setEnableWebServer(true);
		settings.setWebServerIp("127.0.0.1");
		settings.setWebServerPort(iPort);
		// These credentials are the ones the tests send as "viewer:secret".
		settings.setWebServerViewerName("viewer");
		settings.setWebServerViewerPwd("secret");
		settings.saveToSharedPreferences(prefs);
		// Applies the settings just saved, as the app does when they change.
		DelayedStopController.reinitialize(_ctx);

		CameraRow row = new CameraRow();
		row.name = "Porch";
		// The generic-URL type makes the camera's frames come from the image URL in row.url.
		row.type = CameraGenericUrlImage.CAMERA_MAKE_MODEL;
		row.url = "http://127.0.0.1:" + iCamPort + "/image.jpg";
		row.enabled = "true";
		WebCamCamerasDb db = new WebCamCamerasDb(_ctx);
		db.open();
		// Places the camera after any existing row in the list order.
		row.ordinal = db.getMaxOrdinal() + 1;
		db.createRow(row);
		db.close();
	}

	@After
	public void tearDown() {
		// Stops record mode first and clears this thread's interrupt flag, so a later test's sleep
		// is not cut short.
		UiSteps.stopRecordMode();
		IpCamWebServerSingleton.stopServer();
		_camera.stop();
	}

	@Test
	public void appInfoWithoutLoginAndWrongPasswordRefused() throws Exception {
		// the camera list screen uses the server while it shows
		ActivityController<CamerasActivity> screen = Robolectric.buildActivity(CamerasActivity.class).setup();
		String strRoot = serverUrl();
		// The app_info keys are served without any login.
		HttpURLConnection c = get(strRoot + "/v1/cgi/getset.cgi?action=get&key=app_info.*", null);
		assertEquals(200, c.getResponseCode());
		assertTrue(body(c).contains("app_info.version_code"));

		c = get(strRoot + "/v1/cgi/getset.cgi?action=get&key=camera_db.*", "viewer:wrong");
		assertEquals(401, c.getResponseCode());
		assertNotNull(c.getHeaderField("WWW-Authenticate"));
		// Ends the screen's use of the server before tearDown stops it.
		screen.pause().stop().destroy();
	}

	@Test
	public void viewerPasswordWithColonLogsIn() throws Exception {
		TestUpgrade.markUpgraded(_ctx);
		SharedPreferences prefs = _ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		// The password contains a colon, so the credential sent at 644 has two colons. The 200 at
		// 645 shows the server takes the name up to the first colon and the rest as the password.
		settings.setWebServerViewerPwd("se:cret");
		settings.saveToSharedPreferences(prefs);
		DelayedStopController.reinitialize(_ctx);
		ActivityController<CamerasActivity> screen = Robolectric.buildActivity(CamerasActivity.class).setup();
		HttpURLConnection c = get(serverUrl() + "/v1/cgi/getset.cgi?action=get&key=camera_db.list_enabled_cameras", "viewer:se:cret");
		assertEquals(200, c.getResponseCode());
		assertTrue(body(c).contains("\"Porch\""));
		screen.pause().stop().destroy();
	}

	@Test
	public void serverStartsOnNewPortAfterBusyPort() throws Exception {
		SharedPreferences prefs = _ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		ActivityController<CamerasActivity> screen;
		// the set port is taken by another program, so the server can't start
		try (ServerSocket busy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
			settings.setWebServerPort(busy.getLocalPort());
			settings.saveToSharedPreferences(prefs);
			DelayedStopController.reinitialize(_ctx);
			screen = Robolectric.buildActivity(CamerasActivity.class).setup();
			// Polls until the controller thread finishes its start attempt, or 10 s pass, so the
			// failure happens before the busy socket closes.
			for (long lEnd = System.currentTimeMillis() + 10000; DelayedStopController.g_controllerThread != null && System.currentTimeMillis() < lEnd; Thread.sleep(100));
		}
		// the user picks a free port in the settings, which restart the server with it
		try (ServerSocket ss = new ServerSocket(0)) {
			settings.setWebServerPort(ss.getLocalPort());
		}
		settings.saveToSharedPreferences(prefs);
		// Takes the settings object directly, as the settings screen does, rather than rereading
		// prefs.
		DelayedStopController.initialize(_ctx, settings);
		// A 200 here shows the server is listening on the new port.
		HttpURLConnection c = get(serverUrl() + "/v1/cgi/getset.cgi?action=get&key=app_info.*", null);
		assertEquals(200, c.getResponseCode());
		screen.pause().stop().destroy();
	}

	@Test
	public void loadingImageForACameraWithoutFrameServed() throws Exception {
		// the camera list screen uses the server while it shows
		ActivityController<CamerasActivity> screen = Robolectric.buildActivity(CamerasActivity.class).setup();
		HttpURLConnection c = get(serverUrl() + "/images/Loading.gif", null);
		assertEquals(200, c.getResponseCode());
		assertEquals("image/gif", c.getContentType());
		// "GIF8" is the start of every GIF header; decoding the body as UTF-8 keeps those four
		// ASCII bytes intact.
		assertTrue(body(c).startsWith("GIF8"));
		screen.pause().stop().destroy();
	}

	@Test
	public void upgradedRecordModeServesCamerasAndLastFrame() throws Exception {
		TestUpgrade.markUpgraded(_ctx);
		// record mode (the record service) uses the server and keeps each camera's last frame
		Intent intent = new Intent(_ctx, RecordService.class).setAction(RecordService.ACTION_START_SERVICE);
		// RecordService is started by hand, because Robolectric only records service starts.
		Robolectric.buildService(RecordService.class, intent).create().startCommand(0, 1);
		String strRoot = serverUrl();

		HttpURLConnection c = get(strRoot + "/v1/cgi/getset.cgi?action=get&key=camera_db.list_enabled_cameras", "viewer:secret");
		assertEquals(200, c.getResponseCode());
		assertTrue(body(c).contains("\"Porch\""));

		byte[] jpeg = null;
		// Polls every 300 ms for up to 20 s until a response comes back as image/jpeg, since no
		// frame may be stored yet at first.
		for (long lEnd = System.currentTimeMillis() + 20000; jpeg == null && System.currentTimeMillis() < lEnd; Thread.sleep(300)) {
			c = get(strRoot + "/v1/stream/last_frame.jpg?name=Porch", "viewer:secret");
			if ("image/jpeg".equals(c.getContentType()))
				jpeg = bytes(c);
		}
		assertNotNull("no last frame", jpeg);
		// 0xFF 0xD8 is the JPEG start marker; masking with 0xff turns the signed byte -1 into 255
		// before comparing.
		assertEquals(0xff, jpeg[0] & 0xff);
		assertEquals(0xd8, jpeg[1] & 0xff);
	}

	static String serverUrl() throws InterruptedException {
		// A null singleton and a null URL both mean the server is not up yet; retry every 100 ms
		// for up to 10 s.
		for (long lEnd = System.currentTimeMillis() + 10000; System.currentTimeMillis() < lEnd; Thread.sleep(100)) {
			String strUrl = IpCamWebServerSingleton.getSingleton() == null ? null : IpCamWebServerSingleton.getSingleton().getWebServerUrl();
			if (strUrl != null)
				return strUrl;
		}
		throw new AssertionError("web server not started");
	}

	static HttpURLConnection get(String strUrl, String strLogin) throws Exception {
		// Only opens the connection; the request goes out on the first call such as
		// getResponseCode. That lets serverCertificate set its SSL factory after this returns.
		HttpURLConnection c = (HttpURLConnection)new URL(strUrl).openConnection();
		if (strLogin != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(strLogin.getBytes("UTF-8")));
		return c;
	}

	static byte[] bytes(HttpURLConnection c) throws Exception {
		// HttpURLConnection's getInputStream throws on error statuses, so callers read bodies only
		// from 200 responses.
		try (InputStream is = c.getInputStream()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			is.transferTo(baos);
			return baos.toByteArray();
		}
	}

	static String body(HttpURLConnection c) throws Exception {
		return new String(bytes(c), "UTF-8");
	}

	@Test
	public void snapshotCameraWithoutLoginRefused() throws Exception {
		ActivityController<CamerasActivity> screen = Robolectric.buildActivity(CamerasActivity.class).setup();
		// Asks for a snapshot with no login, which the server refuses.
		HttpURLConnection c = get(serverUrl() + "/v1/stream/snapshot_camera.jpg", null);
		assertEquals(401, c.getResponseCode());
		assertNotNull(c.getHeaderField("WWW-Authenticate"));
		screen.pause().stop().destroy();
	}

	@Test
	public void sslUsesAKeyMadeOnceForThisInstallation() throws Exception {
		SharedPreferences prefs = _ctx.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		Settings settings = Settings.createFromSharedPreferences(prefs);
		// Only set on the object, not saved to prefs, then handed to reinitialize directly.
		settings.setWebServerUseSsl(true);
		DelayedStopController.reinitialize(_ctx, settings);
		ActivityController<CamerasActivity> screen = Robolectric.buildActivity(CamerasActivity.class).setup();
		Certificate cert = serverCertificate();
		// The key store is written to the settings directory when SSL is first used.
		assertTrue(new File(Settings.getDefaultSettingsDir(_ctx), "keystore.jks").exists());
		// the settings screen restarts the server, which keeps the key
		DelayedStopController.initialize(_ctx, settings);
		// Equal certificates show the restarted server reused the stored key instead of making a
		// new one.
		assertEquals(cert, serverCertificate());
		screen.pause().stop().destroy();
	}

	static Certificate serverCertificate() throws Exception {
		// the self-signed certificate is taken as it is, as a browser does once the user accepts it
		X509TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String strAuthType) {}
			public void checkServerTrusted(X509Certificate[] chain, String strAuthType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] {trustAll}, null);
		// The cast only works because serverUrl returns an https URL once SSL is on.
		HttpsURLConnection c = (HttpsURLConnection)get(serverUrl() + "/v1/cgi/getset.cgi?action=get&key=app_info.*", null);
		c.setSSLSocketFactory(ssl.getSocketFactory());
		// Accepts any host name, since the certificate is not issued for 127.0.0.1.
		c.setHostnameVerifier((strHost, session) -> true);
		assertEquals(200, c.getResponseCode());
		// The first certificate in the array is the server's own.
		return c.getServerCertificates()[0];
	}
}
