/*
 * Fetches single JPEG frames from a DVR over a binary TCP protocol, keeping one socket per host in
 * the shared HostInfo so that calls for the same address reuse a logged-in connection. getBitmap
 * serializes access through HostInfo and drops the socket when the selected channel changes. On a
 * fresh socket it sends a login packet, then a burst of keep-alives, then a channel-select packet
 * carrying the bitmask built by setCamInstance. After that, each frame is read up to END_MARKER
 * and answered with one keep-alive. disconnect and logout close the shared connection, and
 * CameraProvider describes the port and protocol.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.util.Arrays;

//------------------------------------------------------
public class CameraDigitalWatchdogVmax480Dvr extends CameraInterface.Stub {
    static final String TAG = CameraDigitalWatchdogVmax480Dvr.class.getSimpleName();

    public static final String CAMERA_DIGITAL_WATCHDOG_VMAX480 = "Digital Watchdog VMAX480 DVR";

    static final int DEFAULT_PORT=9010;

    static final int CAPABILITIES = 17;
    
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
    
    
    /**
     * Byte sequence the frame reader stops at; it starts with the JPEG end-of-image marker FF D9.
     */
    static final byte[] END_MARKER = {(byte) 0xff, (byte) 0xd9, 0x01, 0x00};
    
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {new CameraProviderInterface.CompatibleMakeModel("Android", "DW Vmax", CAMERA_DIGITAL_WATCHDOG_VMAX480)};
    }
    
    public CameraDigitalWatchdogVmax480Dvr(CameraProviderInterface provider, String urlRoot,
    										String username, String password)
    {
        super(provider, urlRoot, username, password);
    }
    
    /**
     * Channel held as a one-hot bitmask, not a number: setCamInstance turns "3" into 1<<2 = 4,
     * which getBitmap writes as two big-endian bytes at offset 42 of the channel packet.
     */
    int m_iCamInstance;
    
    //------------------------------------------------------
    @Override
    public void setCamInstance(String camInstance)
    {
    	super.setCamInstance(camInstance);
    	
    	// channel is sent as a bitmask
    	m_iCamInstance = StringUtils.toint(camInstance, 1)-1;
    	m_iCamInstance = 1<<m_iCamInstance;
    	
    }

    //------------------------------------------------------
	@Override
    public Bitmap getBitmap(int initWidth, int initHeight, boolean bForeground) {
        // HostInfo is looked up by URL root and driver class, so every instance pointing at the
        // same host shares one socket and one lock. A null thread from startSynchronizedAccess
        // means access was not granted, and the call returns null without touching the socket.
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        Thread thread = hi.startSynchronizedAccess();
        if (thread == null)
            return null;
        try {
			synchronized (hi) {
			
				//changed chans? recreate socket conn
			    if (!StringUtils.equals(m_strCamInstance, hi._strLastChannel)) {
			        // Channel selection is only sent right after login, so switching channels has
			        // to drop the socket to reach that block again.
			        hi.closeData();
			        hi._strLastChannel = m_strCamInstance;
			    }
			    
				Bitmap bitmap = null;
		        try {
		        	if (hi._sData == null) {
		        		hi._sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
		        		hi._isData = hi._sData.getInputStream();
		        		if (!hi._isData.markSupported())
		        			hi._isData = new BufferedInputStream(hi._isData, ResourceUtils.READBUF_SIZE);
		        		hi._osData = hi._sData.getOutputStream();

	        			int iBufLen;
		        		byte[] readbuf = ResourceUtils.getReadBuf(); 

		        		// The 32-byte LOGIN_PACKET header is copied into the read buffer, bytes 32
		        		// to 79 are zeroed, and the credentials are appended, each length byte
		        		// being string length plus one. With "admin" and "1234": byte 41 is 6, the
		        		// name fills 42 to 46, pos 47+3 = 50, byte 50 is 5, the password fills 51
		        		// to 54, pos 55+2 = 57, bytes 57 and 58 are 2 and 3, and pos 59+4 = 63. So
		        		// 63 bytes are sent and byte 31 becomes 63-40 = 23.
		        		byte[] data = LOGIN_PACKET;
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
		        		readbuf[pos++] = 3;
		        		pos+=4;
		        		
		        		// payload length after the 40 byte header
		        		readbuf[31]=(byte) (pos-0x28);
		        		hi._osData.write(readbuf, 0, pos);
		        		
		        		
		        		// keep-alives sent right after login
		        		int count=11;
		        		for (int i=0;i<count;i++)
		        			hi._osData.write(KEEP_ALIVE_PACKET);
		        		
			        	// Read login response
				        iBufLen = ResourceUtils.readIntoBuffer(hi._isData, readbuf, 0, 52);
						if (iBufLen < 52 || readbuf[40]!=0 || readbuf[43]!=0)
						    return null;

			        	//now tell it which channel to send
					    iBufLen = SET_CHANNEL_PACKET.length;
		        		// SET_CHANNEL_PACKET is 48 bytes; bytes 42 and 43 of the copy are
		        		// overwritten with the channel bitmask.
		        		System.arraycopy(SET_CHANNEL_PACKET, 0, readbuf, 0, SET_CHANNEL_PACKET.length);
		        		ByteUtils.writeIntTo2BytesBigEndian(m_iCamInstance, readbuf, 42);			        	
					    hi._osData.write(readbuf, 0, iBufLen);

						// The channel reply is read in one call and only checked for end of
						// stream; its contents are not examined.
						iBufLen = hi._isData.read(readbuf);
					    if (iBufLen < 0)
					        return null;
					        
								
		        	}

				    int iScaleDown = getScaleState().getScaleDown(bForeground);
		        	// The frame is read straight after login as well as on later calls. Each
		        	// successful frame is followed by one keep-alive on the same socket.
		        	bitmap = WebCamUtils.readBitmapFromInputStream(hi._isData, false, iScaleDown, END_MARKER, null, -1);
			        if (bitmap != null)
				        hi._osData.write(KEEP_ALIVE_PACKET);
			        
			        if (bitmap != null && bForeground)
			            return bitmap;
		        } catch (Exception e) {
		            Log.d(TAG, "failed to get vmax mjpeg", e);
		        } finally {
		            // The connection stays open only for foreground calls with a frame in hand.
		            // Background calls and failures close it, so the next call logs in again.
		            if (bitmap == null || !bForeground)
		                disconnect();
		        }
		        return bitmap;
			}
		} finally {
		    // Runs on every exit, including the early null returns, to release the access taken by
		    // startSynchronizedAccess.
		    hi.endSynchronizedAccessViaUrlRoot();
		}
    }
    //------------------------------------------------------
	public void disconnect()
	{
        // Locks the same HostInfo monitor. When getBitmap calls this, the lock is already held by
        // the same thread, and Java monitors are reentrant.
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (hi) {
		    hi.close();
		}
    }
	@Override
    public void logout()
    {
        // Closes the host-wide connection in HostInfo before the base logout, so other instances
        // on the same host must log in again.
        disconnect();
        super.logout();
    }
    //------------------------------------------------------
	@Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo probeInfo) {
        return canConnectPort(probeInfo, DEFAULT_PORT, false, false, true);
    }

	@Override
	public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() {
		return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST;
	}
	
    /**
     * Registers the driver for the custom-port protocol, with DEFAULT_PORT as the default and
     * "Mobile Port" as its label.
     */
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
			return "Set dvr to mjpeg mode. Default Mobile Port is "+DEFAULT_PORT+". 'cctv-link.net' is NOT dns/dyndns.";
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
