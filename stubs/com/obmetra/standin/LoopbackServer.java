package com.obmetra.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-ins (CameraStandIn, NotifyServiceStandIn): a server on 127.0.0.1 that hands
 * each connection to serve() on a thread of its own, and closes it after.
 */
abstract class LoopbackServer {
	ServerSocket _serverSocket;
	final List<Socket> _listSockets = Collections.synchronizedList(new ArrayList<Socket>());

	/** Reads one request from is and answers it on os. */
	abstract void serve(InputStream is, OutputStream os) throws IOException;

	void serve(Socket s) {
		try {
			s.setSoTimeout(30000);
			serve(s.getInputStream(), s.getOutputStream());
		} catch (IOException e) {
			// client went away
		} finally {
			try { s.close(); } catch (IOException e) { }
			_listSockets.remove(s);
		}
	}

	/** Starts serving on 127.0.0.1:iPort (0 picks a free port); returns the port. */
	public int start(int iPort) throws IOException {
		_serverSocket = new ServerSocket(iPort, 50, InetAddress.getByName("127.0.0.1"));
		final String strName = getClass().getSimpleName();
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!_serverSocket.isClosed()) {
					try {
						final Socket s = _serverSocket.accept();
						_listSockets.add(s);
						Thread tc = new Thread(new Runnable() { public void run() { serve(s); } }, strName + "-conn");
						tc.setDaemon(true);
						tc.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, strName + "-accept");
		t.setDaemon(true);
		t.start();
		return _serverSocket.getLocalPort();
	}

	public void stop() {
		try { _serverSocket.close(); } catch (Exception e) { }
		synchronized (_listSockets) {
			for (Socket s : _listSockets) {
				try { s.close(); } catch (Exception e) { }
			}
			_listSockets.clear();
		}
	}

	/** Reads the request line and headers (names in lower case); returns the request line, or null on EOF. */
	static String readHeaders(InputStream is, Map<String, String> mapHeaders) throws IOException {
		StringBuilder sb = new StringBuilder();
		String strFirst = null;
		int c;
		while ((c = is.read()) != -1) {
			if (c == '\n') {
				String strLine = sb.toString().trim();
				sb.setLength(0);
				if (strFirst == null) {
					strFirst = strLine;
				} else if (strLine.isEmpty()) {
					return strFirst;
				} else if (strLine.indexOf(':') > 0) {
					mapHeaders.put(strLine.substring(0, strLine.indexOf(':')).trim().toLowerCase(), strLine.substring(strLine.indexOf(':') + 1).trim());
				}
			} else {
				sb.append((char) c);
			}
		}
		return strFirst;
	}
}
