/*
 * Fetches one still image from a DVR over its binary control port. getBitmap logs in in two steps
 * (plain credentials, then credentials encoded with a key from the first reply) and keeps the
 * four-byte session id from the second reply. It then asks for video on a second socket for the
 * selected channel, reads an H.264 still fragment and decodes it. Once a session id has been
 * obtained, a third socket sends a logout, even when imaging fails.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraHikDvr84 extends CameraStubMpeg4{
	
	static final String TAG = "CameraHikDvr84";
	
	public static final String CAMERA_EPCOM_EV = "EPCOM EV Series";
	public static final String CAMERA_ALIEN_PROLITE = "Alien ProLite DVR";
	public static final String CAMERA_HIK_TYPE84 = "Hikvision DS-81xx DVR";
	public static final String CAMERA_HONEYWELL_HRG161 = "Honeywell HRG-161";
	
	/**
	 * The constructor checks for this provider type and changes the login encoder's xor setting
	 * for it.
	 */
	public static class CameraProviderHoneywellHrg161 extends CameraProvider
	{
		public CameraProviderHoneywellHrg161(String make, String model) {
			super(make, model);
		}
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		
		@Override
		public String getComment()
		{
			// For example, this yields "The default Control Port is 8000".
			return "The default " + getPortLabel() + " is " + getDefaultPort();
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;}
		
		@Override
		public int getDefaultPort() {return DEFAULT_PORT;}

		@Override
		public String getPortLabel() {return "Control Port";}
	}
	
	
	/**
	 * Used for the login, stream and logout connections and for probing, so the port is fixed in
	 * this class.
	 */
	static final int DEFAULT_PORT = 8000;
	

	final static int CAPABILITIES = 17;
	
	// user name is placed at offset 36, password at offset 68
	static final byte[] LOGIN = new byte[]{
		0,0,0,0x54,
		0x5A,
		0,0,0,0,0,0,0,0,
		1,0,0,
		3,1,0x25,-34,
		0,0,0,0,
		0x4D,1,-88,-64,
		0,0x25,-45,-120,
		-81,-126,0,0
	};

	// session id is placed at offset 20
	static final byte[] START_VIDEO = new byte[]{
		0,0,0,0x28,
		0x5a,
		0,0,0,0,0,0,0,0,
		3,0,0,
		0x4D, 1, -88, -64,
		0x39, 0x52, 0x08, -107,
		0x00, 0x25, -45, -120,
		-81, -126, 0, 0,
		0,0,0,
		1,    //channel byte[35]
		0,0,0,0
	};
	
	/**
	 * Defaults to 1 and is written into byte 35 of the start-video packet; the byte cast wraps
	 * values above 127.
	 */
	int m_iChannel = 1;
	
	// session id is placed at offset 20
	static final byte[] LOGOUT = new byte[]{
			0,0,0,0x20,
			0x63,
			0,0,0,0,0,0,0,0,
			1,1,0,
			-103, -51, -88, -64,
			120, -125, 91, -37,
			-106, 80, 86, 60,
			31, 16, 0, 0
	};

	/**
	 * Kept per instance so the Honeywell xor change made in the constructor touches only this
	 * camera.
	 */
	HikUtils.Login2Encoder m_login2Encoder = new HikUtils.Login2Encoder();
	

	/**
	 * Three make/model entries, all mapped onto the Hikvision type84 name.
	 */
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		ArrayList<CameraProviderInterface.CompatibleMakeModel> compatibleMakeModels = new ArrayList<CameraProviderInterface.CompatibleMakeModel>();

		compatibleMakeModels.add(new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision DS-7204HVI-ST", CAMERA_HIK_TYPE84));
		compatibleMakeModels.add(new CameraProviderInterface.CompatibleMakeModel("Hikvision", "Hikvision iVMS-4500 (h.264 only)", CAMERA_HIK_TYPE84));

		compatibleMakeModels.add(new CameraProviderInterface.CompatibleMakeModel("Infinity", "Infinity DVR 2100/3100", CAMERA_HIK_TYPE84));

		return compatibleMakeModels.toArray(new CameraProviderInterface.CompatibleMakeModel[0]);
	}
	
	public CameraHikDvr84(CameraProviderInterface cpim, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpim, strUrlRoot, strUsername, strPassword);
		
		if (cpim instanceof CameraProviderHoneywellHrg161) {
			m_login2Encoder._bOpadXor = 0x5d;
		}
		
		setCodec(0, 0);
	}
	
	@Override
	public void setCamInstance(String s)
	{
		super.setCamInstance(s);
		if (s != null && s.length() > 0)
		{
			// A null or empty instance string keeps the previous channel.
			m_iChannel = StringUtils.toint(s);
		}
	}
	
	/**
	 * Reads the 4-byte header first, then uses byte 3 as the total packet length; a reply with
	 * data[3] = 32 reads 28 more bytes. Returns that length, or -1 if either read comes up short.
	 */
	int readResponse(InputStream is, byte[] data) throws IOException {
		if (ResourceUtils.readIntoBuffer(is, data, 0, 4) < 4) return -1; 
		if (ResourceUtils.readIntoBuffer(is, data, 4, (data[3]-4)) < (data[3]-4)) return -1; 
		return data[3];
	}

	@Override
	public Bitmap getBitmap(int maxWidth, int maxHeight, boolean bForeground)
	{
		Bitmap bmp = null;

		Socket camSock = null, streamSocket = null;
		byte[] sessionId = null;
		byte[] data;
		try {

			// login

			camSock = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream is = camSock.getInputStream();
			OutputStream os = camSock.getOutputStream();
			data = ResourceUtils.getReadBuf();

			// LOGIN is only 36 bytes, so the shared buffer is zeroed up to 84 bytes first; this
			// clears old data from the username slot (36..67) and the password slot (68..83).
			Arrays.fill(data, 0, 0x54, (byte)0);
			System.arraycopy(LOGIN, 0, data, 0, LOGIN.length);
			
			byte[] bytes = HikUtils.createStringBytes(getUsername().getBytes());
			System.arraycopy(bytes, 0, data, 36, bytes.length);

			bytes = HikUtils.createStringBytes(getPassword().getBytes());
			System.arraycopy(bytes, 0, data, 68, bytes.length);

			// 84 bytes are sent, which matches the 0x54 length in the header.
			os.write(data, 0, 0x54);
			int size = readResponse(is, data);
			// Byte 11 must equal 100 for the first step to count; on failure sessionId is still
			// null, so no logout is attempted.
			if (size < 0 || data[11] != 100) return null;

			// second login step encodes the credentials with the key returned by the first step
			byte[] key = EncodingUtils.base64Decode(new String(data, 16, data[3]-16).trim());

			// The buffer is rebuilt because the reply overwrote it; byte 4 changes from 0x5A to 99
			// to mark the second login step.
			Arrays.fill(data, 0, 0x54, (byte)0);
			System.arraycopy(LOGIN, 0, data, 0, LOGIN.length);
			data[4] = 99;

			bytes = m_login2Encoder.encode(getUsername().getBytes(), getUsername().length(), key, key.length);
			System.arraycopy(bytes, 0, data, 36, bytes.length);

			bytes = m_login2Encoder.encode(getPassword().getBytes(), getPassword().length(), key, key.length);
			System.arraycopy(bytes, 0, data, 68, bytes.length);

			os.write(data, 0, 0x54);
			size = readResponse(is, data);
			if (size < 0) return null;

			// Setting the session id is what makes the finally block send a logout.
			sessionId = new byte[]{data[16], data[17], data[18], data[19]};
			
			
			// get image
			
			streamSocket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			is = streamSocket.getInputStream();
			os = streamSocket.getOutputStream();

			// start video

			System.arraycopy(START_VIDEO, 0, data, 0, START_VIDEO.length);
			// The session id overwrites the four template bytes at offsets 20..23.
			System.arraycopy(sessionId, 0, data, 20, 4);
			data[35] = (byte)m_iChannel;
			
			// START_VIDEO is 40 bytes, which matches its 0x28 header length.
			os.write(data, 0, START_VIDEO.length);

			ByteArrayOutputStream baos = ResourceUtils.getBaBuf();
			// Decoding happens only when a still fragment was read; otherwise bmp stays null.
			if (H264Utils.readAndWriteH264StillFragment(is, baos, 50000, 0)) {
				byte[] picData = baos.toByteArray(); 
				bmp = decodeVideoFrame(picData, 0, picData.length, maxWidth, maxHeight);
			}
		}
		catch(OutOfMemoryError e) {
			// The bitmap cache is cleared and a collection is requested, and the method returns
			// null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch(Exception e) {
			Log.d(TAG, "failed to get hik type84 image", e);
		}
		finally {
			// Both sockets are closed before the logout, which opens its own connection.
			CloseUtils.close(streamSocket);
			CloseUtils.close(camSock);
			if (sessionId != null) {
				// logout
				try {
					// Turned off again in the inner finally so the setting never leaks past the
					// logout.
					WebCamUtils.setIgnoreThreadCancelled(true);
					camSock = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream is = camSock.getInputStream();
					OutputStream os = camSock.getOutputStream();
					// The buffer is fetched again, because the try block may have failed before
					// data was assigned.
					data = ResourceUtils.getReadBuf();

					System.arraycopy(LOGOUT, 0, data, 0, LOGOUT.length);
					System.arraycopy(sessionId, 0, data, 20, sessionId.length);
					
					os.write(data, 0, LOGOUT.length);

					// The reply is read but not checked, and any exception during logout is
					// swallowed.
					readResponse(is, data);
				}
				catch(Exception e) {}
				finally {
					WebCamUtils.setIgnoreThreadCancelled(false);
					CloseUtils.close(camSock);
				}
			}
		}
		return bmp;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi)
	{
		// Probes only the fixed control port.
		return canConnectPort(tppi, DEFAULT_PORT, false, false, true);
	}
}
