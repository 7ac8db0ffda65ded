/*
 * Pulls video from a recorder over a raw TCP socket on a fixed port. The first getBitmap call
 * connects, sends a login block with the username and password patched in, and checks the reply.
 * It then sends a start-video request that carries the channel bitmask built by setCamInstance.
 * Later calls reuse the open stream and read one MJPEG frame each. The socket and stream are
 * shared fields. lostFocus closes and nulls both, so the next getBitmap reconnects and logs in
 * again; this happens after any error, after a failed login and after every background fetch.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraPowerTelecommJupiter extends CameraInterface.Stub
{
	public final static String CAMERA_POWER_TELECOMM_JUPITER = "Power Telecomm Jupiter PDVR-x500";
	final static String TAG = CameraPowerTelecommJupiter.class.getSimpleName();
	final static int DEFAULT_PORT = 9350;
	
	final static int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public PROTOCOL getProtocol()
		{
			return PROTOCOL.CUSTOM_PORT;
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
		
		@Override
		public String getComment()
		{
			return "The default Server Port is 9350.";
		}
	}

	/**
	 * Null means not connected, and getBitmap treats it as the signal to connect and log in.
	 */
	Socket socket = null;
	InputStream inputStream = null;
	/**
	 * Channel bitmask bytes, written into the start-video request at offsets 16 and 17.
	 */
	byte m_iCamInstance1;
	byte m_iCamInstance2;

	final static byte LOGIN_BLOCK[] = {
		0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
		0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00,

		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,

		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,

		0x00, 0x00, 0x00, 0x00,

		(byte)0xB3, 0x28, 0x44, 0x77, 0x78, 0x00, 0x00, 0x00,
		0x01, 0x00, 0x00, 0x00, 0x41, 0x69, (byte)0xC7, 0x76,
		0x01, 0x69, (byte)0xC7, 0x76, 0x42, 0x6C, 0x25, (byte)0x8C,
		0x15, 0x02, 0x00, 0x00,

		(byte)0xB3, 0x28, 0x44, 0x77, 0x00, 0x00, 0x00, 0x00,
		0x24, 0x00, 0x00, 0x00
	};
	
	final static byte START_VIDEO_START[] = { 	/* video_session request message */
		0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,

		0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,

		0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00,

		0x00, 0x00, 0x00, 0x00, (byte)0xE0, 0x79, 0x6A, 0x04,

		(byte)0xB4, (byte)0xFC, 0x12, 0x36, (byte)0xD3, 0x05, (byte)0x9B, 0x72,
		(byte)0xBC, (byte)0xDB, (byte)0xA9, 0x72, 0x04, 0x37, 0x18, 0x27,

		0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,

		0x61, (byte)0xF8, 0x41, 0x77, 0x16, 0x08, 0x50, 0x75, 

		0x78, 0x0E, 0x00, 0x00,

		0x00, 0x00, 0x00, 0x00, 0x49, 0x08, 0x50, 0x75
	};

	public CameraPowerTelecommJupiter(CameraProviderInterface providerInterface, String strHost, String strUsername, String strPassword)
	{
		super(providerInterface, strHost, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String camInstance)
	{
		super.setCamInstance(camInstance);

		// Default when no instance is given: the lowest bit set, meaning channel 1.
		m_iCamInstance1 = 1;
		m_iCamInstance2 = 0;
		if (camInstance != null && camInstance.length() > 0)
		{
			// The 1-based instance becomes a bit position; "3" gives index 2 and a first byte of
			// 0x04. For "10", index 9 sets bit 1 of the second byte, and the byte cast leaves the
			// first byte 0.
			int iCamInstance = StringUtils.toint(camInstance) - 1;
			m_iCamInstance1 = (byte)(1 << iCamInstance);
			if (iCamInstance >= 8)
			{
				m_iCamInstance2 = (byte)(1 << (iCamInstance - 8));
			}
		}
	}
	
	@Override
	public boolean needsPossibleDeinterlace()
	{
		return true;
	}	

	@Override
	public Bitmap getBitmap(int surfaceWidth, int surfaceHeight, boolean bForeground)
	{
		Bitmap bitmap = null;
		try
		{
			if (socket == null)
			{
				socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				inputStream = socket.getInputStream();
				// Wraps the stream only when it lacks mark support, so the stream handed to the
				// MJPEG reader always supports mark.
				if (!inputStream.markSupported())
				{
					inputStream = new BufferedInputStream(inputStream, ResourceUtils.READBUF_SIZE);
				}
				OutputStream outputStream = socket.getOutputStream();
				// One shared buffer serves as scratch for building both requests and for receiving
				// their replies.
				byte outBuf[] = ResourceUtils.getReadBuf();
				System.arraycopy(LOGIN_BLOCK, 0, outBuf, 0, LOGIN_BLOCK.length);
				byte usernameBuf[] = getUsername().getBytes();
				// The username is copied to offset 16 and the password to offset 24 over the
				// template's zero bytes. Only LOGIN_BLOCK.length bytes are sent.
				System.arraycopy(usernameBuf, 0, outBuf, 16, usernameBuf.length);
				byte passwordBuf[] = getPassword().getBytes();
				System.arraycopy(passwordBuf, 0, outBuf, 24, passwordBuf.length);
				outputStream.write(outBuf, 0, LOGIN_BLOCK.length);
				
				/* check login ok or not (message type 2 is an error) */
				if (inputStream.read(outBuf) <= 0 || outBuf[12] == 2)
				{
					// A failed or empty login reply drops the connection, so the next call starts
					// the whole handshake again.
					lostFocus();
					return null;
				}

				System.arraycopy(START_VIDEO_START, 0, outBuf, 0, START_VIDEO_START.length);
				// The template's channel bytes are replaced with the mask built by setCamInstance.
				outBuf[16] = m_iCamInstance1;
				outBuf[17] = m_iCamInstance2;
				outputStream.write(outBuf, 0, START_VIDEO_START.length);
				// The start-video reply is read and discarded before frames are parsed.
				inputStream.read(outBuf);
			}

			int iScaleDown = getScaleState().getScaleDown(bForeground);
			bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(inputStream, false, iScaleDown, END_MARKER_BINARY, null, 0x00200000);
			// Background fetches close the connection after a single frame, so each background
			// refresh logs in anew.
			if (!bForeground)
			{
				lostFocus();
			}
		}
		catch (OutOfMemoryError e)
		{
			// On out-of-memory, cached bitmaps are dropped and a collection is requested before
			// the connection is reset; the method then returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
			lostFocus();
		}
		catch (Exception e)
		{
			Log.d(TAG, "failed to get pdvr image", e);
			lostFocus();
		}

		return bitmap;
	}

	@Override
	public void lostFocus()
	{
		// Both fields are nulled after closing, which makes getBitmap reconnect on its next call.
		CloseUtils.close(inputStream);
		inputStream = null;
		CloseUtils.close(socket);
		socket = null;
	}
	
	 @Override
     public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo)
     {
     	// Reachability is probed on the fixed DEFAULT_PORT.
     	return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, false, false, true);
     }	
}
