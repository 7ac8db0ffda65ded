/*
 * Streams JPEG frames from a recorder over a text protocol with request lines and headers. The
 * protocol runs on three sockets. A login on the control socket yields a user session. A SETUP on
 * the data socket yields a data session. A PLAY on a third, short-lived socket starts the stream.
 * Each frame is then requested by writing a four-byte block on the data socket, skipping a 60-byte
 * header and decoding the image that follows. getBitmap and lostFocus share the socket and session
 * fields, and a null _sControl means the next getBitmap must run the whole handshake again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraNuuoDvr extends CameraInterface.Stub
{
	public static final String TAG = CameraNuuoDvr.class.getSimpleName();
	public static final String CAMERA_NUUO_DVR = "NUUO DVR";
	public static final String CAMERA_DLINK_DNS722 = "DLink DNS-722";
	/**
	 * The makes and models listed here are served by this same driver under the CAMERA_NUUO_DVR
	 * identifier.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { return new CameraProviderInterface.CompatibleMakeModel[] {new CameraProviderInterface.CompatibleMakeModel("EZWatch", "EZWatch Pro", CAMERA_NUUO_DVR),new CameraProviderInterface.CompatibleMakeModel("Hesavision", "HESA Mini NVR", CAMERA_NUUO_DVR)}; }
	static final int CAPABILITIES = 17;
	/**
	 * canConnect probes this port, and the provider reports it as the default when the URL names
	 * no port.
	 */
	static final int DEFAULT_PORT = 5150;
	/**
	 * Written on the data socket before every frame read to ask for the next frame.
	 */
	static final byte[] NEXT_FRAME_BLOCK = {-1,-1,-1,-1};

	/**
	 * _sControl also acts as the connected flag: getBitmap logs in only while it is null, and
	 * lostFocus sets it back to null.
	 */
	Socket _sControl,_sData;
	String _strUserSession,_strDataSession;
	InputStream _isData;
	/**
	 * Zero-based channel taken from the one-based cam instance, so "3" gives 2 and a missing or
	 * unparsable value gives 1 - 1 = 0.
	 */
	int _iCamInstance;

	public CameraNuuoDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public void lostFocus()
	{
		try {
			WebCamUtils.setIgnoreThreadCancelled(true);
			// TEARDOWN is sent only when a data socket and a user session exist, so a login that
			// failed before SETUP skips straight to logout.
			if (_sData != null && !_sData.isOutputShutdown() && _strUserSession != null) {
				Ptr<String> sHost = new Ptr<String>();
				// Only the host is needed for the request line, so the port and SSL outputs are
				// passed as null.
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, sHost, null, null);
				OutputStream osData = _sData.getOutputStream();
				osData.write(("TEARDOWN nusp://" + sHost.get() + "/live#" + _iCamInstance + "_Minimum NUSP/2.0\r\n" +
										"CSeq: 3\r\n" + "Session: " + _strUserSession + "\r\n\r\n").getBytes());
			}
		} catch (Exception e) {
		} finally {
			WebCamUtils.setIgnoreThreadCancelled(false);
		}
		// A separate try block lets USERLOGOUT still go out when the TEARDOWN write throws. Both
		// catches swallow errors so that the sockets below are always closed.
		try {
			WebCamUtils.setIgnoreThreadCancelled(true);
			if (_sControl != null && !_sControl.isOutputShutdown()) {
				OutputStream osSend = _sControl.getOutputStream();
				osSend.write(("USERLOGOUT NUTEXTSESSION/1.0\r\n" + "Content-Length:0\r\n\r\n").getBytes());
			}
		} catch (Exception e) {
		} finally {
			WebCamUtils.setIgnoreThreadCancelled(false);
		}

		// Every field is cleared so that the next getBitmap starts a fresh login instead of
		// reusing a half-closed session.
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
		_isData = null;
		_strUserSession = _strDataSession = null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpInfo)
	{
		return canConnectPort(tcpInfo, DEFAULT_PORT, true, false, true);
	}

	@Override
	public Bitmap getBitmap(int iBestWidth, int iBestHeight, boolean bForeground)
	{
		Ptr<String> sHost;
		Ptr<Integer> port;
		Ptr<Boolean> useSsl;
		// play socket stays open until the first frame has been read
		Socket sock = null;

		if (_sControl == null) {
			try {
				_iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;

				sHost = new Ptr<String>();
				port = new Ptr<Integer>();
				useSsl = new Ptr<Boolean>();
				int defPort = getProvider().getDefaultPort();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, defPort, sHost, port, useSsl);

				// The encoded password bytes follow the blank line that ends the headers.
				// Password-Length carries the character count of the plain password.
				byte[] baPass = PasswordUtils.encodeNuuo(getPassword());
				StringBuilder sbLoginCmd = new StringBuilder();
				sbLoginCmd.append("USERLOGIN nusp://" + sHost.get() + " NUSP/1.0\r\n");
				sbLoginCmd.append("CSeq: 0\r\n");
				sbLoginCmd.append("Username: " + getUsername() + "\r\n");
				sbLoginCmd.append("Password-Length: " + getPassword().length() + "\r\n");
				sbLoginCmd.append("HasTextSession:1\r\n");
				sbLoginCmd.append("NUSP-Version: 2.0\r\n");
				sbLoginCmd.append("ClientCodepageCap: 65001\r\n");
				sbLoginCmd.append("Client-GUID: 78636027-6216-6216-6216-001056693003\r\n\r\n");

				_sControl = WebCamUtils.createSocketAndConnect(sHost.get(), port.get(), useSsl.get(),WebCamUtils.CONN_TIMEOUT,15000);
				InputStream isControl = _sControl.getInputStream();

				OutputStream osControl = _sControl.getOutputStream();
				byte[] baBuff = ResourceUtils.getReadBuf();

				// send login...should get back a 2xx status.
				osControl.write(sbLoginCmd.toString().getBytes());
				osControl.write(baPass);
				// A single read must hold the whole reply: at least 24 bytes, with byte 9 equal to
				// '2' for the 2xx status noted above. Anything else ends the session.
				int iCount = isControl.read(baBuff);
				if (iCount < 24 || baBuff[9] != '2') {
					lostFocus();
					return null;
				}
				String strRsp = new String(baBuff, 0, iCount);
				int i = StringUtils.indexOf(strRsp, "User-Session-No:", 0, true);
				if (i < 0) {
					lostFocus();
					return null;
				}
				// The session value runs from the index that StringUtils.indexOf returns to the
				// end of that line, and trim removes the trailing carriage return.
				_strUserSession = strRsp.substring(i, strRsp.indexOf('\n', i)).trim();

				// connect data port and send setup.  Should get back a 2xx status.
				_sData = WebCamUtils.createSocketAndConnect(sHost.get(), port.get(), useSsl.get(), WebCamUtils.CONN_TIMEOUT,15000);

				_isData = _sData.getInputStream();
				// Wrapping guarantees mark support on the stream that the frame reader later
				// consumes.
				if (!_isData.markSupported())
					_isData = new BufferedInputStream(_isData, ResourceUtils.READBUF_SIZE);

				OutputStream osData = _sData.getOutputStream();

				sbLoginCmd.setLength(0);
				// Foreground uses the Low stream and background the Minimum stream. PLAY must name the
				// same stream.
				sbLoginCmd.append("SETUP nusp://" + sHost.get() + "/live#" + _iCamInstance + "_" + (bForeground ? "Low" : "Minimum") + " NUSP/2.0\r\n");
				sbLoginCmd.append("User-Session-No: " + _strUserSession + "\r\n");
				sbLoginCmd.append("Transport: TCP\r\n");
				sbLoginCmd.append("EnableAudio: 0\r\n");
				sbLoginCmd.append("EnableVideo: 1\r\n");
				sbLoginCmd.append("Client-GUID: 78636027-6216-6216-6216-001056693003\r\n\r\n");

				osData.write(sbLoginCmd.toString().getBytes());
				iCount = _isData.read(baBuff);
				if (iCount < 24 || baBuff[9] != '2') {
					lostFocus();
					return null;
				}
				strRsp = new String(baBuff, 0, iCount);
				i = StringUtils.indexOf(strRsp, "Session:", 0, true);
				// The data session from the SETUP reply is what PLAY quotes in its Session header.
				_strDataSession = strRsp.substring(i, strRsp.indexOf('\n', i)).trim();

				// PLAY goes out on a third connection. That socket is local to this call and is
				// closed in the finally block below.
				sock = WebCamUtils.createSocketAndConnect(sHost.get(), port.get(), useSsl.get(), WebCamUtils.CONN_TIMEOUT,15000);
				isControl = sock.getInputStream();
				osControl = sock.getOutputStream();

				sbLoginCmd.setLength(0);
				sbLoginCmd.append("PLAY nusp://" + sHost.get() + "/live#" + _iCamInstance + "_" + (bForeground ? "Low" : "Minimum") + " NUSP/2.0\r\n");
				sbLoginCmd.append("CSeq: 2\r\n");
				sbLoginCmd.append("Session: " + _strDataSession + "\r\n\r\n");
				osControl.write(sbLoginCmd.toString().getBytes());
				iCount = isControl.read(baBuff);
				if (iCount < 24 || baBuff[9] != '2') {
					lostFocus();
					// lostFocus does not know about the play socket, so it is closed here
					// explicitly.
					CloseUtils.close(sock);
					return null;
				}

			} catch (Exception e) {
				lostFocus();
				if (sock != null)
					try { sock.close() ; } catch (Exception e2) {}
				return null;
			}
		}
		Bitmap bmp = null;
		try {
			if (_sControl != null) {
				// The scale-down factor comes from the scale state and differs for foreground and
				// background calls.
				int iScaleDown = getScaleState().getScaleDown(bForeground);
				try {
					byte[] baData = ResourceUtils.getReadBuf();
					OutputStream osData = _sData.getOutputStream();
					osData.write(NEXT_FRAME_BLOCK);
					// discard the leading 60 bytes before the image data.
					_isData.read(baData, 0, 60);
					// The image is read up to END_MARKER_BINARY. Any exception is logged and
					// leaves bmp null, which triggers lostFocus below.
					bmp = WebCamUtils.readBitmapFromInputStream(_isData, false, iScaleDown, END_MARKER_BINARY, null, -1);
				} catch (Exception e) {
					Log.d(TAG, "read nuuo bitmap failed", e);
				}
				// Background ends the session after one frame. Foreground keeps the sockets for the next
				// call unless the read failed or the thread was interrupted.
				if (!bForeground || bmp == null || Thread.currentThread().isInterrupted())
					lostFocus();
			}
		} catch (Exception e) {
			lostFocus();
		} finally {
			// The play socket is closed after the first frame. On later foreground calls sock
			// stays null, so this closes nothing.
			CloseUtils.close(sock);
		}
		return bmp;
	}

	/**
	 * Declares a custom-port protocol whose port field is labelled "Server Port" with a default of
	 * 5150. The comment tells users that the Low and Minimum streams used by getBitmap must be
	 * MJPEG.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); }
		@Override public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }
		@Override public String getComment() { return "Must set Low/Minimum streams to MJPEG for channel in NVR. The default Server Port is 5150."; }
		@Override public int getDefaultPort() { return DEFAULT_PORT; }
		@Override public String getPortLabel() { return "Server Port"; }
	}
}
