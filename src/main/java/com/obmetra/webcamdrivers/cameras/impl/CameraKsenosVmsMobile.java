/*
 * Reads MJPEG frames from a video management server over one TCP socket using a line-based text
 * protocol. Each request is a "request <command> <priority> <length>" line followed by the body,
 * and each reply is a header line with a type and payload length followed by the payload. On a new
 * connection getBitmap logs in, lists the cameras and keeps their names for gotoPreset. It then
 * asks for an MJPEG stream of the selected camera and reads packets until one decodes. The socket
 * survives between calls only after successful foreground frames, and gotoPreset can write to it
 * only then.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class CameraKsenosVmsMobile extends CameraInterface.Stub {
	public static final String CAMERA_KSENOS_VMS_MOBILE = "Ksenos VMS w/Mobile Port";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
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
			return "Mobile Port";
		}
		
	}
	
	static final int DEFAULT_PORT = 9191;
	static final int PACKET_SIZE = 100 * 1024;
	static final int CAPABILITIES = 21;

	/**
	 * Camera names in server order, indexed by the zero-based Ch.# entry; set when a camera list
	 * packet arrives.
	 */
	ArrayList<String> _arrCamNames;
	Socket _s = null;
	
	public CameraKsenosVmsMobile(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	void sendRequest(OutputStream os, int iCommand, int iPriority, String strBodyToAppend) throws IOException {
		int iLen;
		// The length counts only the body, not the appended line ending: command 2, priority -1
		// and body "abc" send "request 2 -1 3\r\nabc\r\n".
		String str = String.format("request %1$d %2$d %3$d\r\n", iCommand, iPriority, iLen = strBodyToAppend.length());
		str += strBodyToAppend + "\r\n";
		os.write(str.getBytes());
	}
	
	/**
	 * Copies bytes up to and including '\n' into buf from iStart and returns their count. It
	 * returns the free space when buf fills first, and -1 at end of stream.
	 */
	static int readLine(InputStream is, byte buf[], int iStart) throws IOException {
		int iMax = buf.length - iStart;
		int i = 0;
		while (i < iMax) {
			int iByte = is.read();
			if (iByte < 0)
				return -1;
			buf[iStart + i++] = (byte)iByte;
			if (iByte == '\n')
				return i;
		}
		return i;
	}
	
	int getDataPacket(InputStream is, byte buf[], Ptr<Integer> typeOut) throws IOException {
		int iLen = readLine(is, buf, 0);
		// A header must be at least 10 bytes and begin with "re". Its second and third
		// space-separated tokens are the type and payload length, so tokens "4" and "120" read 120
		// payload bytes over the header at buf[0].
		if ((iLen < 10) ||
				(buf[0] != 'r') ||
				(buf[1] != 'e'))
			return -1;
		String str = new String(buf, 0, iLen).trim();
		String strTokens[] = str.split(" ");
		int iType = StringUtils.toint(strTokens[1]);
		if (typeOut != null)
			typeOut.set(iType);
		int iLenData = StringUtils.toint(strTokens[2]);
		if (iLenData > buf.length)
			return -9;		// payload larger than buffer
			
		return ResourceUtils.readIntoBuffer(is, buf, 0, iLenData);
	}
	
	String getDataString(InputStream is, Ptr<Integer> typeOut) throws IOException {
		// Uses the shared read buffer, so a reply longer than that buffer fails with -9 and gives
		// null.
		byte buf[] = ResourceUtils.getReadBuf();
		int iLen = getDataPacket(is, buf, typeOut);
		if (iLen < 0)
			return null;
		return new String(buf, 0, iLen);
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bmp = null;
		try {
			if (_s == null) {
				_s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, 
						WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream is = _s.getInputStream();
				OutputStream os = _s.getOutputStream();
				sendRequest(os, 2, -1, String.format("login %1$s %2$s 15 50", getUsername(), 
						getPassword()));
				
				Ptr<Integer> type = new Ptr<Integer>();
				String strResult = getDataString(is, type);
				if ((strResult == null) || !strResult.startsWith("login successful")) {
					if ((strResult != null) && strResult.startsWith("login failed"))
						WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
					return null;
				}
				
				sendRequest(os, 4, -1, "listcameras\r\n");
				byte buf[] = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(PACKET_SIZE).array();
				// Reads up to 10 packets, skipping types other than 4; an empty or invalid packet
				// abandons the connection.
				for (int i = 0; (i < 10) && !WebCamUtils.isThreadCancelled(); i++) {
					int iPayloadSize = getDataPacket(is, buf, type);
					if (iPayloadSize < 1)
						return null;
					if (type.get() != 4)
						continue;
					strResult = new String(buf, 0, iPayloadSize);
					int iNumCamsIdx = StringUtils.indexOf(strResult, "\r\n", 0, true);
					String strNumCams = strResult.substring(0, iNumCamsIdx).trim();
					int iNumCams = StringUtils.toint(strNumCams);
					_arrCamNames = new ArrayList<String>();
					for (int j = 0; j < iNumCams; j++) {
						// The first line holds the camera count, and each entry ends at "\n\r\n".
						// The fifth space-separated token of an entry's first line is the camera
						// name.
						int iEnd = StringUtils.indexOf(strResult, "\n\r\n", iNumCamsIdx, true);
						String strToken = strResult.substring(iNumCamsIdx, iEnd);
						strToken = StringUtils.getValueBetween(strToken, null, "\r\n");
						String strTokens[] = strToken.split(" ");
						_arrCamNames.add(strTokens[4]);
						iNumCamsIdx = iEnd;
					}
					break;
				}

				// Ch.# entry minus one; an empty or non-numeric entry selects camera 0.
				int iCam = StringUtils.toint(m_strCamInstance, 1) - 1;
				// Above 640 wide, 640x480 is requested. Otherwise the width is iWidth and
				// the height is iHeight as passed. Foreground uses quality 80, background 35.
				int iW = 640;
				if (iWidth > 640)
					iHeight = 480;
				else
					iW = iWidth;
				sendRequest(os, 1000, 66, String.format("getvideo %1$d codec=MJPG " +
						"viewheight=%2$d viewwidth=%3$d quality=%4$d", iCam, iHeight, iW, 
						bForeground ? 80 : 35));
			}
			
			if (_s == null)
				return null;
			InputStream is = _s.getInputStream();
			byte buf[] = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(PACKET_SIZE).array();
			Ptr<Integer> type = new Ptr<Integer>();
			// Tries up to 10 packets per call. Packets whose payload does not start with "MJ" are
			// skipped, and a bad header ends the search.
			for (int i = 0; (i < 10) && !WebCamUtils.isThreadCancelled(); i++) {
				int iPayloadSize = getDataPacket(is, buf, type);
				if (iPayloadSize < 0)
					break;
				if ((buf[0] == 'M') && (buf[1] == 'J')) {
					// The JPEG is decoded from where its start marker is found, and only when that
					// offset is past 0.
					int ii = ResourceUtils.findBytes(buf, 0, iPayloadSize, CameraInterface.JPEG_START);
					if (ii > 0)
						bmp = WebCamUtils.decodeBitmapFromBuf(buf, ii, getScaleState().getScaleDown(bForeground));
				}
				if (bmp != null)
					break;
			}
		} catch (OutOfMemoryError e) {
			// Frees cached bitmaps and requests garbage collection before giving up on this frame.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		} catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		} finally {
				// keep the stream open only while foreground frames arrive successfully
			if ((bmp == null) || !bForeground)
				disconnect();
		}
		
		return bmp;
	}
	
	void disconnect() {
		CloseUtils.close(_s);
		_s = null;
	}
	
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi) {
		return canConnectPort(tppi, DEFAULT_PORT, false, false, true);
	}
	
	/**
	 * Presets need the open socket, which only survives between successful foreground frames. The
	 * command is written raw, without request framing, and success means only that the write did
	 * not throw.
	 */
	@Override
	public boolean gotoPreset(int iPreset) {
		if ((_arrCamNames == null) || (_s == null))
			return false;
		try {
			// Ch.# entry minus one; an index beyond the listed names throws, and the method
			// returns false.
			int iCam = StringUtils.toint(m_strCamInstance, 1) - 1;
			String strPtz = String.format("console dome %1$s preset goto %2$d\r\n", 
					_arrCamNames.get(iCam), iPreset);
			_s.getOutputStream().write(strPtz.getBytes());
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
