/*
 * Fetches one still image from a DVR over a custom binary TCP protocol on port 34567, and lists
 * the extra make/models that use this driver. getControlKey logs in on a control connection and
 * keeps the 4-byte session key and that socket in shared fields. getBitmap then opens a second
 * data connection that presents the key and channel, and asks the control connection to start
 * streaming. It captures an H.264 fragment into a temporary raw file, converts it natively to BMP
 * and decodes that. Every getBitmap call ends by closing the control socket and clearing the key,
 * so each image needs a fresh login.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class CameraVonnicDksy0804d extends CameraInterface.Stub {
	@SuppressWarnings("unused")
	static final String TAG = CameraVonnicDksy0804d.class.getSimpleName();

	public static final String CAMERA_VONNIC_DKSY0804D="Vonnic DKSY0804D";
	static final int DEFAULT_PORT = 34567;
	static final int CAPABILITIES = 17;

	static final int MAX_BYTES_BEFORE_NAL_START = 10000;
	
	/**
	 * Control connection opened by getControlKey; it must still be open when getBitmap sends the
	 * stream-start request on it.
	 */
	Socket m_controlSocket;
	/**
	 * Session key copied from the login reply; null means not logged in, and while it is set
	 * getControlKey returns it without a new login.
	 */
	byte[] m_controlKey;
	/**
	 * Zero-based channel index; it is written one-based into the data-connection header and used
	 * as an offset into the stream request.
	 */
	int m_iCamInstance;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		return new CameraProviderInterface.CompatibleMakeModel[] {
					new CameraProviderInterface.CompatibleMakeModel("AESUN", "AESUN AE-H2008V", CAMERA_VONNIC_DKSY0804D),
					new CameraProviderInterface.CompatibleMakeModel("CNM", "CNM Primus 4 DVR", CAMERA_VONNIC_DKSY0804D),
					new CameraProviderInterface.CompatibleMakeModel("VIDEOSTAR", "VIDEOSTAR VPH16", CAMERA_VONNIC_DKSY0804D),	
					new CameraProviderInterface.CompatibleMakeModel("Vivax-Metrotech", "Vivax-Metrotech vCam-5", CAMERA_VONNIC_DKSY0804D),		
				};
	}
	
	/**
	 * Provider that describes this driver to the UI as a custom-port protocol whose default is
	 * 34567, giving the comment "Default TCP Port is 34567."
	 */
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}
		
		@Override
		public String getComment() {
			return String.format("Default %1$s is %2$d.",
					getPortLabel(), getDefaultPort());
		}

		@Override
		public int getDefaultPort() {
			return CameraVonnicDksy0804d.DEFAULT_PORT;
		}
		
		@Override
		public String getPortLabel() {
			return "TCP Port";
		}
	}	
	
	
	public CameraVonnicDksy0804d(CameraProviderInterface factory, String strUrlRoot, String strUsername, String strPassword) {
		super(factory, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		// A null or empty instance selects channel 0; otherwise the one-based string is shifted
		// down, so "3" gives index 2.
		m_iCamInstance = 0;
		if (strCamInstance != null && strCamInstance.length()>0) {
			m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
		}
	}
	
	/**
	 * Always connects to DEFAULT_PORT on the host in m_strUrlRoot, using the shared connect and
	 * read timeouts.
	 */
	Socket createSocket() throws IOException {
		return WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,
				WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
	}

	// logs in on the control connection; the reply carries the session key
	byte[] getControlKey() {
		// Only logs in when no key is cached; otherwise the cached key is returned directly.
		if (m_controlKey==null) {
			try {
				m_controlSocket = createSocket();
				InputStream is = m_controlSocket.getInputStream();
				OutputStream os = m_controlSocket.getOutputStream();
	
				byte[] b = ResourceUtils.getReadBuf();
				// The 32-byte login packet is zeroed first so unused bytes go out as zero; the
				// username goes at offset 8 and the password at offset 16.
				Arrays.fill(b, 0, 32, (byte)0);
				byte[] bUsername = getUsername().getBytes();
				System.arraycopy(bUsername, 0, b, 8, bUsername.length);
				byte[] bPassword = getPassword().getBytes();
				System.arraycopy(bPassword, 0, b, 16, bPassword.length);
	
				// The fixed protocol bytes are set after the credentials are copied in.
				b[0] = 0xa;
				b[3] = 0x50;
				b[24] = 0x4;
				b[25] = 0x1;
				b[30] = (byte) 0xa1;
				b[31] = (byte) 0xaa;
				os.write(b, 0, 32);
	
				// The same packet is sent a second time with only the first byte changed.
				b[0] = (byte) 0xa0;
				os.write(b, 0, 32);
	
				// Success needs at least 32 bytes from a single read and a zero status at offset
				// 8; the key is the 4 bytes at offsets 16 to 19.
				if (is.read(b) >= 32 && b[8]==0) {
					m_controlKey = new byte[4];
					System.arraycopy(b, 16, m_controlKey, 0, m_controlKey.length);
				} else {
					// On rejection a 401 status is recorded as the last URL response, and null is
					// returned because the key stays unset.
					WebCamUtils.getLastUrlResponse().set(null,
							401, -1, null);
				}
	
				return m_controlKey;
			} catch (Exception e) {
				Log.d(TAG, "failed to log in to camera", e);
			} finally {
				// The control socket is closed only when login failed; on success it stays open
				// for the stream request in getBitmap.
				if (m_controlKey==null) {
					CloseUtils.close(m_controlSocket);
					m_controlSocket = null;
				}
			}

			// Reached only after an exception inside the login block.
			m_controlKey = null;
			return null;
		}
		return m_controlKey;
	}
	
	@Override
	public Bitmap getBitmap(int width, int height, boolean bForeground) {
		Socket socket = null;
		FileOutputStream fos = null;
		Bitmap bitmap = null;
		String strCacheBitmapFilename = null;

		try {
			byte[] controlKey = getControlKey();
			if (controlKey==null)
				return null;

			socket = createSocket();
			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();

			byte[] b = ResourceUtils.getReadBuf();
			// Data-connection header: the session key at offset 8 and the one-based channel at
			// offset 13, so index 2 writes 3.
			Arrays.fill(b, 0, 32, (byte)0);
			System.arraycopy(controlKey, 0, b, 8, controlKey.length);
			b[0] = (byte) 0xf1;
			b[12] = 1;
			b[13] = (byte) (m_iCamInstance+1);
			os.write(b, 0, 32);
			
			// ask the control connection to start streaming the selected channel
			OutputStream osControl = m_controlSocket.getOutputStream();
			// 48-byte request whose channel flag sits at offset 8 plus the index; for example,
			// index 2 sets b[10].
			Arrays.fill(b, 0, 48, (byte)0);
			b[0] = 0x11;
			b[4] = 0x10;
			b[8+m_iCamInstance] = 1;
			osControl.write(b, 0, 48);
			
			// The data connection must answer with a full 32-byte header; otherwise nothing is
			// captured and null is returned.
			int cb = ResourceUtils.readIntoBuffer(is, b, 0, 32);
			if (cb == 32) {
				// The borrowed temp name is the base for the .raw and .bmp files, and it is handed
				// back in finally.
				strCacheBitmapFilename = H264Utils.borrowTempCacheBitmapFilename();

				String strRawCaptureFilename = strCacheBitmapFilename + ".raw";
				fos = new FileOutputStream(strRawCaptureFilename);
				
				if (H264Utils.readAndWriteH264StillFragment(is, fos, 250000, 0, 
						(byte)0xbc, (byte)0, (byte)0, (byte)0, 32)) {
					// The raw file and data socket are closed before conversion, so the native
					// code reads a complete file.
					CloseUtils.close(fos);
					fos = null;
					CloseUtils.close(socket);
					socket = null;
					
					String strNativeBmpFilename = strCacheBitmapFilename
							+ ".bmp";
					File fileNativeBmpFilename = new File(strNativeBmpFilename);
					// A leftover BMP is deleted so that the exists() check reflects only this
					// conversion.
					fileNativeBmpFilename.delete();

					BitmapFactory.Options scaleDownOptions = WebCamUtils
							.getScaleDownOptions(getScaleState().getScaleDown(
									bForeground));
					
					// Native conversion and decoding are serialized on the WebCamUtils class lock.
					synchronized (WebCamUtils.class) {
						int iResult = NativeLib.getNativeLib().extractRawH264StillToBmp(strRawCaptureFilename,
								strNativeBmpFilename, 0);
						if (iResult == 0 && fileNativeBmpFilename.exists()) {
							bitmap = BitmapFactory.decodeFile(strNativeBmpFilename,
									scaleDownOptions);
						}
					}
				}				
			}
		} catch (OutOfMemoryError ex) {
			// On memory exhaustion the bitmap cache is cleared and garbage collection requested;
			// null is returned.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", ex);
		} catch (Exception ex) {
			Log.d(TAG, "failed to get dahua dvr image", ex);
		} finally {
			CloseUtils.close(socket);
			CloseUtils.close(fos);
			if (strCacheBitmapFilename != null)
			  H264Utils.returnTempCacheBitmapFilename(strCacheBitmapFilename);
			// Runs on every exit path, so the next call always logs in again.
			CloseUtils.close(m_controlSocket);
			m_controlSocket = null;
			m_controlKey = null;
		}

		return bitmap;
	}

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi) {
		return canConnectPort(tppi, DEFAULT_PORT, false, false, true);
	}
}
