/*
 * Fetches single frames from a recorder over two TCP sockets. The control port is read from the
 * device's root HTML page, or taken from the "Control" override, and cached in the HostInfo shared
 * by the same root URL and class. getBitmap connects to that port and sends fixed binary requests
 * in order: welcome, login, data-port query, session query and channel select. It then opens the
 * data socket, sends it the session reply, and reads one frame that ends with END_MARKER. Its
 * finally block calls lostFocus, which closes both sockets, so each call does the full handshake
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 	OpenEye X Series and Toshiba Surveillix DVR, using a binary control socket and a separate data socket.
 */
public class CameraOpenEyeXSeries extends CameraInterface.Stub {
	final static String TAG = CameraOpenEyeXSeries.class.getSimpleName();

        public static final String CAMERA_TOSHIBA_SURVEILLIX_DVR = "Toshiba Surveillix DVR Series";

	public static final String CAMERA_OPENEYE_X_SERIES = "OpenEye X Series";
	
	final static int CAPABILITIES = 17;
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
		@Override
		public int getPortOverrideCount() {
			return 2;
		}
		@Override
		public String getPortOverrideName(int index) {
			String name = null;
			switch(index) {
			case 0: name = "Control";
				break;
			case 1: name = "Data";
				break;
			}
			return name;
		}

    }
	
	public CameraOpenEyeXSeries(
		CameraProviderInterface cameraProvider,
		String strUrlRoot,
		String username,
		String password
	) {
		super(
			cameraProvider,
			strUrlRoot,
			username,
			password
		);
	}
    @Override
    public void setCamInstance(String camInstance) {
    	super.setCamInstance(camInstance);
    	// The instance string is 1-based and the stored channel is 0-based, so "3" gives channel
    	// byte 2, which is written at offset 8 of the set-channel request.
    	m_iCamInstance = StringUtils.toint(camInstance, 1) - 1;
    }
    
	
	/**
	 * Passed to readBitmapFromInputStream as the byte sequence that ends one frame on the data
	 * stream.
	 */
	static final byte[] END_MARKER = new byte[] { (byte)0xff, (byte)0xd9, 1, 'A', };
	
	int m_iCamInstance;
	/**
	 * Both sockets and the data streams exist only between the handshake in getBitmap and the
	 * lostFocus call in its finally block.
	 */
	Socket _sControl;
	Socket _sData;
	InputStream isData;
	OutputStream osData;
	
	/**
	 * Returns the cached control port, or scrapes it once under the HostInfo lock so that
	 * instances for the same host don't fetch the page at the same time. A result of 0 or less
	 * means no port was found.
	 */
	int getControlPort() {
		HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
		synchronized (hi) {
			int iMediaPort = hi._iMediaPort;
			if (iMediaPort <= 0) {
				//gets the control port from the root page
				String strIndexHtml = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/", null, null, 15000);
				// Only a match after index 0 counts. The text from iStart up to the next comma is
				// parsed as the port, so a page containing "szDomain, 4000," gives 4000. If no
				// comma follows iStart, indexOf returns -1 and substring throws; getBitmap's catch
				// block handles that exception.
				int iStart = StringUtils.indexOf(strIndexHtml, "szDomain, ", 0, true);
				if (iStart > 0) {
					String strPort = strIndexHtml.substring(iStart, strIndexHtml.indexOf(',', iStart));
					iMediaPort = StringUtils.toint(strPort, 3001);
					hi._iMediaPort = iMediaPort;
					// The Control override replaces the scraped value, but it is only consulted
					// once the page has yielded a port.
					String strPortOverride = getPortOverrides().get("Control");
					hi._iMediaPort = StringUtils.toint(strPortOverride, hi._iMediaPort);
					iMediaPort = hi._iMediaPort;
				}
			}
			return iMediaPort;
		}
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
	Bitmap bm = null;
		try {
			// When no control port is known, nothing is opened and the method returns null.
			int iMediaPort = getControlPort();
			if (iMediaPort > 0) {

				
				// One buffer is used both for reading replies and for building requests, so the
				// order of the writes into it matters.
				byte[] abBuf = ResourceUtils.getReadBuf();
				
				
	        if (_sControl == null) {


	            Ptr<String> hostStr = new Ptr<String>();
	            Ptr<Boolean> isHttps = new Ptr<Boolean>();
	            WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, hostStr, null, isHttps);

					_sControl = WebCamUtils.createSocketAndConnect(
			            WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iMediaPort),
			            iMediaPort,
			            WebCamUtils.CONN_TIMEOUT,
			            WebCamUtils.READ_TIMEOUT
			        );

					InputStream isControl = _sControl.getInputStream();
					OutputStream osControl = _sControl.getOutputStream();

					// Two replies are read here, of 8 and 4 bytes; only the length of the second
					// is checked.
					osControl.write(CONTROL_WELCOME);
					//read first response
					int iRead = ResourceUtils.readIntoBuffer(isControl, abBuf, 0, 8);
					iRead = ResourceUtils.readIntoBuffer(isControl, abBuf, 0, 4);

					if (iRead < 4) {
						return null;
					}
					
					// The login request is built from the 72-byte template, with the username
					// NUL-terminated at offset 8 and the password NUL-terminated at offset 40.
					// Only the template length is sent.
					System.arraycopy(CONTROL_LOGIN, 0, abBuf, 0, CONTROL_LOGIN.length);
					byte[] username = getUsername().getBytes();
					System.arraycopy(username, 0, abBuf, 8, username.length);
					abBuf[8 + username.length] = 0;
					byte[] password = getPassword().getBytes();
					System.arraycopy(password, 0, abBuf, 40, password.length);
					abBuf[40 + password.length] = 0;
					osControl.write(abBuf, 0, CONTROL_LOGIN.length);
					
					//read usrname/password correct response
					iRead = ResourceUtils.readIntoBuffer(isControl, abBuf, 0, 8);
					if (iRead < 8) {
						return null;
					}
					// A zero in byte 4 of the 8-byte reply ends the call. Any other value is an
					// unsigned body length, read and discarded; for example, 0x90 gives 144 bytes.
					// The "& 0xff" stops values above 127 from turning negative.
					if (abBuf[4] == 0) {
						return null;
					}
					int len = abBuf[4] & 0xff;
					iRead = ResourceUtils.readIntoBuffer(isControl, abBuf, 0, len);
					if (iRead < len) {
						return null;
					}
					
					osControl.write(CONTROL_GET_DATA_PORT);
					//read port# response
					iRead = ResourceUtils.readIntoBuffer(isControl, abBuf, 0, 8);
					int dataPort;
					// The first 8-byte reply is discarded and the port is taken from the second.
					// For example, bytes 0x89 and 0x13 at offsets 2 and 3 give 0x1389, which is
					// 5001.
					iRead = ResourceUtils.readIntoBuffer(isControl, abBuf, 0, 8);
					if (iRead < 8) {
						return null;
					}
					// data port is little-endian in bytes 2-3
					dataPort = (abBuf[2] & 0xff) | ((abBuf[3] & 0xff) << 8);

					String strDataPortOverride = getPortOverrides().get("Data");
					// A Data override replaces the port reported by the device.
					dataPort = StringUtils.toint(strDataPortOverride, dataPort);
					
					osControl.write(CONTROL_GET_DATA_SESSION);
					//read session# response
					iRead = ResourceUtils.readIntoBuffer(isControl, abBuf, 0, 8);
					//read session# bytes
					
					iRead = ResourceUtils.readIntoBuffer(isControl, abBuf, 0, 8);
					if (iRead < 8) {
						return null;
					}

					_sData = WebCamUtils.createSocketAndConnect(
						WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, dataPort),
						dataPort, 
						WebCamUtils.CONN_TIMEOUT, 
						WebCamUtils.READ_TIMEOUT
					);
					isData = _sData.getInputStream();
					// Wrapping the stream when it doesn't support mark means
					// readBitmapFromInputStream always receives a stream that supports mark and
					// reset.
					if (!isData.markSupported()) {
						isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
					}
					osData = _sData.getOutputStream();

					
					// connect (no read)
					osData.write(abBuf, 0, 8);
					
					// The set-channel template is copied and byte 8 is overwritten with the
					// channel. Its reply is read but not checked.
					System.arraycopy(CONTROL_SET_CHANNEL, 0, abBuf, 0, CONTROL_SET_CHANNEL.length);
					abBuf[8] = (byte)m_iCamInstance;
					osControl.write(abBuf, 0, CONTROL_SET_CHANNEL.length);
					//read response from control channel
					ResourceUtils.readIntoBuffer(isControl, abBuf, 0, 8);
				}

	            if (_sData != null) {
					// The sample size depends on bForeground, so foreground and background
					// requests can decode at different scales.
					int sampleSize = getScaleState().getScaleDown(bForeground);
					bm = WebCamUtils.readBitmapFromInputStream(isData, false, sampleSize, END_MARKER, null, 0x200000);
				}

				
			}
		}
		catch (Exception e) {
			// Any failure, including socket timeouts and short replies that throw, is logged and
			// leaves bm null.
			Log.d(TAG, "failed to get data", e);
        }
        finally {
        	lostFocus();
        }
		return bm;
	}
	static final byte[] CONTROL_WELCOME = {0x4d, 0x04, 0x04, 0x05, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x01, };
	static final byte[] CONTROL_LOGIN = {0x4f, 0x04, 0x00, 0x05, 0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x9c, (byte) 0x90, 0x59, 0x05, 0x38, 0x2b, (byte) 0x9f, 0x08, 0x20, 0x2b, (byte) 0x9f, 0x08, 0x00, 0x00, 0x00, 0x00, (byte) 0xb8, (byte) 0x97, 0x59, 0x05, 0x73, 0x2a, 0x33, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xb0, (byte) 0x97, 0x59, 0x05, (byte) 0xa6, 0x1b, 0x3a, 0x03, (byte) 0xae, 0x1b, 0x3a, 0x03, 0x00, 0x00, 0x00, 0x00, (byte) 0xb8, 0x22, (byte) 0x9f, 0x08, 0x00, 0x00, 0x00, 0x00, };
	static final byte[] CONTROL_GET_DATA_PORT = {0x50, 0x04, 0x02, 0x74, 0x00, 0x00, 0x00, 0x00, };
	static final byte[] CONTROL_GET_DATA_SESSION = {0x52, 0x04, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, };
	static final byte[] CONTROL_SET_CHANNEL = {0x63, 0x04, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, };

	/**
	 * Closes the data streams and then both sockets, and nulls the socket fields. The null
	 * _sControl is what makes the next getBitmap call reconnect and log in again.
	 */
	@Override
	public void lostFocus() {
		CloseUtils.close(isData);
		CloseUtils.close(osData);
		CloseUtils.close(_sData);
		_sData = null;
		CloseUtils.close(_sControl);
		_sControl = null;
	}

	
}
