/*
 * Pulls frames from the DVR over a raw TCP socket on port 7000. On first use it logs in with a
 * packet built from LOGIN_PREFIX plus the credentials, checks the reply, and sends START_VIDEO for
 * one channel mask. It then reads framed packets through getDataPacket and hands video packets to
 * the MPEG-4 decoder inherited from the parent. Access is serialized per host through HostInfo.
 * The socket is kept between calls only after a foreground request has decoded a frame.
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
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraClintonCeDvr1600 extends CameraStubMpeg4 {

	public static final String CAMERA_CLINTON_CE_DVR1600 = "Clinton CE-DVR1600";

	static final int CAPABILITIES = 17;

	static final int DEFAULT_PORT = 7000;

	/**
	 * Size in bytes (102400) of the frame buffer requested from the parent; a payload larger than
	 * this makes getDataPacket return -9, which ends the read loop.
	 */
	static final int PACKET_SIZE = 1024 * 100;

	// followed by username length, password length, username, password
	static final byte LOGIN_PREFIX[] = new byte[] { 0x00, 0x00, 0x00, 0x16,
			(byte) 0x00, (byte) 0xa1, 0x01, 0x00, 0x01, 0x1a, 0x00, 0x00, 0x00,
	};

	// channel mask is written at offsets 12 and 38
	static final byte START_VIDEO[] = new byte[] { 0x00, 0x00, 0x00, 0x0a,
			(byte) 0x00, (byte) 0xa1, 0x04, 0x00, 0x15, 0x0e, 0x00, 0x00,
			0x00, 0x02, 0x00, 0x00,
			0x00, 0x08, 0x00, (byte) 0xa1, (byte) 0x3e, 0x00, 0x16,
			0x0c, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x10, (byte) 0x00, (byte) 0xa1, (byte) 0x87, 0x00, 0x17, 0x14,
			0x00, 0x00, 0x00, 0x02, 0x06, 0x00, 0x01, 0x00, 0x00, 0x03, };

	/**
	 * Connection reused across getBitmap calls; null means the next call must connect, log in and
	 * start video again.
	 */
	Socket socket = null;

	public CameraClintonCeDvr1600(CameraProviderInterface CPI,
			String strUrlRoot, String strUserName, String strPassword) {
		super(CPI, strUrlRoot, strUserName, strPassword);
	}

	/**
	 * Reads one framed packet: a 4-byte big-endian length that counts the 4-byte type field, then
	 * the type, then the payload into weAreReusingThis from index 0. It returns the payload byte
	 * count, or one of three errors. -2 means the length was short or below 4; -3 means the type
	 * was short or differs from iExpectedPacketType (a negative value accepts any type); -9 means
	 * the payload will not fit. The type goes out through pPacketType. Example: a length of 100
	 * gives 96 payload bytes, or 64 for a video packet once its prefix is skipped.
	 */
	int getDataPacket(InputStream inputStream, byte weAreReusingThis[],
			int iOffset, int iExpectedPacketType, Ptr<Integer> pPacketType)
			throws IOException {
		byte headerAddon[] = ResourceUtils.getReadBuf();

		int iRet = -1;
		if (ResourceUtils.readIntoBuffer(inputStream, headerAddon, 0, 4) < 4) {
			iRet = -2;
		} else {
			iRet = ByteUtils.convert4BytesBigEndianToInt(headerAddon, 0);
			if (iRet < 4) {
				iRet = -2;
			} else {
				if (ResourceUtils.readIntoBuffer(inputStream, headerAddon, 0, 4) < 4) {
					iRet = -3;
				} else {
					int i = ByteUtils
							.convert4BytesBigEndianToInt(headerAddon, 0);

					if (iExpectedPacketType >= 0 && i != iExpectedPacketType) {
						iRet = -3;
					} else {
						iRet -= 4;

						if (pPacketType != null)
							pPacketType.set(i);

						int iPrefix = 0;

						// video packets carry a 32 byte prefix before the frame data
						if (i == 0x00a12900) {
							iPrefix = 32;
						}

						if (iPrefix > 0) {
							// Subtracts the bytes actually skipped, so the read below still ends
							// at the packet boundary.
							iRet -= ResourceUtils.skipBytes(inputStream,
									iPrefix);
						}

						if (iOffset + iRet > weAreReusingThis.length) {
							iRet = -9;
						} else
							iRet = ResourceUtils.readIntoBuffer(inputStream,
									weAreReusingThis, 0, iRet);
					}
				}
			}

		}

		return iRet;
	}

	@Override
	public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight,
			boolean bForeground) {

			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// Null means access to this host was not granted, so no frame is attempted; otherwise
			// the outer finally must release it.
			Thread thread = hostInfo.startSynchronizedAccess();
			if (thread == null) {
				return null;
			} else {
				try {

					Bitmap ret = null;

					synchronized (hostInfo) {

						try {

							// No open socket: connect, log in and start video before any frames
							// are read.
							if (socket == null) {
								if (!isCodecInited()) {
									setCodec(0, 0);
								}

								socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

								InputStream inputStream = socket
										.getInputStream();
								OutputStream outputStream = socket
										.getOutputStream();

								byte data[] = ResourceUtils.getReadBuf();

								// The read buffer is shared, so leftovers from earlier use are
								// cleared before the header and credentials are written into it.
								Arrays.fill(data, 0, 64, (byte) 0);

								System.arraycopy(LOGIN_PREFIX, 0, data, 0,
										LOGIN_PREFIX.length);

								byte usern[] = getUsername().getBytes();
								System.arraycopy(usern, 0, data, 15,
										usern.length);

								// Bytes 13 and 14 hold the username and password lengths, and the
								// credentials follow from byte 15.
								data[13] = (byte) usern.length;

								byte pw[] = getPassword().getBytes();

								System.arraycopy(pw, 0, data,
										15 + usern.length, pw.length);

								data[14] = (byte) pw.length;

								// length
								data[3] = (byte) (11 + pw.length + usern.length);

								outputStream.write(data, 0, data[3] + 4);

								if (getDataPacket(inputStream, data, 0,
										0x00a10200, null) < 0) {
									return null;
								} else {

									// A zero little-endian int at offset 18 of the login reply is
									// recorded as status 401, and the call fails.
									int i = ByteUtils
											.convert4BytesLittleEndianToInt(
													data, 18);
									if (i == 0) {
										WebCamUtils.getLastUrlResponse().set(
												null, 401, -1, null);
										return null;
									} else {

										// The camera instance is a 1-based channel (default 1)
										// turned into a one-bit mask. Instance 3 gives 1 << 2 = 4,
										// written as two little-endian bytes at both offsets.
										i = StringUtils.toint(
												m_strCamInstance, 1) - 1;

										// send a video start message
										System.arraycopy(START_VIDEO, 0, data,
												0, START_VIDEO.length);
										i = 1 << i;
										ByteUtils.writeIntTo2BytesLittleEndian(
												i, data, 12);
										ByteUtils.writeIntTo2BytesLittleEndian(
												i, data, 38);

										outputStream.write(data, 0,
												START_VIDEO.length);

										// One reply of any type must follow the start message, or
										// the attempt fails and the finally disconnects.
										if (getDataPacket(inputStream, data, 0,
												-1, null) < 0) {
											return null;
										}
									}
								}
							}

							if (socket != null) {
								InputStream inputStream = socket.getInputStream();

								// max packet size that I have seen so far
								ByteBuffer byteBuffer = getVideoByteBuffer(PACKET_SIZE);
								byte[] weAreReusingThis = byteBuffer.array();

								int iFrameSize;
								// Reads at most 20 packets and discards those that are not video.
								// It stops at the first decoded frame, on a read error, or when
								// the thread is cancelled.
								for (int i = 0; i < 20 && !WebCamUtils.isThreadCancelled(); i++) {
									Ptr<Integer> pPacketType = new Ptr<Integer>();

									iFrameSize = getDataPacket(inputStream, weAreReusingThis, 0, -1, pPacketType);
									if (iFrameSize < 0) {
										break;
									} else {
										if (pPacketType.get() == 0x00a12900) {
											ret = decodeVideoFrame(byteBuffer, 0, iFrameSize, iDesiredWidth, iDesiredHeight);

											if (ret != null) {
												break;
											}
										}
									}

								}
							}

						} catch (OutOfMemoryError e) {
							// corrupt, reset
							LastBitmapCache.clearCache();
							System.gc();
							Log.e(TAG, "OutOfMemoryError", e);
						} catch (Exception e) {
							Log.d(TAG, "failed to get frame", e);
						} finally {
							// keep the connection only when a foreground request got a frame
							if (ret == null || !bForeground) {
								disconnect();
							}
						}
					}

					return ret;
				} finally {
					// be sure to reset the values
					hostInfo.endSynchronizedAccessViaUrlRoot();
				}

			}
	}

	/**
	 * Closes the socket and clears it, so the next getBitmap reconnects and logs in again.
	 */
	void disconnect() {
		CloseUtils.close(socket);

		socket = null;
	}

	/**
	 * Drops any connection kept after a foreground frame, so it is not left open once focus is
	 * gone.
	 */
	@Override
	public void lostFocus() {
		disconnect();

		super.lostFocus();
	}

	/**
	 * Registers the driver with default port 7000 on a custom-port protocol; getComment renders as
	 * "The default SMS Port is 7000."
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel() {
			return "SMS Port";
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		public String getComment() {
			return String.format("The default %1$s is %2$d.", getPortLabel(),
					getDefaultPort());
		}
	}

	/**
	 * Probes the fixed port 7000, not any port given in the URL.
	 */
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo pTcpPortProbeInfo) {
		return canConnectPort(pTcpPortProbeInfo, DEFAULT_PORT, false, false, true);
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return true;
	}

}
