/*
 * Drives a camera over raw TCP sockets. getBitmap sets up the session: a control socket logs in,
 * video and audio sockets on the same port each send a fixed greeting, and a short-lived socket on
 * a second port sends another login and is closed. It then reads framed packets, passing waiting
 * audio packets to the push-block player before each video packet, and decodes video until a
 * bitmap results or 20 packets have been read. PTZ, preset, relay and extra-button calls patch
 * fixed templates and write them to the shared control socket, so they return false until
 * getBitmap has connected and again after disconnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;

public class Camera1KingH361H264 extends CameraStubMpeg4
{
	/**
	 * Non-null once the control login has been attempted; getBitmap uses a null value here as its
	 * signal to run the whole connection setup.
	 */
	Socket _sControl;
	Socket _sVideo;
	Socket _sAudio;

	public Camera1KingH361H264(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
		setCodec(0, 0);
	}

	
	/**
	 * Reads one video packet: a 28-byte header that must start 00 00 01 B3, then the payload
	 * copied to offset 0 of vidpkt. Returns the payload length, or -1 bad header, -2 failed skip,
	 * -9 length outside vidpkt, -10 short read. Example: header bytes 20..23 = 00 10 00 00 give
	 * 4096 payload bytes.
	 */
	int getVideoPacket(InputStream is, byte[] vidpkt) throws IOException
	{
		final byte[] readbuf = ResourceUtils.getReadBuf();

		int irlen = ResourceUtils.readIntoBuffer(is, readbuf, 0, 28);
		if (irlen < 28 || readbuf[0] != 0 || readbuf[1] != 0 || readbuf[2] != 1 || readbuf[3] != (byte) 0xB3)
			return -1;
		int ipayload = ByteUtils.convert4BytesLittleEndianToInt(readbuf, 20);
		
		// header carries 60 extra bytes before the payload
		if (readbuf[26] == 0x20)
		{

			int iskip = ResourceUtils.skipBytes(is,60);
			if (iskip < 0)
				return -2;
		}
		
		// A length whose top bit is set reads as negative and is rejected here along with any
		// length larger than the buffer.
		if (ipayload < 0 || ipayload > vidpkt.length)
			return -9;
		
		irlen = ResourceUtils.readIntoBuffer(is, vidpkt, 0, ipayload);
		if (irlen < ipayload) 
			return -10;

		return irlen;
	}

	/**
	 * Audio packets use the same 28-byte header, but the length at offset 24 also counts 4 bytes
	 * that come before the payload. Example: 516 at offset 24 means skip 4, then read 512 bytes
	 * into vidpkt.
	 */
	int getAudioPacket(InputStream is, byte[] vidpkt) throws IOException
	{
		final byte[] readbuf = ResourceUtils.getReadBuf();

		int irlen = ResourceUtils.readIntoBuffer(is, readbuf, 0, 28);
		if (irlen < 28 || readbuf[0] != 0 || readbuf[1] != 0 || readbuf[2] != 1 || readbuf[3] != (byte) 0xB3)
			return -1;
		
		
		int ipayload = ByteUtils.convert4BytesLittleEndianToInt(readbuf, 24);
		    
		int iskip = ResourceUtils.skipBytes(is,4);
		if (iskip < 4)
			return -2;
		ipayload-=4;

		if (ipayload < 0 || ipayload > vidpkt.length)
			return -9;
		
		irlen = ResourceUtils.readIntoBuffer(is, vidpkt, 0, ipayload);
		if (irlen < ipayload) 
			return -10;

		return irlen;
	}

	
	/**
	 * Returns true at once if a control socket exists. Otherwise it connects on DEFAULT_PORT,
	 * sends the login template with the credentials patched in, and checks the 56-byte reply.
	 */
	public boolean createControlIfNeeded() throws IOException
	{
		if (_sControl != null)
			return true;
		
		_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		
		final InputStream is = _sControl.getInputStream();
		final OutputStream os = _sControl.getOutputStream();
		final byte[] readbuf = ResourceUtils.getReadBuf();
		
		final byte[] toWrite = CONTROL1_LOGIN_PACKET;
		// The template is copied into the shared read buffer so the credentials can be written
		// over it without changing the static array; only the template's length is sent.
		System.arraycopy(toWrite, 0, readbuf, 0, toWrite.length);
		byte[] bUsername = getUsername().getBytes();
		System.arraycopy(bUsername, 0, readbuf, 48, bUsername.length);
		byte[] bPassword = getPassword().getBytes();
		System.arraycopy(bPassword, 0, readbuf, 68, bPassword.length);
		os.write(readbuf, 0, toWrite.length);
		
		final int irlen = is.read(readbuf, 0, 56);

		// The reply must be 56 bytes starting 78 B6 with byte 40 non-zero; a zero there is
		// recorded as HTTP 401 so callers can report bad credentials.
		if (irlen < 56 || readbuf[0] != 0x78 || readbuf[1] != (byte) 0xb6 || readbuf[40] == 0)
		{
			if (readbuf[40] == 0)
				WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
			return false;
		}
		
		return true;
	}
	

	@Override
	public Bitmap getBitmap(int iw, int ih, boolean bForeground)
	{

		Socket s = null;
		Bitmap bm = null;
		try
		{
			// Remembers that this call opened a fresh session, which later makes the loop skip
			// packets marked 0x61 at byte 4.
			boolean bPTZUnknownCmd = _sControl == null;
			if (_sControl == null)
			{
				if (!createControlIfNeeded())
					return null;
			
				// The video socket must answer its greeting with 48 bytes starting 78 B6,
				// otherwise no frame is returned.
				_sVideo = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream is = _sVideo.getInputStream();
				OutputStream os = _sVideo.getOutputStream();
				os.write(VIDEO_WELCOME_PACKET);
				final byte[] readbuf = ResourceUtils.getReadBuf();
				int irlen = is.read(readbuf, 0, 48);
				if (irlen < 48 || readbuf[0] != 0x78 || readbuf[1] != (byte) 0xb6)
					return null;
			
				_sAudio = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream isa = _sAudio.getInputStream();
				OutputStream osa = _sAudio.getOutputStream();
				osa.write(AUDIO_WELCOME_PACKET);
				irlen = isa.read(readbuf, 0, 48);
				if (irlen < 48 || readbuf[0] != 0x78 || readbuf[1] != (byte) 0xb6)
					return null;

				// The second login goes to the URL's host on its port plus one, unless the
				// "Control" override is set. Example: port 3000 gives 3001. getRealPort may remap
				// that value and sets the SSL flag.
				Ptr<String> pHost = new Ptr<String>();
				Ptr<Integer> pPort = new Ptr<Integer>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pHost, pPort, null);
				final int defaultPortPlusOne = pPort.get().intValue() + 1;
				final int iControlPort = StringUtils.toint(getPortOverrides().get("Control"), defaultPortPlusOne);
				Ptr<Boolean> sslFlag = new Ptr<Boolean>();
				int port = WebCamUtils.getRealPort(iControlPort, sslFlag);

				s = WebCamUtils.createSocketAndConnect(pHost.get(), port, sslFlag.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				is = s.getInputStream();
				os = s.getOutputStream();

				// Password is written at offsets 20 and 48 and username at 28; the reply content
				// is not checked, only that the read did not hit end of stream.
				final byte[] toWrite = CONTROL2_LOGIN_PACKET;
				System.arraycopy(toWrite, 0, readbuf, 0, toWrite.length);
				final byte[] bpwd = getPassword().getBytes(); 
				System.arraycopy(bpwd, 0, readbuf, 20, bpwd.length);
				System.arraycopy(bpwd, 0, readbuf, 48, bpwd.length);
				byte[] bUsername = getUsername().getBytes();
				System.arraycopy(bUsername, 0, readbuf, 28, bUsername.length);
				os.write(readbuf, 0, toWrite.length);

				irlen = is.read(readbuf);
				CloseUtils.close(s);
				if (irlen < 0)
					return null;
			}

			if (_sVideo == null)
				return null;
			
			final InputStream is = _sVideo.getInputStream();
			// One 153600-byte buffer serves both audio and video packets; larger packets fail with
			// -9.
			final ByteBuffer videoByteBuffer = getVideoByteBuffer(153600);
			final byte[] vidpkt = videoByteBuffer.array();
			// At most 20 video packets are read per call, and thread cancellation stops the loop
			// early.
			for(int j=0;j<20 && !WebCamUtils.isThreadCancelled();++j)
			{
				// Audio is read only while more than 512 bytes are already waiting. A bad audio
				// packet ends the whole call with no frame, which also disconnects.
				while (_sAudio != null && _sAudio.getInputStream().available() > 512 && !WebCamUtils.isThreadCancelled())
				{
					int ipayload = getAudioPacket(_sAudio.getInputStream(), vidpkt);
					if (ipayload < 0)
						return null;
					if (_audio != null)
					{
						synchronized(_audioLock)
						{
							// Tested again inside the lock because the first test of _audio is
							// made without it.
							if (_audio != null && _audio instanceof AudioPushBlocks)
							{
								AudioPushBlocks audioPushBlocks = (AudioPushBlocks) _audio;
								audioPushBlocks.addPlaybackBlock(vidpkt, 0, ipayload); 
							}
						}
					}
				}

				int ipayload = getVideoPacket(is, vidpkt);
				if (ipayload < 0)
					return null;

				// On a freshly opened session, packets with 0x61 at byte 4 are skipped without
				// decoding.
				if (bPTZUnknownCmd && vidpkt[4] == (byte)0x61)
					continue;
				
				// A null result means this packet gave no picture, so the next packet is tried.
				bm = decodeVideoFrame(videoByteBuffer, 0, ipayload, iw, ih);
				if (bm != null)
					break;
			}
		}
		catch(OutOfMemoryError e)
		{
			// After running out of memory the cached bitmaps are dropped and a GC is requested; bm
			// stays null, so finally disconnects.
			LastBitmapCache.clearCache();
	        System.gc();
			
	        Log.e(TAG, "OutOfMemoryError", e);
		}
		catch(Exception e)
		{
			Log.d(TAG, "failed to get frame", e);
		}
		finally
		{
			CloseUtils.close(s);
			// With no frame or without bForeground, every socket is dropped, so the next call
			// does the full handshake again.
			if (bm == null || !bForeground)
				disconnect();
		}

		return bm;
	}

	/**
	 * Closes and nulls all three sockets; the next getBitmap redoes the full setup, and control
	 * commands return false until then.
	 */
	void disconnect()
	{
		CloseUtils.close(_sAudio);
		_sAudio = null;
		CloseUtils.close(_sVideo);
		_sVideo = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}
	
	@Override
	public void lostFocus()
	{
		// Drops the connection before the base class handles the focus change.
		disconnect();
		super.lostFocus();
	}

	
	/**
	 * Copies CONTROL_PTZ into a new 256-byte buffer, puts the command at byte 30 and the speed at
	 * 32, and writes it to the control socket. Returns false when there is no control socket or
	 * the write throws.
	 */
	boolean sendPtzCommand(final byte bPtzCommand, final byte bSpeed)
	{
		boolean bret = false;
		if (_sControl != null)
		{
			byte[] readbuf = new byte[256];
			System.arraycopy(CONTROL_PTZ, 0, readbuf, 0, CONTROL_PTZ.length);
			readbuf[30] = bPtzCommand;
			readbuf[32] = bSpeed;
			
			try {
				_sControl.getOutputStream().write(readbuf, 0, CONTROL_PTZ.length);
				bret = true;
			}
			catch(Exception ignore) { }
		}
		return bret;
	}
	
	@Override
	public boolean gotoPreset(int iPreset) 
	{
		// Preset number travels in the speed byte; only its low 8 bits are sent.
		return sendPtzCommand((byte) 10, (byte)iPreset);
	}

	@Override
	public boolean panKeyDown(PanDirection panDirection)
	{
		// Start codes 0..3; the matching stop codes in panKeyUp are 0x0e..0x11. A direction not
		// listed keeps 0, the Left code.
		int ibyte = 0;
		switch(panDirection)
		{
		case Left: ibyte = 0; break;
		case Right: ibyte = 1; break;
		case Up: ibyte = 2; break;
		case Down: ibyte = 3; break;
		}
		downCmdStart();
		boolean bret = sendPtzCommand((byte)ibyte, (byte)5);
		downCmdEnd(bret);
		return bret;
	}

	@Override
	public boolean panKeyUp(PanDirection panDirection)
	{
		int ibyte = 0;
		switch(panDirection)
		{
		case Left: ibyte = 0x0e; break;
		case Right: ibyte = 0x0f; break;
		case Up: ibyte = 0x10; break;
		case Down: ibyte = 0x11; break;
		}
		upCmdStart(200);
		return sendPtzCommand((byte)ibyte, (byte)5);
	}

	@Override
	public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
	{
		// Zoom start codes are 9 for in and 8 for out; zoomKeyUp sends 0x17 and 0x16 to stop.
		int ibyte = 0;
		switch(zoom)
		{
		case IN: ibyte = 0x09; break;
		case OUT: ibyte = 0x08; break;
		}
		downCmdStart();
		boolean bret = sendPtzCommand((byte)ibyte, (byte)5);
		downCmdEnd(bret);
		return bret;
	}

	@Override
	public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
	{
		int ibyte = 0;
		switch(zoom)
		{
		case IN: ibyte = 0x17; break;
		case OUT: ibyte = 0x16; break;
		}
		upCmdStart(200);
		return sendPtzCommand((byte)ibyte, (byte)5);
	}

	@Override
	public boolean setRelay(int iRelay, boolean bOn)
	{
		if (_sControl != null)
		{
			// The on/off state goes in byte 30 of the relay template. Returns false without a
			// control socket or if the write throws.
			byte[] readbuf = ResourceUtils.getReadBuf();
			System.arraycopy(CONTROL_RELAY, 0, readbuf, 0, CONTROL_RELAY.length);
			
			readbuf[30] = bOn ? (byte) 1 : (byte) 0;
			
			try {
				_sControl.getOutputStream().write(readbuf, 0, CONTROL_RELAY.length);
				return true;
			}
			catch(Exception ignore) { }
		}
		return false;		
	}

	

	/**
	 * Describes the model: a custom data port defaulting to 3000, plus one port override named
	 * "Control" that getBitmap reads for the second login.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMakeName, String strModelName)
		{
			super(strMakeName, strModelName, CAPABILITIES);
		}

		public String getComment()
		{
			return String.format("The default %1$s is %2$d.", getPortLabel(), Integer.valueOf(getDefaultPort()));
		}
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }
		public int getDefaultPort() { return DEFAULT_PORT; }
		public String getPortLabel() { return "Data Port"; }

		public int getPortOverrideCount()
		{
			return 1;
		}
		
		/**
		 * Gives "Control" for any index; with a count of 1 only index 0 is asked for.
		 */
		public String getPortOverrideName(int index)
		{
			return "Control";
		}
		
	}

	@Override
	public AudioStub createAudio() {
		// G711 blocks of 512 bytes, which getBitmap feeds with audio packet payloads.
		return new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 512);
	}
	
	static final int CAPABILITIES = 781;
	static final int DEFAULT_PORT = 3000;

	/**
	 * Login template; username is written over it from byte 48 and password from byte 68.
	 */
	static final byte[] CONTROL1_LOGIN_PACKET = {
			0x78, (byte)0xb6, 0x3a, 0x12, 0x76, 0x69, 0x64, 0x65, 0x6f, 0x20, 0x73, 0x65, 0x72, 0x76, 0x65, 0x72,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x33, 0x00, 0x00, 0x54, 0x41, (byte)0xdd, 0x73, 0x01, 0x00, 0x32, 0x35,
			(byte)0xa6, 0x57, (byte)0xb8, 0x0b, 0x00, 0x00, 0x00, 0x00, 0x28, 0x00, 0x00, 0x00, 0x21, (byte)0xd3,
			0x6c, (byte)0x87, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x72, 0x76, 
			0x65, 0x72, (byte)0xa4, (byte)0xff, (byte)0x82, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, (byte)0xce, (byte)0xc3, (byte)0xc2, 0x77, (byte)0xe7, (byte)0xc3, (byte)0xc2, 0x77
		};
		
	/**
	 * Differs from AUDIO_WELCOME_PACKET only in bytes 30-31 and byte 52.
	 */
	static final byte[] VIDEO_WELCOME_PACKET = {
			0x78, (byte)0xb6, 0x3a, 0x12, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xad, 0x45, (byte)0xab, 0x71, 0x33, (byte)0xbb, 0x5b, 0x02,
			0x28, 0x07, 0x00, 0x00, (byte)0xff, (byte)0xff, 0x00, 0x00, 0x01, 0x10, 0x00, 0x00, 0x02, 0x00,
			(byte)0x82, 0x02, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x21, (byte)0xd3,
			0x6c, (byte)0x87, 0x4c, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00
	};
	
	static final byte[] AUDIO_WELCOME_PACKET = {
			0x78, (byte)0xb6, 0x3a, 0x12, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xad, 0x45, (byte)0xab, 0x71, 0x33, (byte)0xbb, 0x5b, 0x02,
			0x28, 0x07, 0x00, 0x00, (byte)0xff, (byte)0xff, 0x00, 0x00, 0x01, 0x10, 0x00, 0x00, 0x02, 0x00,
			0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x21, (byte)0xd3,
			0x6c, (byte)0x87, 0x4c, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00
	};
	
	static final byte[] CONTROL2_LOGIN_PACKET = {
			0x78, (byte)0xb6, 0x3a, 0x12, 0x76, 0x69, 0x64, 0x65, 0x6f, 0x20, 0x73, 0x65, 0x72, 0x76, 0x65, 0x72,
			0x00, (byte)0xff, (byte)0x82, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x78, (byte)0xb6, 0x3a, 0x12, 0x76, 0x69, 0x64, 0x65,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x33, 0x00, 0x00,
			0x54, 0x41, (byte)0xdd, 0x73, 0x78, 0x00, 0x01, 0x00, (byte)0xa6, 0x57, (byte)0xb8, 0x0b, 0x00, 0x00, 0x00, 0x00,
			0x10, 0x00, 0x00, 0x00, 0x21, (byte)0xd3, 0x6c, (byte)0x87, 0x03, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00,
			0x4c, 0x00, 0x00, 0x00, (byte)0xb8, 0x0b, (byte)0xb8, 0x0b
	};



	/**
	 * Bytes 30 and 32 are replaced by the command and speed in sendPtzCommand.
	 */
	static final byte[] CONTROL_PTZ = {
			0x78, (byte)0xb6, 0x3a, 0x12, (byte)0xe8, 0x05, 0x00, 0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 
			0x00, 0x00, 0x00, 0x00, 
			(byte)0xe8, 0x73, (byte)0x93, 0x0b, 0x50, (byte)0x99, (byte)0x9a, 0x05, 0x48, 0x11, (byte)0xf1, 0x76,
			0x06, 0x00, 
			0x01, 0x00,
			0x05,
			0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x21, (byte) 0xd3, 0x6c, (byte) 0x87
	};


	static final byte[] CONTROL_RELAY = {
			  0x78, (byte)0xb6, 0x3a, 0x12, (byte)0xe8, 0x71, (byte)0x93, 0x0b, (byte)0xb8, 0x14, 0x3a, 0x08, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
			  0x00, 0x00, 0x00, 0x00, (byte)0xe8, 0x71, (byte)0x93, 0x0b, 0x00, 0x00, 0x00, 0x00, 0x08, 0x00, 0x01, 0x00,
			  (byte)0xfc, (byte)0x9a, (byte)0x9a, 0x05, 
			  0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x21, (byte)0xd3, 0x6c, (byte)0x87
	};
	
	/**
	 * PATROL sends command 12 and STOP sends 0x20, both with speed 0.
	 */
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
		ExtraButtons.EXTRA_LABEL.PATROL,
		ExtraButtons.EXTRA_LABEL.STOP,
	};
	@Override
	public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int index) { return ExtraButtons.getExtraButtonLabel(g_extraLabels, index); }
	@Override
	public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
		boolean bret = false;
		switch(label)
		{
		case PATROL:	bret = sendPtzCommand((byte) 12, (byte)0); break;
		case STOP:		bret = sendPtzCommand((byte) 0x20, (byte)0); break;
		default:		break;
		}
		return bret;
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo info)
	{
		// Probes reachability on DEFAULT_PORT only.
		return canConnectPort(info, DEFAULT_PORT, false, false, true);
	}
	public static final String CAMERA_LTS_IP85PW = "LTS IP85PW";
}
