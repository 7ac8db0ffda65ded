/*
 * Fetches one still image from this camera family over a raw TCP connection. getBitmap connects
 * and sends the login from getLoginHeader, then reads two reply packets through getDataPacket and
 * checks the second for a rejected login. It then reads up to 20 media packets and returns the
 * first key frame that decodes. Calls for the same host are serialized through HostInfo. The
 * socket lives in _sData between calls, kept only after a successful foreground fetch; disconnect
 * and lostFocus release it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraZmodo8104UVMobilePort_3 extends CameraStubMpeg4 {
	static final String TAG = CameraZmodo8104UVMobilePort_3.class.getSimpleName();

	public static final String CAMERA_ASC_K9104 = "ASC K9104";
	public static final String CAMERA_ZMODO_ZMD_DT_SFN6 = "Zmodo ZMD-DT-SFN6";
	
	static final byte[] LOGIN_HEADER = {
		0x00, 0x00, 0x00, 0x48,
		0x00, 0x00, 0x00, 0x00, 
		0x28, 0x00, 0x04, 0x00, 

		0x05, 0x00, 0x00, 0x00, 
		0x29, 0x00, 
		0x38, (byte)0x00, 
	//username space
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
	//password space
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x01, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00
	};
	
	static final int CAPABILITIES = 17;

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
	}
	
	int _iTrimIFrame;
	
	/** The port used when the camera's address names none; -1 for none. */
	int _iDefaultPort = -1;
	
	public CameraZmodo8104UVMobilePort_3(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
		
		getScaleState().setInitialScaleDown(1,1);
		
		setCodec(0, 0);
	}
	
	/**
	 * Fills the login request into byaLoginHeader and returns its length.
	 */
	int getLoginHeader(byte[] byaLoginHeader) {
		// The 76-byte template gives the username 32 bytes from offset 20 and the password 16
		// bytes from offset 52; the remaining bytes stay as in the template.
		System.arraycopy(LOGIN_HEADER, 0, byaLoginHeader, 0, LOGIN_HEADER.length);
		
		byte[] byaUsername = getUsername().getBytes();
		System.arraycopy(byaUsername, 0, byaLoginHeader, 20, byaUsername.length);
		
		byte[] byaPassword = getPassword().getBytes();
		System.arraycopy(byaPassword, 0, byaLoginHeader, 52, byaPassword.length);
		
		// Byte 73 carries the zero-based channel, taken from the camera instance with a default of
		// 1. For example, "3" sends 2 and an empty instance sends 0.
		byaLoginHeader[73] = (byte)(StringUtils.toint(m_strCamInstance, 1) - 1);
		return LOGIN_HEADER.length;
	}
	
	/**
	 * Reads one packet into byaData and returns the payload size. It returns -1 for a short or
	 * malformed 10-byte header, -2 for a length that is negative or larger than byaData, and -10
	 * if the stream ends mid-payload.
	 */
	int getDataPacket(InputStream is, byte[] byaData, Ptr<Boolean> ptrtrKeyFrame) throws IOException {
		byte[] byaPacketHdr = ResourceUtils.getReadBuf();
		if (ResourceUtils.readIntoBuffer(is, byaPacketHdr, 0, 10) < 10) {
			return -1;
		}

		if (byaPacketHdr[0] != 0 || byaPacketHdr[1] != 0 || byaPacketHdr[5] != 0) {
			return -1;
		}

		// The big-endian length in bytes 2-3 counts the six header bytes read after it, so those
		// are taken off. For example, 0x0100 gives 250 payload bytes, or 232 for a key frame after
		// the 18-byte skip.
		int iPacketLen = ((byaPacketHdr[2]&0xff)<<8)|(byaPacketHdr[3]&0xff);
		iPacketLen -= 6;
		if (iPacketLen < 0)
			return -2;
		
		// Key frames are detected only when the caller passes a pointer. Login replies, read with
		// null, are never trimmed.
		boolean bKeyFrame = byaPacketHdr[8] == 0x63;
		int iSkip = 0;
		if (ptrtrKeyFrame != null) {
			ptrtrKeyFrame.set(bKeyFrame);
			if (ptrtrKeyFrame.get()) {
				//key frames start with 18 bytes that are skipped
				iSkip = 18;
			}
		}
		if (iSkip > 0) {
			ResourceUtils.skipBytes(is, iSkip);
			iPacketLen -= iSkip;
		}
		if (iPacketLen < 0 || iPacketLen > byaData.length) {
			return -2;
		}

		if (ResourceUtils.readIntoBuffer(is, byaData, 0, iPacketLen) < iPacketLen) {
			return -10;
		}

		return iPacketLen;
	}

	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// Returns null without touching the network when access to this host cannot be started;
		// the outer finally always ends that access.
		HostInfo hostinfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		if (hostinfo.startSynchronizedAccess() == null)
			return null;
		try {
			synchronized(hostinfo) {
				Bitmap bm = null;
				try {
					// Connects and logs in only when no socket is held, so a socket kept by a
					// foreground call is reused.
					if (_sData == null) {
						_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						InputStream is = _sData.getInputStream();

						OutputStream os = _sData.getOutputStream();
						byte[] byaData = ResourceUtils.getReadBuf();
						
						os.write(byaData, 0, getLoginHeader(byaData));
						
						// The login must be answered by two packets of at least 6 bytes each. A
						// value of 2 in byte 2 of the second is treated as a rejected login and
						// recorded as an HTTP 401.
						if (getDataPacket(is, byaData, null) < 6)
							return null;

						if (getDataPacket(is, byaData, null) < 6)
							return null;

						if (byaData[2] == 0x2) {
							//probably auth failure
							WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
							return null;
						}
					}

					if (_sData == null)
						return bm;

					
					InputStream is = _sData.getInputStream();

					// A frame larger than this 100 KiB buffer makes getDataPacket return -2, which
					// ends the read loop below.
					ByteBuffer bbFrame = getVideoByteBuffer(100*1024);
					byte[] byaData = bbFrame.array();
					
					// Reads at most 20 packets and stops early on cancellation or any read error.
					// Non-key packets are read and dropped so that the stream stays aligned on
					// packet boundaries.
					int iMaxFrames = 20;
					int iFrames;
					Ptr<Boolean> ptrtrKeyFrame = new Ptr<Boolean>();
					for(iFrames = 0; iFrames < iMaxFrames && 
							!WebCamUtils.isThreadCancelled(); iFrames++) {
						int iSize;
						iSize = getDataPacket(is, byaData, ptrtrKeyFrame);
						if (iSize < 0)
							break;

						if (ptrtrKeyFrame.get()) {
							bm = decodeVideoFrame(bbFrame, 0, iSize, iWidth, iHeight);
							if (bm != null) {
								return bm;
							}
						}
					}
				}
				catch(OutOfMemoryError ex) {
					// Frees cached bitmaps and requests garbage collection, then falls through to
					// return whatever bm holds, which is null here.
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", ex);
				}
				catch(Exception ex) {
					Log.d(TAG, "failed to get frame", ex);
					return bm;
				}
				finally {
					// The socket is kept only for a decoded frame for a foreground request.
					// Otherwise the next call logs in again.
					if (bm == null || !bForeground) {
						disconnect();
					}
				}

				return bm;
			}
		}
		finally {
			hostinfo.endSynchronizedAccessViaUrlRoot();
		}
	}

	/**
	 * Safe to call with no socket; clearing _sData makes the next getBitmap connect and log in
	 * again.
	 */
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}

	/**
	 * Releases the kept socket as soon as the camera loses focus, so no connection stays open in
	 * the background.
	 */
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	
	Socket _sData;

	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
				return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}
}
