/*
 * Reads video from a DVR over a raw TCP socket, port 4000 by default. On first use, getBitmap runs
 * a fixed handshake: welcome, server id, login with the password encoded against that id, set
 * channel, then start video. Each step waits for a reply with an expected command code through
 * getPacket. It then reads packets until one decodes: start-code packets go to decodeVideoFrame
 * and packets beginning 0xff are decoded as JPEG. _sData stays open across calls only for
 * foreground calls that return a frame.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraSamsungSvr extends CameraStubMpeg4
{
	  static final byte[] DATA_WELCOME_PACKET = new byte[]{(byte)0xA0, 1, 0, 1,
		    0, 0, 0, 0,
		    0, 0, 0, 0};

	static final byte[] DATA_LOGIN_PACKET_PREFIX = new byte[] {
	  (byte)0xA3, 1, 0, 1,
	  0, 0, 0, 0,
	  0, 0, 0, 0 }; // fill in data later
	/**
	 * Byte 12 is overwritten with the channel number before sending.
	 */
	static final byte[] DATA_SET_CHANNEL = new byte[] {
	  (byte)0xA0, 1, 0, 10,
	  0, 0, 0, 0,
	  0, 0, 0, 1,
	  4 };

	/**
	 * Byte 19 is overwritten with the channel, and bytes 17 and 53 become 6 when _bUseH264 is set.
	 */
	static final byte[] DATA_START_VIDEO_MPEG4 = new byte[]{
		(byte)0xA0, 1, 0, 6,
		  0, 0, 0, 0,
		  0, 0, 0, 0x2c,
		  0, 0, 0, 1,
		  
		  0, 4, 0, 5,
		  0, 0, 0,  0x20,
		  
		  0, 0, 0, (byte)0x00,
		  0, 0, 5, 0,
		  0, 0, 0x4, 5,
		  0, 0, 0, 4,
		  (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
		  (byte)0xff, (byte)0xff, (byte)0xff, (byte)(0xff),
		  
		  0, 0, 0, 0,
		  10,
		  4, 10, 0 };
	
	  /**
	   * Its 28 bytes are written in front of a video payload whose extra header has byte 19 equal
	   * to 15.
	   */
	  static final byte[] MISSING_JPEG_HEADER = new byte[]{(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xfe, 0, 0x1a, 0, 0x11,
		  0, 0xc, 0x50, 0x3f, 0x1a, 0x57, 0x1, 0x6,
		  0, 1, 0, 0x12, 0, 8, 0, 0x48,
		  0, 0, 0, 0 };
	
	public static final String CAMERA_SAMSUNG_SVR_DVR = "Samsung SVR DVR";
	static final int DEFAULT_PORT = 4000;

	static final int CAPABILITIES = 17;
	
	Socket _sData;
	
	boolean _bUseH264 = false; 
	
	public CameraSamsungSvr(CameraProviderInterface cp, String urlRoot, String username,
			String password)
	{
		super(cp, urlRoot, username, password);
	}
	
	/**
	 * Reads a 12-byte header with a big-endian command at offset 0 and a length at offset 8; -1
	 * accepts any command. Returns the payload bytes read, or -1 for a short header, -2 for a
	 * wrong command, -3 for a short extra header and -9 when the payload would not fit. For
	 * example, a video packet with length 1067 reads 67 header bytes, then 1000 payload bytes.
	 */
	int getPacket(InputStream is, byte[] buf, int cmdExpected) throws IOException {
		byte[] readBuf = ResourceUtils.getReadBuf();
		int ret;
		int tot;
		if (ResourceUtils.readIntoBuffer(is, readBuf, 0, 12) < 12) {
			ret = -1;
		} else {
			int cmd = ByteUtils.convert4BytesBigEndianToInt(readBuf, 0);
			if (cmdExpected == -1 || cmd == cmdExpected) {
				int len = ByteUtils.convert4BytesBigEndianToInt(readBuf, 8);
				tot = len;
				int offset = 0;
				// video data packets carry an extra 67 byte header before the frame
				if (cmd == 0xa2010006) {
					int n = ResourceUtils.readIntoBuffer(is, readBuf, 0, 67);
					if (n < 67) {
						return -3;
					}
					tot -= n;
					if (readBuf[19] == 15) {
						// missing jpeg header
						offset = MISSING_JPEG_HEADER.length;
						System.arraycopy(MISSING_JPEG_HEADER, 0, buf, 0, offset);
					}
				}
				int totRead = offset + tot;
				if (totRead > buf.length) {
					return -9;
				}
				// With a prepended header the payload starts at 28, and the returned count
				// excludes those 28 bytes.
				ret = ResourceUtils.readIntoBuffer(is, buf, offset, tot);
			} else {
				// bad response or invalid cmd to begin with
				ret = -2;
			}
		}
		return ret;
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground)
	{
		int nFrames;
		InputStream is;
		ByteBuffer bb = null;
		byte[] buf;
		Bitmap bmp = null;
		boolean bFirst;
		
		try
		{
			if (_sData == null) {
				bFirst = true;
				try
				{
					_sData = WebCamUtils.createSocketAndConnect(
							m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					is = _sData.getInputStream();
					OutputStream os = _sData.getOutputStream();
					os.write(DATA_WELCOME_PACKET);
		
					byte[] buf2 = ResourceUtils.getReadBuf();
					String serverId;
					{
						int len = getPacket(is, buf2, 0xa2010001);
						if (len < 8) {
							return null;
						}
						// Takes bytes 6 to the end of the reply, which is why at least 8 bytes are
						// required.
						serverId = new String(buf2, 6, len - 6);
					}
					{
						System.arraycopy(DATA_LOGIN_PACKET_PREFIX, 0, buf2, 0, DATA_LOGIN_PACKET_PREFIX.length);
					int p = DATA_LOGIN_PACKET_PREFIX.length;
					// The zeroing leaves only the low byte set in each 4-byte length field. For
					// example, user "admin" gives 0,0,0,5 at bytes 12 to 15, then the name, so p
					// becomes 21.
					Arrays.fill(buf2, p, p + 64, (byte)0);
					{
						
						byte[] b = getUsername().getBytes();
						buf2[p + 3] = (byte)b.length;
						p += 4;
						System.arraycopy(b, 0, buf2, p, b.length);
						p += b.length;
					}
					{
	
						byte[] b = PasswordUtils.encodeWebGateInc(serverId, getPassword()).getBytes();
						buf2[p + 3] = (byte)b.length;
						p += 4;
						System.arraycopy(b, 0, buf2, p, b.length);
						p += b.length;
					}
					// Byte 11 holds the body length, p minus 12.
					buf2[11] = (byte)(p - DATA_LOGIN_PACKET_PREFIX.length);
					os.write(buf2, 0, p);
					{
						int len = getPacket(is, buf2, 0xa1010001);
						if (len < 4) {
							return null;
						}
						if (buf2[0] == 1 && buf2[1] == 1) {
							WebCamUtils.getLastUrlResponse().set(
									null, 401, -1, null);
							return null;
						}
					}
					}
					{
						System.arraycopy(DATA_SET_CHANNEL, 0, buf2, 0, DATA_SET_CHANNEL.length);
						// The channel comes from m_strCamInstance, with 1 given as the fallback
						// argument.
						buf2[12] = (byte)StringUtils.toint(m_strCamInstance, 1);
						os.write(buf2, 0, DATA_SET_CHANNEL.length);
					}
					{
						int len = getPacket(is, buf2, 0xa101000a);
						if (len < 0) {
							return null;
						}
					}
					{
						System.arraycopy(DATA_START_VIDEO_MPEG4, 0, buf2, 0, DATA_START_VIDEO_MPEG4.length);
						buf2[19] = (byte)StringUtils.toint(m_strCamInstance, 1);
						if (_bUseH264) {
							buf2[53] = (byte)6;
							buf2[17] = (byte)6;
						}
						os.write(buf2, 0, DATA_START_VIDEO_MPEG4.length);
					}
					{
						int len = getPacket(is, buf2, 0xa1010006);
						if (len < 0) {
							return null;
						}
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "failed to get frame", e);
					// Any handshake failure closes the socket, so the next call starts the
					// handshake again.
					disconnect();
					return null;
				}
			} else {
				bFirst = false;
			}

			if (_sData != null) {
				is = _sData.getInputStream();
				int nPictureLength;
				bb = getVideoByteBuffer(100 * 1024);
				buf = bb.array();

				nFrames = 0;

				while (true) {
						// A call gives up after 20 packets, skipped ones included, or on
						// cancellation; bmp is then null, so finally disconnects.
						if (nFrames >= 20 || WebCamUtils.isThreadCancelled()) {
							return null;
						}

						nPictureLength = getPacket(is, buf, -1);
						if (nPictureLength < 0) {
							return null;
						}
						// bFirst is true only on the call that connected, so frames are skipped
						// only then.
						if (buf[0] == 0 && buf[2] == 1) {
							if (buf[3] == (byte)0xB6) {
								// skipped right after connecting
								if (bFirst) { nFrames++; continue; }
							}
							bmp = decodeVideoFrame(bb, 0, nPictureLength, width, height);
						} else if (buf[0] == 0 && buf[3] == 1) {
							if (!isCodecInited()) {
								// The codec is set before the first decode of this packet type.
								setCodec(0, 0);
							}
							if (buf[4] == (byte)'A') {
								// skipped right after connecting
								if (bFirst) { nFrames++; continue; }
							}
							bmp = decodeVideoFrame(bb, 0, nPictureLength, width, height);			
						} else if (buf[0] == (byte)0xff) {
							bmp = WebCamUtils.decodeBitmapFromBuf(buf, getScaleState().getScaleDown(bForeground));
						}
						if (bmp != null) {
							break;
						}
						nFrames++;
				}
			}
			return bmp;
			
		}
		catch (OutOfMemoryError e)
		{
			// Frees cached bitmaps and asks for garbage collection before returning null.
			LastBitmapCache.clearCache();
			System.gc();
			
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get frame", e);
		}
		finally
		{
			// keep the stream open only when a frame was read and bForeground is set
			if (bmp == null || !bForeground) {
				disconnect();
			}
		}

		return null;
	}

	/**
	 * Closes only the data socket; lostFocus also runs the parent's cleanup.
	 */
	void disconnect() {
		CloseUtils.close(_sData); _sData = null;
	}
	@Override public void lostFocus() {
		disconnect();
		super.lostFocus();
	}

	/**
	 * Asks for a custom port, 4000 by default, so the comment reads "The default Web Port is
	 * 4000."
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override public PROTOCOL getProtocol()
		{
			return PROTOCOL.CUSTOM_PORT;
		}
		
		@Override public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
		
		@Override public String getPortLabel()
		{
			return "Web Port";
		}
		
		
		@Override public String getComment()
		{
			return String.format("The default %1$s is %2$d.",
					getPortLabel(), getDefaultPort());
		}

	}
	
}
