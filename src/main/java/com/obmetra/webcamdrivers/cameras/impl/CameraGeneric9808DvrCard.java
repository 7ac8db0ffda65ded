/*
 * Connects to a DVR card over TCP, asks for one channel, and reads length-prefixed video packets
 * that the inherited MPEG-4 decoder turns into bitmaps. getBitmap opens the data socket when none
 * is held and sends a 12-byte channel request. It checks the 28-byte reply, then pulls packets
 * through getVideoPacket until one decodes. The socket in _sData lives across calls, and
 * disconnect, also called from lostFocus, drops it so the next call connects and handshakes again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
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
import java.util.Arrays;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class CameraGeneric9808DvrCard extends CameraStubMpeg4 {

	static final int CAPABILITIES = 17;

	public static final String CAMERA_GENERIC_9808 = "9404/9808 DVR PC Card";
	final static int DEFAULT_PORT = 9000;
	
	public CameraGeneric9808DvrCard(CameraProviderInterface cameraProvider,
			String strCameraRoot, String strUsername, String strPassword) {
		super(cameraProvider, strCameraRoot, strUsername, strPassword);
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {

		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return String.format("The default %1$s is %2$s.",
					getPortLabel(), getDefaultPort());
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
			return "Connection Port";
		}
		
		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int i) {
			return "Data";
		}		
	
	}
	
	// The open data connection shared between calls; null means the next getBitmap must reconnect
	// and repeat the handshake.
	Socket _sData;
	
	// each packet has a 12-byte header: flags in byte 0, little-endian payload length at offset 2
	int getVideoPacket(InputStream is,
			byte[] buf, Ptr<Integer>headerflags) throws IOException {
		byte[] header = ResourceUtils.getReadBuf();

		int len;
		// Returns -1 when the stream ends before a full 12-byte header arrives.
		if( ResourceUtils.readIntoBuffer(is, header, 0, len = 12) < len )
			return -1;

		// Widening the signed byte makes a flags byte of 0x80 arrive as -128.
		if( headerflags != null ) headerflags.set(new Integer(header[0]) );

		// For example, header bytes 2 and 3 of 0x00 0x04 give a payload length of 0x0400 = 1024.
		int vlen = ByteUtils.convert2BytesLittleEndianToInt(header, 2);
		
		// An oversized payload gives -9 rather than -1, but the caller treats any negative value
		// as failure.
		if( vlen > buf.length )
			return -9;

		// The count from readIntoBuffer is what the caller passes to the decoder as the frame
		// length.
		return ResourceUtils.readIntoBuffer(is, buf, 0, vlen);
	
	}
		
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Bitmap bitmap = null;
		try {

			if( _sData == null ) {
				Ptr<String> phost = new Ptr();
				Ptr<Integer> pport = new Ptr();
				Ptr<Boolean> pssl = new Ptr();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, phost, pport, pssl);
				
				int controlport = pport.get().intValue();
				// The data port is the URL port plus one unless a "Data" override parses, e.g.
				// port 9000 gives 9001.
				int dataport = controlport + 1;
				dataport = StringUtils.toint(getPortOverrides().get("Data"), dataport);
				dataport = WebCamUtils.getRealPort(dataport, pssl);
				
				// The read timeout is 10 s longer than the shared default.
				_sData = WebCamUtils.createSocketAndConnect(phost.get(), dataport, pssl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT + 10000);

				InputStream isData = _sData.getInputStream(); 
				
				OutputStream osData = _sData.getOutputStream(); 

				// The camera instance number, with a fallback of 1, picks the channel.
				int ncams = StringUtils.toint(m_strCamInstance, 1);

				// request the channel given by the camera instance
				byte[] header = ResourceUtils.getReadBuf();
				Arrays.fill(header, 0, 12, (byte)0);
				// The cast keeps the low byte, so instance 3 sends 00 00 03 00 03 00 followed by
				// zeros.
				header[2] = (byte)ncams;
				header[4] = (byte)ncams;
				osData.write(header, 0, 12);

				// reply is 28 bytes starting with 00 01 00 00
				if( ResourceUtils.readIntoBuffer(isData, header, 0, 28) < 28 )
					return null;
				if( ! (header[0] == 0 && header[1] == 1 && header[2] == 0 && header[3] == 0) )
					return null;
				// The decoder is set up only once, so reconnecting keeps its existing state.
				if( !isCodecInited() )
					setCodec(1, 0);
			}

			
				if(_sData == null) return null;
				InputStream is = _sData.getInputStream();
				
				// getVideoPacket rejects any packet larger than this array with -9.
				ByteBuffer videoByteBufHolder = getVideoByteBuffer(102400);
				byte[] bufVideo = videoByteBufHolder.array();
				
				bitmap = null;
				// wait for keyframe
				for(int iFrameAttempt = 0; iFrameAttempt < 20 && !WebCamUtils.isThreadCancelled(); ++iFrameAttempt) {
					Ptr<Integer> pstartcode = new Ptr();

					int nvideo = getVideoPacket(is, bufVideo, pstartcode);
					// A short header or oversized packet ends the attempt; finally then closes the
					// socket.
					if( nvideo < 0 )	{
						return null;
					}
					
					bitmap = decodeVideoFrame(videoByteBufHolder, 0, nvideo, width, height);
					if( bitmap != null )
						break;
				}
				
		}
		catch(OutOfMemoryError ex) {
			// Frees cached bitmaps before logging, and returns whatever bitmap was already
			// decoded.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", ex);
			return bitmap;
		}
		catch(Exception ex) {
			Log.d(TAG, "failed to get frame", ex);
			return bitmap;
		}
		finally {
			// The socket is kept open only when a frame was decoded for a foreground request;
			// any other result, including the early returns and caught errors, closes it so the
			// next call reconnects and repeats the channel handshake.
			if( bitmap == null || !bForeground )
				disconnect();
		}

		return bitmap;
	}

	// Nulling the field makes the next getBitmap reconnect.
	void disconnect() {
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo probeInfo) {
		// Only the default port is probed, not the data port.
		return canConnectPort(probeInfo, DEFAULT_PORT, false, false, true);
	}
		
	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	
}
