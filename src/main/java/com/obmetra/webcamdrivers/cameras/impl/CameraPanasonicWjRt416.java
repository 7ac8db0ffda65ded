/*
 * Grabs frames from a Panasonic recorder over a raw TCP socket instead of HTTP, on port 2000 by
 * default. Each getBitmap call connects and sends a fixed login packet with the channel byte
 * patched in. It checks the 25-byte reply, then reads framed packets until one decodes into a
 * bitmap, trying at most 70 packets. The finally block always disconnects, so every frame uses a
 * fresh connection. Decoding is done by the MPEG-4 base class through decodeVideoFrame.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraPanasonicWjRt416 extends CameraStubMpeg4
{
	public static final String	CAMERA_PANASONIC_WJ_RT416	= "Panasonic WJ-RT416";

	static final int			CAPABILITIES				= 17;

	static final int			DEFAULT_PORT				= 2000;

	static final byte			DATA_LOGIN_PACKET[]			= { 0, 0, 16, 100, 48, 46, 6, 31, 56, 25, 1, 117, 34, 1, 28, 53, 43, 13, 47, 54, 77, 34, 0, 0, 0 };

	////////////////////////////////////////////////////////////////////////////////////////////////

	Socket								_sData;
	/**
	 * Zero-based channel written into the login packet; setCamInstance turns instance "3" into 2.
	 */
	int									_iCamInstance;
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public CameraPanasonicWjRt416(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);

		_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	/**
	 * Reads a 16-byte header, checks the 55 AA AA 55 marker, and takes the payload size big-endian
	 * from header bytes 14 and 15 (0x01, 0x2C gives 300). It then reads that many bytes into buf
	 * at dst_offset. Returns -2 on a short or bad header, -9 when the payload would run past buf,
	 * otherwise the count from readIntoBuffer.
	 */
	int getDataPacket(InputStream is, byte[] buf, int dst_offset) throws IOException
	{
		int iRet;

		final int MAX_HEADER = 16;
		byte[] headerBuf = ResourceUtils.getReadBuf();
		iRet = ResourceUtils.readIntoBuffer(is, headerBuf, 0, MAX_HEADER);
		if (iRet < MAX_HEADER)
		{
			return -2;
		}

		if (headerBuf[0] != (byte) 0x55 || headerBuf[1] != (byte) 0xAA || headerBuf[2] != (byte) 0xAA || headerBuf[3] != (byte) 0x55)
			return -2;
		int iSize = ((int) headerBuf[14] & 0xff) << 8;
		iSize |= (int) headerBuf[15] & 0xff;
		// a size of 5 is read as 6
		if (iSize == 5)
			iSize = 6;
		if (dst_offset + iSize > buf.length)
			return -9;
		iRet = ResourceUtils.readIntoBuffer(is, buf, dst_offset, iSize);
		return iRet;
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bForeground)
	{
		Bitmap bitmap = null;
		int iFramesLeft = 70;
		boolean bNewConnection;

		try
		{
			// Because of the disconnect in finally, this is true on each call, so the keyframe
			// check below is always applied.
			bNewConnection = _sData == null;
			if (_sData == null)
			{
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream isData = _sData.getInputStream();
				OutputStream osData = _sData.getOutputStream();

				byte[] readBuf = ResourceUtils.getReadBuf();

				System.arraycopy(DATA_LOGIN_PACKET, 0, readBuf, 0, DATA_LOGIN_PACKET.length);

				// Byte 23 of the login packet carries the zero-based channel.
				readBuf[23] = (byte) _iCamInstance;

				osData.write(readBuf, 0, DATA_LOGIN_PACKET.length);

				// The login reply must be a full 25 bytes starting 00 00 10, or no frame is
				// attempted.
				final int AMT_TO_SKIP = 25;
				byte skipBuf[] = readBuf;

				int iRet = ResourceUtils.readIntoBuffer(isData, skipBuf, 0, AMT_TO_SKIP);
				if (iRet < AMT_TO_SKIP)
					return null;
				if (skipBuf[0] != (byte) 0x00 || skipBuf[1] != (byte) 0x00 || skipBuf[2] != (byte) 0x10)
					return null;
			}

			if (_sData != null)
			{
				InputStream isData = _sData.getInputStream();

				int iVideoBufSize = 100 * 1024;
				ByteBuffer videoBuf = getVideoByteBuffer(iVideoBufSize);
				byte[] videoReadBuf = videoBuf.array();
				while (iFramesLeft-- > 0 && !WebCamUtils.isThreadCancelled())
				{
					int r = getDataPacket(isData, videoReadBuf, 0);
					// A result below 3 covers the negative error codes and payloads too short for
					// the start-code check.
					if (r < 3)
					{
						break;
					}
					// Only packets beginning with the 00 00 01 start code are passed to the
					// decoder.
					if (videoReadBuf[0] != (byte) 0x00 || videoReadBuf[1] != (byte) 0x00 || videoReadBuf[2] != (byte) 0x01)
						continue;

					// on a new connection, skip packets until a keyframe arrives
					if (bNewConnection)
					{
						if (videoReadBuf[3] != (byte) 0x00)
						{
							continue;
						}
					}

					// A packet that fails to decode uses up one of the 70 tries and the loop moves
					// to the next.
					bitmap = decodeVideoFrame(videoBuf, 0, r, iScreenWidth, iScreenHeight);
					if (bitmap == null)
						continue;
					break;
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			// Clears the shared bitmap cache and asks for garbage collection before giving up on
			// this frame.
			bitmap = null;
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get frame", e);
			bitmap = null;
		}
		finally
		{
			disconnect();
			// Pauses 750 ms after a successful frame to pace the connect-per-frame cycle; no pause
			// on failure or cancellation.
			if (bitmap != null && !WebCamUtils.isThreadCancelled())
			{
				final long SLEEP_AFTER_REQUEST_MS = 750;
				ThreadUtils.sleep(SLEEP_AFTER_REQUEST_MS);
			}
		}
		return bitmap;
	}

	void disconnect()
	{
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus()
	{
		disconnect();
		super.lostFocus();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo portInfo)
	{
		// Reachability is judged by probing the data port rather than an HTTP port.
		return canConnectPort(portInfo, DEFAULT_PORT, false, false, true);
	}
	
	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}
		
		@Override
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
			return "Server Port";
		}
	}
}
