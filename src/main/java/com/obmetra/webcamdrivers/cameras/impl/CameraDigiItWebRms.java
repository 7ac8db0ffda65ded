/*
 * Streams MJPEG frames from a server over two raw TCP connections to the same port. On the first
 * call, getBitmap opens a control socket and exchanges a welcome. It then sends a login packet
 * built from CONTROL_LOGIN with the username and password patched in. Next it opens a data socket,
 * identifies it with DATA_WELCOME plus four bytes kept from the control welcome reply, and asks
 * the control socket to start video for the chosen camera. Later calls skip the handshake and read
 * the next frame from the open data stream. Any call that yields no bitmap runs lostFocus, which
 * closes both sockets so the next call repeats the whole handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraDigiItWebRms extends CameraInterface.Stub {

	// ******************************************************************************************************************
	// Constants
	// ******************************************************************************************************************

	public static final String CAMERA_DIGIIT_WEBRMS = "Digi-IT WebRMS Compatible";
	static final String TAG = "CameraDigiItWebRms";

	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 9871;
	/**
	 * getBitmap passes these bytes to the MJPEG reader as the end marker that delimits each frame
	 * on the data stream.
	 */
	static final byte[] END_MARKER = "IJLM".getBytes();

	static final byte[] CONTROL_WELCOME = new byte[] { 0x18, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	static final byte[] CONTROL_LOGIN = {
		   (byte) 0x80, 0x00, 0x00, 0x28,
		   0x41, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x01,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
		   (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
	};

	static final byte[] CONTROL_START_VIDEO = {
		   (byte) 0x80, 0x00, 0x00, 0x24,
		   0x29, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x01,
		   0x00, 0x00, 0x00, 0x01,
		   0x00, 0x00, 0x00, 0x20,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
		   0x00, 0x00, 0x00, 0x00,
	};

	static final byte[] DATA_WELCOME = new byte[] { 0x18, 0x00, 0x00, 0x00 };

	// ******************************************************************************************************************
	// Variables
	// ******************************************************************************************************************

	Socket _sControl;
	/**
	 * Set during the handshake to a stream that supports mark/reset; every later frame is read
	 * from it.
	 */
	InputStream isData;
	OutputStream osData;
	Socket _sData;
	/**
	 * Zero-based camera index; it stays 0 until setCamInstance is called.
	 */
	int m_iCamInstance;

	// ******************************************************************************************************************
	// Construct
	// ******************************************************************************************************************

	public CameraDigiItWebRms(CameraProviderInterface icpi, String strUrlRoot, String strUsername, String strPassword) {
		super(icpi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Turns the one-based instance string into an index, with 1 as the fallback value, so "1"
		// or an unparsable value gives 0 and "4" gives 3.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}

	// ******************************************************************************************************************
	// Public
	// ******************************************************************************************************************

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bmpRet = null;
		try {
			try {

				// The handshake reuses this one buffer for every request and reply, so the order
				// of the copies and reads below matters.
				byte aby[] = ResourceUtils.getReadBuf();

				if(_sControl == null) {
					_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					InputStream is = _sControl.getInputStream();
					OutputStream os = _sControl.getOutputStream();
					os.write(CONTROL_WELCOME);
					// Keeps the 8-byte welcome reply at offset 1024, apart from the packets built
					// at offset 0; its bytes 1028 to 1031 (0x404) are sent on the data socket
					// further down.
					if(ResourceUtils.readIntoBuffer(is, aby, 1024, 8) < 8) { return null; }
					if(ResourceUtils.readIntoBuffer(is, aby, 0, 32) < 32) { return null; }
					// Byte 31 of the 32-byte header gives how many more bytes to read, 0 to 255
					// after masking; they are consumed and not used.
					if(ResourceUtils.readIntoBuffer(is, aby, 0, aby[31] & 0xFF) < 0) { return null; }
					// Overwrites the start of the buffer with the login template, then patches the
					// username in at offset 16 and the password at offset 32, so the packet
					// written is the template with both credentials in place.
					System.arraycopy(CONTROL_LOGIN, 0, aby, 0, CONTROL_LOGIN.length);
					byte aby2[];
					aby2 = getUsername().getBytes();
					System.arraycopy(aby2, 0, aby, 16, aby2.length);
					aby2 = getPassword().getBytes();
					System.arraycopy(aby2, 0, aby, 32, aby2.length);
					os.write(aby, 0, CONTROL_LOGIN.length);
					// The login reply must arrive as at least 32 bytes in one read, and a value of
					// 2 in its byte 19 ends the attempt with no bitmap.
					if(is.read(aby) < 32) { return null; }
					if(aby[19] == 2) { return null; }

					_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					isData = _sData.getInputStream();
					// Frames are read from this stream on every later call, so it is wrapped in a
					// BufferedInputStream of READBUF_SIZE when the socket stream lacks mark/reset.
					if(!isData.markSupported()) {
						isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
					}
					osData = _sData.getOutputStream();
					osData.write(DATA_WELCOME);
					// Sends bytes 1028 to 1031 of the buffer, which come from the control welcome
					// reply stored at offset 1024.
					osData.write(aby, 0x404, 4);
					if(ResourceUtils.readIntoBuffer(isData, aby, 0, 8) < 8) { return null; }
					System.arraycopy(CONTROL_START_VIDEO, 0, aby, 0, CONTROL_START_VIDEO.length);
					// Selects the camera in the start-video request: index 0 sets byte 20 to 1,
					// and index 2 sets byte 22.
					aby[20 + m_iCamInstance] = 1;
					os.write(aby, 0, CONTROL_START_VIDEO.length);
					// The handshake is complete only after this 16-byte reply; a shorter reply
					// returns null, and the finally block then closes everything.
					if(ResourceUtils.readIntoBuffer(is, aby, 0, 16) < 16) { return null; }
				}

				aby = null;
				// Reads one frame from the data stream up to END_MARKER, scaled down by the
				// current scale state for foreground or background.
				if((bmpRet = WebCamUtils.readBitmapFromInputStreamMjpeg(isData, false, getScaleState().getScaleDown(bForeground), END_MARKER, null, 0)) != null) {
					return bmpRet;
				}

			} catch (Exception e) {
				Log.d(TAG, "failed to get WebRMS mjpeg", e);
			}
		} finally {
			// keep the connections open only while frames keep arriving
			if (bmpRet == null) {
				lostFocus();
			}
		}
		return null;
	}

	@Override
	public void lostFocus() {
		// Closing both sockets and clearing _sControl makes the next getBitmap redo the handshake,
		// which also replaces isData and osData.
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo info) {
		// Probes the fixed server port 9871.
		return canConnectPort(info, DEFAULT_PORT, false, false, true);
	}

	// ******************************************************************************************************************
	// Class
	// ******************************************************************************************************************

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Server Port";
		}

		@Override
		public String getComment() {
			// Produces "Default Server Port is 9871".
			return "Default " + getPortLabel() + " is " + getDefaultPort();
		}


	}

}
