/*
 * Fetches single H.264 frames from a DVR over a raw TCP socket and decodes them into bitmaps. When
 * there is no socket, getBitmap logs in and requests a stream. It then reads framed packets
 * through getDataPacket until it has an I-frame and at least 8 KB, and hands those bytes to the
 * inherited decoder. The socket in _sData is reused across calls; disconnect closes it from
 * lostFocus, and also after any call that yields no bitmap or runs in the background. Access for
 * each host is serialized through HostInfo.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.mpeg4.Mpeg4Utils;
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

public class CameraDahuaIpTcp2 extends CameraStubMpeg4
{
	static final int DEFAULT_PORT = 9001;
    static final String TAG = CameraDahuaIpTcp2.class.getSimpleName();
	
	static final int CAPABILITIES = 17;
	
	/**
	 * Open data connection shared between getBitmap calls; null means the next call must log in
	 * and request a stream again.
	 */
	Socket _sData = null;		
	
	public static final String CAMERA_D7116_TCP = "D-7116 DVR";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Android", "iMEye", CAMERA_D7116_TCP)
		};
	}

	public CameraDahuaIpTcp2(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		
		setCodec(0, 0);
	}
	
	/**
	 * Reads one packet: a 32-byte header whose first four bytes must be bc 00 00 00 and whose
	 * payload size is a little-endian int at offset 4, then that many bytes into buf at bufOffset.
	 * Returns the payload length, -1 for a short or mismatched header, -9 if the payload would not
	 * fit and -10 if the stream ends early; header bytes 4..7 of 00 10 00 00 give a size of 4096.
	 */
	int getDataPacket(InputStream is, byte buf[], int bufOffset) throws IOException
	{
		byte rb[] = ResourceUtils.getReadBuf();

		int readCount = ResourceUtils.readIntoBuffer(is, rb, 0, 32);
		if (readCount < 32) {
			return -1;
		}
		else if (rb[0] != (byte)0xbc || rb[1] != 0 || rb[2] != 0 || rb[3] != 0) {
			return -1;
		}
		else {
			int size = ByteUtils.convert4BytesLittleEndianToInt(rb, 4);
			if (bufOffset + size > buf.length) {
				return -9;
			}
			else {
				readCount = ResourceUtils.readIntoBuffer(is, buf, bufOffset, size);
				if (readCount < size) {
					return -10;
				}
				else {
					return readCount;
				}
			}
		}
	}

	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground)
	{
		Bitmap bitmap = null;

		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// With no access slot there is no frame, and returning before the try also skips the
		// matching end call in the outer finally.
		if (hi.startSynchronizedAccess() == null) {
			return null;
		}

		try {
			synchronized (hi) {
				try {
					if (_sData == null) {
						// Connects on the provider's port, which this class's own provider gives
						// as 9001.
						int port = getProvider().getDefaultPort();
	
						_sData = WebCamUtils.createSocketAndConnect(
								m_strUrlRoot,
								port, 
								WebCamUtils.CONN_TIMEOUT,
								WebCamUtils.READ_TIMEOUT);
						InputStream is = _sData.getInputStream();
						OutputStream os = _sData.getOutputStream();
	
						byte rb[] = ResourceUtils.getReadBuf();
						Arrays.fill(rb, 0, 32, (byte)0);
						// The login payload is base64(user) + "&&" + base64(password), placed
						// after the zeroed 32-byte header, with its length in byte 4.
						String keyb64 = EncodingUtils.base64Encode(getUsername().getBytes()) + "&&" + EncodingUtils.base64Encode(getPassword().getBytes());
						byte key[] = keyb64.getBytes();
						System.arraycopy(key, 0, rb, 32, key.length);
						rb[4] = (byte)key.length;
						rb[0] = (byte)0xf6;
						rb[24] = 1; rb[25] = 1;
						rb[26] = 35; rb[27] = 1;
						os.write(rb, 0, 32 + key.length);
						// The reply must be a full 32-byte header that echoes 0xf6; a nonzero byte
						// 8 means the credentials were refused.
						if (ResourceUtils.readIntoBuffer(is, rb, 0, 32) < 32 || rb[0] != (byte)0xf6) { 
							return null; 
						}
						else if (rb[8] != 0) {
		                	WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);	// notify caller we've been rejected
							return null;
						}
						else {
							// The cam instance is 1-based and defaults to 1; for instance 3,
							// iStream is 2, so bytes 10 and 34 of the 48-byte request are set.
							int iCamInstance = StringUtils.toint(m_strCamInstance, 1);
							int iStream = iCamInstance - 1;
							Arrays.fill(rb, 0, 48, (byte)0);
							rb[0] = (byte)0x11;
							rb[4] = 0x10;
							rb[8 + iStream] = 1;
							rb[32 + iStream] = 1;
							os.write(rb, 0, 48);
						}
					}

					if (_sData != null) {
						InputStream is = _sData.getInputStream();
						ByteBuffer bb = getVideoByteBuffer(100 * 1024);
						byte video[] = bb.array();
		
						int video_size = 0;
						// Skips up to 20 packets until one holds an H.264 I-frame start, then
						// moves the bytes from that start to the front of the buffer so decoding
						// begins on a key frame. A start at 100 in a 1500-byte packet leaves
						// video_size at 1400. Cancellation leaves video_size at 0, so the call
						// returns null.
						for (int i = 0; video_size <= 0 && i < 20; i++) {	// 20 packets max
							if (WebCamUtils.isThreadCancelled()) { 
								break;
							}
							else {
								int cb_read = getDataPacket(is, video, 0);
								if (cb_read < 0) {
									return null;
								}
								
								int idxIframeStart = ResourceUtils.findBytes(video, 0, cb_read, Mpeg4Utils.H264_START_IFRAME);
								if (idxIframeStart >= 0) {
									video_size = cb_read - idxIframeStart;
									System.arraycopy(video, idxIframeStart, video, 0, video_size);
								}
							}
						}
						if (video_size <= 0) {
							return null;
						}
						else {
							// Appends whole packets until at least 8192 bytes are buffered; a
							// packet that would overrun the 100 KB buffer makes getDataPacket
							// return -9, and the call ends with null.
							while (video_size < 8192) {
								int cb_read = getDataPacket(is, video, video_size);
								if (cb_read < 0) {
									return null;
								}
								video_size += cb_read;
							}
					
							bitmap = decodeVideoFrame(bb, 0, video_size, width, height);
							if (bitmap == null) {
								// A failed decode gets exactly one retry, after the decoder is
								// restarted.
								restartDecoder();
								bitmap = decodeVideoFrame(bb, 0, video_size, width, height);
							}
						}
					}
					
					return bitmap;
				}
				catch (OutOfMemoryError e) {
					//
					// Clean up any memory we can.
					//
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", e);
					return null;
				}
				catch (Exception e) {
					Log.d(TAG, "failed to get frame", e);
					return null;
				}
				finally {
					// The socket is kept only when a bitmap was produced and bForeground is set.
					// Every null return, including login failure, closes it, so the next call logs
					// in again.
					if (bitmap == null || !bForeground) {
						disconnect();
					}
				}
			}
		}
		finally {
			// Pairs with the successful startSynchronizedAccess above.
			hi.endSynchronizedAccessViaUrlRoot();
		}
	}

	void disconnect()
	{
		if (_sData != null) {
			CloseUtils.close(_sData);
			_sData = null;
		}
	}

	@Override
	public void lostFocus()
	{
		// Drops the connection so the next getBitmap logs in again.
		disconnect();

		super.lostFocus();
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo portProbeInfo)
	{
		// Probes the fixed DEFAULT_PORT rather than the provider's port.
		return canConnectPort(portProbeInfo, DEFAULT_PORT, false, false, true);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strCameraMakeModelsKey)
		{
			super(strMake, strCameraMakeModelsKey, CAPABILITIES);
		}
		
		public String getComment()
		{
			return String.format("The default %1$s is %2$d.", 
					getPortLabel(),
					getDefaultPort());
		}

		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
		
		@Override
		public String getPortLabel()
		{
			return "TCP Port";
		}
	}

}
