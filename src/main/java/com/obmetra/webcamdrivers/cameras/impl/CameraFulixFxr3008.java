/*
 * Grabs one decoded video frame from a DVR over a custom TCP protocol that uses two sockets.
 * getBitmap logs in on the control socket with a fixed-size username/password packet and takes two
 * session bytes from the reply. It then logs in on a data socket (control port + 1 by default)
 * with those bytes and sends a start-video request carrying a one-bit channel mask. getPacket
 * frames every reply with a 6-byte header. Video payloads are appended to the inherited video
 * buffer until a packet is marked last, then passed to decodeVideoFrame. The sockets live in
 * fields between calls, so a foreground call that decodes a frame leaves them open and the next
 * call skips login.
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
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraFulixFxr3008 extends CameraStubMpeg4 {
    public static final String CAMERA_FULIX_FXR3008 = "Fulix FXR-3004/8/16";

    /**
     * Describes the driver to the camera list: a custom-port protocol whose main port is the
     * control port, plus one override slot named "Stream" that getBitmap reads for the data port.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModelName) {
			super(strMake, strModelName, CAPABILITIES);
		}
		@Override
		public String getComment() {
            // With the values below this reads "The default Control Port is 7621."
            return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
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
            return "Control Port";
        }
        @Override
        public int getPortOverrideCount() {
            return 1;
        }
        @Override
        public String getPortOverrideName(int iIndex) {
            // Returns the same name for any index; getPortOverrideCount allows only index 0.
            return "Stream";
        }
    };

    static final int CAPABILITIES = 17;

	public CameraFulixFxr3008(CameraProviderInterface cpi, String strUrlRoot, String strUsername,
			String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
    static final int DEFAULT_PORT = 7621;
    /**
     * The length field 0x0046 = 70 counts this 6-byte header plus the 64 zero-padded credential
     * bytes that getBitmap appends.
     */
    static final byte []CONTROL_LOGIN_PACKET_PREFIX = {
    	(byte)'(', 0x18, 0x10, 0x13, // signature someHeaderId?
    	0x00, 0x46
    };

    /**
     * The length field 8 equals this array's own 8 bytes; only bytes 6-7 are replaced before
     * sending.
     */
    static final byte []DATA_LOGIN_PACKET = {
        (byte)'(', 0x18, 0x10, 0x21, // signature someHeaderId?
        0x00, 0x08,
        0x00, 0x16, // session id goes here
    };

    /**
     * The length field 0x0a = 10 equals the array length; getBitmap overwrites bytes 6-7.
     */
    static final byte []DATA_START_VIDEO = {
        (byte)'(', 0x18, 0x41, 0x00,
        0x00, 0x0a,
        (byte)0xff, (byte)0xff, // channel mask goes here
        0x00, 0x01
    };

    /**
     * Reads one framed packet and copies only its payload into buf at iOffset, returning the
     * payload length. It returns -1 for a short or unsigned header, -2 for a length below 6, -3
     * for a short extra header, -9 if the payload won't fit and -10 for a short payload.
     */
    int getPacket(InputStream is, byte []buf, int iOffset, Ptr<Integer> pHeaderId, Ptr<Boolean> pbLast) throws IOException {
    	final byte []readBuf = ResourceUtils.getReadBuf();
    	int iLen = ResourceUtils.readIntoBuffer(is, readBuf, 0, 6);
    	if (iLen < 6 || readBuf[0] != '(' || readBuf[1] != 0x18)
    		return -1;
    	    	
    	int iHeaderId = ByteUtils.convert2BytesBigEndianToInt(readBuf, 2);
    	if (null != pHeaderId)
    		pHeaderId.set(iHeaderId);
    	
    	// The length field includes the 6-byte header; for example 0x0046 leaves 64 payload bytes.
    	int iRemainingLen = ByteUtils.convert2BytesBigEndianToInt(readBuf, 4) - 6;
    	if (iRemainingLen < 0) {
    		return -2;
    	}
    	
    	// Packets with id 0x4104 carry 24 more header bytes, which go into readBuf instead of buf
    	// and are subtracted from the payload count. Bytes 14-15 of these extra bytes are compared
    	// with offset plus payload to set pbLast.
    	if (iHeaderId == 0x4104) {
    		iLen = ResourceUtils.readIntoBuffer(is, readBuf, 0, 24);
    		if (iLen < 24)
    			return -3;
    		iRemainingLen -= 24;
    		
 	    	if (null != pbLast) {
    			//last calc kinda broken on this, not quite true but good enough
    			pbLast.set(iOffset + iRemainingLen >= ByteUtils.convert2BytesBigEndianToInt(readBuf, 14));
    		}
    	}
    	
    	if (iOffset + iRemainingLen > buf.length) {
    		return -9;//only buf.length - iOffset allowed
    	}

    	iLen = ResourceUtils.readIntoBuffer(is, buf, iOffset, iRemainingLen);
    	if (iLen < iRemainingLen)
    		return -10;
    	
    	return iLen;
    }

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bm = null;
		try {
		    final int MAX_FRAMES_REQUEST = 20;
		    
			// This loop never repeats, because every path ends in break. It only gives the login
			// steps a way to bail out.
			for(;;) {
			    boolean bNewLogin = false;
			    // Login runs only when no control socket is held; a reused connection goes
			    // straight to reading packets.
			    if (null == _sControl) {
			    	bNewLogin = true;
			    	_sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			    	InputStream isControl = _sControl.getInputStream();
			    	OutputStream osControl = _sControl.getOutputStream();
			    
			    	byte [] buf = ResourceUtils.getReadBuf();
		
			    	int iLen = CONTROL_LOGIN_PACKET_PREFIX.length;
			    	System.arraycopy(CONTROL_LOGIN_PACKET_PREFIX, 0, buf, 0, iLen);
			    	final int FIXED_PW_LEN = 32;
			    	final int LOGIN_LEN = FIXED_PW_LEN * 2;
			    	// Zeroes both 32-byte slots, so the bytes after a shorter name or password are
			    	// zero rather than whatever buf already held.
			    	Arrays.fill(buf, iLen, iLen + LOGIN_LEN, (byte)0x0);//important!

			    	int iOffset = 0;
			    	byte []user = getUsername().getBytes();
			    	// The username fills the first slot and the password starts 32 bytes later;
			    	// neither gets a terminator of its own.
			    	System.arraycopy(user, 0, buf, iLen + iOffset, user.length);
			    	iOffset += FIXED_PW_LEN;
					byte []pw = getPassword().getBytes();
					System.arraycopy(pw, 0, buf, iLen + iOffset, pw.length);

			    	osControl.write(buf, 0, iLen + LOGIN_LEN);

			    	final int CONTROL_LOGIN_RESPONSE_MAX_LEN = 4;
					iOffset = getPacket(isControl, buf, 0, null, null);
			    	// The control reply needs at least 4 payload bytes: a 0x00 0x01 status
			    	// followed by two session bytes.
			    	if (iOffset < CONTROL_LOGIN_RESPONSE_MAX_LEN)
			    		break;
					
					if (buf[0] != 0x0 || buf[1] != 0x1) {
						// A first byte of 0xf0 records HTTP 401 in the last-response holder before
						// login gives up.
						if (buf[0] == (byte)0xf0) {
							WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);
						}
						break;
					}
					    
					byte byHeaderInfo1 = buf[2];
					byte byHeaderInfo2 = buf[3];

					Ptr<String> pstrHost = new Ptr<String>();
					Ptr<Integer> piPort = new Ptr<Integer>();
					Ptr<Boolean> pbSecure = new Ptr<Boolean>();
					WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, DEFAULT_PORT, pstrHost, piPort, pbSecure);
					
					// With no "Stream" override, a control port of 7621 gives data port 7622.
					int iDefaultDataPort = piPort.get() + 1;
					String strDataPort = getPortOverrides().get("Stream");
					int iDataPort = StringUtils.toint(strDataPort, iDefaultDataPort);
					iDataPort = WebCamUtils.getRealPort(iDataPort, pbSecure);

			        _sData = WebCamUtils.createSocketAndConnect(pstrHost.get(), iDataPort, pbSecure.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
			        InputStream isData = _sData.getInputStream();
			        OutputStream osData = _sData.getOutputStream();
				    
				    iLen = DATA_LOGIN_PACKET.length;
		            System.arraycopy(DATA_LOGIN_PACKET, 0, buf, 0, iLen);
		            // session bytes from the control login response
		            buf[6] = byHeaderInfo1;
		            buf[7] = byHeaderInfo2;
		        
		            osData.write(buf, 0, iLen);

			        final int DATA_LOGIN_RESPONSE_MAX_LEN = 2;
					iOffset = getPacket(isData, buf, 0, null, null);
		            if (iOffset < DATA_LOGIN_RESPONSE_MAX_LEN || buf[0] != 0x0 || buf[1] != 0x1) {
		            	break;
		            }

		            // actually set channel
		            iLen = DATA_START_VIDEO.length;
		            System.arraycopy(DATA_START_VIDEO, 0, buf, 0, iLen);
		            // Turns the 1-based instance into a one-bit mask: instance 1 gives 1 << 0 = 1,
		            // and instance 3 gives 1 << 2 = 4.
		            int iCameraInstance = StringUtils.toint(m_strCamInstance, 1) - 1;
		            //index 1*, 2, 4, 8, 16
		            iCameraInstance = 1 << iCameraInstance;
		            ByteUtils.writeIntTo2BytesBigEndian(iCameraInstance, buf, 6);

		            osData.write(buf, 0, DATA_START_VIDEO.length);

		            // response to start video is ignored
		            getPacket(isData, buf, 0, null, null);

		            // The codec is set up only when isCodecInited reports none yet.
		            if (!isCodecInited()) {
		            	setCodec(0, 0);
		            }
			    }
			    
		    	if (null == _sData)
		    		break;
			    InputStream isData = _sData.getInputStream();

			    // Asks for a buffer of 3 * 256 * 200 = 153,600 bytes. A packet that would pass its
			    // end makes getPacket return -9, which ends reading.
			    int iWxH = 3 * 256 * 200;
			    ByteBuffer videoBuf = getVideoByteBuffer(iWxH);
			    byte []videoBufBytes = videoBuf.array();
			    int iVideoBufPos = 0;
			    
                Ptr<Integer> pHeaderId = new Ptr<Integer>();
                Ptr<Boolean> pbLast = new Ptr<Boolean>();
                
                int nFrames = 0;
                
                // nFrames counts packets, including the skipped ones, so each call reads at most
                // 20 packets.
                for(;nFrames < MAX_FRAMES_REQUEST && !WebCamUtils.isThreadCancelled();++nFrames) {
                   
			    	int iPacketLen = getPacket(isData, videoBufBytes, iVideoBufPos, pHeaderId, pbLast);
			    	if (iPacketLen < 0)
			    		break;

			    	if (pHeaderId.get() != 0x4104) {
			    		continue;
			    	}
			    
			    	//bit 5 of video buf 36 might be frame indicator, 0x67 or 0x66
			    	if (bNewLogin) {
				    	if (videoBufBytes[36] != 0x67) {
				    		iVideoBufPos = 0;
				    		continue;
				    	}
			    	}

			    	iVideoBufPos += iPacketLen;
			    
			    	if (!pbLast.get()) {
			    		continue;
			    	}
			    
					// Decodes everything gathered from offset 0. If the result is null, the buffer
					// restarts and reading continues while packets remain.
					bm = decodeVideoFrame(videoBuf, 0, iVideoBufPos, iWidth, iHeight);
			        if (null != bm) {
					    break;
			        }
					iVideoBufPos = 0;
			    }
			    
			    break;
			}
		}
		catch(OutOfMemoryError e) {
        	// garbage collect attempt...
        	LastBitmapCache.clearCache();
        	System.gc();
		   	Log.e(TAG, "OutOfMemoryError", e);
		}
		catch (Exception e) {
	       	Log.d(TAG, "failed to get frame", e);
		}
		finally {
	        // Sockets stay open only after a decoded bitmap for a foreground request, so the next call
	        // skips login.
	        if (null == bm || !bForeground) {
	        	disconnect();
	        }
		}
		
        return bm;
	}
	
    /////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////// 
    Socket _sControl;
    Socket _sData;

    /**
     * Nulling both fields makes the next getBitmap call log in again.
     */
    void disconnect() {
		CloseUtils.close(_sControl);
		_sControl = null;
		CloseUtils.close(_sData);
		_sData = null;
	}

	@Override
	public void lostFocus() {
		disconnect();
		super.lostFocus();
	}
	
    /////////////////////////////////////////////////////////////////////////////
    // BrowseInfo
    /////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
		// Probes only the default control port 7621, not the data port.
		return canConnectPort(tcpPortProbeInfo, DEFAULT_PORT, false, false, true);
	}
}
