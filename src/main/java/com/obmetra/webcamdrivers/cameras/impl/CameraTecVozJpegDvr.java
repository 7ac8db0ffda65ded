/*
 * Fetches single JPEG frames from a DVR over a binary data port. getBitmap is serialized per host
 * through HostInfo. It reads the data port from the device's root page unless a DATA port override
 * is set, logs in with a fixed 42-byte packet and requests the channel's stream. It then reads
 * length-prefixed packets through getVideoPacket until one decodes. A decoded frame closes the
 * socket, so each call reconnects and logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraTecVozJpegDvr extends CameraInterface.Stub {

	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		/**
		 * Exposes one port override, named DATA, which getBitmap uses in place of the port read
		 * from the root page.
		 */
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int iIndex) {
			return "DATA";
		}
	}

	/**
	 * Built on the first connect and reused by later connections.
	 */
	String _strGetIFrame;
	public static final String CAMERA_TECVOZ_JPEG_DVR = "TECVOZ TEC-480/16H";

	public CameraTecVozJpegDvr(CameraProviderInterface cameraProvider,
							   String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Reads one packet: a 40-byte header whose first two bytes must match fixed values and whose
	 * bytes 32 to 39 hold the payload length as text, then the payload into bufVideo from offset
	 * 0. Returns -1 for a short or mismatched header, -9 when the length exceeds the buffer, and
	 * otherwise the count read.
	 */
	int getVideoPacket(InputStream in, byte[] bufVideo) throws IOException {

		byte buf[] = ResourceUtils.getReadBuf();

		int got = ResourceUtils.readIntoBuffer(in, buf, 0, 40);
		if (got < 40 || buf[0] != 68 || buf[1] != 71) {
			return -1;
		}
		int dataLeft = StringUtils.toint(new String(buf, 32, 8));
		if (dataLeft > bufVideo.length) {
			return -9;
		}

		got = ResourceUtils.readIntoBuffer(in, bufVideo, 0, dataLeft);

		return got;

	}

	Socket _sData;

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {

		Bitmap ret = null;

		// When startSynchronizedAccess returns null nothing is fetched; on every other path the
		// outer finally releases access.
		HostInfo hostInfo=HostInfo.getHostInfo(m_strUrlRoot,getClass());
		if (hostInfo.startSynchronizedAccess()==null) return null;
		try {

			synchronized (hostInfo) {
				try {
					if (_sData == null) {
						String res = WebCamUtils.loadWebCamTextManual(
								m_strUrlRoot, null, null,
								15000);

						// The data port is the text between GeneralPort" VALUE=" and the next
						// quote in the page, with -1 when it cannot be read.
						int portData = StringUtils.toint(
								StringUtils.getValueBetween(res,
										"GeneralPort\" VALUE=\"", "\""), -1);

						int portOverride = StringUtils.toint(
								getPortOverrides().get("DATA"), -1);
						if (portOverride > 0) {
							portData = portOverride;
						}

						if (portData < 0) {
							disconnect();
							return null;
						}

						_sData = WebCamUtils.createSocketAndConnect(
								WebCamUtils.changeToOptionalHttpAndPort(
										m_strUrlRoot, portData), portData,
								WebCamUtils.CONN_TIMEOUT,
								WebCamUtils.READ_TIMEOUT);

						InputStream in = _sData.getInputStream();
						OutputStream out = _sData.getOutputStream();

						byte buf[] = ResourceUtils.getReadBuf();
						// The login packet is 42 zeroed bytes holding two marker bytes, the
						// username from offset 2 and the password from offset 22.
						Arrays.fill(buf, 0, 42, (byte) 0);
						buf[0] = 70;
						buf[1] = 65;
						byte[] barUsername = getUsername().getBytes();
						System.arraycopy(barUsername, 0, buf, 2,
								barUsername.length);
						byte[] barPassword = getPassword().getBytes();
						System.arraycopy(barPassword, 0, buf, 22,
								barPassword.length);
						out.write(buf, 0, 42);

						// The 64-byte reply must start with the expected first byte and one of two
						// accepted second bytes; the second variant is followed by 2 extra bytes
						// that are skipped. Any other third byte is recorded as a 401 response and
						// fails the call.
						int got = ResourceUtils.readIntoBuffer(in, buf, 0, 64);

						if (got < 64 || buf[0] != 70
								|| (buf[1] != 65 && buf[1] != 90)) {
							disconnect();
							return null;
						}
						if (buf[1] == 90) {
							ResourceUtils.skipBytes(in, 2);
						}

						if (buf[2] != 79) {
							WebCamUtils.getLastUrlResponse().set(null,
									401, -1,
									null);
							disconnect();
							return null;
						}
						if (_strGetIFrame==null) {
						// The channel is zero-based and padded to two digits, so camera instance 3
						// gives "DG02SS".
						String strCamInstace = Integer.toString(StringUtils.toint(
								m_strCamInstance, 1) -1);
						if (strCamInstace.length() < 2) {
							strCamInstace = "0" + strCamInstace;
						}
						_strGetIFrame = "DG" + strCamInstace + "SS";
						}


						out.write(_strGetIFrame.getBytes());
					}

					int tries = 0;

					if (_sData != null) {
						InputStream in = _sData.getInputStream();
						OutputStream out = _sData.getOutputStream();

						ByteBuffer bufVideo = ByteBufferUtils
								.allocateDirectWithArrayAccessIfPossible(102400);

						// Reads up to 20 packets; a framing error stops the loop, and the first
						// packet that decodes ends it and closes the socket.
						while (tries++ < 20 && !WebCamUtils.isThreadCancelled()) {
							int cbData = getVideoPacket(in,
									bufVideo.array());
							if (cbData < 0) {
								break;
							}
			
							ret = WebCamUtils.decodeBitmapFromBuf(
									bufVideo.array(),
									getScaleState().getScaleDown(bForeground));
							if (ret != null) {
								disconnect();
								break;
							}
						}
					}
				} catch (OutOfMemoryError e) {
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", e);
				} catch (Exception e) {
					Log.d(TAG, "failed to get frame", e);
				} finally {
					// Background calls and failed calls also close the socket.
					if (ret == null || !bForeground) {
						disconnect();
					}
				}
			}
		} finally {
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
		return ret;

	}

	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	};

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	};
}
