/*
 * Fetches one still frame from a DVR channel over a raw TCP protocol and decodes it to a Bitmap.
 * getBitmap connects to the data port, sends a 64-byte login packet, and checks the 4-byte reply.
 * On success it copies an H.264 still fragment from the socket into a borrowed temp ".raw" file. A
 * native call then converts that file to ".bmp", which BitmapFactory decodes. setCamInstance must
 * run first so the packet's channel bitmask is set, and the nested provider tells the rest of the
 * app about the control port and the single "Data" port override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.ChecksumUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraSumasSmDv16Gn11 extends CameraInterface.Stub {
	static final String TAG = CameraSumasSmDv16Gn11.class.getSimpleName();

	public static final String CAMERA_ACTIVE_VISION_SX360_2 = "Active Vision SX-360(2)";
	public static final String CAMERA_SUMAS_SM_DV16GN11 = "Sumas SM-DV16GN11";

	static final int CAPABILITIES = 17;

	static final int DEFAULT_PORT = 3357;
	static final byte LOGIN_PREFIX[] = { 0x03, (byte) 0xCF, (byte) 0xFA,
			(byte) 0xDB // login
	};

	public CameraSumasSmDv16Gn11(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);

		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Zero-based channel index taken from the cam instance string; an empty or unparsable instance
	 * falls back to 1 and so becomes 0.
	 */
	int m_iCamInstance;

	@Override
	public void setCamInstance(String camInstance) {
		super.setCamInstance(camInstance);

		m_iCamInstance = StringUtils.toint(camInstance, 1) - 1;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Socket socket = null;
		FileOutputStream fos = null;
		Bitmap ret = null;
		String tmpName = null;

		try {
			Ptr<String> host = new Ptr<String>();
			Ptr<Integer> port = new Ptr<Integer>();
			Ptr<Boolean> secure = new Ptr<Boolean>();

			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot,
					getProvider().getDefaultPort(), host, port, secure);

			// data port defaults to one below the ctrl port
			port.set(port.get() - 1);

			// A "Data" port override, when present, replaces the derived value; otherwise the
			// control port minus one is kept, e.g. 3357 becomes 3356.
			port.set(WebCamUtils.getRealPort(StringUtils.toint(
					getPortOverrides().get(
							getProvider().getPortOverrideName(0)), port.get()),
					secure));

			socket = WebCamUtils.createSocketAndConnect(host.get(), port.get(),
					secure.get(), WebCamUtils.CONN_TIMEOUT,
					WebCamUtils.READ_TIMEOUT);

			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();

			byte buf[] = ResourceUtils.getReadBuf();
			int len;

			// The login packet is 64 bytes: a prefix, a channel bitmask in bytes 10 and 11, the
			// password from offset 36, and a CRC32 over bytes 0..59 in bytes 60..63. Zeroing first
			// keeps stale data from an earlier read out of the unused bytes.
			Arrays.fill(buf, 0, 64, (byte) 0);
			System.arraycopy(LOGIN_PREFIX, 0, buf, 0, LOGIN_PREFIX.length);
			// Channels 0..7 set one bit in byte 11 and channels 8 and up set one bit in byte 10.
			// For example, instance "3" gives index 2 and byte 11 = 0x04, while instance "10"
			// gives index 9 and byte 10 = 0x02.
			buf[10] = (m_iCamInstance >= 8 ? (byte) (1 << (m_iCamInstance - 8))
					: 0);
			buf[11] = (m_iCamInstance < 8 ? (byte) (1 << m_iCamInstance) : 0);
			buf[19] = 3;

			byte passBuf[] = getPassword().getBytes();

			System.arraycopy(passBuf, 0, buf, 36, passBuf.length);

			long crc = ChecksumUtils.calculateCrc32(buf, 0, 60);

			// The checksum is stored least significant byte first.
			buf[60] = (byte) ((crc >> 0) & 0xFF);
			buf[61] = (byte) ((crc >> 8) & 0xFF);
			buf[62] = (byte) ((crc >> 16) & 0xFF);
			buf[63] = (byte) ((crc >> 24) & 0xFF);

			os.write(buf, 0, 64);

			len = ResourceUtils.readIntoBuffer(is, buf, 0, 4);

			// The reply must be at least 4 bytes long with 0x01 in its third byte; anything else
			// leaves ret null.
			if (len >= 4 && buf[2] == 0x01) {
				tmpName = H264Utils.borrowTempCacheBitmapFilename();
				String fn = tmpName + ".raw";

				fos = new FileOutputStream(fn);

				// An early return here still runs the finally block, which closes the socket and
				// file and gives back the temp name.
				if (H264Utils.readAndWriteH264StillFragment(is, fos, 40000, 0) == false)
					return (null);

				CloseUtils.close(fos);
				fos = null;

				CloseUtils.close(socket);
				socket = null;

				String bmpFn = tmpName + ".bmp";
				File f = new File(bmpFn);

				// Any earlier .bmp is removed so that the exists check below only succeeds for
				// output written by this conversion.
				f.delete();

				BitmapFactory.Options opts = WebCamUtils
						.getScaleDownOptions(getScaleState().getScaleDown(
								bForeground));

				// Locking on WebCamUtils.class runs the native conversion and decode one at a time
				// across every caller that uses the same lock.
				synchronized (WebCamUtils.class) {
					int ret1;

					ret1 = NativeLib.getNativeLib().extractRawH264StillToBmp(
							fn, bmpFn, 0);

					if (ret1 == 0 && f.exists())
						ret = BitmapFactory.decodeFile(bmpFn, opts);
				}
			}
		} catch (OutOfMemoryError e) {
			// On memory exhaustion the shared bitmap cache is dropped before logging, and null is
			// returned.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
			/* fallthru */
		} catch (Exception e) {
			Log.d(TAG, "failed to get h264 dvr image", e);
		} finally {
			CloseUtils.close(socket);
			CloseUtils.close(fos);

			if (tmpName != null)
				H264Utils.returnTempCacheBitmapFilename(tmpName);
		}

		return (ret);
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo info) {
		return (canConnectPort(info, DEFAULT_PORT, false, false, true));
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort() {
			return (DEFAULT_PORT);
		}

		@Override
		public String getPortLabel() {
			return ("Ctrl Port");
		}

		@Override
		public String getComment() {
			return ("Default CtrlPort is 3357");
		}

		@Override
		public int getPortOverrideCount() {
			return (1);
		}

		/**
		 * Only one override exists, so the index is ignored.
		 */
		@Override
		public String getPortOverrideName(int index) {
			return ("Data");
		}
	}
}
