/*
 * Pulls one decoded frame from a DVR over a custom TCP protocol instead of HTTP. getBitmap opens
 * three sockets to the server port; the second and third get port arguments one and two above the
 * first socket's local port. It logs in with the password on the second socket and selects the
 * channel with a bit mask. It then reads packets from the data socket through getVideoPacket and
 * hands the assembled buffer to the base class decoder. Access per host goes through HostInfo, and
 * lostFocus in the finally block closes every socket, so each call reconnects and logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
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
import java.util.Arrays;

public class CameraVitekVTH160 extends CameraStubMpeg4 {

	public static final String CAMERA_VITEK_VTH160 = "Vitek VT-H160";
	static final int CAPABILITIES = 17;
	final static int DEFAULT_PORT = 2433;
	final static String TAG = CameraVitekVTH160.class.getSimpleName();

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return String.format("Experimental driver. The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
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

	}
	/**
	 * Server port used for all three connections and for the reachability probe.
	 */
	int _iDefaultPort = DEFAULT_PORT;
	public CameraVitekVTH160(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	/**
	 * Zero-based channel index, used as the bit position in the channel-select message.
	 */
	int m_iCamInstance;
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// Instance "1", or an unparsable one, gives 0; instance "3" gives index 2 and later the
		// mask 1<<2 = 4.
		m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
	}
	
	/**
	 * Reads one 20-byte packet header, then appends the packet's payload to imageBuf at nBufUsed
	 * and returns the payload length. Failures return a negative code: -1 for a short header, -9
	 * for no room and -10 for a short payload. The frame type and whether the buffer is ready to
	 * decode come back through the two Ptr arguments.
	 */
	int getVideoPacket(InputStream stream, byte[] imageBuf, int nBufUsed, final Ptr<Integer> pnFrameType, Ptr<Boolean> pbFrameValid) throws IOException {

		byte[] readBuf = ResourceUtils.getReadBuf();

		final int header_len = 20;
		int nIn = ResourceUtils.readIntoBuffer(stream, readBuf, 0, header_len);
		if (nIn < header_len)
			return -1;

		// Header byte 16 sets the codec subtype: 0 when it equals 0xc, otherwise 1.
		int subtype = readBuf[16] != 0xc ? 1 : 0;
		pnFrameType.set(subtype);

		// Bytes 8 and 9 hold the packet length little-endian, so 0x10 and 0x02 give 0x0210 = 528.
		int totallen = readBuf[8] & 0xff;
		totallen |= (readBuf[9] & 0xff) << 8;

		boolean bFirstPacket = nBufUsed == 0;
		// first packet
		final int firstpacketskip = bFirstPacket ? 8 : 0;
		// A first packet never marks the buffer ready. A later packet does so only when its length
		// is below 1980, so decoding waits for such a packet.
		if (bFirstPacket)
			pbFrameValid.set(false);
		else
			pbFrameValid.set(totallen < 1980);
		
		// The first packet's 8 leading bytes are discarded and counted against totallen, so a
		// 528-byte first packet stores 520 bytes.
		ResourceUtils.skipBytes(stream, firstpacketskip);
		
		int segment = totallen - firstpacketskip;
		
		// Checked before reading, so the payload never writes past imageBuf.
		if (nBufUsed + segment > imageBuf.length)
			return -9;

		if (ResourceUtils.readIntoBuffer(stream, imageBuf, nBufUsed, segment) < segment)
			return -10;
		
		return segment;
	}
	
    // the password is copied in at offset 12
    final static byte LOGIN_BLOCK[] = {
    	0x14, 0x00, 0x00, 0x00,
    	0x00, 0x00,
    	0x0c, 0x00,
    	0x00, 0x00,
    	0x00, 0x00, 0x00, 0x00,
    	
    	0x00, 0x00, 0x00, 0x00, 
    	0x00, 0x00, 0x00, 0x00, 
    	0x00, 0x00, 0x00, 0x00, 
    	0x00, 0x00, 0x00, 0x00, 
    	0x00, 0x00
    };
   
    final static byte SET_CHANNEL[] = {
    	0x01, 0x00, 
    	0x01, 0x00, 
    	0x00, 0x00,
    	0x0f, 0x00, 
    	0x00, 0x00,
    	0x00, 0x00
    };

	
    /**
     * The sockets are kept in fields between setup and the read loop; lostFocus closes them and
     * sets them to null.
     */
    Socket sControl2 = null, sControl = null, sData = null;
	@Override
	public Bitmap getBitmap(int nMaxWidth, int nMaxHeight, boolean bForeground) {
		
		Bitmap bitmap = null;

		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// A null return makes getBitmap give up at once and return null.
		Thread thCur = hostInfo.startSynchronizedAccess();
		if (thCur == null)
			return bitmap;
		try {
			InputStream BitmapStream2 = null;

			synchronized (hostInfo) {

				try {

					// Setup runs only when no connection is open, which is every call because
					// lostFocus runs in the finally block.
					if (sControl2 == null) {
						sControl2 = WebCamUtils.createSocketAndConnect(m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
						OutputStream out2 = sControl2.getOutputStream();
						int nPort = sControl2.getLocalPort()+1;
						
						sControl = WebCamUtils.createSocketAndConnect(nPort, m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT, true);
						InputStream in = sControl.getInputStream();
						OutputStream out = sControl.getOutputStream();

						sData = WebCamUtils.createSocketAndConnect(nPort+1, m_strUrlRoot, _iDefaultPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT, true);
						BitmapStream2 = sData.getInputStream();
						OutputStream outData = sData.getOutputStream();

						byte[] readBuf = ResourceUtils.getReadBuf();
						
						Arrays.fill(readBuf, 0, 12, (byte)0);
						// The first socket receives 12 zero bytes before the login is sent on the
						// second.
						out2.write(readBuf, 0, 12);

						System.arraycopy(LOGIN_BLOCK, 0, readBuf, 0, LOGIN_BLOCK.length);
						byte[] passBuf = getPassword().getBytes();
						System.arraycopy(passBuf, 0, readBuf, 0 + 12, passBuf.length);
						out.write(readBuf, 0, LOGIN_BLOCK.length);

						// read results
						if (ResourceUtils.readIntoBuffer(in, readBuf, 0, 4) < 4 || readBuf[0] == (byte)0xff) {
							// A reply shorter than 4 bytes, or one starting with 0xff, ends the
							// attempt; the finally blocks still close the sockets and release host
							// access.
							return bitmap;
						}

						System.arraycopy(SET_CHANNEL, 0, readBuf, 0, SET_CHANNEL.length);
						// Bytes 0 and 2 of the channel message carry the channel mask in place of
						// the template's 0x01 values.
						readBuf[0] = (byte)(1 << m_iCamInstance);
						readBuf[2] = (byte)(1 << m_iCamInstance);

						out.write(readBuf, 0, SET_CHANNEL.length);
					}
					
					if (sData != null) {
						BitmapStream2 = sData.getInputStream();

						// Packets are assembled in a 100 KB buffer obtained from the base class,
						// and at most 50 packets are read per call.
						final int videosize = 100 * 1024;
						ByteBuffer videoBuf = getVideoByteBuffer(videosize);
						byte[] videodata = videoBuf.array();
						final Ptr<Integer> pnFrameType = new Ptr<Integer>();
						final Ptr<Boolean> pbFrameValid = new Ptr<Boolean>();
						int nBufUsed = 0;
						
						final int MAX_NUM_FRAMES = 50;
						for (int j=0; j<MAX_NUM_FRAMES; ++j) {
							if (WebCamUtils.isThreadCancelled())
								break;
							if (nBufUsed >= videodata.length)
								break;
							
							int nBytesRead = getVideoPacket(BitmapStream2, videodata, nBufUsed, pnFrameType, pbFrameValid);
							if (nBytesRead < 0) {
								break;
							}
							
							nBufUsed += nBytesRead;
							
							// Packets keep accumulating in videodata until getVideoPacket reports
							// the buffer ready.
							if (!pbFrameValid.get())
								continue;

							if (!isCodecInited()) {
								// The codec is chosen once, from the subtype of the first ready
								// packet.
								setCodec(pnFrameType.get(), 0);
							}

							// Decodes everything accumulated from offset 0. A null result empties
							// the buffer, so the next packet read counts as a first packet again.
							bitmap = decodeVideoFrame(videoBuf, 0, nBufUsed, nMaxWidth, nMaxHeight);
							if (bitmap != null)
								break;

							// invalid frame, reset buffer
							nBufUsed = 0;
						}
					}
				} catch (OutOfMemoryError e) {
					// On memory exhaustion the bitmap cache is emptied and a collection requested,
					// and null is returned.
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", e);
				} catch (Exception e) {
					Log.d(TAG, "failed to get vitek dvr image", e);
				}
				finally {
					lostFocus();
					// After a failed attempt the thread waits one second unless interrupted, which
					// spaces out reconnects.
					if (bitmap == null && !Thread.currentThread().isInterrupted())
					    ThreadUtils.sleep(1000);
				}
			}
		}
		finally {
			// Host access is released in the outer finally, so it also happens when login fails
			// and returns early.
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
		
		return bitmap;

	}

	@Override
	public void lostFocus() {
		CloseUtils.close(sData);
		sData = null;
		CloseUtils.close(sControl);
		sControl = null;
		CloseUtils.close(sControl2);
		sControl2 = null;
	}
	

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {

		// Probes the server port directly rather than sending an HTTP request.
		return canConnectPort(tcpPortProbeInfo, _iDefaultPort, false, false, true);
	}

	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}
	
}
