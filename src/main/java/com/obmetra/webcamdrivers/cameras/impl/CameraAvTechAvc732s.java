/*
 * Fetches single JPEG frames from the camera over a raw binary TCP protocol. getBitmap first logs
 * in with getSessionId on a short-lived socket to get a session key. When the requested channel
 * differs from the last one, it calls setChannel on another short-lived socket. It then opens a
 * persistent data socket, sends a stream request carrying the key and reads frames from it with
 * getVideoPacket. The data socket, session key and last channel live in the HostInfo shared by
 * instances with the same root URL and class, and this code touches them only while synchronized
 * on that HostInfo.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraAvTechAvc732s extends CameraInterface.Stub {
	public static final String CAMERA_AVTECH_AVC732S = "AVTECH AVC732S";
	static final int CAPABILITIES = 17;
	static final byte[] DATA_PACKET_PREFIX = {0x72, 0x6f, 0x6d, 0x61, 0x69, 0x6e, 0x6b, 0x65, 0x76, 0x69, 0x6e, 0x00};
	static final byte[] DATA_SET_CHANNEL_PART = {0x5, -1, -64, 0x00, 0x34, 0x7f, 0x01, 0x23};

	public CameraAvTechAvc732s(CameraProviderInterface provider, String strIp, String strUsername, String strPassword) {
		super(provider, strIp, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	String getSessionId() throws IOException {
		Socket sTmp = null;
		try {
			sTmp = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream is = sTmp.getInputStream();
			OutputStream os = sTmp.getOutputStream();
			byte[] bytes = ResourceUtils.getReadBuf();
			// Fields not written below must be zero in the sent packet, whatever the buffer held
			// before.
			Arrays.fill(bytes, 0, 108, (byte)0);
			System.arraycopy(DATA_PACKET_PREFIX, 0, bytes, 0, DATA_PACKET_PREFIX.length);
			System.arraycopy(DATA_PACKET_PREFIX, 0, bytes, 96, DATA_PACKET_PREFIX.length);
			String strCmd = String.format("1.0.0.1;%1$s;%2$s;1;1;2", getUsername(), getPassword());
			byte[] cmd = strCmd.getBytes();
			// The command text ends before the second prefix copy at 96 only while it is at most
			// 64 bytes long.
			System.arraycopy(cmd, 0, bytes, 0x20, cmd.length);
			os.write(bytes, 0, 108);
			int nResponse = ResourceUtils.readIntoBuffer(is, bytes, 0, 14);
			if (nResponse < 14 || bytes[0] != 'A' || bytes[1] != 'V')
				return null;
			nResponse = ResourceUtils.readIntoBuffer(is, bytes, 0, bytes[12] + 1);
			String strResponse = new String(bytes, 0, nResponse);
			String strSessionId = StringUtils.getValueBetween(strResponse, "AVTECH", ";");
			return strSessionId;
		} finally {
			CloseUtils.close(sTmp);
		}
	}

	/**
	 * Uses the same packet layout, with byte 12 set to 11, "AVTECH" plus the session key at 0x10
	 * and the channel command at 0x20. Returns true only when at least 15 reply bytes arrive and
	 * they start with "AV".
	 */
	boolean setChannel(String strSessionKey, String strChannel) throws IOException {
		Socket sTmp = null;
		try {
			sTmp = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream is = sTmp.getInputStream();
			OutputStream os = sTmp.getOutputStream();
			byte[] bytes = ResourceUtils.getReadBuf();
			Arrays.fill(bytes, 0, 108, (byte)0);
			System.arraycopy(DATA_PACKET_PREFIX, 0, bytes, 0, DATA_PACKET_PREFIX.length);
			System.arraycopy(DATA_PACKET_PREFIX, 0, bytes, 96, DATA_PACKET_PREFIX.length);
			bytes[12] = 11;
			String strCmd = "AVTECH" + strSessionKey;
			byte[] cmd = strCmd.getBytes();
			System.arraycopy(cmd, 0, bytes, 0x10, cmd.length);
			System.arraycopy(DATA_SET_CHANNEL_PART, 0, bytes, 0x20, DATA_SET_CHANNEL_PART.length);
			// Replaces byte 4 of the copied channel command with the single channel character;
			// getBitmap always passes a one-character string.
			bytes[0x24] = (byte)strChannel.charAt(0);
			os.write(bytes, 0, 108);
			int nResponse = ResourceUtils.readIntoBuffer(is, bytes, 0, 15);
			if (nResponse < 15 || bytes[0] != 'A')
				return false;
			if (bytes[1] != 'V')
				return false;
			return true;
		} finally {
			CloseUtils.close(sTmp);
		}
	}

	/**
	 * Reads a 32-byte header that must start with "****", then reads the payload whose length is
	 * the 2-byte little-endian value at offset 4 into jpegArray from index 0. A bad header returns
	 * -1. A length larger than jpegArray returns -9 without reading the payload; with the
	 * 51200-byte buffer, that covers lengths 51201 to 65535.
	 */
	int getVideoPacket(InputStream is, byte[] jpegArray) throws IOException {
		byte[] bytes = ResourceUtils.getReadBuf();
		int nResponse = ResourceUtils.readIntoBuffer(is, bytes, 0, 32);
		if (nResponse < 32 || bytes[0] != '*' || bytes[1] != '*' || bytes[2] != '*' || bytes[3] != '*')
			return -1;	
		final int n = ByteUtils.convert2BytesLittleEndianToInt(bytes, 4);
		if (n > jpegArray.length)
			return -9;
		nResponse = ResourceUtils.readIntoBuffer(is, jpegArray, 0, n);
		return nResponse;
	}

	@Override
	public Bitmap getBitmap(int bitmapWidth, int bitmapHeight, boolean bForeground) {
		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		Thread threadSynchronizedAccess = hostInfo.startSynchronizedAccess();
		if (threadSynchronizedAccess == null)
			return null;
		Bitmap bmp = null;
		try {
			synchronized (hostInfo) {
				boolean bRestartStream = false;
				try {
					// A missing data socket, either on the first call or after a disconnect, means
					// a new login and skipped startup frames.
					bRestartStream = hostInfo._sData == null;
					if (hostInfo._sData == null) {
						final String strSessionId = getSessionId();
						if (strSessionId == null)
							return null;
						hostInfo._strSessionKey = strSessionId;
					}

					// Maps the instance number to one character: 3 gives '3', 10 gives 'A' and 11
					// gives 'B'.
					int nChannel = StringUtils.toint(m_strCamInstance, 1);
					String strChannel = null;
					if (nChannel < 10)
						strChannel = String.format("%c", '0' + nChannel);
					else
						strChannel = String.format("%c", 'A' + nChannel - 10);
					// The remembered channel is per host, so cameras on the same device that ask
					// for different channels switch channels, and restart skipping, on every
					// alternate call.
					if (hostInfo._strLastChannel == null || !hostInfo._strLastChannel.equals(strChannel)) {
						bRestartStream = true;
						setChannel(hostInfo._strSessionKey, strChannel);
						hostInfo._strLastChannel = strChannel;
					}
					// Sends the stream request (byte 12 set to 1, "AVTECH" plus the key at 0x10)
					// once; the socket stays open in hostInfo across calls.
					if (hostInfo._sData == null) {
						bRestartStream = true;
						hostInfo._sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						OutputStream os = hostInfo._sData.getOutputStream();
						byte[] bytes = ResourceUtils.getReadBuf();
						Arrays.fill(bytes, 0, 108, (byte)0);
						System.arraycopy(DATA_PACKET_PREFIX, 0, bytes, 0, DATA_PACKET_PREFIX.length);
						System.arraycopy(DATA_PACKET_PREFIX, 0, bytes, 96, DATA_PACKET_PREFIX.length);
						bytes[12] = 1;
						String strCmd = "AVTECH" + hostInfo._strSessionKey;
						byte[] cmd = strCmd.getBytes();
						System.arraycopy(cmd, 0, bytes, 0x10, cmd.length);
						os.write(bytes, 0, 108);
					}

					if (hostInfo._sData != null) {
						InputStream is = hostInfo._sData.getInputStream();

						final int nJpegMaxSize = 50 * 1024;
						byte[] jpegArray = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(nJpegMaxSize).array();

						// after a (re)connect or channel switch, skip at least 3 packets and 2.5 seconds of stream
						if (bRestartStream) {
							int nChannelPacketCount = 0;
							final long ms = System.currentTimeMillis();
							// Stops only after at least 3 packets and 2500 ms, or on cancellation.
							// For example, if 3 packets arrive within 400 ms, reading continues
							// until 2.5 s have passed; a bad packet returns null.
							for (; ; ) {
								int nResponse = getVideoPacket(is, jpegArray);
								if (nResponse < 0)
									return null;
								++nChannelPacketCount;
								if (nChannelPacketCount >= 3) {
									final long msCur = System.currentTimeMillis();
									if (msCur - ms >= 2500)
										break;
								}
								if (WebCamUtils.isThreadCancelled())
									break;
							}
						}

						int nResponse = getVideoPacket(is, jpegArray);
						if (nResponse < 0)
							return null;

						// Decodes from the start of jpegArray, with a scale-down that depends on
						// whether the view is in the foreground.
						bmp = WebCamUtils.decodeBitmapFromBuf(jpegArray, getScaleState().getScaleDown(bForeground));
					}
				} catch (OutOfMemoryError e) {
					// Frees cached bitmaps before collecting, so a later decode has memory to work
					// with.
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", e);
					return null;
				} catch (Exception e) {
					Log.d(TAG, "failed to get frame", e);
					return null;
				} finally {
					// Runs on every exit, including the early returns. Any failure drops the
					// shared connection so the next call logs in again, unless the thread was
					// cancelled.
					if (bmp == null)
						if (!WebCamUtils.isThreadCancelled())
							disconnect();
				}
			}
		} finally {
			// Releases the access taken from startSynchronizedAccess on every exit path, including
			// the early returns.
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
		return bmp;
	}

	void disconnect() {
		// Closes the state shared by all instances for this root URL and class, under the same
		// lock getBitmap uses.
		final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hostInfo) {
			hostInfo.close();
		}
	}

	@Override
	public void logout() {
		// Closes the shared connection before the base logout runs.
		disconnect();
		super.logout();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
		return canConnectPort(tcpPortProbeInfo, getProvider().getDefaultPort(), false, false, true);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String makeIn, String modelIn) {
			super(makeIn, modelIn, CAPABILITIES);
		}
	}
}
