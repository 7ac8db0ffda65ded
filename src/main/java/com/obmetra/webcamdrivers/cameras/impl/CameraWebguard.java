/*
 * Fetches one still frame from a networked recorder over a custom TCP protocol on port 8016 and
 * decodes it into an Android Bitmap. getBitmap connects, sends two greeting packets, logs in with
 * the username and encoded password, selects one channel through setChannel, and writes H.264 data
 * into a borrowed temp file; readResponse reads each framed reply into the shared buffer. The
 * network phase runs inside the host's synchronized access and the HostInfo monitor. Both are
 * released before native code converts the raw file to BMP under a lock on WebCamUtils.class. The
 * selected channel is computed once and kept in _iCamInstance.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraWebguard extends CameraInterface.Stub
{
	final static String TAG = "CameraWebguard";
	
	public static final String CAMERA_ADT_ADT8H = "ADT A-ADT8H/16H";
	public static final String CAMERA_ADT_ADT4HS2 = "ADT A-ADT4HS2";
	
	/**
	 * Describes this camera type to the provider registry: custom-port protocol, default port
	 * 8016, and a comment built from the port label.
	 */
	public static class CameraProvider
		extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		public String getComment()
		{
			return "Default " + getPortLabel() + " is " + DEFAULT_PORT;
		}
		
		public CameraProviderInterface.PROTOCOL getProtocol()
		{
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}	
		
		public int getDefaultPort()
		{
			return DEFAULT_PORT;
		}
		
		public String getPortLabel()
		{
			return "Data Port";
		}
	}
	
	public CameraWebguard(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPwd)
	{
		super(provider, strUrlRoot, strUsername, strPwd);
	}

	final static int DEFAULT_PORT = 8016;

	final static byte[] WELCOME_PACKET_1 = {
		0x0a, 0x10, 0, 0, 0, 0x14, -116, -116, 0x19, 6, 0, 0, 0, -16, 85, 0, 0, '0', '1', '0', '0'
	};
	final static byte[] WELCOME_PACKET_2 = {
		0x28, 0x36, 0x18, 0, 0x4, 0, 0, 0, -16, 85, 0, 0
	};
	
	final static byte[] LOGIN_PACKET = {
		0x28, 0x36, 0, 0, 0x1a, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		(byte) 0x61, (byte) 0xb0, (byte) 0xff, 0x4e, (byte) 0x9d, (byte) 0xec, (byte) 0xda, (byte) 0x29, 0x78, (byte) 0xc7
	};

	final static byte[] SET_CHANNEL_PACKET = {
		0x28, 0x36, 0x07
	};

	/**
	 * Reads an 8-byte header that must start with 0x28, then the body whose length is in header
	 * bytes 4-5. Returns the total bytes now in abBuf, or -1 on a short read, a wrong first byte,
	 * or a body too large for the buffer. For example, bytes 4-5 of 0x04, 0x00 read 4 more bytes
	 * and return 12.
	 */
	static public int readResponse(InputStream stream, byte[] abBuf)
		throws IOException
	{
		int iCount = ResourceUtils.readIntoBuffer(stream, abBuf, 0, 8);
		if (iCount < 8 || abBuf[0] != 0x28)
			return -1;
		
		// Little-endian 16-bit length; masking with 0x00ff stops sign extension, so a byte of 0x90
		// counts as 144, not -112.
		final int iTotal = (abBuf[4] & 0x00ff) | ((abBuf[5] & 0x00ff) << 8);
		if (iTotal > abBuf.length - 8)
			return -1;
		
		iCount = ResourceUtils.readIntoBuffer(stream, abBuf, 8, iTotal);
		if (iCount < iTotal)
			return -1;
		
		return iTotal + 8;
	}
	
	static public void setChannel(
		OutputStream stream, byte[] abBuf, int iNumberOfChannels, int iCamNumInInstance)
		throws IOException
	{
		// The packet is the 8-byte header plus one flag byte per channel. With 8 channels and
		// camera 2 it is 16 bytes with abBuf[10] set to 1. iCamNumInInstance must be below
		// iNumberOfChannels, or the flag falls outside the written bytes.
		final int iLength = 8 + iNumberOfChannels;
		// abBuf still holds earlier reply data, so it is zeroed to leave every flag except the
		// chosen channel at 0.
		Arrays.fill(abBuf, 0, iLength, (byte) 0);
		
		System.arraycopy(SET_CHANNEL_PACKET, 0, abBuf, 0, SET_CHANNEL_PACKET.length);
		// Byte 4 is the same length field that readResponse parses, so it states the body size of
		// one flag byte per channel.
		abBuf[4] = (byte) iNumberOfChannels;
		abBuf[8 + iCamNumInInstance] = 1;
		
		stream.write(abBuf, 0, iLength);
	}
	
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		Bitmap bitmapNew = null;

		Socket socket = null;
		OutputStream out = null;
		
		String strCacheFilename = null;
		
		try
		{
			final byte[] abBuf = ResourceUtils.getReadBuf();
			final HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			// A null thread means host access was not granted, so no connection is made.
			final Thread threadMe = hostInfo.startSynchronizedAccess();
			if (null == threadMe)
				return null;
			
			final String strH264Filename;
			// host access is released before the still is decoded
			try
			{
				synchronized (hostInfo)
				{
					socket = WebCamUtils.createSocketAndConnect(
						m_strUrlRoot,
						DEFAULT_PORT,
						WebCamUtils.CONN_TIMEOUT,
						WebCamUtils.READ_TIMEOUT);

					final InputStream in = socket.getInputStream();
					final OutputStream stream = socket.getOutputStream();
					
					stream.write(WELCOME_PACKET_1);
					
					if (readResponse(in, abBuf) < 0)
						return null;

					stream.write(WELCOME_PACKET_2);
					
					if (readResponse(in, abBuf) < 0)
						return null;

					// The login template is copied first; the username then overwrites from offset
					// 8 and the encoded password from offset 24.
					System.arraycopy(
						LOGIN_PACKET, 0, 
						abBuf, 0, LOGIN_PACKET.length);
					
					byte[] abUsername = getUsername().getBytes();
					System.arraycopy(
						abUsername, 0,
						abBuf, 8, abUsername.length);
					
					byte[] abEncoded = PasswordUtils.encodeWebguard(getPassword());
					System.arraycopy(
						abEncoded, 0, 
						abBuf, 8 + 16, abEncoded.length);
					
					stream.write(abBuf, 0, LOGIN_PACKET.length);

					// The reply must hold at least one body byte past the header (12 bytes), and a
					// zero first body byte is treated as a failed login.
					if (readResponse(in, abBuf) < 12 || 0 == abBuf[8])
						return null;
					
					if (_iCamInstance < 0)
						_iCamInstance = Math.max(Math.min(StringUtils.toint(getCamInstance(), 1) - 1, 7), 0);

					// We've logged in at this point
					setChannel(stream, abBuf, _iNumberOfChannels, _iCamInstance);

					// The borrowed name is handed back in the outer finally; the .raw and .bmp
					// files are derived from it.
					strCacheFilename = H264Utils.borrowTempCacheBitmapFilename();
					strH264Filename = strCacheFilename + ".raw";
									
					out = new FileOutputStream(strH264Filename);
					boolean fDone = H264Utils.readAndWriteH264StillFragment(in, out);
					if (!fDone)
						return null;
					CloseUtils.close(out);
					out = null;
					
					// Eat the first packet
					out = new FileOutputStream(strH264Filename);
					// Reopening the same file truncates it, so only this second fragment is left
					// for decoding.
					fDone = H264Utils.readAndWriteH264StillFragment(in, out, 100000, 0);
					if (!fDone)
						return null;
					CloseUtils.close(out);
					out = null;

					// Closed inside the lock so the next caller for this host connects only after
					// this session has ended.
					CloseUtils.close(socket);
					socket = null;
				} // for synchronized
			}
			finally
			{
				// Runs on every early return and on exceptions, so host access is always released.
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
			
			final String strLocalCacheFilename = strCacheFilename + ".bmp";
			final File filePathLocalCache = new File(strLocalCacheFilename);
			// Removing an old BMP makes the exists() check below reflect only this decode.
			filePathLocalCache.delete();

			final BitmapFactory.Options options = 
				WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));
							
			// Native decoding is serialized across every camera instance, not just this host.
			synchronized (WebCamUtils.class)
			{
				int iErr = 
					NativeLib.getNativeLib().extractRawH264StillToBmp(
						strH264Filename,
						strLocalCacheFilename,
						0);
				
				if (iErr == 0 && filePathLocalCache.exists())
					bitmapNew = BitmapFactory.decodeFile(strLocalCacheFilename, options);
			} // for synchronized
		} // for try
		catch (OutOfMemoryError e)
		{
			// On memory exhaustion the shared bitmap cache is cleared and a collection is
			// requested; the method returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e)
		{
			bitmapNew = null;
			Log.d(TAG, "failed to get h264 image", e);
		}
		finally
		{
			// out and socket are still non-null only after an early return or an exception.
			CloseUtils.close(out);
			CloseUtils.close(socket);

			if (strCacheFilename != null)
				H264Utils.returnTempCacheBitmapFilename(strCacheFilename);
		}

		return bitmapNew;
	}

	final static int CAPABILITIES = 17;

	/**
	 * Eight channels matches the upper clamp of 7 on the channel index.
	 */
	int _iNumberOfChannels = 8;
	/**
	 * -1 marks the index as not yet computed; it is set on the first successful login.
	 */
	int _iCamInstance = -1;
	
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo info)
	{
		// Probes the fixed data port rather than a port from the URL.
		return canConnectPort(info, DEFAULT_PORT, false, false, true);
	}
	
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}
}
