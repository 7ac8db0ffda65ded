/*
 * Fetches one still frame from a DVR over raw TCP. getBitmap logs in with a fixed 48-byte packet,
 * requests a channel by bitmask, reads one H264 fragment and decodes it with the inherited codec.
 * Each call holds both HostInfo's synchronized access and the HostInfo lock, so calls for the same
 * host run one at a time. Until setCamInstance runs, m_iCamInstance stays 0 and the first channel
 * is requested.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraMonopriceH264Dvr extends CameraStubMpeg4   {
	public static final String CAMERA_MONOPRICE_H264 = "MonoPrice H264 DVR";
	
	final static String TAG = "CameraMonopriceH264Dvr";

	static final int CAPABILITIES = 17;
	static final int DEFAULT_PORT = 2000;
	int m_iCamInstance;
	/**
	 * Limit of 4096 bytes handed to the H264 reader for the data it may read before a NAL start.
	 */
	int MAX_BYTES_BEFORE_NAL_START = 1024*4;
	static final byte[] PACKET1 = 
		{(byte)0,0,8,0,
		0,0,(byte)0,4,
		0,0,(byte)0,(byte)0,
		0,0,(byte)0,(byte)0,
		0,0,(byte)0,(byte)0,
		};
	
	public CameraMonopriceH264Dvr(CameraProviderInterface provider, String urlRoot, String username,
			String password) {
		super(provider, urlRoot, username, password);
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	@Override
	public void setCamInstance(String camInstance) {
		super.setCamInstance(camInstance);
		
		// An unparseable value falls back to 1, giving index 0; "4" gives index 3.
		m_iCamInstance = StringUtils.toint(camInstance, 1) - 1;  // 0 based.
	}
	
	@Override
	public Bitmap getBitmap(int targetWidth, int targetHeight, boolean bForeground) {
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// A null thread means host access was not granted; returning here also skips the release
		// in the outer finally.
		Thread thread = hostInfo.startSynchronizedAccess();
		if (null == thread)
			return null;
		try {
			synchronized (hostInfo) {
				Socket socket = null;
				Bitmap bitmap = null;
				boolean loggedIn = false;
				try {
					ByteArrayOutputStream videoBuf = ResourceUtils.getBaBuf();
			
					if (!isCodecInited()) {
						setCodec(0, 0);
					}
					
					socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot,
							DEFAULT_PORT,
							WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
					
					InputStream is = null;
					OutputStream os = null;
					byte[] packetBuf = null;
					
					is = socket.getInputStream();
					os = socket.getOutputStream();
	
					packetBuf = ResourceUtils.getReadBuf();
					
					// Send auth packet.
					Arrays.fill(packetBuf, 0, 48, (byte) 0);
					packetBuf[3] = (byte) 0x80;
					packetBuf[7] = (byte) 0x20;
					byte[] bytes = getUsername().getBytes();
					System.arraycopy(bytes, 0, packetBuf, 16, bytes.length);
					bytes = getPassword().getBytes();
					System.arraycopy(bytes, 0, packetBuf, 32, bytes.length);
					
					os.write(packetBuf, 0, 48);
					
					// Read auth response packet.
					int numRead = ResourceUtils.readIntoBuffer(is, packetBuf, 0, 4);
					if (numRead < 4)
						return null;

					// A reply whose fourth byte is not 0x81 ends the attempt before loggedIn is
					// set, so no throttle sleep follows.
					byte type = packetBuf[3];
					if (type != (byte) 0x81)
						return null;
					loggedIn = true;
					
					// Read remaining auth packet.
					numRead = ResourceUtils.skipBytes(is, 2924*2);

					// Send channel packet.
					if (numRead < 2924*2)
						return null;

					// Channels 1-8 set a bit in byte 19 and channels 9-16 a bit in byte 18:
					// instance "3" gives index 2 and byte 19 = 4; "10" gives index 9 and byte 18 =
					// 2.
					System.arraycopy(PACKET1, 0, packetBuf, 0, PACKET1.length);
					if (8 <= m_iCamInstance)
						packetBuf[18] = (byte) (1 << (m_iCamInstance-8));
					else
						packetBuf[19] = (byte) (1 << m_iCamInstance);
					
					os.write(packetBuf, 0, PACKET1.length);
					
					// The reply to the channel packet is read once and discarded; only end of
					// stream aborts.
					if (is.read(packetBuf) < 0)
						return null;
					
					// Read an H264 still fragment.
					if (H264Utils.readAndWriteH264StillFragment(is, videoBuf, MAX_BYTES_BEFORE_NAL_START,
							0,
							(byte) 0x00,
							(byte) 0x00,
							(byte) 9,
							(byte) 1,
							16)) {
						// Closing before decoding frees the DVR connection while the frame is
						// decoded.
						CloseUtils.close(socket);
						socket = null;
						
						byte[] videoBytes = videoBuf.toByteArray();
						bitmap = decodeVideoFrame(videoBytes, 0, videoBytes.length,
								targetWidth, targetHeight);

						if (null != bitmap) {
							// Drop the bottom half unless the frame is more than twice as wide as high.
							int height = bitmap.getHeight();
							int width = bitmap.getWidth();
							
							// A 704x480 frame is cropped since 960 >= 704; a 1280x480 frame is
							// kept since 960 < 1280.
							if (height*2 >= width) {
								bitmap = WebCamUtils.removeBottomHalfOfFrame(bitmap, true);
							}
						}
					}
					else {
						return null;
					}
				}
				catch (OutOfMemoryError oom) {
					// Cached bitmaps are dropped to free memory; the method then returns bitmap,
					// which is still null unless decoding had finished.
					LastBitmapCache.clearCache();
					System.gc();
					Log.e(TAG, "OutOfMemoryError", oom);
				}
				catch (Exception e) {
					Log.d(TAG, "failed to get monoprice dvr image", e);
				}
				finally {
					// This also runs after the early returns that follow login, so a failed
					// channel or fragment read still sleeps before host access is released.
					CloseUtils.close(socket);
					// Throttle once the DVR has accepted the login.
					if (loggedIn && !WebCamUtils.isThreadCancelled())
						ThreadUtils.sleep(2500L);
				}
				return bitmap;
			}
		}
		finally {
			hostInfo.endSynchronizedAccessViaUrlRoot();
		}
	}
	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
		return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, false,
				false, true);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "The default TCP Port is 2000. This driver has issues multiple channels.";
		}
		
		@Override
		public String getPortLabel() {
			return "TCP Port";
		}
		
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
	}
}
