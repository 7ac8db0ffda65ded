/*
 * Pulls video frames from an NVR whose messages each carry a 40-byte header marked "PSPR" at bytes
 * 8 to 11, decoding them with the decoder inherited from CameraStubMpeg4. getDataPacket reads one
 * message, passing back the type from the header and returning the payload. On a new socket,
 * getBitmap logs in, checks the reply, selects the channel as a bitmask and sends a keep-alive.
 * Each call then reads up to 20 messages and decodes the first suitable type-16 payload that
 * yields a bitmap. Failures and background calls close the socket, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

//------------------------------------------------------
public class CameraDigitalWatchdogVmaxIpNvr extends CameraStubMpeg4 {
    static final String TAG = CameraDigitalWatchdogVmaxIpNvr.class.getSimpleName();

    static final int CAPABILITIES = 17;
    public static final String CAMERA_DIGITAL_WATCHDOG_VMAX_IP_NVR = "Digital Watchdog VMAX IP NVR";

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {new CameraProviderInterface.CompatibleMakeModel("Digital Watchdog", "Digital Watchdog VMAX A1", CAMERA_DIGITAL_WATCHDOG_VMAX_IP_NVR)};
    }
    
	//------------------------------------------------------
	static final byte[] LOGIN_PACKET = {
		0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x28, (byte) 'P', (byte) 'S', (byte) 'P', (byte) 'R', (byte) 'O', (byte) 'T', (byte) 'O', (byte) 'C', 
		(byte) 'O', (byte) 'L', 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x18, 
	    };
	    //------------------------------------------------------
	    static final byte[] SET_CHANNEL_PACKET = {
	    	0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x28, (byte) 'P', (byte) 'S', (byte) 'P', (byte) 'R', (byte) 'O', (byte) 'T', (byte) 'O', (byte) 'C', 
	    	(byte) 'O', (byte) 'L', 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x08, 
	    	0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0f, 0x00, 0x00, 0x00, 0x00, 
	    };

	    //------------------------------------------------------
	    static final byte[] KEEP_ALIVE_PACKET = {
	    	0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x28, (byte) 'P', (byte) 'S', (byte) 'P', (byte) 'R', (byte) 'O', (byte) 'T', (byte) 'O', (byte) 'C', 
	    	(byte) 'O', (byte) 'L', 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 
	    	0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
	    	};

    
    public CameraDigitalWatchdogVmaxIpNvr(CameraProviderInterface cameraProvider, String urlRoot,
    										String username, String password)
    {
        super(cameraProvider, urlRoot, username, password);
        setCodec(0, 0);
    }
    
    /**
     * Per-instance socket; null makes the next getBitmap connect and log in.
     */
    Socket _sData;
    
    //------------------------------------------------------
    int getDataPacket(InputStream isData, byte[] packetBuf, Ptr<Integer> vpVal)
    throws IOException {
        {
            // Rejects a header shorter than 40 bytes or lacking "PSPR" at bytes 8 to 11. The
            // big-endian int at 0x18 goes back through vpVal as the message type, and the one at
            // 0x1c is the payload length. A payload longer than packetBuf gives -9; otherwise the
            // payload is read into packetBuf from offset 0 and its byte count is returned.
            byte[] readbuf = ResourceUtils.getReadBuf();
        	int iBufLen = ResourceUtils.readIntoBuffer(isData, readbuf, 0, 40);
        	if (iBufLen < 40 || readbuf[8] != 'P' || readbuf[9]!='S' || readbuf[0xa] != 'P' || readbuf[0xb] != 'R')
        		return -1;
        	
        	iBufLen = ByteUtils.convert4BytesBigEndianToInt(readbuf, 0x18);
            if (vpVal != null)
                vpVal.set(iBufLen);
        	iBufLen = ByteUtils.convert4BytesBigEndianToInt(readbuf, 0x1c);
        	if (iBufLen > packetBuf.length)
        		return -9;

        	iBufLen = ResourceUtils.readIntoBuffer(isData, packetBuf, 0, iBufLen);
        	return iBufLen;
        }
    }

    
    //------------------------------------------------------
	@Override
    public Bitmap getBitmap(int initWidth, int initHeight, boolean bForeground) {
        Bitmap bitmap = null;
        try {
        	if (_sData == null) {
        		_sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
        		InputStream isData = _sData.getInputStream();
        		OutputStream osData = _sData.getOutputStream();

        		int iBufLen;
        		byte[] readbuf = ResourceUtils.getReadBuf(); 

        		// Write login packet to camera
        		byte[] data = LOGIN_PACKET;
        		// The login packet uses the same layout as the other driver's: for "admin" and
        		// "1234", bytes 41 and 50 hold 6 and 5, byte 57 is 2, byte 58 is 0, pos ends at
        		// 63, and byte 31 becomes 63-40 = 23.
        		System.arraycopy(data, 0, readbuf, 0, data.length);
        		Arrays.fill(readbuf, 0x20, 80, (byte)0); //clear crap
        		String user = getUsername();
        		byte[] bytes = user.getBytes();
        		
        		readbuf[41]=(byte) (bytes.length+1);
        		int pos = 42;
        		System.arraycopy(bytes, 0, readbuf, pos, bytes.length); pos+=bytes.length;
        		pos+=3;
        		String pass = getPassword();
        		bytes = pass.getBytes();
        		readbuf[pos++] = (byte) (bytes.length+1);
        		System.arraycopy(bytes, 0, readbuf, pos, bytes.length); pos+=bytes.length;
        		pos+=2;
        		readbuf[pos++] = 2;
        		readbuf[pos++] = 0;
        		pos+=4;
        		
        		// payload length after the 40 byte header
        		readbuf[31]=(byte) (pos-0x28);
                osData.write(readbuf, 0, pos);

                // Read login response
                Ptr<Integer> vpVal = new Ptr<Integer>();
        		iBufLen = getDataPacket(isData, readbuf, vpVal);
        		if (iBufLen < 0)
                    return null;

            	// The first payload byte of the login reply must be zero. Otherwise a 401 status
            	// is stored as the last URL response and null is returned, which closes the socket
            	// in the finally block.
            	if (readbuf[0] != 0x00){                            
                    WebCamUtils.getLastUrlResponse().set(null, -1, 401, null);
            	    return null;
            	}

        		// channel is sent as a bitmask
        		int iChannel = 1 << (StringUtils.toint(m_strCamInstance, 1)-1);

        		//now tell it which channel to send
        		iBufLen = SET_CHANNEL_PACKET.length;
        		// Channel n is sent as bitmask 1<<(n-1), so "4" gives 8, in two big-endian bytes
        		// at offset 42 of the 48-byte packet. The reply is only checked for a read error.
        		System.arraycopy(SET_CHANNEL_PACKET, 0, readbuf, 0, SET_CHANNEL_PACKET.length);
        		ByteUtils.writeIntTo2BytesBigEndian(iChannel, readbuf, 42);                     
        		osData.write(readbuf, 0, iBufLen);

        		iBufLen = getDataPacket(isData, readbuf, vpVal);
                if (iBufLen < 0)
                    return null;

                // Send keep alive packet, start data flowing
                osData.write(KEEP_ALIVE_PACKET);
	        }

        	if (_sData == null)
        		return null;
       		InputStream isData = _sData.getInputStream();

        	int iCount=0;
        	// Payloads go into a 200*1024 = 204800-byte video buffer. A larger payload makes
        	// getDataPacket return -9, and the call returns null.
        	ByteBuffer buffer = getVideoByteBuffer(200*1024);
        	byte[] bytes = buffer.array();
        	
			Ptr<Integer> vpPacketType = new Ptr<Integer>();
        	// At most 20 messages are read per call, stopping early if the thread is cancelled;
        	// running out leaves bitmap null.
        	while (iCount++ < 20 && !WebCamUtils.isThreadCancelled()) {
				int iBufLen = getDataPacket(isData, bytes, vpPacketType);
	        	if (iBufLen < 0)
	        		return null;
				if (vpPacketType.get() ==16){
					// Only type-16 payloads with 00 00 00 01 at offsets 68 to 71 are decoded,
					// starting at offset 68, so a 5068-byte payload passes 5000 bytes. When
					// decoding yields nothing and the low four bits of byte 72 are 7, a keep-alive
					// is sent and reading continues.
					if (bytes[0x44]==0 && bytes[0x45]==0 && bytes[0x46]==0 && bytes[0x47]==1) {
						bitmap = decodeVideoFrame(buffer, 68, iBufLen-68, initWidth, initHeight);
						if (bitmap != null)
							break;

				        int headType = bytes[0x48] & 0x0f;
				        if (headType == 7){
					        // Send keep alive packet
				            _sData.getOutputStream().write(KEEP_ALIVE_PACKET);
				        }
					}
				}
        	}
			return bitmap;
			
        } catch (Exception e) {
            Log.d(TAG, "failed to get vmax mjpeg", e);
		} finally {
            // The early return above still passes through here, so a frame taken for a foreground
            // call keeps the socket open.
            if (bitmap == null || !bForeground)
            	disconnect();
		}
		return null;
    }
    
    //------------------------------------------------------
	void disconnect() {
        // Closes only the socket; getBitmap obtains its streams from the socket rather than from
        // fields.
        CloseUtils.close(_sData);
		_sData = null;
    }
	
	@Override
	public void lostFocus() {
	    disconnect();
	    super.lostFocus();
	}

    
    /**
     * The provider passes only make, model and CAPABILITIES to the base class.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

    }
    
}
