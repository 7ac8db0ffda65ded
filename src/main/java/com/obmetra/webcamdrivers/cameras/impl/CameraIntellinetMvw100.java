/*
 * Reads frames over a raw socket whose port and login values are scraped from the camera's applet
 * page. That page is fetched with a viewing-mode cookie. On the first call a handshake runs: a
 * 4-byte greeting starting with "01", then a 48-byte login packet, then a reply with '3' as its
 * second byte. Each frame is requested by writing "0110" and decoding one JPEG from the shared
 * input stream. _controlSocket and _is are shared state, and lostFocus closes and clears both, so
 * the next getBitmap logs in again from scratch.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Streams over a raw socket instead of HTTP. The port, id and password are scraped from the applet
 * page. The socket and input stream stay open between calls only for foreground requests.
 */
public class CameraIntellinetMvw100 extends CameraInterface.Stub {
	public static final String CAMERA_INTELLINET_MVW100 = "Intellinet MVW100";
	
	static final int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String make, final String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}
		
		@Override
		public String getPortOverrideName(int index) {
			return "Stream";
		}

		@Override
		public String getComment() {
			return "Make sure the data/streaming port is also accessible.";
		}
	}

	public CameraIntellinetMvw100(final CameraProviderInterface provider, final String urlRoot, 
			final String username, final String password) {
		super(provider, urlRoot, username, password);
	}

	/**
	 * A non-null _controlSocket is what tells getBitmap the handshake is done; it is set together
	 * with _is during login and cleared together with it in lostFocus.
	 */
	Socket _controlSocket;
	InputStream _is;

	/**
	 * Takes the first occurrence of name, then the first "value=" after it, and returns the text
	 * up to the next '>'. The result is null only when name is absent, so the name string has to
	 * be distinctive enough to hit the right tag first.
	 */
	public static String getAppletParam(String contents, String name) {
		String result = null;
		int pos1 = contents.indexOf(name);
		if (pos1 >= 0) {
			int pos2 = StringUtils.indexOf(contents, "value=", pos1, true);
			int pos3 = contents.indexOf(">", pos2);
			result = contents.substring(pos2, pos3);
		}
		return result;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bmp1 = null;
		int scaleDown = getScaleState().getScaleDown(bForeground);

		if (_controlSocket == null) {
			String contents;
			
			String url = m_strUrlRoot + "/web/main_applet.asp";
			final ArrayList<Header> headers = new ArrayList<Header>();
			// The page is loaded without HTTP credentials; the cookie selects the applet view
			// whose parameters carry the port, ID and password.
			headers.add(new Header("Cookie", "mainauthority=image_viewing_authority; viewmode=applet; behindfirewall=off"));
			contents = WebCamUtils.loadWebCamTextManual(url, null, null, headers, 15000);
			if (contents == null) return null;
			
			String strImageTransferPort = getAppletParam(contents, "name=ImageTransferPort");
			String strId = getAppletParam(contents, "name=ID");
			String strPwd = getAppletParam(contents, "name=PASSWORD");

			// Any missing parameter aborts before a socket exists, so there is nothing to clean
			// up.
			if(strImageTransferPort == null ||
					strId == null ||
					strPwd == null) {
				return null;
			}
			
			// This parse sits outside the try, so a non-numeric port value reaches the caller as a
			// NumberFormatException.
			int imageTransferPort = Integer.parseInt(strImageTransferPort);

			try {
				// The provider's single "Stream" port override wins, with the scraped port passed
				// to StringUtils.toint as the default.
				String strStreamPort = getPortOverrides().get("Stream");
				int portStream = StringUtils.toint(strStreamPort, imageTransferPort);
				String myUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, portStream);
				_controlSocket = WebCamUtils.createSocketAndConnect(myUrl, portStream, WebCamUtils.CONN_TIMEOUT, 15000);
				_is = _controlSocket.getInputStream();
				// Wrapping ensures the stream supports mark/reset before it is handed to the MJPEG
				// reader.
				if (!_is.markSupported()) {
					_is = new BufferedInputStream(_is, ResourceUtils.READBUF_SIZE);
				}

				OutputStream outputStream = _controlSocket.getOutputStream();
				byte[] buf = ResourceUtils.getReadBuf();
				// prefixBuf is the same array as buf, so the login reply read below overwrites the
				// first 4 bytes of the packet after it has already been written.
				byte[] prefixBuf = buf;
				// The greeting must supply 4 bytes starting with '0','1'; anything else drops the
				// connection.
				if (ResourceUtils.readIntoBuffer(_is, prefixBuf, 0, 4) < 0
						|| prefixBuf[0] != (byte) '0' || prefixBuf[1] != (byte) '1') {
					lostFocus();
					return null;
				}
				
				// Login packet: "0300" header, id at offset 16, password at offset 32
				Arrays.fill(buf, 0, 48, (byte) '\0');
				buf[0] = (byte) '0';
				buf[1] = (byte) '3';
				buf[2] = (byte) '0';
				buf[3] = (byte) '0';
				
				// The fill above zero-pads both fields: the id has the 16 bytes before offset 32
				// and the password the 16 bytes before the 48-byte end.
				byte[] param = strId.getBytes();
				System.arraycopy(param, 0, buf, 4 * 4, param.length);
				param = strPwd.getBytes();
				System.arraycopy(param, 0, buf, 8 * 4, param.length);
				outputStream.write(buf, 0, 12 * 4);
				// The login is accepted only when the reply's second byte is '3', matching the
				// "03" packet type just sent.
				if (ResourceUtils.readIntoBuffer(_is, prefixBuf, 0, 4) < 0 || prefixBuf[1] != (byte) '3') {
					lostFocus();
					return null;
				}
			} catch (Exception ex) {
				lostFocus();
				return null;
			}
		}

		if (_controlSocket != null) {
			OutputStream outputStream;
			try {
				outputStream = _controlSocket.getOutputStream();
				// Each call asks for exactly one frame. The JPEG is read up to END_MARKER_BINARY,
				// and then skipBytes discards trailing data before the next request.
				outputStream.write("0110".getBytes());

				bmp1 = WebCamUtils.readBitmapFromInputStreamMjpeg(_is, false, scaleDown, END_MARKER_BINARY, null, 0);
				ResourceUtils.skipBytes(_is, 5000);
			} catch (Exception ex) {
			}

			// For background requests, after a failed read or on interrupt, the connection is dropped.
			// The next call then logs in again.
			if (!bForeground || bmp1 == null || Thread.currentThread().isInterrupted()) {
				lostFocus();
			}
		}

		// Null means the page, handshake or frame read failed.
		return bmp1;
	}

	@Override
	public void lostFocus() {
		CloseUtils.close(_is);
		_is = null;
		CloseUtils.close(_controlSocket);
		_controlSocket = null;
	}
}
