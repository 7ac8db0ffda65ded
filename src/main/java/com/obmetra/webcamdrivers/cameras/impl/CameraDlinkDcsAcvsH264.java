/*
 * Reads frames from the camera's ACVS-H264 HTTP stream over one socket kept open across getBitmap
 * calls. The first call opens the socket and checks the status and Content-Type. Each later call
 * reads framed packets through getPacket until one decodes: H.264 through the inherited decoder,
 * or an embedded JPEG. Any failure, an empty result or an interrupt calls lostFocus, which closes
 * the socket, so the next getBitmap reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraDlinkDcsAcvsH264 extends CameraDlinkDcs2121Series {
	public static final String CAMERA_DLINK_DCS_8000_V1 = "DLink DCS-8000LH v1";
	public static final String CAMERA_TRENDNET_DCS745 = "TRENDnet TV-IP745";

	static public class CameraProvider extends CameraProviderInterface.ClassStub {		
		public CameraProvider(String make, String makeModel) {
			super(make, makeModel, CAPABILITIES);
		}

		@Override
		public boolean isDvr() {
			return false;
		}
		
		@Override
		public String getComment() {
			return "Enter stream number in Ch.# field.";
		}
	}

	static final int CAPABILITIES = 37663;

	static final String URL_PATH_H264 = "/video/ACVS-H264.cgi?profileid=%1$d";
	
	/**
	 * Open stream shared between getBitmap and lostFocus; null means the next getBitmap call must
	 * connect.
	 */
	WebCamUtils.CreateSocketResponse _s;
	byte[] endMarker;

	public CameraDlinkDcsAcvsH264(CameraProviderInterface cameraProvider, String urlRoot, String login, String password) {
		super(cameraProvider, urlRoot, login, password);
	}

	// reads the 8-byte header (00 00 01 <type>, length) and the packet payload into buf; returns payload size or a negative error code
	int getPacket(InputStream is, byte[] buf, Ptr<Integer> pnPacketType) throws IOException {
		// The 8-byte header and any 20-byte extension go into this shared read buffer; only the
		// payload goes into buf.
		byte[] readBuf = ResourceUtils.getReadBuf();

		int nRead = ResourceUtils.readIntoBuffer(is, readBuf, 0, 8);
		// A short read or a header not starting with 00 00 01 returns -1.
		if (nRead < 8 || readBuf[0] != 0 || readBuf[1] != 0 || readBuf[2] != 1)
			return -1;

		// Read little-endian, so header bytes 00 00 01 F5 give 0xf5010000.
		int nPacketType = ByteUtils.convert4BytesLittleEndianToInt(readBuf, 0);
		if (pnPacketType != null) pnPacketType.set(nPacketType);

		int nLength1 = ByteUtils.convert4BytesLittleEndianToInt(readBuf, 4);

		int nToRead;
		switch (nPacketType) {
		case 0xf5010000:
		case 0xf6010000: {
			// Types f5 and f6 carry a 20-byte extension after the header; a short read returns -2.
			int nRead2 = ResourceUtils.readIntoBuffer(is, readBuf, 8, 20);
			if (nRead2 < 20)
				return -2;
			int nLength2 = ByteUtils.convert4BytesLittleEndianToInt(readBuf, 8);
			// For example, nLength1 = 40 and nLength2 = 1000 give 40 - 28 + 1000 = 1012 payload
			// bytes.
			nToRead = nLength1 - 8 - 20 + nLength2;
			break;
		}
		case 0xfe010000:
			// Type fe always has a fixed 96-byte payload; any other type returns -3.
			nToRead = 32 + 64;
			break;
		default:
			return -3;
		}

		// A payload larger than buf returns -9 without reading, and a truncated payload returns
		// -10.
		if (nToRead > buf.length)
			return -9;

		int nReadToEnd = ResourceUtils.readIntoBuffer(is, buf, 0, nToRead);
		if (nReadToEnd < nToRead)
			return -10;
		return nToRead;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bm = null;

		try {
			// Remembered for the whole call, so type-11 packets are skipped throughout the first
			// call after connecting.
			boolean bConnectionRefreshed = _s == null;			
			if (_s == null) {
	            // A blank Ch.# defaults to profile 2.
	            int cameraInstance = StringUtils.toint(m_strCamInstance, 2);

	            String strUrl = m_strUrlRoot + String.format(URL_PATH_H264, cameraInstance);
	            _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);

	            List<Header> responseHeadersMap = _s.getResponseHeadersMap();
	            int nStatus = _s.getStatusCode();

				// Get the response
				if (nStatus != 200)
					lostFocus();
				else {
					String strContentType = WebCamUtils.getHeaderValue(responseHeadersMap, "Content-Type");
					if (!StringUtils.startsWith(strContentType, "video/ACVS-H264"))
						lostFocus();
				}
			}
			WebCamUtils.CreateSocketResponse s = _s;
			if (s != null) {
				InputStream is = s.getInputStream();
				// buf is the backing array of the video ByteBuffer, so the decoder sees the bytes
				// getPacket writes into it.
				int nSize = 307200;
				ByteBuffer videoByteBuffer = getVideoByteBuffer(nSize);
				byte[] buf = videoByteBuffer.array();
				// Media data starts 12 bytes into each payload.
				int nAvcxPos = 12;
				Ptr<Integer> pnPacketType = new Ptr<Integer>();
				// Each packet counts as an attempt, including non-media packets and unknown media
				// types.
				int nMaxAttempts = 20;
				for (int nAttempt = 0; nAttempt < nMaxAttempts && !WebCamUtils.isThreadCancelled(); nAttempt++) {
					int nLength = 0;
					
					// Any negative error code from getPacket ends the loop.
					if ((nLength = getPacket(is, buf, pnPacketType)) < 0) break;

					if (pnPacketType.get() == 0xf5010000) {
						int nMediaType = ByteUtils.convert2BytesLittleEndianToInt(buf, 0);

						switch (nMediaType) {
						case 10:
						case 11: {
							if (!isCodecInited())
								setCodec(0, 0);

							// on a fresh connection skip type 11 packets
							if (bConnectionRefreshed && nMediaType == 11) {
								// Resetting the counter keeps skipped type-11 packets from using
								// up the 20 attempts while waiting for a type-10 packet.
								nAttempt = 0;
								break;
							}
								
							// For example, a 1012-byte payload passes 1000 bytes from offset 12 to
							// the decoder.
							bm = decodeVideoFrame(videoByteBuffer, nAvcxPos, nLength - nAvcxPos, width, height);
			
							break;
						}
						case 5: {
							int nScale = getScaleState().getScaleDown(bForeground);
							// Type 5 is decoded as a bitmap at the current foreground or
							// background scale.
							bm = WebCamUtils.decodeBitmapFromBuf(buf, nAvcxPos, nScale);
							
							break;
						}
						}
					}
					
					if (bm != null) break;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "get frame failed", e);
		}
		// Dropping the connection here makes the next call reconnect instead of reading a stream
		// left mid-packet.
		if (bm == null || Thread.currentThread().isInterrupted())
			lostFocus();

		return bm;
	}

	@Override
	public void lostFocus() {
		// Closes the socket before clearing it so the connection is not leaked, then lets the base
		// class do its own cleanup.
		WebCamUtils.close(_s);
		_s = null;
		
		super.lostFocus();
	}
}
