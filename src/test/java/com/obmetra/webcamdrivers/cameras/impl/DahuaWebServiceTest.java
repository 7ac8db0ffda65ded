/*
 * Serves a fake RPC2 web service on loopback for a Dahua RTSP driver. Login takes two rounds, and
 * the second round's password is checked against a hash of realm, random and password. Every other
 * RPC call is recorded with its Cookie header. The test then reads the RTSP URL, pans and logs
 * out, and checks the session used and the calls made.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** A Dahua RTSP driver logs in through the web service (RPC2), reads the RTSP port and sends PTZ. */
@RunWith(RobolectricTestRunner.class)
public class DahuaWebServiceTest {
	HttpServer _server;
	/**
	 * Each entry is the Cookie header, a space and the request body.
	 */
	List<String> _listRpc = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// HttpServer picks the context with the longest matching prefix, so /RPC2_Login reaches
		// this handler and not the /RPC2 one.
		_server.createContext("/RPC2_Login", ex -> {
			String strBody = new String(ex.getRequestBody().readAllBytes());
			// The expected password is the uppercase MD5 of "admin:R1:" followed by the uppercase
			// MD5 of "admin:Realm:pw". The first round, without authorityType, hands out realm
			// Realm, random R1 and session S9.
			String strHash = EncodingUtils.md5EncodeHex("admin:R1:" + EncodingUtils.md5EncodeHex("admin:Realm:pw").toUpperCase()).toUpperCase();
			reply(ex, !strBody.contains("authorityType") ? "{\"error\":{\"code\":268632079},\"params\":{\"realm\":\"Realm\",\"random\":\"R1\",\"encryption\":\"Default\"},\"result\":false,\"session\":\"S9\"}"
				: strBody.contains("\"password\":\"" + strHash + "\"") && strBody.contains("\"session\":\"S9\"") ? "{\"result\":true,\"session\":\"S9\"}" : "{\"result\":false}");
		});
		_server.createContext("/RPC2", ex -> {
			String strBody = new String(ex.getRequestBody().readAllBytes());
			_listRpc.add(ex.getRequestHeaders().getFirst("Cookie") + " " + strBody);
			// Only a request naming RTSP gets the config table with port 5554; all others get a
			// bare true.
			reply(ex, strBody.contains("\"RTSP\"") ? "{\"params\":{\"table\":{\"Enable\":true,\"Port\":5554}},\"result\":true}" : "{\"result\":true}");
		});
		_server.start();
	}

	static void reply(HttpExchange ex, String str) throws java.io.IOException {
		// The content length is the char count, which matches the byte count for these ASCII
		// replies.
		ex.sendResponseHeaders(200, str.length());
		try (OutputStream os = ex.getResponseBody()) { os.write(str.getBytes()); }
	}

	@After
	public void tearDown() {
		_server.stop(0);
	}

	@Test
	public void loginGivesRtspPortAndPtz() {
		CameraDahuaIpRtsp camera = (CameraDahuaIpRtsp)CameraFactory.getSingleton().createCamera(RuntimeEnvironment.getApplication(),
			CameraDahuaIpRtsp.CAMERA_DAHUA_CAMERA_RTSP, "http://127.0.0.1:" + _server.getAddress().getPort(), "admin", "pw", "2");
		String strUrl = camera.getRtspUrl(640, 480, false);
		// The port in the URL comes from the RTSP config reply, not from the web address.
		assertTrue(strUrl, strUrl.startsWith("rtsp://admin:pw@127.0.0.1:5554/cam/realmonitor?channel=1&subtype=1&authbasic="));
		assertTrue(camera.panKeyDown(PanDirection.Left));
		String strPtz = _listRpc.get(_listRpc.size() - 1);
		assertTrue(strPtz, strPtz.startsWith("DhWebClientSessionID=S9 ") && strPtz.contains("\"ptz.start\", \"session\" : \"S9\"") && strPtz.contains("\"code\" : \"Left\""));
		camera.logout();
		assertTrue(_listRpc.get(_listRpc.size() - 1).contains("global.logout"));
		// Three calls in all: the RTSP read, the pan and the logout; the login rounds go to their
		// own context and aren't counted.
		assertEquals(3, _listRpc.size());
	}
}
