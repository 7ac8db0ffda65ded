/*
 * Pulls frames from the device's stream.cgi HTTP stream for the current channel, where each packet
 * starts with a 20-byte header that getPacket parses. getBitmap appends packet payloads into one
 * shared video buffer until a packet marks its frame complete, then hands the frame to the
 * inherited decoder. The socketResponse field holds the open stream between calls. disconnect,
 * which lostFocus also runs, closes that stream so the next getBitmap reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraICanTek642R extends CameraStubMpeg4 {
	static final String URL_PATH_VIDEO = "/stream.cgi?Ch%1$s";
	/**
	 * Size requested for the video buffer; a frame whose packets would run past the buffer's
	 * length makes getPacket return -9.
	 */
	static final int PACKET_SIZE = 100*1024;

	public static final String CAMERA_ICANTEK_642R = "ICanTek iCanServer642R";		
	
	static final int CAPABILITIES = 17;

	static public class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCameraMake, String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
	}	

	public CameraICanTek642R(CameraProviderInterface cmp, String strUrlRoot, String strUsername, String strPassword) {
		super(cmp, strUrlRoot, strUsername, strPassword);	
    	setCodec(0, 0);		
	}
	
	/**
	 * Stream kept open across getBitmap calls; null means the next call opens a new connection.
	 */
	WebCamUtils.CreateSocketResponse socketResponse = null; 
	
	/**
	 * Reads one header, skips its extra bytes and copies the payload to packetBuffer at iOutput,
	 * reporting the header type and end-of-frame bit through the pointers. Returns the payload
	 * length or a negative code: -1 bad header, -2 type 0x0C, -3 unknown type, -4 or -5 skip
	 * failure, -9 no room, -10 stream ended early.
	 */
	int getPacket(InputStream in, byte[] packetBuffer, int iOutput, Ptr<Integer> pHdrType, Ptr<Boolean> pbContinue) throws IOException {
		int toRead;
		int read;
		byte[] readBuf = ResourceUtils.getReadBuf();
		toRead = 20;
		read = ResourceUtils.readIntoBuffer(in, readBuf, 0, toRead);		
		// The byte is sign-extended before the comparison, so 0xffffff80 matches a first byte of
		// 0x80; any other header must be the alternate form starting with 0x7e and having 0x28 at
		// offset 3.
		if (read < toRead ||
				readBuf[0] != 0xffffff80) {
			if (read != toRead ||
					readBuf[0] != 0x7e ||
					readBuf[3] != 0x28) {								
				return -1;
			}		
			// Moving the 20 bytes to offset 12 puts the type byte from offset 3 at offset 15 and
			// the bytes from offsets 6-7 at 18-19, matching the normal layout; writing 0x7f into
			// byte 1 marks this case for the skip adjustment and leaves the end-of-frame bit
			// clear.
			System.arraycopy(readBuf, 0, readBuf, 8 + 4, toRead);
			readBuf[1] = (byte) 0x7f;
		}
		byte hdrtype = readBuf[15];
			
		if (pHdrType != null) {
			pHdrType.set((int) hdrtype);
		}
		// The top bit of byte 1 marks the last packet of a frame; getBitmap decodes on it and
		// otherwise appends the payload.
		boolean bContinue = (readBuf[1] & 0xffffff80) != 0;
		if (pbContinue != null) {
			pbContinue.set(bContinue);
		}
		int skip = 0;

		// Type 0x0C is refused, 0x0A has 2 more header bytes before the payload and 0x28 has 32.
		if (hdrtype == 0x0CL) {
			return -2;
		} else if (hdrtype == 0x0AL) {
			skip = 2;
		}
		else if (hdrtype == 0x28L) {
			skip = 32;
		} else {
			return -3;
		}
		
		// header was re-aligned above, so less is left to skip
		if (readBuf[1] == (byte) 0x7F) {
			if (skip < 12) return -4;
			// For a realigned 0x28 header, 32 - 12 = 20 bytes are skipped; a 0x0A header with byte
			// 1 equal to 0x7F would go below zero and returns -4.
			skip -= 12;
		}		
	
		if (skip > 0 && ResourceUtils.skipBytes(in, skip) < skip) {
			return -5;
		}
		
		// The length is two little-endian bytes, so one packet carries at most 65535 payload
		// bytes.
		int framesize = ByteUtils.convert2BytesLittleEndianToInt(readBuf, 15 + 3);
		
		if (iOutput + framesize > packetBuffer.length) return -9;
		
		read = ResourceUtils.readIntoBuffer(in, packetBuffer, iOutput, framesize);
		if (read < framesize) return -10;

		return framesize;
	}

	@Override public Bitmap getBitmap(int reqWidth, int reqHeight, boolean bForeground) {
		Bitmap retBitmap = null;

		try {			
			int iOutput = 0;
			int frameLength = 0;
			
			// True only when this call opens the connection, so only then are frames marked 'a'
			// dropped.
			boolean bInstanceKeyframeReceived = socketResponse == null;
			
			if (socketResponse == null) {
				String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO, getCamInstance());
				socketResponse = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
				int iStatusCode = socketResponse.getStatusCode();
				if (iStatusCode != 200) {
					return null;
				}
			}
			if (socketResponse == null)
				return null;

			InputStream in = socketResponse.getInputStream();

			ByteBuffer buf = getVideoByteBuffer(PACKET_SIZE);
			byte[] data = buf.array();
			
			Ptr<Integer> pHdrType = new Ptr<Integer>();
			Ptr<Boolean> pbContinue = new Ptr<Boolean>();
			int tries = 0;
			int packetLength;
			
			// tries resets whenever a partial packet is appended or a marked frame is dropped, so
			// the limit ends the loop only after a run of about 20 failed decodes or packet
			// errors.
			while (tries < 20 && ! WebCamUtils.isThreadCancelled()) {
				packetLength = getPacket(in, data, iOutput, pHdrType, pbContinue);
				if (packetLength < 0) {
					break;
				}
				frameLength += packetLength;
				int hdrType = pHdrType.get();
				boolean bContinue = pbContinue.get();
				if (hdrType == 0x28L || hdrType == 0x0aL) {
					if (bContinue) {
						if (bInstanceKeyframeReceived && buf.array()[4] == 'a') {
							// on a fresh connection, drop frames marked 'a'
							tries = 0;
							iOutput = 0;
							frameLength = 0;
						} else {
							// frameLength sums the appended packets and this last one, which
							// getPacket wrote at iOutput, so the whole frame sits in buf from
							// index 0.
							retBitmap = decodeVideoFrame(buf, 0, frameLength, reqWidth, reqHeight);
							if (retBitmap != null) {
								break;
							}
							iOutput = 0;
							frameLength = 0;
						}
					} else {
						// The next payload is written directly after this one.
						iOutput += packetLength;	
						tries = 0;
					}
				} else {
					iOutput = 0;
					frameLength = 0;
				}
				tries++;
			}
		} catch (OutOfMemoryError ex) {
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", ex);
		} catch (Exception ex) {
			Log.d(TAG, "failed to get frame", ex);
		} finally {
			// keep the stream open only after a successful partial read
			if (!bForeground || (retBitmap == null)) {
				// Background calls and failed decodes drop the connection, so only a foreground
				// success leaves socketResponse set for the next call.
				disconnect();
			}
		}
		return retBitmap;
	}
	
	void disconnect() {
		WebCamUtils.close(socketResponse);
		this.socketResponse = null;
	}
	
	/**
	 * Closing the stream first makes the next getBitmap reconnect.
	 */
	@Override public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
}
