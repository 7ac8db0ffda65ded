/*
 * Runs a loopback HTTP server that records each request's headers, then its body, then its path in
 * the public lists, and answers with the fixed text given to the constructor.
 */
package com.obmetra.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** For the tests: a camera on 127.0.0.1 that answers every request with one text and keeps the paths, headers and bodies asked. */
public class TextCamera extends LoopbackServer {
	final String _strBody;
	public final String _strRoot;
	/**
	 * Synchronized so that serve can add entries while a test reads them.
	 */
	public final List<String> _listPaths = Collections.synchronizedList(new ArrayList<String>());
	public final List<Map<String, String>> _listHeaders = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<String> _listBodies = Collections.synchronizedList(new ArrayList<String>());

	public TextCamera(String strBody) throws IOException {
		_strBody = strBody;
		_strRoot = "http://127.0.0.1:" + start(0);
	}

	@Override
	void serve(InputStream is, OutputStream os) throws IOException {
		Map<String, String> mapHeaders = new HashMap<String, String>();
		String strRequest = readHeaders(is, mapHeaders);
		if (strRequest == null)
			return;
		_listHeaders.add(mapHeaders);
		// The body is read as exactly Content-Length bytes, each taken as one char, and stops
		// early if the stream ends; with no such header the body is empty.
		String strLength = mapHeaders.get("content-length");
		StringBuilder sbBody = new StringBuilder();
		for (int j = strLength == null ? 0 : Integer.parseInt(strLength), c; j > 0 && (c = is.read()) >= 0; j--)
			sbBody.append((char) c);
		_listBodies.add(sbBody.toString());
		// The path is the second word of the request line, e.g. "/login" from "GET /login
		// HTTP/1.1".
		_listPaths.add(strRequest.split(" ")[1]);
		os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + _strBody.length() + "\r\nConnection: close\r\n\r\n" + _strBody).getBytes());
		os.flush();
	}
}
