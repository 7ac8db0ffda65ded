/*
 * Fetches one picture from a networked DVR by chaining three sockets: a binary-framed login
 * channel on the control port, an RTSP control channel (DESCRIBE, SETUP, PLAY) on the URL port,
 * and a data channel that carries RTP payloads. Login yields an authorization line that every RTSP
 * request carries, and SETUP yields the session id and the data port. The sockets, the ids and the
 * heartbeat time live in fields, so only the first call, or one after lostFocus, runs the whole
 * setup; later calls just read frames from the data socket. lostFocus sends TEARDOWN and closes
 * all three sockets, which resets that chain.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.RtspUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraSamsungSrd extends CameraStubMpeg4 {
	
	public static final String TAG = "CameraSamsungSrd";
	
	public static final String CAMERA_SAMSUNG_SRD_DVR = "Samsung SRD DVR";
	public static final String CAMERA_SAMSUNG_SHR_DVR = "Samsung SHR DVR";
	public static final String CAMERA_SAMSUNG_SDE_DVR = "Samsung SDE DVR";

	/**
	 * Port override index 0 is named "Control" and index 1 "Server", the exact keys getBitmap
	 * looks up in getPortOverrides; any other index gives null.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, final String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return String.format("The default %1$s Port is %2$d. This driver has problem and may drop connections.", getPortLabel(), getDefaultPort());
		}
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		public String getPortLabel() {
			return "RTSP Port";
		}
		public int getPortOverrideCount() {
			return 2;
		}
		public String getPortOverrideName(int i) {
			switch ( i ) {
			case 0: return "Control";
			case 1: return "Server";
			default: return null;
			}
		}
	}

	public static com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() { return new CameraProviderInterface.CompatibleMakeModel[] {
		new CameraProviderInterface.CompatibleMakeModel("Samsung", "Samsung SDR DVR", CAMERA_SAMSUNG_SDE_DVR),
	};}
	
	/**
	 * Passed unchanged to the provider base class.
	 */
	static final int CAPABILITIES = 17;
	/**
	 * Default port when the URL names none, and the only port canConnect probes; the control port
	 * falls back to this plus one (555) and the data port to this plus two (556).
	 */
	static final int DEFAULT_PORT = 554;
	
	/**
	 * Copied to the start of the shared buffer, with the credentials appended after its 44 bytes.
	 * Byte 4 is then overwritten with the total frame length, byte 33 picks the login form (1 or
	 * 0), and byte 41 is set to 1 when _bCmdSeqCount is on.
	 */
	static final byte[] LOGIN_HEADER = { 0x53,0x56,0x00,0x00,0x3E,0x00,0x00,0x00, /*offset 8*/ 0x41,0x55,0x54,0x48,0x45,0x4E,0x54,0x49,0x43,0x41,0x54,0x45,0x00,0x00,0x00,0x00, /*byte 24*/ 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00, /*byte 32, 33(1:obfuscated, 0:normal)*/ 0x00,0x00,0x54,0x45,0x58,0x54,0x00,0x00, /*byte 40, 41(command count)*/ 0x00,0x00,0x00,0x00 };
	
	/**
	 * Sent on the login socket after a successful login; the text of its reply from offset 44 must
	 * contain an "authority:" line.
	 */
	static final byte[] AUTH_PACKET = { 0x53,0x56,0x00,0x00,0x2C,0x00,0x00,0x00, /*offset 8*/ 0x44,0x45,0x53,0x43,0x52,0x49,0x42,0x45,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,/*byte 24*/0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,/*byte 32*/0x00,0x00, 0x54,0x45,0x58,0x54,0x00,0x00, /*byte 40, 41(command count)*/0x00,0x00,0x00,0x00
	};
	
	/**
	 * Written to the login socket at most every 10 seconds while foreground frames succeed; in
	 * sequence-count mode byte 41 becomes 3, after 1 for login and 2 for auth.
	 */
	static final byte[] KEEP_ALIVE_PACKET = { 0x53,0x56,0x00,0x00,0x2C,0x00,0x00,0x00, /*offset 8*/ 0x48,0x45,0x41,0x52,0x54,0x42,0x45,0x41,0x54,0x00,0x00,0x00,0x00,0x00,0x00,0x00,/*byte 24*/0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,/*byte 32*/0x00,0x00, 0x42,0x49,0x4E,0x41,0x52,0x59, /*byte 40, 41(command count)*/0x00,0x00,0x00,0x00,
	};
	
	/**
	 * Sets the defaults: scale 1:1, try the encoded login first, no sequence-count bytes, and keep
	 * the username's case.
	 */
	public CameraSamsungSrd(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {  
		super(camProvider, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1, 1);
		
		_bTryObfuscatedLogin = true; 
		_bCmdSeqCount = false;
		
		_bUppercaseUsername = false;
	}

	/**
	 * Pads a one-character instance with a leading zero, so "3" becomes "03" and the stream URL
	 * ends in "/live.003".
	 */
	public void setCamInstance(String camInstance) {
		super.setCamInstance(camInstance);
		
		String strCamInstance = getCamInstance();
		if ( strCamInstance.length() == 1 ) // tend to want to use 00x, 01x, etc.
		{
			strCamInstance = "0" + strCamInstance;
			super.setCamInstance(strCamInstance);
		}
	}

	/**
	 * Built on each fresh login and reused by DESCRIBE, SETUP, PLAY and TEARDOWN.
	 */
	String _strRtspUrl;
	/**
	 * Text from the found "authority:" position up to the next carriage return, sent verbatim as
	 * the Authorization header value.
	 */
	String _strAuthId;
	/**
	 * Cleared once TEARDOWN is written, so lostFocus sends TEARDOWN at most once per session.
	 */
	String _strSessionId;
	/**
	 * Zero means no keep-alive has been sent on this connection yet, so no reply is waiting to be
	 * read.
	 */
	long _lastHeartBeat;
	boolean _bTryObfuscatedLogin;
	boolean _bCmdSeqCount;
	boolean _bUppercaseUsername;
	
	/**
	 * Reads one login-channel frame: an 8-byte header, then a check of its first two bytes against
	 * the same pair that starts LOGIN_HEADER. Bytes 4-5 form a little-endian total length that
	 * includes the header; with buf[4]=0x35 and buf[5]=0 it is 53, so 45 more bytes are read in at
	 * offset 8. Returns -1 for a short read, a wrong signature, or a length under 8 or larger than
	 * buf.
	 */
	int internalReadResponse(InputStream is, byte [] buf) throws IOException {
		int nRead = ResourceUtils.readIntoBuffer(is, buf, 0, 8);
		if ( nRead >= 8 ) {
			if ( buf[0] == 0x53 && buf[1] == 0x56) {
				int len = (buf[4] & 0xff) + ((buf[5] & 0xff) << 8);
				if ( len < 8 || len > buf.length )
					return -1;
				int len2 = len - 8;
				nRead = ResourceUtils.readIntoBuffer(is, buf, 8, len2);
				if ( nRead < len2 )
					return -1;
			
				return len;
			}
		}
		return -1;
	}
	
	/**
	 * When filtering, skips frames whose command bytes at offset 8-9 are 'H','E' or 'S','Y' and
	 * returns the first other frame. The keep-alive path turns filtering off so it consumes
	 * whatever reply is pending.
	 */
	int readResponse(InputStream is, byte [] buf, boolean bFilterHEandSY) throws IOException {
		while ( true ) {
			int len = internalReadResponse(is, buf);
			if ( len < 0 )
				return len;
			
			if ( bFilterHEandSY && buf[8] == 'H' && buf[9] == 'E' )
				continue;
			
			if ( bFilterHEandSY && buf[8] == 'S' && buf[9] == 'Y' )
				continue;
			
			return len;			
		}		
	}
	
	int readResponse(InputStream is, byte [] buf) throws IOException {
		return readResponse(is, buf, true);
	}

	/**
	 * Reads until the blank line that ends the headers plus any Content-Length body has arrived,
	 * or until end of stream or a full buffer. With the header end at index 100 and
	 * "Content-Length: 200", it stops once len reaches 304. The header name is matched
	 * case-insensitively, and only when it appears before the header end. ISO-8859-1 keeps
	 * character indices equal to byte indices.
	 */
	private static int readRtspReply(InputStream is, byte [] buf) throws IOException {
		int len = 0;
		while ( len < buf.length ) {
			int n = is.read(buf, len, buf.length - len);
			if ( n < 0 )
				break;
			len += n;
			String s = new String(buf, 0, len, "ISO-8859-1");
			int iEnd = s.indexOf("\r\n\r\n");
			if ( iEnd < 0 )
				continue;
			int i = s.toLowerCase().indexOf("content-length:");
			int nBody = 0;
			if ( i >= 0 && i < iEnd )
				nBody = StringUtils.toint(s.substring(i + 15, s.indexOf('\r', i)).trim(), 0);
			if ( len >= iEnd + 4 + nBody )
				break;
		}
		return len;
	}

	/**
	 * Created lazily once and reused across calls; getBitmap reads its _payloadType after each
	 * frame.
	 */
	RtspUtils.RtpHeader _rtpHeader;
	Socket _sAuth = null;
	Socket _sControl = null;
	Socket _sData = null;
	
	/**
	 * A foreground call that gets a frame leaves the connection open for the next call. Background
	 * calls, calls that fail, and calls that throw an Exception all end in lostFocus, so they log
	 * in again every time. Returns null on any protocol failure.
	 */
	public Bitmap getBitmap(final int nMinimumWidth, final int nMinimumHeight, boolean bForeground) {
		HostInfo hi = null;
		
		hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// Access is serialized per host, and the matching end call in the finally block releases
		// it.
		if ( hi.startSynchronizedAccess() == null )
			return null;
		
		try {
		synchronized( hi ) {
		
		// Treats the call as background, which also tears the session down after the frame.
		if ( isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) )
			bForeground = false;
		
		Bitmap bitmap = null;
		try {
			int len;

			boolean bCmdSeqCount = _bCmdSeqCount;
			// set when this call has to log in again
			boolean bNewConnection = _sAuth == null;
			// _sAuth, _strAuthId -> _sControl -> _strSessionId -> _sData
			if ( _sAuth == null ) {
				if ( _rtpHeader == null )
					_rtpHeader = new RtspUtils.RtpHeader();

				Ptr<String> hp = new Ptr<String>();
				Ptr<Integer> pp = new Ptr<Integer>();
				Ptr<Boolean> sp = new Ptr<Boolean>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, getProvider().getDefaultPort(), hp, pp, sp);

				_strRtspUrl = "rtsp://" + hp.get() + "/live.0" + getCamInstance();
				
				// A "Control" override takes precedence; otherwise the URL port plus one is used,
				// for example 555 for the default 554.
				int nControlPort = WebCamUtils.getRealPort(StringUtils.toint(getPortOverrides().get("Control"), pp.get() + 1), sp);
				
				_sAuth = WebCamUtils.createSocketAndConnect(hp.get(), nControlPort, sp.get(), WebCamUtils.CONN_TIMEOUT, 15000);
				
				InputStream is = _sAuth.getInputStream();
				OutputStream os = _sAuth.getOutputStream();

				// Shared buffer that holds both the outgoing frames and each reply, so every reply
				// overwrites the request that was just sent.
				byte [] buf = ResourceUtils.getReadBuf();
				
				System.arraycopy(LOGIN_HEADER, 0, buf, 0, LOGIN_HEADER.length);
				if ( bCmdSeqCount )
					buf[41] = 1;
				
				boolean bLoginSucceeded = false;

				// The first attempt sends the username through PasswordUtils.encodeSamsungSrd and
				// the password as a lowercase hex MD5. A reply shorter than 53 bytes, or without
				// 'O' at offset 21, aborts; 'S' at offset 44 marks success, and anything else
				// falls through to the plain form.
				if ( _bTryObfuscatedLogin ) {
					// first try obfuscated logic
					buf[33] = 0x01;

					String userName = getUsername();
					if ( _bUppercaseUsername && userName != null )
						userName = userName.toUpperCase();
					
					String idPw = "ID:" + PasswordUtils.encodeSamsungSrd(userName) + "\r\n" + "PW:" + EncodingUtils.md5EncodeHex(getPassword()).toLowerCase() + "\r\n";
					System.arraycopy(idPw.getBytes(), 0, buf, LOGIN_HEADER.length, idPw.length());
					// Only byte 4 of the length is written; byte 5 keeps the header's zero.
					buf[4] = (byte)(LOGIN_HEADER.length + idPw.length());
					os.write(buf, 0, LOGIN_HEADER.length + idPw.length());

					len = readResponse(is, buf);
					if ( len < 53 || buf[21] != 'O' ) {
						lostFocus();
						return null;
					}
					
					bLoginSucceeded = buf[44] == 'S';
				}
				
				// Second attempt on the same socket, with byte 33 cleared and the credentials in
				// clear text; it succeeds only when offset 44 holds 'S'.
				if ( !bLoginSucceeded ) {
					// somehow it failed.  try it the other way
					
					buf[33] = 0x00;
					
					String userName = getUsername();
					if ( _bUppercaseUsername && userName != null )
						userName = userName.toUpperCase();
					
					String idPw = "ID:" + userName + "\r\n" + "PW:" + getPassword() + "\r\n";
					byte [] rgbIdPw = idPw.getBytes();
					System.arraycopy(rgbIdPw, 0, buf, LOGIN_HEADER.length, rgbIdPw.length);
					buf[4] = (byte)(LOGIN_HEADER.length + rgbIdPw.length);
					os.write(buf, 0, LOGIN_HEADER.length + rgbIdPw.length);

					len = readResponse(is, buf);
					if ( len < 53 || buf[44] != 'S' ) {
						lostFocus();
						return null;
					}
				}
				
				System.arraycopy(AUTH_PACKET, 0, buf, 0, AUTH_PACKET.length);
				if ( bCmdSeqCount )
					buf[41] = 2;
				
				os.write(buf, 0, AUTH_PACKET.length);
							
				len = readResponse(is, buf);
				if ( len < 44 ) {
					lostFocus();
					return null;
				}
				
				String s = new String(buf, 44, len-44);
				int i = StringUtils.indexOf(s, "authority:", 0, true);
				if ( i < 0 ) {
					lostFocus();
					return null;
				}
				_strAuthId = s.substring(i, s.indexOf('\r', i));
			}
			
			// ready to start connection
			// _sAuth, _strAuthId
			
			if ( _sControl == null && _sAuth != null ) {
				// A zero heartbeat time makes the first successful foreground frame send a
				// keep-alive at once, without reading a reply first.
				_lastHeartBeat = 0; // start with a heartbeat

				Ptr<String> hp = new Ptr<String>();
				Ptr<Integer> pp = new Ptr<Integer>();
				Ptr<Boolean> sp = new Ptr<Boolean>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, getProvider().getDefaultPort(), hp, pp, sp);
				
				_sControl = WebCamUtils.createSocketAndConnect(hp.get(), pp.get(), sp.get(), WebCamUtils.CONN_TIMEOUT, 15000);
				
				InputStream is = _sControl.getInputStream();
				OutputStream os = _sControl.getOutputStream();

				byte [] buf = ResourceUtils.getReadBuf();

				{
				String searchString = "DESCRIBE " + _strRtspUrl + " RTSP/1.0" + "\r\n";
				searchString += "CSeq: 1" + "\r\n";
				searchString += "Accept: application/sdp, application/rtsl" + "\r\n";
				searchString += "Authorization: " + _strAuthId + "\r\n";
				searchString += "\r\n";
				byte [] rgbSearchString = searchString.getBytes();
				
				System.arraycopy(rgbSearchString, 0, buf, 0, rgbSearchString.length);
				buf[rgbSearchString.length] = 0;

				// Every RTSP request is followed by one zero byte, hence the length plus one.
				os.write(buf, 0, rgbSearchString.length+1);
				
				len = readRtspReply(is, buf);
				if ( len < 16 ) {
					lostFocus();
					return null;
				}
				
				// For "RTSP/1.0 200 OK", index 9 is the first digit of the status code, so any 2xx
				// status passes.
				if ( buf[9] != '2' ) {
					lostFocus();
					return null;
				}
				}
				
				{
				String searchString = "SETUP " + _strRtspUrl + " RTSP/1.0" + "\r\n";
				searchString += "CSeq: 2" + "\r\n";
				searchString += "Transport: RTP/AVP/TCP;unicast" + "\r\n";
				searchString += "Authorization: " + _strAuthId + "\r\n";
				searchString += "\r\n";
				byte [] rgbSearchString = searchString.getBytes();
				
				System.arraycopy(rgbSearchString, 0, buf, 0, rgbSearchString.length);
				buf[rgbSearchString.length] = 0;

				os.write(buf, 0, rgbSearchString.length+1);
				
				len = readRtspReply(is, buf);
				if ( len < 16 ) {
					lostFocus();
					return null;
				}
				
				if ( buf[9] != '2' ) {
					lostFocus();
					return null;
				}
				
				String s = new String(buf, 0, len);

				int i = StringUtils.indexOf(s, "Session: ", 0, true);
				if ( i < 0 ) {
					lostFocus();
					return null;
				}
				int i2 = s.indexOf('\r', i);
				_strSessionId = s.substring(i, i2);
				
				// The search starts after the Session line. The value up to the next carriage
				// return is converted with the URL port plus two as fallback, and a "Server"
				// override takes precedence over both.
				i = StringUtils.indexOf(s, "server_port=", i2, true);
				if ( i < 0 ) {
					lostFocus();
					return null;
				}
				i2 = s.indexOf('\r', i);
				int nServerPort = StringUtils.toint(s.substring(i, i2), pp.get() + 2);
				
				nServerPort = WebCamUtils.getRealPort(StringUtils.toint(getPortOverrides().get("Server"), nServerPort), sp);
				_sData = WebCamUtils.createSocketAndConnect(hp.get(), nServerPort, sp.get(), WebCamUtils.CONN_TIMEOUT, 15000);
				
				_sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();
				
				// The data socket receives the session line and a zero byte before PLAY is sent on
				// the control socket.
				String strSession = "Session: " + _strSessionId + "\r\n";
				byte [] rgbSession = (strSession + "").getBytes();
				System.arraycopy(rgbSession, 0, buf, 0, rgbSession.length);
				buf[rgbSession.length] = 0;

				osData.write(buf, 0, rgbSession.length+1);
				}
				
				{
				String searchString = "PLAY " + _strRtspUrl + " RTSP/1.0" + "\r\n";
				searchString += "CSeq: 3" + "\r\n";
				searchString += "Session: " + _strSessionId + "\r\n";
				searchString += "Range: clock=20110606T123956Z-" + "\r\n";
				searchString += "Speed: +1.0" + "\r\n";
				searchString += "Bandwidth: 2048" + "\r\n";
				searchString += "Authorization: " + _strAuthId + "\r\n";
				searchString += "\r\n";
				byte [] rgbSearchString = searchString.getBytes();
				
				System.arraycopy(rgbSearchString, 0, buf, 0, rgbSearchString.length);
				buf[rgbSearchString.length] = 0;

				os.write(buf, 0, rgbSearchString.length+1);
				
				len = readRtspReply(is, buf);
				if ( len < 16 ) {
					lostFocus();
					return null;
				}
				
				if ( buf[9] != '2' ) {
					lostFocus();
					return null;
				}
				}
				
			}
			
			if ( _sData != null ) {
				InputStream is = _sData.getInputStream();
				ByteBuffer videoBuf = getVideoByteBuffer(1024 * 200);
				byte [] buf = videoBuf.array();
				
				// Reads up to 20 marker-terminated payloads and stops at the first one that
				// decodes to a bitmap, or when the thread is cancelled.
				for ( int iter = 0; iter < 20; iter++ ) {
					if ( WebCamUtils.isThreadCancelled() )
						break;
					
					len = _rtpHeader.readPayloadsUntilMarker(is, 0, buf, 0);
					if ( len < 0 ) {
						if ( bitmap != null && bForeground ) 
							return bitmap;

						lostFocus();
						return null;
					}
						
					// The payload type picks the decoder: 93 goes to the still-image decoder, 95
					// sets codec 0, and 96 and 97 set codec 1, with 97 decoded from offset 32. The
					// codec is set only while it is not yet initialised, so the first frame type
					// seen decides it.
					if ( _rtpHeader._payloadType == 93 ) {
						bitmap = WebCamUtils.decodeBitmapFromBuf(buf, getScaleState().getScaleDown(bForeground));
					} else
					if ( _rtpHeader._payloadType == 95 ) {
						// Applies only on the call that logged in; such frames are skipped without
						// decoding.
						if ( bNewConnection && buf[51] == 0x01 && buf[52] == 0x41 ) { // 0x41 is we're still sending a header
							continue;
						}

						if ( !isCodecInited() )
							setCodec(0, 0);

						bitmap = decodeVideoFrame(videoBuf, 0, len, nMinimumWidth, nMinimumHeight);
					} else
					if ( _rtpHeader._payloadType == 96 ) {
						if ( !isCodecInited() )
							setCodec(1, 0);
						
						bitmap = decodeVideoFrame(videoBuf, 0, len, nMinimumWidth, nMinimumHeight);
					} else
					if ( _rtpHeader._payloadType == 97 ) {
						if ( !isCodecInited() )
							setCodec(1, 0);
						bitmap = decodeVideoFrame(videoBuf, 32, len, nMinimumWidth, nMinimumHeight);						
					}
					
					if ( bitmap != null )
						break;
				}
				
				// If a keep-alive was sent earlier, its reply is read unfiltered before the next
				// one is sent. For example, 10,001 ms after the last keep-alive, one reply is read
				// and a new keep-alive is written.
				if ( bitmap != null && bForeground ) { 
					long lNow = System.currentTimeMillis();
					// send a keep-alive at most every 10 seconds
					if ( lNow - _lastHeartBeat > 10000 ) {
						// read heartbeat response
						if ( _lastHeartBeat > 0 ) {
							len = readResponse(_sAuth.getInputStream(), buf, false);
						}
						OutputStream os = _sAuth.getOutputStream();
						
						System.arraycopy(KEEP_ALIVE_PACKET, 0, buf, 0, KEEP_ALIVE_PACKET.length);
						if ( bCmdSeqCount )
							buf[41] = 3;
						
						os.write(buf, 0, KEEP_ALIVE_PACKET.length);
						_lastHeartBeat = System.currentTimeMillis();
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "get samsung srd", e);
		} catch (Error e) {
			if ( bitmap == null || !bForeground )
				lostFocus();
			throw e;
		}
		
		if ( bitmap != null && bForeground )
			return bitmap;
		
		lostFocus();
		return bitmap;
		}
		} finally {
			hi.endSynchronizedAccessViaUrlRoot();
		}
	}
	
	/**
	 * Sends TEARDOWN only when both a control socket and a session id exist.
	 * setIgnoreThreadCancelled is reset in the finally block even if the write throws, and
	 * exceptions are swallowed so the sockets below are still closed. Nulling _sAuth makes the
	 * next getBitmap log in from scratch.
	 */
	public void lostFocus() {
		if ( _sControl != null && _strSessionId != null ) {
			try {
				WebCamUtils.setIgnoreThreadCancelled(true);
				
				byte [] buf = ResourceUtils.getReadBuf();
				
				OutputStream os = _sControl.getOutputStream();
				
				String strSession = "TEARDOWN " + _strRtspUrl + " RTSP/1.0" + "\r\n";
				strSession += "CSeq: 4" + "\r\n";
				strSession += "Session: " + _strSessionId + "\r\n";
				strSession += "Authorization: " + _strAuthId + "\r\n";
				strSession += "\r\n";
				byte [] rgbSession = strSession.getBytes(); 
				System.arraycopy(rgbSession, 0, buf, 0, rgbSession.length);
				buf[rgbSession.length] = 0;

				os.write(buf, 0, rgbSession.length+1);
				_strSessionId = null;
				
			} catch (Exception e) {
				
			}
			finally {
				WebCamUtils.setIgnoreThreadCancelled(false);
			}
		}

		// Closed in reverse order of creation: data, control, then login.
		CloseUtils.close(_sData); _sData = null;
		CloseUtils.close(_sControl); _sControl = null;
		CloseUtils.close(_sAuth); _sAuth = null;

	}
	
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi) {
		return canConnectPort(tppi, DEFAULT_PORT, false, false, true);
	}

}
