/*
 * Grabs one still frame per call from the camera's phone port. It opens a raw TCP connection to
 * port 2003, sends a fixed login block patched with the username, password and channel, and saves
 * the H.264 fragment that follows to a temporary file. A native routine converts that raw file to
 * a BMP, which is decoded at the current scale-down. The socket exchange runs under a lock on the
 * host's HostInfo, between the start and end of synchronized access. The temporary filename is
 * borrowed for each fetch and returned in the finally block.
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
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraEavsPhonePort extends CameraInterface.Stub {
	static final String TAG = CameraEavsPhonePort.class.getSimpleName();
	
	public static final String CAMERA_EAVS = "EAVS-1204/1208 Phone Port";

	
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {

		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel("Android","QQEye",CAMERA_EAVS),
		};
	}


	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make,String model) {
			super(make,model,CAPABILITIES);		
		}
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}
		public PROTOCOL getProtocol() {
			return PROTOCOL.CUSTOM_PORT;
		}
		public String getComment() {
			return "The default Phone Port is 2003.";
		}
		public String getPortLabel() {
			return "Phone Port";
		}


	}

	static final int DEFAULT_PORT = 2003;

	public CameraEavsPhonePort(CameraProviderInterface camManager, String strUrlRoot,
			String strUsername, String strPassword) {
		super(camManager, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1,1);
	}

	/**
	 * Zero-based channel written into the login block at offset 113; a camInstStr of "2" stores 1.
	 */
	int m_iCamInstance;
	public void setCamInstance(String camInstStr) {
		super.setCamInstance(camInstStr);
		int nInst = StringUtils.toint(camInstStr,1);
		m_iCamInstance = nInst - 1;
	}


	// login request template; username goes at offset 60, password at 92, channel at 113
	static final byte LOGIN_BLOCK[] = new byte[] {
			0, 0, 0, 112, 1, 0, 0, 0, 40, 0, 4, 0, 3, 0, 7, 0, 72, 0, 36, 0, 48, 48, 48, 49, 48,
			48, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 77, 79, 66, 73, 76, 69, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 41,
			0, 56, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0,
	};

	public Bitmap getBitmap(int newWidth,int newHeight, boolean bForeground) {
		Bitmap bm = null;
		String strBmFilename = null;

		Socket s = null;

		try {
			HostInfo info = HostInfo.getHostInfo(m_strUrlRoot,getClass());
			Thread ourThread = info.startSynchronizedAccess();
			// No thread means access to the host was not granted, so null is returned before any
			// socket is opened.
			if(ourThread == null) 
				return null;
			String strRawFilename;
			try {
				synchronized(info) {
					s = WebCamUtils.createSocketAndConnect(m_strUrlRoot,DEFAULT_PORT,WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
					InputStream is = s.getInputStream();
					OutputStream os = s.getOutputStream();
					byte buf[] = ResourceUtils.getReadBuf();
					// Copying the template first resets the credential fields, so bytes from a
					// longer name in an earlier call do not remain in the shared buffer.
					System.arraycopy(LOGIN_BLOCK, 0, buf, 0, LOGIN_BLOCK.length);

					// getBytes uses the platform default charset; the name bytes start at offset
					// 60.
					byte[] u = getUsername().getBytes();
					System.arraycopy(u, 0, buf, 60, u.length);

					byte[] p = getPassword().getBytes();
					System.arraycopy(p, 0, buf, 92, p.length);
					buf[113] = (byte)m_iCamInstance;

					os.write(buf,0,LOGIN_BLOCK.length);

					// Up to 0x90 (144) reply bytes are read; a reply under 4 bytes, or one with
					// byte 2 equal to zero, is treated as a refused login.
					int iRead = ResourceUtils.readIntoBuffer(is,buf,0,0x90);
					if(iRead < 4 || buf[2] == 0)
						return null;

					strBmFilename = H264Utils.borrowTempCacheBitmapFilename();
					strRawFilename = strBmFilename + ".raw";
					// Returning null here still runs both finally blocks: host access is released,
					// the socket is closed and the filename is returned.
					if(!H264Utils.readAndWriteH264StillFragment(is, new FileOutputStream(strRawFilename)))
						return null;
					// The socket is closed while the lock is still held, before access to the host
					// is released.
					CloseUtils.close(s);
					s = null;
				}
			} finally {
				info.endSynchronizedAccessViaUrlRoot();
			}

			// convert the raw h.264 still into a bmp file and decode that
			String strBmpFilename = strBmFilename + ".bmp";
			File file = new File(strBmpFilename);
			// Deleting any earlier BMP first means file.exists() below reflects only this
			// conversion.
			file.delete();
			BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));
			// Conversion and decoding run under a lock on WebCamUtils.class, so only one thread
			// across all cameras of this class is in this block at a time.
			synchronized(WebCamUtils.class) {
				if(NativeLib.getNativeLib().extractRawH264StillToBmp(strRawFilename, strBmpFilename, 0) == 0 && file.exists())
					bm = BitmapFactory.decodeFile(strBmpFilename, opts);
			}
		} catch(OutOfMemoryError exOm) {
			// On running out of memory, the bitmap cache is cleared and garbage collection is
			// requested before the frame is given up.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG,"OutOfMemoryError",exOm);
			return null;
		} catch(Exception e) {
			Log.d(TAG,"failed to get h.264 frame", e);
			return null;
		} finally {
			CloseUtils.close(s);
			if(strBmFilename != null)
				H264Utils.returnTempCacheBitmapFilename(strBmFilename);
		}

		return bm;
	}
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tpi) {
		// Reachability is tested on the fixed phone port, 2003.
		return canConnectPort(tpi,DEFAULT_PORT,false,false,true);
	}


}
