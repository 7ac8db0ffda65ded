/*
 * Fetches single MPEG-4 frames from a recorder-style camera over three sockets: control, an
 * RTSP-like command channel, and data. When no data socket exists, getBitmap logs in on the
 * control socket. It then sends SETUP, SET_PARAMETER, PLAY and OPTIONS on the second socket and
 * opens the data socket on the port the SETUP reply names. Next it reads length-prefixed packets
 * and hands those with MPEG-4 start codes to the base class decoder. The finally block disconnects
 * after every call, so each frame repeats the whole handshake. The provider supplies the default
 * port and the two override names that getBitmap looks up.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraTfs1612 extends CameraStubMpeg4 {


	static final int CAPABILITIES = 17;

	public static final String CAMERA_TFS_1612 = "TFS-1612";
	public static final String CAMERA_EYEMAX_9120 = "EYEMAX 9120";

	static final int DEFAULT_PORT = 9091;

	/**
	 * Zero-based channel index, used as the vchannel value and as the bit position in the OPTIONS
	 * body.
	 */
	int _iCamInstance;
	int _iVersion;

	Socket _sControl;
	Socket _sControl2;
	Socket _sData;

    @Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// The channel text is one-based. For example, "3" gives index 2, which later becomes
		// vchannel 2 and bitmask 1<<2 = 4.
		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}


	public CameraTfs1612(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		// Version is 1 for the EYEMAX 9120 and 0 otherwise. It is sent as one byte after login,
		// and 1 adds an extra 4-byte exchange.
		_iVersion = (CAMERA_EYEMAX_9120.equals(provider.getCameraMakeModel())) ? 1 : 0;
	}

	static final byte[] DATA_WELCOME_1 = new byte[] { 0x0, 0x1, 0x0, 0x0 };
	static final byte[] DATA_WELCOME_2 = new byte[] { 0x00, 0x01, 0x00, 0x00, 0x2A, 0x2A, 0x2A, 0x44, 0x48, 0x31, 0x38, 0x37, 0x35, 0x33, 0x37, 0x35, 0x36, 0x34, 0x35, 0x24, 0x00, 0x00, 0x0, 0x00 };

	/**
	 * Reads a fixed 44-byte header, then a payload whose length is the little-endian 16-bit value
	 * at header bytes 4–5 minus 40. For example, bytes 0x28, 0x01 give 296 − 40 = 256 payload
	 * bytes at iOffset. It returns -2 on a short header, -9 when the payload would overrun data,
	 * and otherwise whatever readIntoBuffer reports.
	 */
	int getDataPacket(InputStream is, byte[] data, int iOffset) throws IOException {
		byte[] buf = ResourceUtils.getReadBuf();
		int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 0x2c);
		if ( iRead < 0x2c )
			return (-2);

		int iSize = (buf[4] & 0xff) | ((buf[5] & 0xff) << 8);
		iSize -= 40;
		if ( iOffset + iSize > data.length ) {
			return (-9);
		}

		iRead = ResourceUtils.readIntoBuffer(is, data, iOffset, iSize);
		return (iRead);
	}


	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {

		try {
			Bitmap bm = null;

			try {

				// Because finally always calls disconnect, this handshake runs on every call.
				if ( _sData == null ) {

					int iSocketConnectTimeout = WebCamUtils.CONN_TIMEOUT;
					int iSocketReadTimeout = WebCamUtils.READ_TIMEOUT;

					Ptr<String> pstrHost = new Ptr<String>();
					Ptr<Integer> pPort = new Ptr<Integer>();
					Ptr<Boolean> pUseSsl = new Ptr<Boolean>();
					int iDefPort = this.getProvider().getDefaultPort();

					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefPort, pstrHost, pPort, pUseSsl);

					_sControl = WebCamUtils.createSocketAndConnect(pstrHost.get(), pPort.get(), pUseSsl.get(), iSocketConnectTimeout, iSocketReadTimeout);
					InputStream is = _sControl.getInputStream();
					OutputStream os = _sControl.getOutputStream();

					byte[] buf = ResourceUtils.getReadBuf();
					if ( is.read(buf) < 8 )
						return (null);

					Arrays.fill(buf, 0, 8, (byte)0);
					buf[0x3] = 0x02;
					buf[0x6] = 0x01;

					os.write(buf, 0, 8);

					// The login packet puts the username length in byte 0 and the name from offset
					// 4, then the password length and the password 4 bytes later. For example, a
					// 5-byte username puts the password length at byte 9 and the password from
					// byte 13.
					Arrays.fill(buf, 0, 64, (byte)0);
					byte[] bufUsername = getUsername().getBytes();
					buf[0] = (byte)bufUsername.length;
					System.arraycopy(bufUsername, 0, buf, 4, bufUsername.length);
					int iNext = 4 + bufUsername.length;
					byte[] bufPassword = getPassword().getBytes();
					buf[iNext] = (byte)bufPassword.length;
					System.arraycopy(bufPassword, 0, buf, iNext + 4, bufPassword.length);

					os.write(buf, 0, iNext + 4 + bufPassword.length);

					int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
					// A short reply, or one with the high bit of byte 4 set, is recorded as HTTP
					// 401 in the last URL response so callers see a login failure.
					if ( iRead < 8 || (buf[4] & 0x80) > 0 ) {
						WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED,
								-1, null);
						return (null);
					}

					buf[0] = (byte)_iVersion;
					os.write(buf, 0, 1);

					// These replies are read only to drain them; their content is not checked.
					iRead = is.read(buf);

					if ( _iVersion == 1 ) {
						byte[] x = new byte[] { 0x66, 0x0e, 0x00, 0x00 };
						System.arraycopy(x, 0, buf, 0, x.length);
						os.write(buf, 0, x.length);

						iRead = is.read(buf);
					}

					// start RTP over TCP
					int iPortRtp = pPort.get() + 1;
					String strPortRtp = getPortOverrides().get("RTP");
					iPortRtp = StringUtils.toint(strPortRtp, iPortRtp);
					iPortRtp = WebCamUtils.getRealPort(iPortRtp, pUseSsl);

					_sControl2 = WebCamUtils.createSocketAndConnect(pstrHost.get(), iPortRtp, pUseSsl.get(), iSocketConnectTimeout, iSocketReadTimeout);
					InputStream is2 = _sControl2.getInputStream();
					OutputStream os2 = _sControl2.getOutputStream();

					String strSetUpRequest = "SETUP rtsp://his.com/VIDEO/MONITOR RTSP/1.0\r\n" +
							"CSeq: 1\r\n" +
							"Transport: RTP/AVP/TCP;unicast;bandwidth=52218;client_port=10000-10001\r\n\r\n";
					os2.write(strSetUpRequest.getBytes());

					iRead = is2.read(buf);
					if ( iRead < 8 || buf[0] != 'R' )
						return (null);

					// The session and server_port values come from the SETUP reply text. If either
					// tag is missing, the call ends with null.
					String strReply = new String(buf, 0, iRead);
					int i1 = StringUtils.indexOf(strReply, "Session: ", 0, true);
					if ( i1 < 0 )
						return (null);
					int i2 = strReply.indexOf("\r", i1);
					String strSession = strReply.substring(i1, i2);

					String strTag = "server_port=";
					i1 = StringUtils.indexOf(strReply, strTag, i1, true);
					if ( i1 < 0 )
						return (null);
					int i3 = strReply.indexOf("-", i1);
					String str = strReply.substring(i1, i3);
					// If the port text does not parse, 9100 is used, and the "Video" override can
					// replace it.
					int iVideoPort = StringUtils.toint(str, 9100);

					String strVideoPort = getPortOverrides().get("Video");
					iVideoPort = StringUtils.toint(strVideoPort, iVideoPort);
					iVideoPort = WebCamUtils.getRealPort(iVideoPort, pUseSsl);

					_sData = WebCamUtils.createSocketAndConnect(pstrHost.get(), iVideoPort, pUseSsl.get(), iSocketConnectTimeout, iSocketReadTimeout);
					InputStream isData = _sData.getInputStream();
					OutputStream osData = _sData.getOutputStream();

					// The data socket is greeted with DATA_WELCOME_1, then a 256-byte block that
					// starts with DATA_WELCOME_2 and is zero-filled after it.
					osData.write(DATA_WELCOME_1);

					Arrays.fill(buf, 0, 256, (byte)0);
					System.arraycopy(DATA_WELCOME_2, 0, buf, 0, DATA_WELCOME_2.length);

					osData.write(buf, 0, 256);

					String strStart = "vchannel: " + _iCamInstance + "\r\n\r\n";
					String strSetChannelCmd = "SET_PARAMETER rtsp://his.com/VIDEO/MONITOR RTSP/1.0\r\n" +
							"CSeq: 2\r\n" +
							"Session: " + strSession + "\r\n" +
							"Content-length: " + strStart.length() + "\r\n" +
							"Content-type: text/parameters\r\n\r\n" + strStart;
					os2.write(strSetChannelCmd.getBytes());

					iRead = is2.read(buf);

					String strPlayCmd = "PLAY rtsp://his.com/VIDEO/MONITOR RTSP/1.0\r\n" +
							"CSeq: 3\r\n" +
							"Session: " + strSession + "\r\n" +
							"Range: clock=20120301T081019Z-\r\n\r\n";
					os2.write(strPlayCmd.getBytes());

					iRead = is2.read(buf);

					// The stream must send 4 bytes after PLAY before OPTIONS is sent.
					iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 4);
					if ( iRead < 4 )
						return (null);

					int iBitMask = 1 << _iCamInstance;

					// The channel is sent as a bitmask. Index 0 gives "@1,0,ffffffff" and index 2
					// gives "@4,0,ffffffff".
					String strOption = "@" + iBitMask + ",0,ffffffff\r\n\r\n";
					String strOptionsCmd = "OPTIONS rtsp://his.com/VIDEO/MONITOR RTSP/1.0\r\n" +
							"CSeq: 4\r\n" +
							"Content-length: " + strOption.length() + "\r\n" +
							"Content-type: text/parameters\r\n\r\n" + strOption;
					os2.write(strOptionsCmd.getBytes());

					// A 256-byte block and one packet are consumed and discarded before frame
					// reading begins.
					iRead = ResourceUtils.readIntoBuffer(isData, buf, 0, 256);
					if ( iRead < 256 )
						return (null);

					iRead = getDataPacket(isData, buf, 0);
					if ( iRead < 0)
						return (null);
				}

				if ( _sData != null ) {

					InputStream is = _sData.getInputStream();

					// Packets larger than this 100 KiB buffer make getDataPacket return -9, which
					// ends the loop.
					ByteBuffer bb = this.getVideoByteBuffer(100 * 1024);
					byte[] buf = bb.array();

					// At most 120 packets are read. The loop stops early on thread cancellation, a
					// read error, or the first bitmap decoded.
					for ( int iLoop = 0; iLoop < 120; iLoop++ ) {

						if ( WebCamUtils.isThreadCancelled())
							break;

						int iRead = getDataPacket(is, buf, 0);
						if ( iRead < 0 ) {
							break;
						}

						// Only packets that begin with 00 00 01 followed by 00, 20 or B6 are
						// decoded; all others are skipped.
						if ( buf[0] == 0 && buf[1] == 0 && buf[2] == 1 &&
							(buf[3] == 0 || buf[3] == 0x20)) {
							bm = decodeVideoFrame(bb, 0, iRead, width, height);
							if ( bm != null )
								break;
						} else if ( buf[0] == 0 && buf[1] == 0 && buf[2] == 1 && buf[3] == (byte)0xb6 ) {
							bm = decodeVideoFrame(bb, 0, iRead, width, height);
							if ( bm != null )
								break;
						}
					}
				}

			} catch ( OutOfMemoryError ex ) {
				// The bitmap cache is cleared and a collection requested before returning bm,
				// which may still be null.
				LastBitmapCache.clearCache();
				System.gc();
				Log.e(TAG, "OutOfMemoryError", ex);
			} catch ( Exception e ) {
				Log.d(TAG, "failed to get frame", e);
			}

			return (bm);
		} finally {
			// The sockets are closed even after a successful frame, so no connection outlives the
			// call.
			disconnect();
		}
	}

	/**
	 * Nulling _sData is what makes the next getBitmap redo the handshake.
	 */
	void disconnect() {
		CloseUtils.close(_sControl);
		_sControl = null;
		CloseUtils.close(_sControl2);
		_sControl2 = null;
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
		// The local sockets are closed first, then the base class state.
		super.lostFocus();
	}

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public PROTOCOL getProtocol() {
			return ( PROTOCOL.CUSTOM_PORT );
		}

		@Override
		public String getPortLabel() {
			return ("Server Port");
		}

		@Override
		public int getDefaultPort() {
			return (DEFAULT_PORT);
		}

		@Override
		public String getComment() {
			return ("Experimental driver because it has problems. The default " + this.getPortLabel() + " is " + this.getDefaultPort());
		}

		@Override
		public int getPortOverrideCount() {
			// The names returned below must match the keys getBitmap reads from getPortOverrides.
			// Any other index yields null.
			return (2);
		}

		@Override
		public String getPortOverrideName(int iIndex) {

			String strName = null;

			switch ( iIndex) {
			case 0: strName = "RTP"; break;
			case 1: strName = "Video"; break;
			}

			return (strName);
		}
    }

    @Override
    public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
        return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi) {
        // Reachability is probed against the fixed default port.
        return (super.canConnectPort(tppi, DEFAULT_PORT, true, false, true));
    }

}
