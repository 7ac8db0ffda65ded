/*
 * Binds a server socket in start() and runs a daemon thread that accepts connections, each handled
 * on its own daemon thread by handle(): it parses the request line, lower-cased headers, query and
 * url-encoded form parameters, calls the subclass's serve(), sends the Response and closes the
 * socket. The listener hears of a shutdown only when the listen loop ends without stop() having
 * been called.
 */
package fi.iki.elonen;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Stand-in for NanoHTTPD (package fi.iki.elonen), the small embedded HTTP server. No version of
 * it served on Maven Central (com.nanohttpd 2.1.1, org.nanohttpd 2.2.0 to 2.3.1) has all the
 * members the app calls: public Response constructors, NanoListener, Response.setIsStreaming,
 * Response.getDateFormatter. This is a small working server with the called members only: a
 * thread per connection, one request per connection (Connection: close), query and url-encoded
 * form parameters, header names in lower case, an optional limit of open connections and SSL.
 */
public abstract class NanoHTTPD
{
	/** Told when a server starts listening and when its listening ends without stop(). */
	public interface NanoListener
	{
		void notifyServerStarted();
		void notifyServerShutdown();
	}

	public enum Method
	{
		GET, PUT, POST, DELETE, HEAD, OPTIONS
	}

	public static class Response
	{
		public enum Status
		{
			OK(200, "OK"), BAD_REQUEST(400, "Bad Request"), UNAUTHORIZED(401, "Unauthorized"),
			NOT_FOUND(404, "Not Found"), INTERNAL_ERROR(500, "Internal Server Error");

			final int _iCode;
			final String _strText;
			Status(int iCode, String strText)
			{
				_iCode = iCode;
				_strText = strText;
			}
		}

		Status _status;
		String _strMimeType;
		InputStream _data;
		long _lLength = -1;
		boolean _bStreaming;
		final Map<String, String> _mapHeaders = new LinkedHashMap<String, String>();

		/** 200 text/html with the message (null: empty). */
		public Response(String strMsg)
		{
			this(Status.OK, "text/html", strMsg);
		}

		public Response(Status status, String strMimeType, String strText)
		{
			this(status, strMimeType, new ByteArrayInputStream(strText == null ? new byte[0] : strText.getBytes(StandardCharsets.UTF_8)));
			_lLength = ((ByteArrayInputStream)_data).available();
		}

		public Response(Status status, String strMimeType, InputStream data)
		{
			_status = status;
			_strMimeType = strMimeType;
			_data = data;
		}

		public void addHeader(String strName, String strValue)
		{
			_mapHeaders.put(strName, strValue);
		}

		/** A streaming body is flushed after every read and sent until its stream ends. */
		public void setIsStreaming(boolean bStreaming)
		{
			_bStreaming = bStreaming;
		}

		/** The HTTP date format (RFC 1123, GMT); a new instance each call. */
		public static SimpleDateFormat getDateFormatter()
		{
			SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			return df;
		}

		void send(OutputStream out, boolean bHead) throws IOException
		{
			StringBuilder sb = new StringBuilder();
			sb.append("HTTP/1.1 ").append(_status._iCode).append(' ').append(_status._strText).append("\r\n");
			if (_strMimeType != null)
				sb.append("Content-Type: ").append(_strMimeType).append("\r\n");
			if (!_mapHeaders.containsKey("Date"))
				sb.append("Date: ").append(getDateFormatter().format(new java.util.Date())).append("\r\n");
			for (Map.Entry<String, String> e : _mapHeaders.entrySet())
				sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			if (_lLength >= 0)
				sb.append("Content-Length: ").append(_lLength).append("\r\n");
			sb.append("Connection: close\r\n\r\n");
			out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (_data != null)
			{
				try
				{
					byte[] buf = new byte[16 * 1024];
					int iRead;
					while (!bHead && (iRead = _data.read(buf, 0, buf.length)) > 0)
					{
						out.write(buf, 0, iRead);
						if (_bStreaming)
							out.flush();
					}
				}
				finally
				{
					_data.close();
				}
			}
			out.flush();
		}
	}

	static volatile NanoListener g_listener;
	static volatile int g_iMaxConnections;

	final String _strHostname;
	final int _iPort;
	SSLServerSocketFactory _sslFactory;
	volatile ServerSocket _serverSocket;
	volatile boolean _bStopping;
	Thread _threadListen;
	final Set<Socket> _setClients = Collections.synchronizedSet(new HashSet<Socket>());

	/** hostname null: every interface; port 0: a free port. */
	public NanoHTTPD(String hostname, int port)
	{
		_strHostname = hostname;
		_iPort = port;
	}

	public static void setListener(NanoListener listener)
	{
		g_listener = listener;
	}

	/** At most this many connections at once (0: no limit); more are closed at once. */
	public static void setMaxConnections(int iMax)
	{
		g_iMaxConnections = iMax;
	}

	public void makeSecure(SSLServerSocketFactory factory)
	{
		_sslFactory = factory;
	}

	/** Handles one request; header names are in lower case. null answers 404. */
	public abstract Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms);

	public synchronized void start() throws IOException
	{
		if (isAlive())
			return;
		final ServerSocket ss = _sslFactory != null ? _sslFactory.createServerSocket() : new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(_strHostname != null ? new InetSocketAddress(_strHostname, _iPort) : new InetSocketAddress(_iPort));
		_serverSocket = ss;
		_bStopping = false;
		_threadListen = new Thread("NanoHTTPD listen")
		{
			@Override
			public void run()
			{
				while (!ss.isClosed())
				{
					try
					{
						final Socket s = ss.accept();
						if (g_iMaxConnections > 0 && _setClients.size() >= g_iMaxConnections)
						{
							s.close();
							continue;
						}
						_setClients.add(s);
						Thread t = new Thread("NanoHTTPD request")
						{
							@Override
							public void run()
							{
								handle(s);
							}
						};
						t.setDaemon(true);
						t.start();
					}
					catch (IOException e)
					{
						break;
					}
				}
				try { ss.close(); } catch (IOException e) { }
				NanoListener listener = g_listener;
				if (!_bStopping && listener != null)
					listener.notifyServerShutdown();
			}
		};
		_threadListen.setDaemon(true);
		_threadListen.start();
		NanoListener listener = g_listener;
		if (listener != null)
			listener.notifyServerStarted();
	}

	public synchronized void stop()
	{
		_bStopping = true;
		try
		{
			if (_serverSocket != null)
				_serverSocket.close();
			synchronized (_setClients)
			{
				for (Socket s : _setClients)
					s.close();
				_setClients.clear();
			}
			if (_threadListen != null)
				_threadListen.join(2000);
		}
		catch (Exception e)
		{
		}
	}

	public final boolean isAlive()
	{
		return _serverSocket != null && !_serverSocket.isClosed() && _threadListen != null && _threadListen.isAlive();
	}

	public final int getListeningPort()
	{
		return _serverSocket == null ? -1 : _serverSocket.getLocalPort();
	}

	void handle(Socket s)
	{
		try
		{
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String strLine = readLine(in);
			String[] arr = strLine == null ? new String[0] : strLine.split(" ");
			Method method = null;
			for (Method m : Method.values())
				if (arr.length >= 2 && m.name().equals(arr[0]))
					method = m;
			if (method == null)
			{
				new Response(Response.Status.BAD_REQUEST, "text/plain", "bad request").send(out, false);
				return;
			}
			Map<String, String> headers = new HashMap<String, String>();
			while ((strLine = readLine(in)) != null && strLine.length() > 0)
			{
				int iColon = strLine.indexOf(':');
				if (iColon > 0)
					headers.put(strLine.substring(0, iColon).trim().toLowerCase(Locale.US), strLine.substring(iColon + 1).trim());
			}
			Map<String, String> parms = new HashMap<String, String>();
			String strUri = arr[1];
			int iQuery = strUri.indexOf('?');
			if (iQuery >= 0)
			{
				decodeParms(strUri.substring(iQuery + 1), parms);
				strUri = strUri.substring(0, iQuery);
			}
			strUri = URLDecoder.decode(strUri, "UTF-8");
			int iLength = 0;
			try { iLength = Integer.parseInt(headers.get("content-length")); } catch (Exception e) { }
			if (iLength > 0)
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int b;
				while (body.size() < iLength && (b = in.read()) >= 0)
					body.write(b);
				// Only url-encoded form bodies become parameters in this stub; a
				// multipart/form-data body is read and then dropped, unlike NanoHTTPD, which
				// parses multipart uploads into parameters and temporary files.
				String strType = headers.get("content-type");
				if (strType != null && strType.startsWith("application/x-www-form-urlencoded"))
					decodeParms(body.toString("UTF-8"), parms);
			}
			Response r;
			try
			{
				r = serve(strUri, method, headers, parms);
				if (r == null)
					r = new Response(Response.Status.NOT_FOUND, "text/plain", "not found");
			}
			catch (Exception e)
			{
				r = new Response(Response.Status.INTERNAL_ERROR, "text/plain", "internal error: " + e);
			}
			r.send(out, method == Method.HEAD);
		}
		catch (IOException e)
		{
			// client gone
		}
		finally
		{
			_setClients.remove(s);
			try { s.close(); } catch (IOException e) { }
		}
	}

	static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0 && b != '\n')
			if (b != '\r')
				line.write(b);
		return b < 0 && line.size() == 0 ? null : line.toString("ISO-8859-1");
	}

	static void decodeParms(String strParms, Map<String, String> parms) throws IOException
	{
		for (String strPair : strParms.split("&"))
		{
			if (strPair.length() == 0)
				continue;
			int iEq = strPair.indexOf('=');
			String strName = iEq >= 0 ? strPair.substring(0, iEq) : strPair;
			String strValue = iEq >= 0 ? strPair.substring(iEq + 1) : "";
			parms.put(URLDecoder.decode(strName, "UTF-8"), URLDecoder.decode(strValue, "UTF-8"));
		}
	}
}
