/*
 * Fetches one still frame from a networked DVR over two TCP connections: a command port and a
 * stream port that defaults to the command port plus one. getBitmap logs in on the command socket,
 * then sends a channel request built from the bitmask that setCamInstance stores. It reads one
 * H.264 fragment from the stream socket and decodes it with the inherited codec. Calls are
 * serialized through the HostInfo for the URL root, and both sockets are closed in the finally
 * block.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraCTRingH264Dvr extends CameraStubMpeg4 {

	static final String TAG = CameraCTRingH264Dvr.class.getSimpleName();

	public static final String CAMERA_CTRING_H264_DVR = "CTRing H264 DVR";
	
	static final int CAPABILITIES = 17;

	static final int DEFAULT_PORT = 5920;
	
	public static CompatibleMakeModel[] getCompatibleMakeModels() {
    	return new CompatibleMakeModel[] { 
    			new CompatibleMakeModel("Innotech", "Innotech H960 DVR", CAMERA_CTRING_H264_DVR),
    			 };
    }		
	
	public static class CameraProvider extends ClassStub {

		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getComment() {
			return "Default Command Port is " + DEFAULT_PORT + ".  Assumes Streaming Port is Command Port + 1.";
		}

		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

		@Override
		public String getPortLabel() {
			return "Command Port";
		}

		@Override
		public int getPortOverrideCount() {
			return 1;
		}

		@Override
		public String getPortOverrideName(int n) {
			return "Stream";
		}
	}

 	static final byte[] START_HEADER = new byte[] { 0, 1, 0, 0, (byte) 0x80, 0, 0, 0 };

	/**
	 * Low and high bytes of a one-bit channel mask, sent at offsets 2 and 3 of the stream request.
	 */
	byte m_iCamInstance1, m_iCamInstance2;

	@Override
	public void setCamInstance(String camInstance) {
		super.setCamInstance(camInstance);
		m_iCamInstance1 = 1;
		m_iCamInstance2 = 0;
		if (camInstance != null && camInstance.length() > 0) {
			int iChannel = StringUtils.toint(camInstance) - 1;
			m_iCamInstance1 = (byte) (1 << iChannel);
			if (iChannel >= 8) {
				m_iCamInstance2 = (byte) (1 << (iChannel - 8));
			}
		}
	}

	public CameraCTRingH264Dvr(CameraProviderInterface provider, String urlRoot, String username, String password) {
		super(provider, urlRoot, username, password);
	}

	

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo results) {
		return canConnectPort(results, DEFAULT_PORT, false, false, true);
	}

	@Override
	public Bitmap getBitmap(int maxWidth, int maxHeight, boolean bForeground) {
		Socket socCmd = null;
		Socket socImg = null;
		Bitmap bitmap = null;
		HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		// A null thread means access could not be obtained, so no connection is attempted.
		Thread thread = hostInfo.startSynchronizedAccess();
		if (thread == null)
			return null;

		try {
			synchronized (hostInfo) {

				byte[] readBuf = ResourceUtils.getReadBuf();
				final Ptr<String> strHost = new Ptr<String>();
				final Ptr<Integer> iPort = new Ptr<Integer>();
				final Ptr<Boolean> useSsl = new Ptr<Boolean>();
				int defaultPort = getProvider().getDefaultPort();
				WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, defaultPort, strHost, iPort, useSsl);
				ByteArrayOutputStream baH264 = ResourceUtils.getBaBuf();

				// The codec is set up only on the first call and reused for later frames.
				if (!isCodecInited()) {
					setCodec(0,0);
				
				}

				int iLenRead;

				// setup image command port
				socCmd = WebCamUtils.createSocketAndConnect(strHost.get(), iPort.get(), useSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				InputStream iStreamCmd = socCmd.getInputStream();
				OutputStream oStreamCmd = socCmd.getOutputStream();
				// The login packet is 136 bytes: the fixed 8-byte header, the username at offset 8
				// and the password at offset 72 (8 + 64). The zero fill pads whatever the two
				// strings leave unused.
				System.arraycopy(START_HEADER, 0, readBuf, 0, START_HEADER.length);
				Arrays.fill(readBuf, 8, 8 + 128, (byte) 0);

				byte[] baUsername = getUsername().getBytes();
				System.arraycopy(baUsername, 0, readBuf, 8, baUsername.length);

				byte[] baPassword = getPassword().getBytes();
				System.arraycopy(baPassword, 0, readBuf, 8 + 64, baPassword.length);
				oStreamCmd.write(readBuf, 0, 8 + 128);

				iLenRead = ResourceUtils.readIntoBuffer(iStreamCmd, readBuf, 0, 8);

				// A short reply, or a value of 2 or 3 at offset 2, ends the attempt before the
				// stream port is opened.
				if (iLenRead < 8 || readBuf[2] == 2 || readBuf[2] == 3) {
					return null;
				}

				// short pause before opening the stream port
				if (!WebCamUtils.isThreadCancelled()) {
					Thread.sleep(250);
				}

				// setup image streaming port
				int iPortOverride = StringUtils.toint(this.getPortOverrides().get("Stream"), iPort.get() + 1);
				iPortOverride = WebCamUtils.getRealPort(iPortOverride, useSsl);
				socImg = WebCamUtils.createSocketAndConnect(strHost.get(), iPortOverride, useSsl.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

				InputStream iStreamImg = socImg.getInputStream();

				Arrays.fill(readBuf, 0, 8, (byte) 0);
				readBuf[0] = 1;
				readBuf[1] = 7;
				readBuf[2] = m_iCamInstance1;
				readBuf[3] = m_iCamInstance2;

				// The stream request goes out on the command socket, but its answer arrives on the
				// stream socket, so the stream socket must already be connected here.
				oStreamCmd.write(readBuf, 0, 8);

				// This 8-byte header on the stream socket is skipped; the H.264 data starts after
				// it.
				iLenRead = ResourceUtils.readIntoBuffer(iStreamImg, readBuf, 0, 8);
				if (iLenRead < 8) {
					return null;
				}

				if (!H264Utils.readAndWriteH264StillFragment(iStreamImg, baH264))
					return null;

				// Both sockets are closed before decoding, and setting them to null keeps the
				// finally block from closing them a second time.
				CloseUtils.close(socImg);
				socImg = null;
				CloseUtils.close(socCmd);
				socCmd = null;

				byte[] baH264Bytes = baH264.toByteArray();
				bitmap = decodeVideoFrame(baH264Bytes, 0, baH264Bytes.length, maxWidth, maxHeight);

				return bitmap;
			}
		} catch (OutOfMemoryError e) {

			// On memory exhaustion, cached bitmaps are dropped and a collection is requested, then
			// null is returned as for any other failure.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", e);

		} catch (Exception e) {

			Log.d(TAG, "failed to get ctring image", e);

		} finally {

			CloseUtils.close(socImg);
			CloseUtils.close(socCmd);

			hostInfo.endSynchronizedAccessViaUrlRoot();
		}

		return null;
	}
}
