/*
 * Fetches still frames from a camera over a raw TCP socket on port 8000. On a new connection it
 * sends a 12-byte request carrying the camera channel and checks that the 16-byte reply starts
 * with the same four marker bytes. It then reads length-prefixed packets until one that begins
 * with 00 00 00 01 decodes to a bitmap. getBitmap serializes background calls per host.
 * getBitmapInternal owns _sData, which disconnect and lostFocus clear, and the socket is kept
 * between calls only after a successful foreground frame.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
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

public class CameraZmodoZmdIsvBfs23Nm extends CameraStubMpeg4 {
	public static final String CAMERA_ZMODO_ZMD_ISV_BFS23NM = "Zmodo ZMD-ISV-BFS23NM";
	public static final String CAMERA_ZMODO_ZP_NE14_S = "Zmodo ZP-NE14-S";
	public static final String CAMERA_ZMODO_ZMD_DX_SAN8 = "Zmodo ZMD-DX-SAN8";
	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Zmodo", "Zmodo Mini Wifi", CAMERA_ZMODO_ZP_NE14_S),
		};
	}
	
	public static class CameraProviderDvr extends CameraProvider {
		public CameraProviderDvr(String strMake, String strModel) {
			super(strMake, strModel, 17);
		}
	}

	/**
	 * Reports a custom-port protocol with default port 8000; the two-argument constructor passes
	 * capability value 1.
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel, int nCapabilities) {
            super(strMake, strModel, nCapabilities);
        }
		
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, 1);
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
			return "Video Port";
		}
		
		@Override
		public String getComment() {
			// With the values above this yields "The default Video Port is 8000."
			return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
		}
	}

	/**
	 * Open data socket, null when disconnected; whether it is set at the start of a call decides
	 * if the handshake runs and if leading packets are filtered.
	 */
	Socket _sData;
	
	static final int DEFAULT_PORT = 8000;
	/**
	 * Copied into a scratch buffer before sending, because byte 9 is overwritten per request with
	 * the channel index.
	 */
	static final byte[] DATA_WELCOME_PACKET = new byte[] {(byte)0x55,(byte)0x55,(byte)0xAA,(byte)0xAA,0x00,0x00,0x00,0x00,0x00,0x00,0x02,(byte)0x90};
	static final int CAPABILITIES = 1;
	
	/**
	 * Reads a 32-byte header, takes the payload length from the little-endian int at offset 4,
	 * then reads that many bytes into buf from index 0. Returns -1 for a short header, -9 when the
	 * payload exceeds buf, otherwise the read result.
	 */
	int getDataPacket(InputStream iStreamData, byte buf[]) throws IOException {
		byte temp[] = ResourceUtils.getReadBuf();
		int nDataLen = ResourceUtils.readIntoBuffer(iStreamData, temp, 0, 32);
		if (nDataLen < 32)
			return -1;
		int nResultLen = -1;
		nDataLen = ByteUtils.convert4BytesLittleEndianToInt(temp, 4);
		
		if (nDataLen <= buf.length) 
			nResultLen = ResourceUtils.readIntoBuffer(iStreamData, buf, 0, nDataLen);
		else
			nResultLen = -9;
		return nResultLen;
	}
	
	public Bitmap getBitmapInternal(int nWidthDesired, int nHeightDesired, boolean bForeground) {
		Bitmap bitmapResult = null;
		try {
			InputStream iStreamData;
			OutputStream oStreamData;
			int nBytesRead;
			byte abBuf[] = null;
			byte baResultBuf[] = null;
			int nDataLen;
			boolean bConnected = _sData != null;
			if (_sData == null) {
				_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				iStreamData = _sData.getInputStream();
				oStreamData = _sData.getOutputStream();
				baResultBuf = ResourceUtils.getReadBuf();
				nBytesRead = DATA_WELCOME_PACKET.length;
				System.arraycopy(DATA_WELCOME_PACKET, 0, baResultBuf, 0, nBytesRead);
				// Channel byte is the camera instance minus one, so instance "3" sends 2.
				baResultBuf[9] = (byte)(StringUtils.toint(m_strCamInstance, 1) - 1);
				oStreamData.write(baResultBuf, 0, nBytesRead);
				
				// A single read must return all 16 reply bytes; anything shorter returns null and
				// the finally block closes the socket.
				nBytesRead = iStreamData.read(baResultBuf, 0, 16);
				if (nBytesRead < 16)
					return null;
				if (baResultBuf[0] != 0x55 || baResultBuf[1] != 0x55 || baResultBuf[2] != (byte)0xAA || baResultBuf[3] != (byte)0xAA)
					return null;
			}
			
			if (_sData == null)
				return null;
			iStreamData = _sData.getInputStream();
			
			int nCounter = 0;
			// Requested at 640*480/2 = 153600 bytes; a packet longer than the backing array makes
			// getDataPacket return -9 and ends the call.
			ByteBuffer videoByteBuffer = getVideoByteBuffer(640*480/2);
			abBuf = videoByteBuffer.array();
			while (true) {
			 // At most 20 packets are examined per call, and cancellation of the calling thread
			 // stops early.
			 if (nCounter >= 20 || WebCamUtils.isThreadCancelled())
			   break;
			 
			 nDataLen = getDataPacket(iStreamData, abBuf); 
			 // A failed or oversized packet read ends the call with null, and finally then closes
			 // the socket.
			 if (nDataLen < 0) {
				if (bitmapResult == null || !bForeground)
					return null;
				break;
			 }
	
			 // Only packets starting with the 00 00 00 01 start code reach the decoder; all others
			 // just count toward the 20-packet limit.
			 if (abBuf[0] == 0 && abBuf[1] == 0 && abBuf[2] == 0 && abBuf[3] == 1) {
			  // on a new connection, skip packets whose NAL header byte is 0x61
			  if (bConnected || abBuf[4] != 0x61)
			    bitmapResult = decodeVideoFrame(videoByteBuffer, 0, nDataLen, nWidthDesired, nHeightDesired);
			 }
			 if (bitmapResult != null)
			  break;
			 
			 nCounter++;
			}
		}
		catch (OutOfMemoryError e) {
			// Frees cached bitmaps and requests a collection; the call then returns null and the
			// socket is closed.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e) {
			Log.d(TAG, "failed to get frame", e);
		}
		finally {
			// The socket stays open only after a frame is returned for a foreground request. Otherwise
			// the next call reconnects and repeats the handshake.
			if (bitmapResult == null || !bForeground)
				disconnect();
		}
		
		return bitmapResult;
	}
	
	@Override
	public Bitmap getBitmap(int nWidthDesired, int nHeightDesired, boolean bForeground) {
		// Background reads are serialized per host through HostInfo.
		if (bForeground)
			return getBitmapInternal(nWidthDesired, nHeightDesired, bForeground);
		else {
			// One HostInfo per URL root and camera class; if access is not granted, no read
			// happens.
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
			if (hostInfo.startSynchronizedAccess() == null)
				return null;
			try {
				synchronized (hostInfo) {
					return getBitmapInternal(nWidthDesired, nHeightDesired, bForeground);
				}
			}
			finally {
				// Runs even when decoding throws, so the host is always released.
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
		}
	}
	
	public CameraZmodoZmdIsvBfs23Nm(CameraProviderInterface camProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(camProvider, strUrlRoot, strUsername, strPassword);
	    setCodec(0, 0);
	}
	
	void disconnect() {
		CloseUtils.close(_sData);
		// Nulling the field makes the next getBitmapInternal call reconnect and redo the
		// handshake.
		_sData = null;
	}
	
	@Override
	public void lostFocus() {
		// Drops the socket before the base class handles the focus change.
		disconnect();
		super.lostFocus();
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi) {
		return canConnectPort(tppi, DEFAULT_PORT, false, false, true);
	}
}
