package com.obmetra.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for an IP camera (a device): serves on 127.0.0.1 a JPEG snapshot and an MJPEG stream
 * whose frames it draws itself (a frame counter and a moving block, so motion shows), at the paths
 * of the generic URL (/image.jpg), MJPG-Streamer (/?action=snapshot, /?action=stream), Axis
 * (/axis-cgi/jpg/image.cgi, /axis-cgi/mjpg/video.cgi) and Foscam FI (/snapshot.cgi, /videostream.cgi)
 * drivers. It answers those drivers' commands (pan / tilt / zoom / preset / relay / settings) in the
 * form each driver reads (Foscam FI: "ok.", its settings as "var name=value;"; Axis: its resolution
 * parameter, else "OK"; MJPG-Streamer: "OK"); any other path gets 404. It prints each request and
 * keeps each one that is not a frame in a list.
 * Run: main(port); tests call start(port) / stop() and read getCommands().
 */
public class CameraStandIn extends LoopbackServer {
	static final String BOUNDARY = "ipcam";

	final List<String> _listCommands = Collections.synchronizedList(new ArrayList<String>());
	final AtomicInteger _iFrame = new AtomicInteger();
	volatile String _strLogin;

	/** Demands this basic-auth login (401 otherwise); null: no login. */
	public void setLogin(String strUser, String strPassword) {
		_strLogin = strUser == null ? null : java.util.Base64.getEncoder().encodeToString((strUser + ":" + strPassword).getBytes(StandardCharsets.ISO_8859_1));
	}

	public static void main(String[] args) throws Exception {
		int iPort = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		new CameraStandIn().start(iPort);
		System.out.println("camera stand-in on http://127.0.0.1:" + iPort + "/ (e.g. snapshot /image.jpg, stream /videostream.cgi); Ctrl-C stops it");
		Thread.currentThread().join();
	}

	/** Starts serving on 127.0.0.1:iPort (0 picks a free port); returns the port. */
	public int start(int iPort) throws IOException {
		System.setProperty("java.awt.headless", "true");
		return super.start(iPort);
	}

	/** A still picture (true) repeats the last frame, so no motion shows; false draws a new frame each time. */
	public void setStill(boolean bStill) {
		_bStill = bStill;
	}

	volatile boolean _bStill;

	public int getPort() {
		return _serverSocket.getLocalPort();
	}

	/** The commands received so far (path and query of each request that is not a frame). */
	public List<String> getCommands() {
		synchronized (_listCommands) {
			return new ArrayList<String>(_listCommands);
		}
	}

	void serve(InputStream is, OutputStream os) throws IOException {
		Map<String, String> mapHeaders = new HashMap<String, String>();
		String strRequestLine = readHeaders(is, mapHeaders);
		if (strRequestLine == null)
			return;
		if (_strLogin != null && !("Basic " + _strLogin).equals(mapHeaders.get("authorization"))) {
			os.write("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"standin\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			os.flush();
			return;
		}
		String[] parts = strRequestLine.split(" ");
		String strTarget = parts.length > 1 ? parts[1] : "/";
		int iQuery = strTarget.indexOf('?');
		String strPath = iQuery < 0 ? strTarget : strTarget.substring(0, iQuery);
		String strQuery = iQuery < 0 ? "" : strTarget.substring(iQuery + 1);
		System.out.println("camera stand-in: " + strRequestLine);
		if (isStream(strPath, strQuery)) {
			stream(os);
		} else if (isImage(strPath, strQuery)) {
			byte[] jpeg = drawFrame();
			os.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			os.write(jpeg);
		} else {
			String strBody = answer(strPath, strQuery);
			if (!strTarget.equals("/"))
				_listCommands.add(strTarget);
			byte[] body = strBody == null ? new byte[0] : strBody.getBytes(StandardCharsets.ISO_8859_1);
			os.write(((strBody == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK") + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			os.write(body);
		}
		os.flush();
	}

	static boolean isStream(String strPath, String strQuery) {
		return strPath.equals("/videostream.cgi") || strPath.equals("/axis-cgi/mjpg/video.cgi")
				|| (strPath.equals("/") && strQuery.startsWith("action=stream"));
	}

	static boolean isImage(String strPath, String strQuery) {
		return strPath.equals("/image.jpg") || strPath.equals("/snapshot.cgi") || strPath.equals("/axis-cgi/jpg/image.cgi")
				|| (strPath.equals("/") && strQuery.startsWith("action=snapshot"));
	}

	/** The device's answer to a request that is not a frame, as its driver reads it; null: a path these devices lack (404). */
	static String answer(String strPath, String strQuery) {
		if (strPath.equals("/"))
			return strQuery.isEmpty() ? "<html><body>camera stand-in</body></html>" : strQuery.startsWith("action=command") ? "OK\r\n" : null; // MJPG-Streamer commands
		if (strPath.equals("/axis-cgi/param.cgi"))
			return "root.Properties.Image.Resolution=640x480,320x240\r\n";
		if (strPath.startsWith("/axis-cgi/com/ptz") || strPath.startsWith("/axis-cgi/io/"))
			return "OK\r\n";
		if (strPath.equals("/get_camera_params.cgi")) // Foscam FI settings, read as "var name=value;"
			return "var resolution=32;\r\nvar brightness=96;\r\nvar contrast=4;\r\nvar mode=1;\r\n";
		if (strPath.equals("/get_params.cgi"))
			return "var id=000000000000;\r\nvar alarm_motion_armed=0;\r\nvar alarm_motion_sensitivity=5;\r\nvar sounddetect_armed=0;\r\n";
		if (strPath.matches("/(decoder_control|camera_control|comm_write|reboot|set_\\w+)\\.cgi")) // Foscam FI commands
			return "ok.\r\n";
		return null;
	}

	void stream(OutputStream os) throws IOException {
		os.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		while (!_serverSocket.isClosed()) {
			byte[] jpeg = drawFrame();
			os.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			os.write(jpeg);
			os.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			os.flush();
			try { Thread.sleep(100); } catch (InterruptedException e) { return; }
		}
	}

	/** Draws one 640x480 frame: the frame number and a block that moves with it. */
	byte[] drawFrame() throws IOException {
		int iFrame = _bStill ? _iFrame.get() : _iFrame.incrementAndGet();
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(20, 40, 90));
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.ORANGE);
		g.fillRect((iFrame * 16) % 560, 300, 80, 80);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
		g.drawString("Frame " + iFrame, 60, 200);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bos);
		return bos.toByteArray();
	}
}
