/*
 * Streams frames from a DVR over two TCP connections to port 9000. The control socket logs in with
 * a fixed packet that carries the encoded username and password. The data socket sends a startup
 * packet holding the channel and quality bits, then receives video packets. getBitmapInternal
 * opens both sockets when _sControl is null, gathers packets from getVideoPacket into one frame
 * buffer, decodes it, and sends a keep-alive on the control socket once more than 5 seconds have
 * passed. The sockets stay open between successful foreground calls; a failed call, a background
 * call, or lostFocus closes them, and a static map keyed by URL root holds control sockets that
 * logout closes.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class CameraZmodoH9106_4 extends CameraStubMpeg4 {

	static final int DEFAULT_PORT = 9000;

	public static final String CAMERA_ZMODO_H9106_4 = "y3k XVision X2R8N";
	public final static String CAMERA_NIGHTOWL_HDA10 = "Night Owl HDA10";

	/**
	 * Shared by every instance and created by the first constructor. logout synchronizes on it,
	 * then removes and closes the socket stored under this instance's URL root.
	 */
	static HashMap<String, Socket> g_mapControlSockets;

	static final int CAPABILITIES = 17;

	Socket _sControl, _sData;
	byte[] _arrSessionId = new byte[4];
	byte[] _arrHeaderMarker = new byte[3];
	/**
	 * Time of the last keep-alive write. A new one is sent only after a frame decodes and more
	 * than 5000 ms have passed since this time.
	 */
	long _lastKeepAliveMillis;
	/**
	 * Zero-based channel index: setCamInstance subtracts 1, so an entry of 3 gives 2. Its low four
	 * bits are written into the startup packet.
	 */
	int m_iCamInstance;
	/**
	 * Zero-based stream index. Only 0 combined with a foreground call selects the value 12 in byte
	 * 18 of the startup packet.
	 */
	int m_iStreamId;

	final static String TAG = "CameraZmodoH9106_4";

	public CameraZmodoH9106_4(CameraProviderInterface cameraProvider, String strUrlRoot, String username, String password) {
		super(cameraProvider, strUrlRoot, username, password);

		m_strUrlRoot = CameraUtils.fixUrlRoot(strUrlRoot);
		getScaleState().setInitialScaleDown(1, 1);

		if(g_mapControlSockets==null)
			g_mapControlSockets = new HashMap<String, Socket>();
	}
	
	// username is encoded at offset 16, password at offset 28
	static final byte[] LOGIN_PACKET = {
		0x02, 0, 0x06, 0x01,
		0, 0, 0, 0x40,
		0, 0, 0x04, 0,
		(byte) 0x80, 0x01, 0, 0x01,
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0x01,
		0, 0, 0, 0,
		0, 0, 0, 0,
		
		0, 0, 0, 0,
		0, 0, 0x04, (byte) 0xbe,
		0x40, 0, 0, 0,
		0, 0, 0x04, (byte) 0xbe,
		0x58, 0, 0, 0,

		0, 0, 0, 0x04,
		0x1e, 0x60, 0, 0,
		0, 0, (byte) 0x9c, 0,
		0, 0, 0, 0,
		0x07, 0, 0, 0x01,
		0x30, 0, 0, 0,
		0x68, 0, 0x0f, 0,
		0, 0x04, 0, 0x60,
		0, (byte) 0x80, 0x40, 0x10,
		(byte) 0x81, 0, 0, 0,
	};
	
	
	/**
	 * Same 96-byte length as LOGIN_PACKET, and the first 36 bytes are identical. It is chosen only
	 * when the model string equals CAMERA_NIGHTOWL_HDA10, and the credentials go to offsets 16 and
	 * 28 as well.
	 */
	static final byte[] LOGIN_PACKET_NIGHTOWL_HDA10 = {
		0x02, 0, 0x06, 0x01,
		0, 0, 0, 0x40,
		0, 0, 0x04, 0,
		(byte) 0x80, 0x01, 0, 0x01,
		0, 0, 0, 0,
		0, 0, 0, 0,
		0, 0, 0, 0x01,
		0, 0, 0, 0,
		0, 0, 0, 0,
		
		0, 0, 0, 0,
		0, 0, 0, (byte) 0xe0,
		0, 0, 0, 0,
		0, 0, 0x04, (byte) 0xbe,
		0x40, 0, 0, 0,

		0, 0, 0, 0x04,
		0x1a, (byte) 0x80, 0, 0,
		0, 0, (byte) 0x9c, 0,
		0, 0, 0, 0,
		
		0x04, 0, 0, 0x01,
		0x30, 0, 0, 0,
		0x60, 0, 0x0f, 0,
		0, 0x08, 0, 0x60,
		0, 0, 0x40, 0,
		(byte) 0x81, 0, 0, 0,
	};


	/**
	 * Written on the control socket once the data socket has acknowledged its startup packet, and
	 * again after later frames whenever the 5-second interval has passed.
	 */
	static final byte[] KEEP_ALIVE = {
		0x02, 0x00, 0x00, 0x00,
		0x00, 0x20, 0x00, 0x00,
		0x00, 0x00, (byte) 0x80, 0x20,
		0x00, 0x00, 0x00, 0x00,
	};
	
	
	/**
	 * Nulling both fields makes the next getBitmapInternal call see _sControl as null, so it
	 * performs the full login and data setup again.
	 */
	void disconnect() {
		CloseUtils.close(_sControl);
		_sControl = null;

		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void setCamInstance(String camInstance) {
		super.setCamInstance(camInstance);

		Ptr<Integer> pStreamId = new Ptr<Integer>();
		// The return value is the channel and pStreamId receives the stream, and both are made
		// zero-based. Per the provider comment, an entry of "3,2" gives channel index 2 and stream
		// index 1.
		m_iCamInstance = CameraUtils.getChannelAndStream(camInstance, pStreamId) - 1;
		m_iStreamId = pStreamId.get().intValue() - 1;
	}

	@Override
	public void logout() {
		// The map is static, so instances for other cameras may reach it at the same time.
		synchronized (g_mapControlSockets) {
			Socket sLogout = g_mapControlSockets.get(m_strUrlRoot);
			if(sLogout!=null) {
				g_mapControlSockets.remove(m_strUrlRoot);
				CloseUtils.close(sLogout);
			}
		}

		super.logout();
	}

	/**
	 * Reads one packet into arrData at iOffset and returns its payload length, or a negative code.
	 * The codes are -1 for a short header or a nonzero byte 1, -8 for a short skip, -9 if the
	 * payload would overrun arrData, and -10 for a short payload. pbLast is set before any skip or
	 * payload read.
	 */
	int getVideoPacket(InputStream is, byte[] arrData, int iOffset, Ptr<Boolean> pbLast) throws IOException {
		byte[] arrBuf = ResourceUtils.getReadBuf();
		int iRetSize = -1;

		// The body runs once; each break leaves with the code set so far.
		while(true) {
			int iSize = ResourceUtils.readIntoBuffer(is, arrBuf, 0, 12);
			if(iSize<12)
				break;

			byte byMediaType = arrBuf[1];
			if(byMediaType!=0)
				break;

			// Length is taken from header bytes 10–11, little-endian. For example, 0x20,0x03 gives
			// 800; in a packet whose byte 0 is zero, 800 is below 1400, so the packet is marked
			// last.
			int iVideoSize = ByteUtils.convert2BytesLittleEndianToInt(arrBuf, 10);
			int iMaxSize;
			boolean bIFrame = arrBuf[0]==0;
			if(bIFrame) {
				iMaxSize = 1400;
			}else {
				iMaxSize = 8192;
			}
			// a packet smaller than the maximum size ends the frame
			boolean bAlmostLast = iVideoSize<iMaxSize;
			if(pbLast!=null)
				pbLast.set(bAlmostLast);

			int iSkipSize;
			// When bytes 8 and 9 are both zero, 40 bytes follow the header and count toward the
			// length. So 800 becomes 760 bytes copied into arrData.
			if(arrBuf[8]==0 && arrBuf[9]==0)
				iSkipSize = 40;
			else
				iSkipSize = 0;

			if(iSkipSize>0) {
				int iSkipped = ResourceUtils.skipBytes(is, iSkipSize);
				if(iSkipped<iSkipSize) {
					iRetSize = -8;
					break;
				}

				iVideoSize -= iSkipped;
			}

			if(iOffset+iVideoSize>arrData.length) {
				iRetSize = -9;
				break;
			}

			iSize = ResourceUtils.readIntoBuffer(is, arrData, iOffset, iVideoSize);
			if(iSize<iVideoSize) {
				iRetSize = -10;
				break;
			}

			iRetSize = iVideoSize;
			break;
		}

		return iRetSize;
	}

	Socket createControlSocket(byte[] arrData, int iDataSize) throws IOException {

		final int PORT = DEFAULT_PORT;
		Socket sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

		InputStream is = sControl.getInputStream();
		OutputStream os = sControl.getOutputStream();

		byte[] arrBuf = ResourceUtils.getReadBuf();
		// Copying into the shared read buffer means the credential encoding never alters the
		// caller's packet.
		System.arraycopy(arrData, 0, arrBuf, 0, iDataSize);

		PasswordUtils.encodeXVisionX2r8n(getUsername(), arrBuf, 16);
		PasswordUtils.encodeXVisionX2r8n(getPassword(), arrBuf, 28);

		os.write(arrBuf, 0, iDataSize);

		// One read is taken as the whole reply. Anything under 16 bytes, or a reply not starting
		// 2,0,6, closes the socket and returns null.
		int iRead = is.read(arrBuf);
		
		if(iRead>=16 && arrBuf[0]==2 && arrBuf[1]==0 && arrBuf[2]==6) {

		}
		else {
			if(iRead>2 && arrBuf[2]==-58) {
				WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
			}
			
			CloseUtils.close(sControl);
			sControl = null;
		}
		
		return sControl;
	}


	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortInfo) {
		return canConnectPort(tcpPortInfo, DEFAULT_PORT, false, false, true);
	}
	
	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}
	
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	@Override
	public Bitmap getBitmap(int requestedWidth, int requestedHeight, boolean bForeground) {
		// A retry happens only when a data socket existed before this call. The failed first
		// attempt has already disconnected, so the retry logs in from scratch.
		boolean bDataOpened = _sData != null;
		Bitmap bitmap = getBitmapInternal(requestedWidth, requestedHeight, bForeground);
		if(bitmap==null && bDataOpened && !WebCamUtils.isThreadCancelled())
			bitmap = getBitmapInternal(requestedWidth, requestedHeight, bForeground);
		
		return bitmap;
	}

	public Bitmap getBitmapInternal(int requestedWidth, int requestedHeight, boolean bForeground) {
		Bitmap bitmapRet = null;

		String strCamera = getProvider().getCameraMakeModel();

		try {
			boolean bFirstIteration = false;
			// Login path: any early return of null here leaves bitmapRet null, so the finally
			// block closes whatever sockets were opened.
			if(_sControl==null) {
				bFirstIteration = true;

				_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream is = _sControl.getInputStream();
				OutputStream os = _sControl.getOutputStream();

				byte[] arrBuf = ResourceUtils.getReadBuf();
				
				// choose the login packet for the model
				int iLoginDataLen;
				if(CAMERA_NIGHTOWL_HDA10.equals(strCamera)) {
					iLoginDataLen = LOGIN_PACKET_NIGHTOWL_HDA10.length;
					System.arraycopy(LOGIN_PACKET_NIGHTOWL_HDA10, 0, arrBuf, 0, iLoginDataLen);
				}
				else {
					iLoginDataLen = LOGIN_PACKET.length;
					System.arraycopy(LOGIN_PACKET, 0, arrBuf, 0, iLoginDataLen);
				}

				PasswordUtils.encodeXVisionX2r8n(getUsername(), arrBuf, 16);
				PasswordUtils.encodeXVisionX2r8n(getPassword(), arrBuf, 28);

				os.write(arrBuf, 0, iLoginDataLen);

				int iRead = is.read(arrBuf);
				
				if(iRead>=16 && arrBuf[0]==2 && arrBuf[1]==0 && arrBuf[2]==6) {
				}
				else {
					// A reply whose third byte is -122 is recorded as an HTTP-style 401 before
					// giving up.
					if(iRead>2 && arrBuf[2]==-122) {
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					}
					
					return null;
				}
				
				// The data connection goes to the same host and port as the control connection.
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();
				
				// Working in the read buffer keeps DATA_STARTUP unchanged, so the bits OR-ed in
				// below never carry over to the next login.
				System.arraycopy(DATA_STARTUP, 0, arrBuf, 0, DATA_STARTUP.length);
				// For example, channel index 5 (binary 0101) sets 0x40 in byte 16 and 0x80 in byte
				// 20. Bits above bit 3 are ignored, so only indexes 0–15 are encoded.
				int iCamInstance = m_iCamInstance;
				
				// channel bits are spread over several bytes of the startup packet
				if(((iCamInstance>>0)&1)>0) {
					arrBuf[16] |= 0x40;
				}
				if(((iCamInstance>>1)&1)>0) {
					arrBuf[26] |= 0x10;
				}
				if(((iCamInstance>>2)&1)>0) {
					arrBuf[20] |= (byte) 0x80;
				}
				if(((iCamInstance>>3)&1)>0) {
					arrBuf[16] |= (byte) 0x80;
				}

				// Byte 18 becomes 12 only for foreground calls on the first stream; otherwise it is
				// 8.
				boolean bHighQuality = bForeground && m_iStreamId == 0;
				arrBuf[18] = bHighQuality ? (byte) 12 : (byte) 8;
				
				osData.write(arrBuf, 0, DATA_STARTUP.length);

				// The data socket must answer the startup packet with 16 bytes within one read, or
				// the call returns null.
				iRead = isData.read(arrBuf, 0, 16);
				if(iRead<16)
					return null;

				if(!isCodecInited()) {
					final int CODEC_SIZE = 0; // unknown; this will be read from first iframe
					setCodec(CODEC_SIZE, CODEC_SIZE);
				}

				// This first keep-alive starts the 5-second timer used after each decoded frame.
				os.write(KEEP_ALIVE);
				_lastKeepAliveMillis = System.currentTimeMillis();
			}

			if(_sData!=null) {
				InputStream is = _sData.getInputStream();
				
				// One frame must fit in 307200 bytes; a packet that would overrun the buffer ends
				// the loop with -9.
				ByteBuffer byteBufferRaw = getVideoByteBuffer(307200);
				byte[] arrData = byteBufferRaw.array();

				int iFrameOffset = 0;
				int iRetry = 0;
				Ptr<Boolean> pbAlmostDone = new Ptr<Boolean>();
				// The 30-attempt limit counts rejected frames, not the packets of a frame, so a frame
				// is read to its last packet.
				while(iRetry<30 && !WebCamUtils.isThreadCancelled()) {
					int iSize = getVideoPacket(is, arrData, iFrameOffset, pbAlmostDone);
					if(iSize<0) {
						if(bitmapRet!=null && bForeground)
							bitmapRet = null;
						
						break;
					}
					
					iFrameOffset += iSize;
					
					// Not the last packet yet, so the next packet is appended at the new offset.
					if(!pbAlmostDone.get().booleanValue()) {
						continue;
					}

					// Right after a fresh login, only a frame whose byte 4 is 0x67 is decoded.
					// Others are dropped and count as retries, like frames that fail to decode.
					boolean bRejected = bFirstIteration && arrData[4]!=0x67;
					bitmapRet = !bRejected ? decodeVideoFrame(byteBufferRaw, 0, iFrameOffset, requestedWidth, requestedHeight) : null;
					if(bitmapRet==null) {
						// Resetting the offset discards the partial frame. After 30 such frames
						// the loop ends and the call returns null.
						iFrameOffset = 0;
						iRetry++;
						continue;
					}
					
					// Before writing the keep-alive, up to 16 bytes are read from the control
					// socket into the frame buffer. That is only done once the frame has been
					// decoded, so the bitmap is not affected.
					if(System.currentTimeMillis()-_lastKeepAliveMillis>5000) {
						InputStream isControl = _sControl.getInputStream();
						OutputStream osControl = _sControl.getOutputStream();

						isControl.read(arrData, 0, 16);
						osControl.write(KEEP_ALIVE);

						_lastKeepAliveMillis = System.currentTimeMillis();
					}
					
					// We found a bitmap. Break.
					break;
				}

			}

		}catch (OutOfMemoryError e) {
			// The cache is cleared and collection requested. bitmapRet stays null, so the finally
			// block also disconnects.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// Sockets stay open only for successful foreground calls; any other call closes them, so
			// the next call logs in again.
			if(bitmapRet==null || !bForeground)
				disconnect();
		}

		return bitmapRet;
	}


	/**
	 * 28 bytes sent on the data socket. Bytes 16, 20 and 26 receive channel bits, and byte 18 is
	 * always overwritten with 12 or 8.
	 */
	static final byte[] DATA_STARTUP = {
		0x02, 0x00, 0x02, 0x00,
		(byte) 0x80, 0x10, 0x00, (byte) 0xc0,
		(byte) 0x80, 0x00, 0x00, 0x20,
		0x00, 0x01, 0x00, 0x01, 

		0x00, 0x00, 0x08, 0x40,
		0x00, 0x02, 0x00, 0x00,
		0x00, 0x01, 0x40, 0x00,
	};


	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String cameraMake, String cameraModel) {
			super(cameraMake, cameraModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d. Enter 3 in Ch.# field for ch.3 with default stream. Enter 3,2 for ch.3 and stream 2.", getPortLabel(), getDefaultPort());
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "Client Port";
		}

	}



}
