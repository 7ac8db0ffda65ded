/*
 * Driver for a camera that serves H.264 as a stream of framed blocks from a CGI URL, with pan,
 * zoom, preset and home handled by PtzConfig.cgi requests. getBitmap reads blocks through
 * readMjpegBlock and writes payloads, from the SPS block through the IDR block and its
 * continuation blocks, into a temporary raw file. The native library converts that file to a BMP,
 * which BitmapFactory decodes. readMjpegBlock reports the payload length through the
 * _readMjpegBlockLength field, which getBitmap reads right after each call, so calls on one
 * instance must not interleave. Each control method sends one request and counts it a success when
 * text comes back.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraSudH246 extends CameraInterface.Stub {
	public static final String CAMERA_SUD_H246 = "SUD-H246 Camera";
	static final String URL_PATH_H264 = "/cgi-bin/video_post.cgi";

	static final int CAPABILITIES = 271;

	/**
	 * Registers a make and model with the fixed CAPABILITIES value.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

	}

	static final String TAG = "CameraSudH246";

	public CameraSudH246(CameraProviderInterface cpi, String urlRoot, String username, String password) {
		super(cpi, urlRoot, username, password);
	}


	@SuppressWarnings({ "resource" })
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap ret = null;
		String tmpRawH264 = null;
		OutputStream fOut = null;
		WebCamUtils.CreateSocketResponse sock = null;
		try {
			sock = WebCamUtils.createSocketResponse(m_strUrlRoot + URL_PATH_H264,
					getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null,
					true);

			if (sock.getStatusCode() == 200) {
				InputStream in = sock.getInputStream();

				// The borrowed base name gets ".raw" for the H.264 data and ".bmp" for the
				// converted image. It is handed back in finally.
				tmpRawH264 = H264Utils.borrowTempCacheBitmapFilename();
				String tmpRaw = tmpRawH264 + ".raw";

				fOut = new FileOutputStream(tmpRaw);

				byte[] buf = null;
				// At most 20 blocks are examined for the start block; after that the method gives
				// up with null.
				int iLoop = 20;
				// skip blocks until the SPS NAL unit
				while (true) {
					buf = readMjpegBlock(in);
					if (buf == null || buf.length <= 5)
						return (null);

					if (buf[5] == 103)
						break;

					iLoop--;
					if (iLoop == 0)
						return (null);
				}
				// Writing from offset 1 drops each block's first payload byte. A payload starting
				// 00 00 00 00 01 is written as 00 00 00 01, and buf[5] is the byte right after it.
				// A 30-byte block writes 29 bytes.
				fOut.write(buf, 1, _readMjpegBlockLength - 1);

				// write up to and including the IDR NAL unit
				do {
					buf = readMjpegBlock(in);
					if (buf == null || buf.length <= 5)
						return (null);
					fOut.write(buf, 1, _readMjpegBlockLength - 1);
				} while (buf[5] != 101);

				// Blocks after the IDR block are appended until one begins 00 00 00 00 01. That
				// block is not written.
				while (true) {
					buf = readMjpegBlock(in);
					// Only bytes 0 to 4 are inspected here, so five bytes are enough.
					if (buf == null || buf.length <= 4)
						return (null);
					if (buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 0 && buf[4] == 1)
						break;

					fOut.write(buf, 1, _readMjpegBlockLength - 1);
				}

				fOut.write(H264Utils.NAL_END);

				ResourceUtils.resetBaBuf();

				// The file and socket are closed before conversion so the native call reads a
				// complete file. Nulling them stops finally from closing them again.
				CloseUtils.close(fOut);
				fOut = null;

				WebCamUtils.close(sock);
				sock = null;

				String tmpJpg = tmpRawH264 + ".bmp";

				File f = new File(tmpJpg);
				// Removes any earlier output so the exists() check reflects only this conversion.
				f.delete();

				BitmapFactory.Options opts = WebCamUtils
						.getScaleDownOptions(getScaleState().getScaleDown(bForeground));
				// Conversion, decode and the 250 ms sleep all run while holding the WebCamUtils
				// class lock, so other code locking that class waits through them.
				synchronized (WebCamUtils.class) {

					if (NativeLib.getNativeLib().extractRawH264StillToBmp(tmpRaw, tmpJpg, 0) == 0) {
						if (f.exists()) {
							ret = BitmapFactory.decodeFile(tmpJpg, opts);
							if (WebCamUtils.isThreadCancelled() == false)
								Thread.sleep(250);
						}
					}
				}
			}
		} catch (OutOfMemoryError oom) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", oom);
		} catch (Exception e) {
			Log.d(TAG, "failed to get sud image", e);
		} finally {
			WebCamUtils.close(sock);
			CloseUtils.close(fOut);

			// The name is returned only if it was borrowed.
			if (tmpRawH264 != null)
				H264Utils.returnTempCacheBitmapFilename(tmpRawH264);
		}
		return (ret);
	}

	int _readMjpegBlockLength;

	byte[] readMjpegBlock(InputStream in) throws Exception {
		// Reset first so a null return leaves the length at 0.
		_readMjpegBlockLength = 0;
		ByteArrayOutputStream baBuf = ResourceUtils.getBaBuf();
		byte[] buf = ResourceUtils.getReadBuf();

		if (ResourceUtils.readIntoBuffer(in, buf, 0, 8) < 0)
			return (null);

		// A block header is 8 bytes starting with 'L' and ending with a space. Anything else
		// rejects the block.
		if (buf[0] != (byte) 'L' || buf[7] != (byte) (' ')) {
			return (null);
		}

		int iLength = 0;
		// Reads a decimal length; the first non-digit byte ends it and is consumed. For "123"
		// followed by a non-digit, the value goes 1, 12, 123. Bytes above 127 become negative
		// after the byte cast and also end the number.
		while (true) {
			int v = in.read();
			if (v < 0)
				break;
			v = (byte) v;
			if (v < (byte) '0' || v > (byte) '9') {
				break;
			}
			// Rejects any digit that could push iLength*10+9 past Integer.MAX_VALUE.
			if (iLength > (Integer.MAX_VALUE - 9) / 10)
				return (null);
			iLength = (iLength * 10) + ((byte) v - (byte) '0');
		}

		if (iLength == 0)
			return (null);

		// Skips three more bytes after the length terminator.
		ResourceUtils.readIntoBuffer(in, buf, 0, 3);

		_readMjpegBlockLength = iLength;

		// The payload is read in chunks of at most buf.length. An interrupted thread stops early
		// and returns the bytes read so far.
		while (true) {
			if (iLength <= 0)
				break;

			if (Thread.currentThread().isInterrupted()) {
				break;
			}

			int toRead = iLength;
			if (toRead > buf.length)
				toRead = buf.length;

			int iBytesRead;
			{
				iBytesRead = ResourceUtils.readIntoBuffer(in, buf, 0, toRead);
				if (iBytesRead < 0)
					return (null);
			}

			baBuf.write(buf, 0, iBytesRead);
			iLength -= iBytesRead;
		}

		return (baBuf.toByteArray());
	}

	int MAX_BYTES_BEFORE_NAL_START = 10000;

	@Override
	public boolean gotoHomePosition() {
		boolean ret = (WebCamUtils.loadWebCamTextManual(m_strUrlRoot
				+ "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Reset", getUsername(),
				getPassword(), 15000) != null);
		return (ret);
	}

	@Override
	public boolean gotoPreset(int iPreset) {
		boolean ret = (WebCamUtils.loadWebCamTextManual(m_strUrlRoot
				+ "/cgi-bin/PtzConfig.cgi?Action=Set&Move=PresetCall&PresetNo=" + iPreset,
				getUsername(), getPassword(), 15000) != null);
		return (ret);
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection) {
		// Directions other than the four listed send no request and return false.
		String strCmd = null;

		switch (panDirection) {
			case Left:
				strCmd = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Left&Speed=5";
				break;
			case Right:
				strCmd = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Right&Speed=5";
				break;
			case Up:
				strCmd = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Up&Speed=5";
				break;
			case Down:
				strCmd = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Down&Speed=5";
				break;
			default:
				break;
		}

		boolean ret = false;

		if (strCmd != null) {
			boolean bSuccess = true;
			// downCmdStart and downCmdEnd bracket the request, and downCmdEnd is told whether it
			// succeeded.
			downCmdStart();
			if (WebCamUtils.loadWebCamTextManual(strCmd, getUsername(), getPassword(),
					15000) == null) {
				bSuccess = false;
			}
			downCmdEnd(bSuccess);
			ret = bSuccess;
		}

		return (ret);
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection) {
		// The same Stop command is sent whatever the direction.
		upCmdStart(200);
		boolean ret = (WebCamUtils.loadWebCamTextManual(m_strUrlRoot
				+ "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Stop", getUsername(), getPassword(),
				15000) != null);
		return (ret);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM eZoomDirection) {
		String strCmd = null;

		switch (eZoomDirection) {
			case IN:
				strCmd = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=ZoomTele&Speed=3";
				break;
			case OUT:
				strCmd = m_strUrlRoot + "/cgi-bin/PtzConfig.cgi?Action=Set&Move=ZoomWide&Speed=3";
				break;
			default:
				break;
		}

		boolean ret = false;
		if (strCmd != null) {
			if (WebCamUtils.loadWebCamTextManual(strCmd, getUsername(), getPassword(),
					15000) != null)
				ret = true;
		}

		return (ret);
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM eZoomDirection) {
		// Zoom release sends the same Stop command used to end panning.
		boolean ret = (WebCamUtils.loadWebCamTextManual(m_strUrlRoot
				+ "/cgi-bin/PtzConfig.cgi?Action=Set&Move=Stop", getUsername(), getPassword(),
				15000) != null);
		return (ret);
	}

	@Override
	public boolean needsPossibleDeinterlace() {
		return (true);
	}
}
