/*
 * Camera driver that logs in over HTTP to get a numeric user ID, runs a binary handshake on a
 * control socket, then reads MJPEG frames from a separate data socket. The whole sequence runs
 * whenever _sData is null, which is true on the first call and after lostFocus; later calls only
 * read the next frame from isData. Every outgoing message carries the user ID as two bytes at
 * offsets 15 and 16. Any null frame, including each early return, closes both sockets through the
 * finally block, so the next call starts over.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraSamsungSntVideoServer extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Samsung SNT Video Server";
	static final int CAPABILITIES = 17;
	Socket _sControl;
	Socket _sData;
	InputStream isData;
	/**
	 * Low and high bytes of the login user ID, e.g. ID 1234 (0x04D2) gives userId0 0xD2 and
	 * userId1 0x04.
	 */
	byte userId0, userId1;
	
	static final byte CONTROL_BLOCK2[] = {
		0x01,0x00,0x02,0x00,0x00,0x02,0x00,0x16,0x6C,0x48,0x52,(byte)0xD5,0x00,0x00,0x00,(byte)0x9F,
		0x1A,0x01,0,0x31,0x07,0,0,0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0
	};
	static final byte ODD_BLOCK[]  = {
		0x01,0x00,0x02,0x00,0x00,0x02,0x00,0x16,0x6C,0x48,0x52,(byte)0xD5,0x00,0x00,0x00,(byte)0x9F,
		0x1A,0x04,0x00,0x31,0x08,0,0x00,0x20,
		0,0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,0,
		0x06,0,0x16,0x6C,0x48,0x52,(byte)0xD5,0x01,0x01,
		0,0,0,0,0,
		0,0,0,0,0,
		0,0,0,
		(byte)0xDC,0x0d,0x44,
		0,0,0,0,0,
		0x01,0,0x02,0,0,0x02,0,0x16,0x6C,0x48,0x52,(byte)0xD5,0,0,0,(byte)0x9F,0x1A,0x05,0,0x31,0x13,
		0,0,0,0,0,0,0,0,0,
		(byte)0xDC,0x0d,0x44,
		0,0,0,0,0,0,0,
		0x01,0,0x02,0,0,0x02,0,0x16,0x6C,0x48,0x52,(byte)0xD5,0,0,0,(byte)0x9F,0x1A,0x06,0,0x31,0x14,
		0,0,0,0,0,0,0,0,0,
		(byte)0xDC,0x0d,0x44,
		0,0,0,0,0,0,0,
	};
	
	public CameraSamsungSntVideoServer(CameraProviderInterface cameraProvider,  String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}


	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bitmap = null;
		try {
			if (_sData==null) {
				String strResponse = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/cgi-bin/login.cgi", null, null, 15000,
						"submenu=usercheck&userid=" + getUsernameUrlEncoded() + "&userpass=" + getPasswordUrlEncoded() + "&mode=viewer");
				if (strResponse==null)
					return null;
				
				// obtain the userID (= xxxx;)
				int nIndex = strResponse.indexOf("userID=") + 7;
				// For a response containing "userID=1234;" nIndex lands just past the prefix and
				// nEndIndex on the semicolon, so userId is 1234; a missing semicolon or
				// non-numeric text makes substring or parseInt throw, which the catch logs.
				int nEndIndex = strResponse.indexOf(';', nIndex);
				int userId = Integer.parseInt(strResponse.substring(nIndex, nEndIndex));
				userId0 = (byte) (userId & 0xff);
				userId1 = (byte) ((userId>>8) & 0xff);
				
				Ptr<String> ptrHost = new Ptr<String>();
				Ptr<Boolean> ptrSecure = new Ptr<Boolean>();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, ptrHost, null, ptrSecure);
				// The override keys match the names the provider declares; without an override the
				// defaults 60001 here and 60002 for the data port are used.
				int controlPort = StringUtils.toint(getPortOverrides().get("Control"), 60001);
				controlPort = WebCamUtils.getRealPort(controlPort, ptrSecure);
				_sControl = WebCamUtils.createSocketAndConnect(ptrHost.get(), controlPort, ptrSecure.get(), WebCamUtils.CONN_TIMEOUT, 15000);
				InputStream isControl = _sControl.getInputStream();
				OutputStream osControl = _sControl.getOutputStream();

				// One buffer builds each outgoing message and then receives its reply, so every
				// message is rebuilt before it is written.
				byte readBuf[] = ResourceUtils.getReadBuf();
				Arrays.fill(readBuf, 0, 91, (byte)0);
				readBuf[0] = 1;
				readBuf[15] = userId0;
				readBuf[16] = userId1;
				readBuf[20] = 1;
				readBuf[19] = 1;
				readBuf[23] = '3';
				
				readBuf[82] = 1;
				osControl.write(readBuf, 0, 91);
				// Each reply is taken from a single read; the first two replies must reach 40 and
				// 51 bytes, later ones fail only on end of stream.
				int nRead = isControl.read(readBuf);
				if (nRead<40)
					return null;
				
				// Later control messages start from CONTROL_BLOCK2 and change bytes 17 and 20;
				// byte 17 counts 1, 2, 3 over its three uses.
				System.arraycopy(CONTROL_BLOCK2, 0, readBuf, 0,  CONTROL_BLOCK2.length);
				readBuf[15] = userId0;
				readBuf[16] = userId1;
				readBuf[17] = 1;
				readBuf[20] = 7;
				osControl.write(readBuf, 0, CONTROL_BLOCK2.length);
				nRead = isControl.read(readBuf);
				if (nRead<51)
					return null;

				System.arraycopy(CONTROL_BLOCK2, 0, readBuf, 0,  CONTROL_BLOCK2.length);
				readBuf[15] = userId0;
				readBuf[16] = userId1;
				readBuf[17] = 2;
				readBuf[20] = 4;
				osControl.write(readBuf, 0, CONTROL_BLOCK2.length);
				nRead = isControl.read(readBuf);
				if (nRead<0)
					return null;

				int dataPort = StringUtils.toint(getPortOverrides().get("Data"), 60002);
				dataPort = WebCamUtils.getRealPort(dataPort, ptrSecure);
				_sData = WebCamUtils.createSocketAndConnect(ptrHost.get(), dataPort, ptrSecure.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				isData = _sData.getInputStream();
				// Wrapping ensures the data stream supports mark and reset.
				if (!isData.markSupported())
					isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);

				OutputStream osData = _sData.getOutputStream();
				// The data connection opens with 40 zero bytes carrying only the user ID.
				Arrays.fill(readBuf, 0, 40, (byte)0);
				readBuf[15] = userId0;
				readBuf[16] = userId1;
				osData.write(readBuf, 0, 40);

				System.arraycopy(CONTROL_BLOCK2, 0, readBuf, 0,  CONTROL_BLOCK2.length);
				readBuf[15] = userId0;
				readBuf[16] = userId1;
				readBuf[17] = 3;
				readBuf[20] = 5;
				readBuf[30] = 'h';
				readBuf[31] = '-';
				readBuf[32] = '.';
				osControl.write(readBuf, 0, CONTROL_BLOCK2.length);
				nRead = isControl.read(readBuf);
				if (nRead<0)
					return null;

				// The channel comes from the first character of the camera instance, e.g. "3"
				// gives 3 and "12" gives 1; an empty or null instance keeps channel 1.
				int channel = 1;
				String strChannel = getCamInstance();
				if (strChannel!=null && strChannel.length()>0) {
					channel = strChannel.charAt(0) - '0';
				}
				
				// ODD_BLOCK carries the user ID in three places, at 15/16, 87/88 and 127/128, and
				// the channel byte at offset 50.
				System.arraycopy(ODD_BLOCK, 0, readBuf, 0,  ODD_BLOCK.length);
				readBuf[15] = userId0;
				readBuf[16] = userId1;
				readBuf[87] = userId0;
				readBuf[88] = userId1;
				readBuf[127] = userId0;
				readBuf[128] = userId1;
				readBuf[7+43] = (byte) channel;
				osControl.write(readBuf, 0, ODD_BLOCK.length);
				nRead = isControl.read(readBuf);
				if (nRead<0)
					return null;
			}

			// The width argument is replaced by the scale state.
			width =  getScaleState().getScaleDown(bForeground);
			
			bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(isData, false,
					width, END_MARKER_BINARY, null, 0);
		
		} catch (Exception e) {
			Log.d(TAG,"failed to get Samsung SNT mjpeg",e);
		} finally {
			// keep the stream open for the next frame unless something failed
			if (bitmap==null)
				lostFocus();
		}

		return bitmap;
	}
	
	/**
	 * Closing both sockets and nulling _sData makes the next getBitmap redo the login and
	 * handshake.
	 */
	@Override
	public void lostFocus() {
		CloseUtils.close(_sControl);
		_sControl = null;
		CloseUtils.close(_sData);
		_sData = null;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCameraMake, String strCameraModel) {
			super(strCameraMake, strCameraModel, CAPABILITIES);
		}
		@Override
		public int getPortOverrideCount() {
			return 2;
		}
		@Override
		public String getPortOverrideName(int index) {
			// The names must equal the getPortOverrides keys read in getBitmap; any other index
			// returns null.
			switch (index) {
			case 0:
				return "Control";
			case 1:
				return "Data";
			}
			return null;
		}
		@Override
		public String getComment() {
			return "Enable MJPEG mode in video server. Assumes Control Port at 60001 and Data Port at 60002.";
		}
	}
}
