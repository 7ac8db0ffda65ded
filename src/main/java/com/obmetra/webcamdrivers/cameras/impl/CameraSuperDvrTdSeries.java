/*
 * Grabs one still frame from a multi-channel recorder by running a two-socket binary exchange and
 * decoding the H.264 it returns. getBitmap opens the first socket on the command port plus one, or
 * on the "Data" override, sends a fixed greeting, and expects a reply that starts with 'h'. It
 * then logs in with zero-padded credentials at fixed offsets and opens a second socket on the
 * configured port. Channel-stamped open and start messages follow, then one H.264 fragment is
 * saved to a borrowed temp file. A native decoder turns that file into a BMP. The nested
 * CameraProvider supplies the default port 1159 and the single "Data" port override.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Also handles the Q-see QSDT8PCRC.
 */
public class CameraSuperDvrTdSeries extends CameraInterface.Stub
{
	/**
	 * Zero-based channel for multiple channel cameras
	 */
	int m_iChannel;
	
	static final String TAG = "CameraSuperDvrTdSeries";
	public static final String CAMERA_SUPERDVR_TD_SERIES = "SuperDVR TD Series Card";
	public static final String CAMERA_QSEE_QSDT8PCRC = "Q-See QSDT8PCRC"; 
	static final int CAPABILITIES = 17;
	
	static final int DEFAULT_PORT = 1159;
		
	static final byte[] CONTROL_WELCOME_HEADER = {
		0x54, 0x56, 0x54, 0x4e, 0x00, 0x00, 0x00, 0x00, 
		0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00
		};
	
	static final byte[] CONTROL_LOGIN_HEADER = {
		(byte)0xfa, 0x03, 0x00, 0x00, 0x54, 0x56, 0x54, 0x4e, 
		0x30, 0x00, 0x00, 0x00, 0x6d, 0x00, 0x00, 0x00
		};
	
	static final byte[] DATA_WELCOME_HEADER = {
		0x54, 0x56, 0x54, 0x4e, 0x00, 0x00, 0x00, 0x00, 
		0x04, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 
		};
	
	static final byte[] CONTROL_OPEN_DATA = {
		0x54, 0x56, 0x54, 0x4e, 0x32, 0x00, 0x00, 0x00, 
		0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x04, 0x02, 0x54, 0x56, 0x54, 0x4e, (byte)0xd3, 0x13,
		0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x04
		};
	
	static final byte[] DATA_START_DATA = {
		0x54, 0x56, 0x54, 0x4e, 0x27, 0x00, 0x00, 0x00, 
		0x03, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00,
		0x01, 0x01, 0x02
		};
	
    public CameraSuperDvrTdSeries(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
		this.getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
    public void setCamInstance(String camInstance)
	{
		super.setCamInstance(camInstance);
		// The instance string is one-based, so "3" selects channel 2; an empty or unparsable value
		// falls back to 1 and gives channel 0.
		m_iChannel = StringUtils.toint(camInstance, 1) - 1;
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		Bitmap bm = null;
		FileOutputStream fosh264 = null;
		String strBitmapBasename = null;
		
		Socket sControlPort = null;
		Socket sDataPort = null;
		
		try {
			Ptr<String> phost = new Ptr<String>();
			Ptr<Integer> pport = new Ptr<Integer>();
			Ptr<Boolean> psecure = new Ptr<Boolean>();
			WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, this.getProvider().getDefaultPort(), phost, pport, psecure);
			
			// With the default command port 1159 this first socket goes to 1160, unless a "Data"
			// port override is set.
			final int PORT_DATA = pport.get() + 1;
			int iPortData = PORT_DATA; 
			iPortData = WebCamUtils.getRealPort(StringUtils.toint(this.getPortOverrides().get("Data"), iPortData), psecure);
			
			sControlPort = WebCamUtils.createSocketAndConnect(phost.get(), iPortData, psecure.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);			
			
			InputStream isControl = sControlPort.getInputStream();
			OutputStream oControl = sControlPort.getOutputStream();
			
			oControl.write(CONTROL_WELCOME_HEADER);
			byte[] buf = ResourceUtils.getReadBuf();
			int iReadControl = isControl.read(buf);
			
			// A closed or empty reply ends the attempt with null before any credentials are sent.
			if (iReadControl < 1) {
				return null;
			}
			if (buf[0] != 'h') {
				// expect this to start with 'h'
				return null;
			}
			
			// The 129-byte login block (16 header bytes plus 0x71) is cleared first, so the
			// username and password are zero-padded inside their fixed slots.
			Arrays.fill(buf, 0, CONTROL_LOGIN_HEADER.length + 0x71, (byte) 0);
			int px = 0;

			// write header
			System.arraycopy(CONTROL_LOGIN_HEADER, 0, buf, px, CONTROL_LOGIN_HEADER.length);
			// write username
			byte [] baUser = this.getUsername().getBytes();
			System.arraycopy(baUser, 0, buf, px + 21, baUser.length);
			// write password
			byte [] baPass = this.getPassword().getBytes();
			System.arraycopy(baPass, 0, buf, px + 71, baPass.length);
			
			// The username is copied to offset 21 and the password to offset 71, both within this
			// 129-byte block sent in one write.
			oControl.write(buf, px, CONTROL_LOGIN_HEADER.length + 0x71);
			
			iReadControl = isControl.read(buf);

			// The login reply must be longer than 0x81 (129) bytes; a shorter one is treated as a
			// rejected login and yields null.
			if (iReadControl <= 0x81) {
				return null;
			}
			
			// connect to the configured port (1159 by default)
			sDataPort = WebCamUtils.createSocketAndConnect(phost.get(), pport.get(), psecure.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			InputStream isData = sDataPort.getInputStream();
			OutputStream oData = sDataPort.getOutputStream();
			
			System.arraycopy(DATA_WELCOME_HEADER, 0, buf, px, DATA_WELCOME_HEADER.length);
			// The channel replaces byte 0xc of the greeting template before it is sent on the
			// second socket.
			buf[px + 0xc] = (byte) m_iChannel;
			oData.write(buf, px, DATA_WELCOME_HEADER.length);
			
			// Only the first four bytes of the login header template are sent on the data socket,
			// right after its greeting.
			oData.write(CONTROL_LOGIN_HEADER, 0, 4);
			
			System.arraycopy(CONTROL_OPEN_DATA, 0, buf, px, CONTROL_OPEN_DATA.length);
			buf[px + 0x10] = (byte) m_iChannel;
			buf[px + 0x22] = (byte) m_iChannel;
			// The channel is stamped at offsets 0x10 and 0x22, and this request goes out on the
			// first socket even though it concerns the data stream.
			oControl.write(buf, px, CONTROL_OPEN_DATA.length);
			
			
			System.arraycopy(DATA_START_DATA, 0, buf, px, DATA_START_DATA.length);
			buf[px + 0xc] = (byte) m_iChannel;
			buf[px + 16] = (byte) m_iChannel;
			// The start request carries the channel at offsets 0xc and 16; after it, the data
			// socket delivers the video that is read below.
			oData.write(buf, 0, DATA_START_DATA.length);
			
			InputStream isStream = isData;
			File fBmp = null;
			
			strBitmapBasename = H264Utils.borrowTempCacheBitmapFilename();
			fosh264 = new FileOutputStream(strBitmapBasename + ".raw");

			// On success the file and both sockets are closed at once and set to null, so the
			// finally block does not close them again; on failure the method returns null and
			// finally still releases them.
			if (H264Utils.readAndWriteH264StillFragment(isStream, fosh264)) {
				CloseUtils.close(fosh264);
				fosh264 = null;
				CloseUtils.close(sDataPort);
				sDataPort = null;
				CloseUtils.close(sControlPort);
				sControlPort = null;
			} else {
				return null;
			}
			
			fBmp = new File(strBitmapBasename + ".bmp");
			// A stale BMP from an earlier use of the same borrowed name is removed, so the
			// exists() check below reflects only this decode.
			fBmp.delete();

			BitmapFactory.Options o = WebCamUtils.getScaleDownOptions(
					this.getScaleState().getScaleDown(bForeground));
			
			// need to synchronize while decoding video
				NativeLib nl = NativeLib.getNativeLib();
				synchronized (WebCamUtils.class) {
					// A zero result together with an existing output file is required before
					// decoding. The BitmapFactory options apply the foreground or background
					// scale-down.
					int iResult  = nl.extractRawH264StillToBmp(strBitmapBasename + ".raw", strBitmapBasename + ".bmp", 0);
					bm = (iResult == 0 && fBmp.exists()) ? BitmapFactory.decodeFile(strBitmapBasename + ".bmp", o)
							: null;
				}
			
			
		} catch (Exception e) {
			// Any I/O or decode failure is logged and bm stays null, so callers see a missing
			// frame rather than an exception.
			Log.d(TAG, "failed to get h264 image", e);
		} finally {
			CloseUtils.close(sControlPort);
			CloseUtils.close(sDataPort);
			CloseUtils.close(fosh264);
			if (strBitmapBasename != null) {
				// The borrowed temp name is handed back on every exit path once it was taken,
				// including early returns.
				H264Utils.returnTempCacheBitmapFilename(strBitmapBasename);
			}
		}
		
		
		return bm;
	}
        
    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo pi)
    {
    	// Autodetection probes only the command port 1159.
    	return canConnectPort(pi, DEFAULT_PORT, false, false, true);
    }
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {

        public CameraProvider(String strMake, String strModel)
        {
            // Registers this model with the capability flags held in CAPABILITIES.
            super(strMake, strModel, CAPABILITIES);
        }
        
        /**
         * Return the default port to test when adding new cameras
         * @return
         */
        @Override
        public int getDefaultPort()
        {
        	return DEFAULT_PORT;
        }
        /**
         * Return human-readable port name for text field
         * @return
         */
        @Override
        public String getPortLabel()
        {
        	return "CMD Port";
        }

        
        
        /**
         * Returns a PROTOCOL code that represents what protocol is used by this camera
         * @return
         */
        @Override
        public CameraProviderInterface.PROTOCOL getProtocol()
        {
        	return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }
        
        @Override
        public String getComment()
        {
        	return "The default " + this.getPortLabel() + " is " + this.getDefaultPort();
        }
        
        @Override
        public int getPortOverrideCount()
        {
        	return 1;
        }
        @Override
        public String getPortOverrideName(int i)
        {
        	// Every index maps to "Data", the key getBitmap reads to replace the
        	// command-port-plus-one socket.
        	return "Data";
        }
    }
}
