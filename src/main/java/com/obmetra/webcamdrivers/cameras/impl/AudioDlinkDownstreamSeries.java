/*
 * Builds one session cookie and one Basic credential, sends a GET and then a POST to the same
 * control CGI on two sockets with both, and runs a short exchange across the pair. Control runs
 * straight through run(): the GET headers are checked, the POST is opened, an opening marker is
 * awaited on the GET stream, a two-byte prefix and a fixed request go out on the POST stream, and
 * one reply is read back on the GET stream. Any exception ends the sequence early; the finally
 * block closes both sockets and the GET stream before the notifications.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Runs a codec handshake over two HTTP connections that share one session cookie: a GET that is
 * read from and a POST that is written to. No audio is played after it: every path, the codec
 * reply included, ends in the failure notifications at the end.
 */
public class AudioDlinkDownstreamSeries extends AudioStub {
	static final String TAG = AudioDlinkDownstreamSeries.class.getPackage().getName();

	public static int SOURCE_SAMPLE_RATE = 8000;
	public static int SOURCE_DEC_BITS = 8;

	byte[] _in_buf;
	short[] _out_buf;

	String _strIp;
	int _iPort;
	String _strUsername;
	String _strPassword;

	static final int CODEC_G7221 = 1;
	static final int CODEC_G729 = 2;

	public AudioDlinkDownstreamSeries(String strIp, int port, String strUsername, String strPassword) {
		_strIp = strIp;
		_iPort = port;
		_strUsername = strUsername;
		_strPassword = strPassword;
	}

	@Override
	public void run() {
		Socket socket = null;
		Socket socket2 = null;
		InputStream isSocket = null;
		OutputStream osSocket = null;
		try {
			Thread t = Thread.currentThread();

			OutputStream os;

			String strSessionCookie = Long.toString(System.currentTimeMillis()) + _strIp;
			strSessionCookie = strSessionCookie.substring(0, Math.min(22, strSessionCookie.length()));

			// Username and password are decoded separately and joined as "user:pass", then
			// base64-encoded in the platform charset for the Basic header.
			String strUsernamePwd = EncodingUtils.decodeVar(this._strUsername) + ":" + EncodingUtils.decodeVar(this._strPassword);
			String strAuthHdr = EncodingUtils.base64Encode(strUsernamePwd.getBytes());

			Ptr<Boolean> isSSL = new Ptr<Boolean>();
			// Returns the port that both sockets connect to and fills isSSL, which picks a plain
			// or TLS socket for both connections.
			int realPort = WebCamUtils.getRealPort(_iPort, isSSL);


			// ----------------------------------------------------------------
			// Simulate audio handshake to get best audio codec
			// ----------------------------------------------------------------

			socket = WebCamUtils.createSocketAndConnect(_strIp, realPort, isSSL.get(), WebCamUtils.CONN_TIMEOUT, 15000);
			isSocket = socket.getInputStream();
			os = socket.getOutputStream();

			// handshake
			StringBuilder sb = new StringBuilder();
			sb.append("GET /cgi-bin/control.cgi HTTP/1.1\r\n");
			sb.append("x-sessioncookie: " + strSessionCookie + "\r\n");
			sb.append("Accept: application/x-vvtk-tunnelled\r\n");
			sb.append("User-Agent: asynchttp\r\n");
			// The Host header carries the configured _iPort, not the realPort that was actually
			// dialled.
			sb.append("Host: " + _strIp + ":" + _iPort + "\r\n");
			sb.append("Cache-Control: no-cache\r\n");
			sb.append("Authorization: Basic " + strAuthHdr + "\r\n");
			sb.append("\r\n");
			os.write(sb.toString().getBytes());
			os.flush();

			String strResponseHeaders = WebCamUtils.readResponseHeaders(isSocket);
			// A null result means no header block could be read, which counts as a failed
			// handshake.
			if (strResponseHeaders == null) {
				throw new IOException("no response headers");
			}

			if (strResponseHeaders.contains("Service Unavailable")) {
				throw new IOException("service unavailable");
			}

			// Opened only after the GET headers pass, so the POST is never sent when the GET is
			// refused.
			socket2 = WebCamUtils.createSocketAndConnect(_strIp, realPort, isSSL.get(), WebCamUtils.CONN_TIMEOUT, 15000);
			socket2.getInputStream();
			osSocket = socket2.getOutputStream();

			sb.setLength(0);
			sb.append("POST /cgi-bin/control.cgi HTTP/1.1\r\n");
			// The same x-sessioncookie as the GET is the only value that ties the two requests
			// together.
			sb.append("x-sessioncookie: " + strSessionCookie + "\r\n");
			sb.append("Content-Type: application/x-vvtk-tunnelled\r\n");
			sb.append("User-Agent: asynchttp\r\n");
			sb.append("Host: " + _strIp + ":" + _iPort +"\r\n");
			// Declares a fixed body length; the prefix and request written below are sent as part
			// of this body.
			sb.append("Content-Length: 32767\r\n");
			sb.append("Cache-Control: no-cache\r\n");
			sb.append("Authorization: Basic " + strAuthHdr + "\r\n");
			sb.append("\r\n");
			osSocket.write(sb.toString().getBytes());
			osSocket.flush();


			// ----------------------------------------------------------------
			// VVTK protocol to negotiate audio codec (wait for OPEN VCM/1.0)
			// ----------------------------------------------------------------

			// wait for OPEN VCM/1.0 on the GET connection
			byte[] buf = ResourceUtils.getReadBuf();
			// Takes one read only: the marker must be in the first chunk that arrives, or the
			// handshake fails.
			int iCount = isSocket.read(buf);
			if (iCount <= 0)
				throw new IOException("no open marker");
			String s = new String(buf, 0, iCount);
			if (!s.contains("OPEN VCM/1.0")) {
				throw new IOException("no open marker");
			}

			// send 0x00 0xa1 followed by the encoded request on the POST connection
			osSocket.write(0x00);
			// The two prefix bytes are written before the request text, in this order.
			osSocket.write(0xa1);
			s = "U0VUVVAgVkNNLzEuMCANCkNTZXE6IDENCkNoRGlyOiBkb3duc3RyZWFtDQpDaE5vOiBhb25seQ0KQWNjZXB0OiBhdWRpby9nNzIyMSxhdWRpby9nNzI5LGF1ZGlvL2FhYywNClRyYW5zcG9ydDogSFRUUA0KDQo==";
			// The request constant is sent as its raw characters in the platform charset; it is
			// not decoded here.
			osSocket.write(s.getBytes());
			osSocket.flush();

			int bytesRead = isSocket.read(buf);
			// A reply of 3 or more bytes is read from offset 2 and only logged, and a shorter
			// reply is ignored. Either way, control falls through to the failure notifications.
			if (bytesRead >= 3) {
				new String(buf, 2, bytesRead - 2);
				Log.w(TAG, "unsupported codec");
			}
		}
		catch (Exception ex) {
			// Connect, read and handshake errors all land here, so run() never throws.
			Log.e(TAG, "exception", ex);
		}
		finally {
			CloseUtils.close(socket);
			CloseUtils.close(socket2);
			CloseUtils.close(isSocket);
		}

		// Reached after every path, successful replies included, so callers always see both
		// failures.
		notifyPlaybackFailed();
		notifyRecordFailed();
	}
}
