/*
 * Talks to a DVR over a raw TCP socket with a binary protocol and returns one decoded video frame
 * as a Bitmap. getBitmap opens and logs in to the socket only when none is held, then sends a
 * start-video request built from the channel and stream in the camera instance string. It then
 * reads framed packets through getVideoPacket until a frame decodes. The socket in _sData is kept
 * between calls and is closed by lostFocus, so the next call logs in again. All socket work runs
 * under the per-host lock from HostInfo.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraQseeQt426v3 extends CameraStubMpeg4 {
	static final String TAG = "CameraQseeQt426v3";
	 
	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 6036;

	/**
	 * Describes this driver to the camera list: a custom port protocol, with 6036 as the suggested
	 * port.
	 */
	public static class CameraProvider extends ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}
		@Override
		public String getComment () { return "Enter 3,2 in Ch.# field for ch.3 and stream 2."; }
		@Override
		public int getDefaultPort() { return DEFAULT_PORT; }
		@Override
		public String getPortLabel () {
			return "Server Port";
		}
	}
	

	public static final String CAMERA_QSEE_QT878 = "Q-See QT878";
	public static final String CAMERA_INVID_PN1A_32X16 = "INVID PN1A-32X16";
	public static final String CAMERA_QSEE_QTH85 = "Q-See QTH85";
	
	
	/**
	 * Header template for the 260-byte login request. It fills buf from offset 0, before the user
	 * name and password are written at offsets 60 and 124.
	 */
	static final byte[]  LOGIN_BLOCK_START = {
		0x31, 0x31, 0x31, 0x31, (byte) 0xFC, 0x00, 0x00, 0x00,
		0x04, 0x00, 0x00, 0x01, 0x01, 0x01, 0x00, 0x00, 0x11, 0x01,
		0x00, 0x00, (byte) 0xEC, 0x00, 0x00, 0x00, 0x03, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
	};

	/**
	 * Block copied to offset 176 of the login request for every model except the INVID PN1A-32X16.
	 */
	static final byte[]  LOGIN_BLOCK_B0 = {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x02, 0x00, 0x0a, (byte) 0xC9, (byte) 0xC0, (byte) 0xA8, (byte) 0xCD, (byte) 0x9A,
		0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};
	
	static final byte[]  LOGIN_BLOCK_B0_INVID_PN1A = {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x02, 0x00, 0x06, 0x0b, (byte) 0xC0, (byte) 0xA8, (byte) 0x4D, (byte) 0x83,
		0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};
	
	/**
	 * Template for the 172-byte start-video request; getBitmap overwrites offsets 56, 96, 164 and
	 * 168 with the channel and stream.
	 */
	static final byte[]  START_VIDEO_START = {
		0x31, 0x31, 0x31, 0x31, (byte) 0xA4, 0x00, 0x00, 0x00,
		0x04, 0x00, 0x02, 0x01, 0x01, 0x05, 0x00, 0x00, 0x65, 0x01,
		0x00, 0x00, 0x4C, 0x00, 0x00, 0x00, 0x26, 0x0D, 0x4B, (byte) 0xBC, 0x16, 0x11,
		(byte) 0xEE, 0x41, (byte) 0xB1, 0x4B, (byte) 0xF4, (byte) 0x8C, 0x1E, 0x6E, (byte) 0xEC,
		(byte) 0xB4, 0x2B, (byte) 0xA3, (byte) 0xEC, 0x14, (byte) 0xAE, (byte) 0xD5, 0x48, 0x03, (byte) 0x9C, (byte) 0xB3, 0x74,
		(byte) 0xE0, (byte) 0xE9, (byte) 0x89, (byte) 0x91, 0x4C, 0x10, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x02, 0x00, 0x00, 0x00, 0x59, 0x25, (byte) 0xEA,
		0x3A, 0x62, (byte) 0xCD, 0x51, 0x49, (byte) 0xB0, 0x5F, (byte) 0xA6,
		(byte) 0xEB, 0x2A, (byte) 0x91, 0x44, (byte) 0xA0, 0x01, 0x00, 0x00,
		0x00
	};
	
	/**
	 * Connection kept open across getBitmap calls once login succeeds; null means the next call
	 * must connect and log in again.
	 */
	Socket _sData = null;
	
	/**
	 * Reads one control packet. Returns -1 if the 8-byte header is short or lacks the two 0x31
	 * bytes, and -9 if its little-endian length at offset 4 exceeds buf. Otherwise it returns
	 * whatever readIntoBuffer reports for the body, which starts at buf[0] with the header
	 * dropped.
	 */
	int getPacket(InputStream is, byte[] buf) throws IOException {
		byte[] tmp = ResourceUtils.getReadBuf();
		int len;
		if (ResourceUtils.readIntoBuffer(is, tmp, 0, 8) >= 8
				&& tmp[0] == (byte) 0x31 && tmp[1] == (byte) 0x31) {

			int totalLen = ByteUtils.convert4BytesLittleEndianToInt(tmp, 4);
			if (totalLen > buf.length)
				return -9;

			len = totalLen;
			len = ResourceUtils.readIntoBuffer(is, buf, 0, len);
		} else {
			return -1;
		}
		
		return len;
	}

	/**
	 * Reads one video packet into buf. Returns its length only when bytes 16..19 of the body spell
	 * SHFL, and 0 for any other well-formed packet so the caller skips it. Errors: -1 for a bad
	 * header, -2 for a short sub-header, -9 if the data will not fit, -10 for a short body.
	 */
	int getVideoPacket(InputStream is, byte[] buf) throws IOException {
		byte[] tmp = ResourceUtils.getReadBuf();
		int len;
		if (ResourceUtils.readIntoBuffer(is, tmp, 0, 8) >= 8
				&& tmp[0] == (byte) 0x31 && tmp[1] == (byte) 0x31) {

			int totalLen = ByteUtils.convert4BytesLittleEndianToInt(tmp, 4);
			if (totalLen == -1) {
				// frame is split into chunks, each with its own 24 byte sub-header
				if (ResourceUtils.readIntoBuffer(is, tmp, 0, 24) < 24)
					return -2;
				// In chunked mode the whole frame size comes from offset 8 of the first 24-byte
				// sub-header, and each sub-header gives its own chunk size at offset 16.
				int left = totalLen = ByteUtils.convert4BytesLittleEndianToInt(tmp, 8);
				if (left > buf.length)
					return -9;
				
				int firstLen;
				len = 0;
				do {
					firstLen = ByteUtils.convert4BytesLittleEndianToInt(tmp, 16);
					if (firstLen < 0 || firstLen > buf.length - len)
						return -9;

					if (ResourceUtils.readIntoBuffer(is, buf, len, firstLen) < firstLen) {
						return -10;
					}
					len += firstLen;

					// Stops once the chunks add up to the frame size; otherwise the next chunk
					// must start with another 0x31 header and a fresh 24-byte sub-header.
					if (len >= totalLen)
						break;
					
					if (ResourceUtils.readIntoBuffer(is, tmp, 0, 8) >= 8
							&& tmp[0] == (byte) 0x31 && tmp[1] == (byte) 0x31) {
						if (ResourceUtils.readIntoBuffer(is, tmp, 0, 24) < 24) {
							return -2;
						}
					} else {
						return -1;
					}
				} while (!WebCamUtils.isThreadCancelled());
			} else {
				if (totalLen > buf.length)
					return -9;
				len = totalLen;
				if (ResourceUtils.readIntoBuffer(is, buf, 0, len) < len)
					return -10;
			}
			
			// In chunked mode totalLen is the size taken from the sub-header, not the running sum
			// in len.
			if (totalLen >= 32 && buf[16] == 'S' && buf[17] == 'H'
					&& buf[18] == 'F' && buf[19] == 'L') {
				return totalLen;
			}
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public Bitmap getBitmap(int w, int h, boolean bForeground) {

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// A null lock means access to this host was not granted, so no frame is attempted.
		Thread tLock = hostInfo.startSynchronizedAccess();
		if (tLock == null)
			return null;

		Bitmap bmRet = null;
		try {
			synchronized (hostInfo) {
				try {
					if (_sData == null) {
						_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream is = _sData.getInputStream();
						OutputStream os = _sData.getOutputStream();

						byte[] buf = ResourceUtils.getReadBuf();

						int len = 64;
						// The server speaks first with 64 bytes starting "he". Any other greeting
						// ends the call, and the finally block then closes the socket.
						if (ResourceUtils.readIntoBuffer(is, buf, 0, len) >= len && buf[0] == 'h' && buf[1] == 'e') {
						} else {
							return null;
						}

						Arrays.fill(buf, 0, 260, (byte) 0);

						System.arraycopy(LOGIN_BLOCK_START, 0, buf, 0, LOGIN_BLOCK_START.length);
						byte[] tmpUsername = getUsername().getBytes();
						System.arraycopy(tmpUsername, 0, buf, 60, tmpUsername.length);
						byte[] tmpPassword = getPassword().getBytes();
						System.arraycopy(tmpPassword, 0, buf, 124, tmpPassword.length);

						String makeModel = getProvider().getCameraMakeModel();
						if (StringUtils.equals(makeModel, CAMERA_INVID_PN1A_32X16)) {
							System.arraycopy(LOGIN_BLOCK_B0_INVID_PN1A, 0, buf, 176, LOGIN_BLOCK_B0_INVID_PN1A.length); 
						} else {
							System.arraycopy(LOGIN_BLOCK_B0, 0, buf, 176, LOGIN_BLOCK_B0.length); 
						}
						os.write(buf, 0, 260);
						len = getPacket(is, buf);
						// Login is accepted when the reply has at least 52 bytes and byte 3 is 0.
						// A reply with byte 3 set to 1 and bytes 12 and 13 set to 12 and 1 is
						// recorded as HTTP 401, so bad credentials can be told apart from other
						// failures.
						if (len >= 52 && buf[3] == 0) {
						} else {
							if (len > 16 && buf[3] == 1 && buf[12] == 12 && buf[13] == 1) {
								WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
							}
							return null;
						}

						// Stream defaults to 1 for the QTH85 and to 2 otherwise; the channel
						// defaults to 1.
						int defaultStream = CAMERA_QSEE_QTH85.equals(makeModel) ? 1 : 2;
						Ptr<Integer> ptrStream = new Ptr<Integer>();
						int channel = CameraUtils.getChannelAndStream(m_strCamInstance, ptrStream, 1, defaultStream);

						Arrays.fill(buf, 0, 172, (byte) 0);

						System.arraycopy(START_VIDEO_START, 0, buf, 0, START_VIDEO_START.length);
						// Worked example: "3,2" gives channel 3 and stream 2. So bytes 56 and 96
						// become 3, byte 164 becomes 2, and byte 168 becomes 2, the zero-based
						// channel.
						buf[56] = (byte)channel;
						buf[96] = (byte)channel;
						buf[164] = (byte)ptrStream.get().intValue();
						buf[168] = (byte) (channel - 1);
						os.write(buf, 0, 172);

						len = getPacket(is, buf);
						if (len < 0)
							return null;

					}
					if (_sData != null) {
						InputStream is = _sData.getInputStream();

					 	ByteBuffer byteBuffer = getVideoByteBuffer(640 * 480);
					 	byte[] bb = byteBuffer.array();

						// Reads at most 200 packets per call. It stops early on a read error, on
						// thread cancellation, or on the first decoded bitmap.
						int totalTries = 200;
						int bitOffset = 0;
						for (int tries = 0; tries < totalTries && !WebCamUtils.isThreadCancelled(); tries++) {
							int len = getVideoPacket(is, bb);
							if (len < 0)
								break;
							if (len == 0)
								continue;
							
							// An H264 or HEVC tag at offset 88 means the stream data starts at
							// offset 96; the tag also picks the codec the first time one is seen.
							if (len > 112 && bb[88] == 'H' && bb[89] == '2' && bb[90] == '6' && bb[91] == '4') {
								bitOffset = 96;
								len = len - bitOffset;
								if (!isCodecInited())
									setCodec(0, 0);
								bmRet = decodeVideoFrame(byteBuffer, bitOffset, len, w, h);
							} else if (len > 112 && bb[88] == 'H' && bb[89] == 'E' && bb[90] == 'V' && bb[91] == 'C') {
								bitOffset = 96;
								len = len - bitOffset;
								if (!isCodecInited())
									setCodec(4, 0);
								bmRet = decodeVideoFrame(byteBuffer, bitOffset, len, w, h);
							} else if (len > 96 && bb[84] == 0x00 && bb[85] == 0x00 && bb[86] == 0x00 && bb[87] == 0x01) {
								if (isCodecInited()) {
									bitOffset = 84;
									len = len - bitOffset;
									bmRet = decodeVideoFrame(byteBuffer, bitOffset, len, w, h);
								}
							} else {
								continue;
							}
							
							if (bmRet != null)
								break;
						}
					}
				} catch (OutOfMemoryError e) {
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", e);
				} catch (Exception e) {
					Log.d(TAG, "failed to get qsee dvr image", e);
				} finally {
					// Closing on failure or when the camera is not in the foreground drops _sData,
					// so the next call starts a fresh login.
					if (bmRet == null || !bForeground) { 
						lostFocus();
					}
				}
			}
		} finally {
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
		return bmRet;
	}
	
	public CameraQseeQt426v3(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	/**
	 * Closes and forgets the kept socket before the base class resets its own state.
	 */
	@Override
	public void lostFocus() {
		CloseUtils.close(_sData);
		_sData = null;
		super.lostFocus();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo extraProbeInfo) {
		// Probes the fixed default port.
		return canConnectPort(extraProbeInfo, DEFAULT_PORT, false, false, true);
	}

	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}

	/**
	 * Lists other-brand models that are offered with the driver for the Q-See QT878.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Sibell", "Sibell QDVR-SBE16M", CAMERA_QSEE_QT878),
		};
	}

}
