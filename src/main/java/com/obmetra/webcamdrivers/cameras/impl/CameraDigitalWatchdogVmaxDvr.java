/*
 * Fetches MJPEG frames from a DVR over a binary TCP protocol, using one socket owned by each
 * instance. The first getBitmap call connects and sends an authentication command, then a
 * channel-select command, both built by createCmd in the read buffer. Every call then sends a
 * 12-byte frame request and reads one image up to END_MARKER_BINARY. A call that yields no frame
 * closes the socket through lostFocus, so the next call connects and logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

//------------------------------------------------------
public class CameraDigitalWatchdogVmaxDvr extends CameraInterface.Stub {
    static final String TAG = CameraDigitalWatchdogVmaxDvr.class.getSimpleName();

    static final int DEFAULT_PORT = 9011;
    public static final String CAMERA_TOPICA_TP_HD26416DR = "Topica TP-HD26416DR";
    public static final String CAMERA_DIGITAL_WATCHDOG_VMAX = "Digital Watchdog VMAX DVR";

    static final int CAPABILITIES = 17;
    
    
    //------------------------------------------------------
    public CameraDigitalWatchdogVmaxDvr(CameraProviderInterface provider, String urlRoot,
    										String username, String password)
    {
        super(provider, urlRoot, username, password);
    }
    
    /**
     * Per-instance connection; null means the next getBitmap must connect and log in. The stream
     * fields are replaced on each reconnect.
     */
    Socket _sData;
    InputStream isData;
    OutputStream osData;
    
    //------------------------------------------------------
    int m_iCamInstance;
    
    //------------------------------------------------------
    @Override
    public void setCamInstance(String camInstance)
    {
    	// The channel is kept zero-based, so "2" becomes 1, and it is sent as a single byte at
    	// offset 0xc of the select command.
    	super.setCamInstance(camInstance);
    	
    	// 0 based channel
				m_iCamInstance = StringUtils.toint(camInstance, 1)-1;
    }


    //------------------------------------------------------
    byte[] createCmd(byte cmd, byte seqNo, byte len)
    {
    	// Builds a 12-byte command header: byte 0 is 0xb, byte 1 the command, byte 3 the sequence
    	// number and byte 0xb the payload length. Zeroing the first 32 bytes leaves any payload
    	// bytes the caller skips at zero. Replies are later read back into the same array,
    	// overwriting the command.
    	byte[] r = ResourceUtils.getReadBuf();
    	Arrays.fill(r, 0, 0x20, (byte)0);
    	r[0]=0xb;
    	r[1]=cmd;
    	r[3]=seqNo;
    	r[0xb]=len;
    	return r;
    }
    
    //------------------------------------------------------
	@Override
    public Bitmap getBitmap(int initWidth, int initHeight, boolean bForeground) {
        Bitmap bitmap = null;
        try {
        	if (_sData == null) {
        		_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
        		isData = _sData.getInputStream();
        		if (!isData.markSupported())
        			isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
        		osData = _sData.getOutputStream();

	        	//auth
	        	byte[] userBytes = getUsername().getBytes();
	        	byte[] passBytes = getPassword().getBytes();
	        	// Auth payload: a zero byte at 0xc, the user length at 0xd, the name from 0xe, a
	        	// zero byte, the password length, the password, then 0x15. With "admin" and "1234"
	        	// the length is 5+2+2+4+1 = 14. The password length goes at 20, the password at 21
	        	// to 24 and 0x15 at 25, and 14+12 = 26 bytes are sent.
	        	int lenCmdAuth = userBytes.length + 2 + 2 + passBytes.length + 1;
        		byte[] cmdArr = createCmd((byte) 0x1, (byte) 0x1, (byte) lenCmdAuth);
		        cmdArr[0xd] = (byte) (userBytes.length);
		        System.arraycopy(userBytes, 0, cmdArr, 0xe, userBytes.length);
		        int pos = 0xe + userBytes.length;
	        	cmdArr[pos + 1] = (byte) (passBytes.length);
		        System.arraycopy(passBytes, 0, cmdArr, pos + 2, passBytes.length);
		        cmdArr[pos + 2 + passBytes.length] = 0x15;
	        	osData.write(cmdArr, 0, lenCmdAuth + 12);
				int iBufLen = isData.read(cmdArr);
		        // A reply shorter than the 12-byte header, or with the high bit of byte 4 set,
		        // counts as a failed login. The finally block then closes the socket.
		        if (iBufLen < 0x0c) {
		        	return null;
		        } else if ((cmdArr[4] & 0x80) > 0) {
		        	return null;
		        }

		        // select channel
		        cmdArr = createCmd((byte) 0x1, (byte) 0x3, (byte) 0x0b);
		        cmdArr[0xc] = (byte) m_iCamInstance;
	        	osData.write(cmdArr, 0, 0x17);
	        	iBufLen = isData.read(cmdArr);
	        	if (iBufLen < 0)
	        		return null;
        			        	
			}

	        int iScaleDown = getScaleState().getScaleDown(bForeground);
	        // Every frame is requested with an empty 12-byte header for command 0 before the image
	        // is read.
	        byte[] cmdArr = createCmd((byte)0x0, (byte) 0, (byte) 0);
        	osData.write(cmdArr, 0, 0xc);

	        bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(isData, false, iScaleDown, END_MARKER_BINARY, null, 0);
			if (bitmap != null)
				return bitmap;
        } catch (Exception e) {
            Log.d(TAG, "failed to get vmax mjpeg", e);
		} finally {
			// keep the connection open only after a successful frame
			if (bitmap == null)
				lostFocus();
        }
        return bitmap;
    }

    //------------------------------------------------------
	@Override
    public void lostFocus() {
        // Closing everything and clearing _sData makes the next getBitmap reconnect and repeat
        // login and channel selection.
        CloseUtils.close(isData);
        CloseUtils.close(osData);
        CloseUtils.close(_sData);
    	_sData=null;
    }
    //------------------------------------------------------
	@Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo probeInfo) {
        return canConnectPort(probeInfo, DEFAULT_PORT, false, false, true);
    }
	
	
	@Override
    public boolean needsPossibleDeinterlace() {
        return true;
    }
	

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

        //------------------------------------------------------
		@Override
		public CameraProviderInterface.PROTOCOL getProtocol() {
			return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
		}

		@Override
		public String getComment() {
			return "Default Mobile Port is "+DEFAULT_PORT+". 'cctv-link.net' is NOT dns/dyndns.";
		}
		
		@Override
		public int getDefaultPort() {
			return DEFAULT_PORT;
		}

        //------------------------------------------------------
		@Override
		public String getPortLabel() {
			return "Mobile Port";
		}

    }

}
