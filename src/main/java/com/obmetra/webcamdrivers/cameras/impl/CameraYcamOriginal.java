/*
 * Fetches images from the camera in one of two ways: a single JPEG snapshot for background
 * requests, or a long-lived stream of framed packets for foreground requests. In the stream, each
 * packet has a 32-byte header giving its type and length. Video packets go to the inherited MPEG-4
 * decoder, and audio packets are pushed into the G.726 player made by createAudio. The stream
 * socket lives in the socketResponse field between foreground calls, so each call continues
 * reading where the previous one stopped. disconnect and lostFocus close it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraYcamOriginal extends CameraStubMpeg4 {
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(final String strCameraMake, final String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
		@Override
		public String getComment() {
			return "Set G.726 audio to 32kbps in camera settings.";
		}
	}
	public final static String CAMERA_YCAM_ORIGINAL = "Y-Cam Original";
	public final static String CAMERA_SHARX_ORIGINAL = "Sharx SCNC-2601";
	final static String URL_PATH_IMAGE = "/snapshot.jpg";
	final static String URL_PATH_VIDEO = "/stream.av";
	final static int PACKET_SIZE = 100 * 1024;
	final static int CAPABILITIES = 4097;
	
	public CameraYcamOriginal(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	/**
	 * Reads a 32-byte header, then the payload into buffer at offset. Bytes 0-1 hold the type,
	 * bytes 2-3 must be zero, and bytes 4-7 hold the little-endian payload size. Returns -2 on a
	 * short header or nonzero bytes 2-3, and -9 when the payload would overrun buffer. Otherwise
	 * it returns the count from readIntoBuffer. The type is set before the size check, so it is
	 * filled in even on -9. Example: header 10 00 00 00 00 04 00 00 gives type 0x10 (video) and
	 * size 1024.
	 */
	int getDataPacket(InputStream is, byte[] buffer, int offset, Ptr<Integer> pnPacketType) throws IOException {
		byte[] abHeader = ResourceUtils.getReadBuf();
		int nRead = ResourceUtils.readIntoBuffer(is, abHeader, 0, 32);
		if (nRead < 32 || abHeader[2] != 0 || abHeader[3] != 0)
			return -2;
		int nPacketSize = ByteUtils.convert4BytesLittleEndianToInt(abHeader, 4);
		// packet type is a little-endian 16-bit value at the start of the header
		int nPacketType = (abHeader[0] & 0xff) | ((abHeader[1] & 0xff) << 8);
		pnPacketType.set(Integer.valueOf(nPacketType));
		if (offset + nPacketSize > buffer.length)
			return -9;
		int nDataRead = ResourceUtils.readIntoBuffer(is, buffer, offset, nPacketSize);
		return nDataRead;
	}

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		Bitmap bitmap = null;
		if (!bForeground) {
			// A background request closes any open video stream first.
			lostFocus();
			String strJpegUrl = m_strUrlRoot + URL_PATH_IMAGE;
			int nScaleDownJpeg = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.loadWebCamBitmapManual(strJpegUrl, getUsername(), getPassword(), nScaleDownJpeg);
		}
		
		if (bitmap != null)
			return bitmap;

		try {
			// A new stream is opened only when no earlier foreground call left one open.
			if (socketResponse == null) {
				String strUrl = m_strUrlRoot + URL_PATH_VIDEO;
				socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null,
						WebCamUtils.READ_TIMEOUT, null, true);
				InputStream is = socketResponse.getInputStream();
			}
			if (socketResponse == null)
				return null;
			
			InputStream is = socketResponse.getInputStream();
			// The video byte buffer's backing array doubles as the packet buffer. Packets are read
			// at offset 0, so decodeVideoFrame sees bytes 0 to nDataRead; packets over PACKET_SIZE
			// end the loop through the -9 result.
			ByteBuffer byteBuffer = getVideoByteBuffer(PACKET_SIZE);
			byte[] abData = byteBuffer.array();
			Ptr<Integer> pnPacketType = new Ptr<Integer>();
			// read packets until a video frame decodes
			for(int n = 0;n < 75 && !WebCamUtils.isThreadCancelled(); n++) {
				int nDataRead = getDataPacket(is, abData, 0, pnPacketType);
				if (nDataRead < 0)
					break;
				int nPacketType = pnPacketType.get().intValue();
				switch (nPacketType) {
				case 0x10:
				case 0x50:
					// video
					bitmap = decodeVideoFrame(byteBuffer, 0, nDataRead, nWidth, nHeight);
					if (bitmap != null)
						return bitmap;
					break;
				// _audio is tested again inside the lock because it may change between the first
				// test and acquiring the lock. The cast relies on createAudio having built an
				// AudioPushBlocks.
				case 0x150:
					// audio
					if (_audio != null) {
						synchronized(_audioLock) {
							if (_audio != null)
								((AudioPushBlocks)_audio).addPlaybackBlock(abData, 0, nDataRead);
						}
					}
					break;
				default:
					break;
				}
			}
		} catch (OutOfMemoryError oome) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", oome);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
			// The stream stays open only after a foreground frame, so the next foreground call reads
			// on from it. Background requests and failures always disconnect.
			if (bitmap == null || !bForeground)
				disconnect();
		}
		return null;
	}

	WebCamUtils.CreateSocketResponse socketResponse = null;
	/**
	 * Nulling the field after closing makes the next foreground getBitmap open a fresh stream.
	 */
	void disconnect() {
		WebCamUtils.close(socketResponse);
		socketResponse = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	
	@Override
	public AudioStub createAudio() {
		// The G.726 32 kbps encoding matches the setting the provider comment asks the user to
		// choose on the camera.
		AudioStub audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.G726_32K, 512);
		return audio;
	}
}
