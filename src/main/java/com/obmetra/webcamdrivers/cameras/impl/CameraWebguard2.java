/*
 * Fetches one still frame from a networked recorder over a custom TCP protocol and returns it as
 * an Android Bitmap. The constructor hashes the password once, and setCamInstance turns the chosen
 * instance into a channel index and a channel count. getBitmap then holds the host's exclusive
 * access while it sends the welcome packet, logs in, selects the channel and saves an H.264
 * fragment to a temp file. It converts that file to a bitmap only after releasing access.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.HexUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.jsputils.EncodingUtils;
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

/**
 * Handles display of
 * SYSCOM ED/CD/HD/NC
 *
 * Also handles display of
 * Pacom PDRH-440 (see CameraWebguard2Ch4)
 */

public class CameraWebguard2 extends CameraInterface.Stub {
	static final String TAG = CameraWebguard2.class.getSimpleName();
	public static final String CAMERA_SYSCOM_EDCDHDNC = "SYSCOM ED/CD/HD/NC";

    /**
     * Describes this driver to the selection code as a custom-port protocol whose comment reads
     * "Default Data Port is 8016".
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
    	public CameraProvider(String make, String model) {
    		super(make, model, 17);
    	}
        public String getComment() { return "Default " + getPortLabel() + " is " + DEFAULT_PORT; }
        public PROTOCOL getProtocol() { return PROTOCOL.CUSTOM_PORT; }
        public int getDefaultPort() { return DEFAULT_PORT; }
        public String getPortLabel() { return "Data Port"; }
    }

	/**
	 * Both the socket connection in getBitmap and the probe in canConnect use this port.
	 */
	final static int DEFAULT_PORT = 8016;
    final static int CAPABILITIES = 17;

	final static byte WELCOME_PACKET_1[] = {
			0x0a,0x10,0x00,0x00,0x00,0x14,(byte)0x8c,
			(byte)0x8c,0x19,0x06,0x00,0x00,0x00,(byte)0xd8,(byte)0x59,0x00,0x00,0x30,0x31,0x30,0x30 // 0100
	};

	/**
	 * An 88-byte template: an 8-byte header, zeros at offsets 8-23 for the username, then bytes
	 * 24-87, which getBitmap overwrites with the hashed password.
	 */
	final static byte LOGIN_PACKET[] = {    		
			0x28,0x36,0x01,0x00,0x50,0x00,0x00,0x00,
			0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
			0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
			0x46,0x45,0x32,0x35,0x39,0x32,0x42,0x34,
			0x32,0x41,0x37,0x32,0x37,0x45,0x39,0x37,
			0x37,0x46,0x30,0x35,0x35,0x39,0x34,0x37,
			0x33,0x38,0x35,0x42,0x37,0x30,0x39,0x43,
			0x43,0x38,0x32,0x42,0x31,0x36,0x42,0x39,
			0x41,0x38,0x37,0x46,0x38,0x38,0x43,0x36,
			0x41,0x42,0x46,0x33,0x39,0x30,0x30,0x44,
			0x36,0x35,0x44,0x30,0x43,0x44,0x43,0x33,
	};

    int _iCamInstance;
    int _iNumberOfChannels;
	/**
	 * Hex text of the password's SHA-256 digest, computed once in the constructor. At two
	 * characters per byte it is 64 characters long, so it fills the login packet from offset 24 to
	 * its end.
	 */
	String m_hashPassword;

	public CameraWebguard2(CameraProviderInterface camPvdr, String urlRoot, String username, String password) {
		super(camPvdr, urlRoot, username, password);
		byte passBytes[] = EncodingUtils.sha256Encode(password);
		m_hashPassword = HexUtils.bytesToHexStr(passBytes, 0, passBytes.length, false);
	}

	public void setCamInstance(String camInst) {
		super.setCamInstance(camInst);
		// The camera instance is 1-based and is stored 0-based. The index picks the channel count:
		// 0-3 gives 4, 4-7 gives 8, and 8 or more gives 16 with the index capped at 15. For
		// example, "10" gives index 9 with 16 channels, and "0" or less gives index 0 with 4 channels.
		_iCamInstance = Math.max(StringUtils.toint(camInst, 1) - 1, 0);
		if (_iCamInstance > 7) {
			_iCamInstance = Math.min(_iCamInstance, 15);
			_iNumberOfChannels = 16;
		}
		else if (_iCamInstance > 3) {
			_iNumberOfChannels = 8;
		}
		else {
			_iNumberOfChannels = 4;
		}
	}

	/**
	 * Returns null if exclusive access is refused, if any step of the exchange fails or if the
	 * conversion fails; exceptions are logged, not thrown.
	 */
	public Bitmap getBitmap(int maxWidth, int maxHeight, boolean bForeground) {
		InputStream is;
		OutputStream os;
		Socket s = null;

		Bitmap retBm = null;

		String bmpFnRoot = null;
		FileOutputStream fos = null;
		String rawFn = null, bmpFn = null;
		File bmpFile = null;
		try {
			// One buffer serves the handshake reply, the login packet, the login reply and the
			// channel selection, so each use overwrites the last.
			byte genBuf[] = ResourceUtils.getReadBuf();

			// synchronize for exclusive access to device.
			HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
			Thread acquiredThread = hostInfo.startSynchronizedAccess();
			// Returning here still runs the outer finally, which has nothing to release because no
			// socket or temp name exists yet.
			if (acquiredThread == null) return null;

			try {
				s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
				is = s.getInputStream();
				os = s.getOutputStream();

				os.write(WELCOME_PACKET_1);
				if (CameraWebguard.readResponse(is, genBuf) < 0) return null;

				// login packet template
				System.arraycopy(LOGIN_PACKET, 0, genBuf, 0, LOGIN_PACKET.length);
				
				// username
				byte userBytes[] = getUsername().getBytes();
		        System.arraycopy(userBytes, 0, genBuf, 8, userBytes.length);

		        // password
		        byte passBytes[] = m_hashPassword.getBytes();
		        System.arraycopy(passBytes, 0, genBuf, 24, passBytes.length);

		        os.write(genBuf, 0, LOGIN_PACKET.length);
		        
		        // A login reply shorter than 12 bytes, or one whose byte 8 is zero, counts as a
		        // refused login.
		        if (CameraWebguard.readResponse(is, genBuf) < 12) return null;

		    	if (genBuf[8] == 0) return null;
				
				// Uses the channel index and channel count that setCamInstance set.
				CameraWebguard.setChannel(os, genBuf, _iNumberOfChannels, _iCamInstance);

				bmpFnRoot = H264Utils.borrowTempCacheBitmapFilename();
				bmpFn = bmpFnRoot + ".bmp";
				rawFn = bmpFnRoot + ".raw";
				fos = new FileOutputStream(rawFn);

				if (!H264Utils.readAndWriteH264StillFragment(is, fos)) return null;
				CloseUtils.close(fos); fos = null;

				// no longer need to communicate to device, the conversion
				// runs outside the synchronization exclusion
				CloseUtils.close(s); s = null;
			}
			finally {
				hostInfo.endSynchronizedAccessViaUrlRoot();
			}
		
			// get rid of old file
			bmpFile = new File(bmpFn); bmpFile.delete();

			BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));

			// The class-wide lock lets only one native conversion run at a time among all callers
			// that lock WebCamUtils.class.
			synchronized (WebCamUtils.class) {
				int nResult = NativeLib.getNativeLib().extractRawH264StillToBmp(rawFn, bmpFn, 0);
				if (nResult == 0 && bmpFile.exists()) {
					retBm = BitmapFactory.decodeFile(bmpFn, opts);
				}
			}
		}
		catch (OutOfMemoryError err) {
			// Frees cached bitmaps and requests garbage collection so that a later call has room
			// to decode; this call returns null.
			LastBitmapCache.clearCache();
			System.gc();
			Log.e(TAG, "OutOfMemoryError", err);
		}
		catch (Exception err) {
			Log.d(TAG, "failed to get h264 image", err);
		}
		finally {
			CloseUtils.close(s);
			CloseUtils.close(fos);
			if (bmpFnRoot != null) {
				H264Utils.returnTempCacheBitmapFilename(bmpFnRoot);
			}
		}

		return retBm;
	}

	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi) {
		return canConnectPort(tppi, DEFAULT_PORT, false, false, true);		
	}

	public boolean needsPossibleDeinterlace() {
		return true;
	}
}
