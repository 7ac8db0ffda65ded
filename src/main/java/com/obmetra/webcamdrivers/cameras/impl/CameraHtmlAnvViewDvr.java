/*
 * Grabs one still image from a DVR channel over a raw TCP protocol, on port 2002 by default.
 * setCamInstance turns the Ch.# number into a one-bit channel mask split into two bytes. getBitmap
 * sends a fixed login header followed by the username and password, then patches the mask into a
 * fixed request packet. The H.264 data that comes back is written to a borrowed temp file,
 * converted to BMP by the native library, and decoded with the current scale-down. Socket access
 * to each host is serialized through its HostInfo, and the conversion step is serialized on the
 * WebCamUtils class lock.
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
import java.util.Arrays;

public class CameraHtmlAnvViewDvr extends CameraInterface.Stub {

	public static final String CAMERA_HTMLADVVIEW_DVR = "HtmlAnvView DVR";
	public static final String CAMERA_SST_JES_K8004 = "SST-JES-K8004";
	
	static final int CAPABILITIES = 17;

    static final String TAG = CameraHtmlAnvViewDvr.class.getSimpleName();
    /**
     * Used for connecting and for the provider's default port and comment.
     */
    static final int DEFAULT_PORT = 2002;

    
    /**
     * Sent unchanged, ahead of the 20-byte credential block.
     */
    static final byte[] LOGIN_BLOCK = {
            0x12, 0x00, 0x00, 0x00, 0x14, 0x00, 0x00, 0x00,
            (byte)0xe4, (byte)0xd1, (byte)0xea, 0x04, 0x00, 0x00,
            0x00, 0x00, (byte)0xd2, 0x07, 0x00, 0x00
    };
	
    /**
     * Sent unchanged, ahead of the patched copy of PACKET2.
     */
    static final byte[] PACKET1 = {
        0x0f, 0x00, 0x00, 0x00, (byte)0xe0, 0x01, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x28, (byte)0xcf, (byte)0xea, 0x04
    };

    /**
     * Template for the channel request; only a copy is patched, with the channel mask at offsets
     * 12-13, 52-53 and 76-77, so this array keeps its contents.
     */
    static final byte[] PACKET2 = {
        0x0b, 0x00, 0x00, 0x00, 0x01, 0x00, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
        0x31, (byte)0xdf, 0x04, 0x10, 0x0c, 0x00, 0x00, 0x00, (byte)0xe0, 0x60, (byte)0xa7, 0x05, (byte)0xa8, 0x3f, 0x77, 0x06,
        0x50, 0x6f, 0x77, 0x06, 0x25, (byte)0xd9, 0x04, 0x10, 0x0b, 0x00, 0x00, 0x00, 0x10, (byte)0xd0, (byte)0xea, 0x04,
        0x00, 0x00, 0x00, 0x00, (byte)0xff, (byte)0xff, 0x00, 0x00, (byte)0xa8, 0x3f, 0x77, 0x06, 0x13, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, (byte)0xa8, 0x3f, 0x77, 0x06, 0x4d, (byte)0xd9, 0x04, 0x10, (byte)0xff, (byte)0xff, 0x00, 0x00
    };

    
    public CameraHtmlAnvViewDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);

		getScaleState().setInitialScaleDown(1, 1);
	}

	
	@Override
	public void setCamInstance(String strCamInstance) {
		super.setCamInstance(strCamInstance);
		
		// channel selection is a bit mask split into low and high bytes
		int camIndex = StringUtils.toint(strCamInstance, 1);
		int camBit = 1 << (camIndex - 1);

		// Only channels 1 to 16 fit in the two bytes; channel 0 or anything above 16 leaves both
		// bytes zero.
		m_iCamInstanceLow = (camBit & 0xff);
		m_iCamInstanceHigh = ((camBit >> 8) & 0xff);
	}

	/**
	 * Set only by setCamInstance; both stay 0 until it is called.
	 */
	int m_iCamInstanceLow;
	int m_iCamInstanceHigh;
	

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		
        String rawH264Filename = null;
        String bmpFilename = null;
        Bitmap bitmap = null;

        Socket socket = null;
        try {

        	HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        	// A null thread means access to this host was not granted, so no request is sent.
        	Thread syncThread = hostInfo.startSynchronizedAccess();
        	if (syncThread == null)
        		return null;
        	
            try {

            	// The lock is held for the whole socket exchange, so only one request talks to
            	// this DVR at a time.
            	synchronized(hostInfo) {

                    socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot,
                    	DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                    InputStream inputStream = socket.getInputStream();
                    OutputStream outputStream = socket.getOutputStream();

                    // One buffer is reused for the credentials, both replies and the patched
                    // request.
                    byte[] tempBuffer = ResourceUtils.getReadBuf();

                    // login block: username at offset 0, password at offset 10
                    Arrays.fill(tempBuffer, 0, 20, (byte)0);
                    // The zeroed 20 bytes pad short credentials, e.g. a 5-byte name is followed by
                    // five zeros before the password starts at offset 10.
                    byte[] tempUsername = this.getUsername().getBytes();
                    System.arraycopy(tempUsername, 0, tempBuffer, 0, tempUsername.length);
                    
                    byte[] tempPassword = this.getPassword().getBytes();
                    System.arraycopy(tempPassword, 0, tempBuffer, 10, tempPassword.length);
                    
                    outputStream.write(LOGIN_BLOCK);
                    outputStream.write(tempBuffer, 0, 20);

                    // A reply shorter than 20 bytes, or one without 0x01 at byte 4, counts as a
                    // failed login.
                    if (inputStream.read(tempBuffer) < 20)
                    	return null;
            		if (tempBuffer[4] != 0x01)
            			return null;
                    
                    // PACKET2 is copied into the buffer so the patching leaves the shared template
                    // alone.
                    System.arraycopy(PACKET2, 0, tempBuffer, 0, PACKET2.length);

                    // The chained assignment writes the same low byte at all three offsets, and
                    // the next line puts the high byte right after each one.
                    tempBuffer[76]= tempBuffer[52] = tempBuffer[12] = (byte)m_iCamInstanceLow;
                    tempBuffer[77]= tempBuffer[53] = tempBuffer[13] = (byte)m_iCamInstanceHigh;
                    
                    outputStream.write(PACKET1);
                    outputStream.write(tempBuffer, 0, PACKET2.length);
                    
                    // This reply is read and discarded; only end-of-stream aborts the call.
                    if (inputStream.read(tempBuffer) < 0)
                    	return null;

                    // The borrowed name goes back in the outer finally, whether or not later steps
                    // succeed.
                    rawH264Filename = H264Utils.borrowTempCacheBitmapFilename();

                    // If the fragment reader returns false, the call returns before any
                    // conversion.
                    if (!H264Utils.readAndWriteH264StillFragment(inputStream, new FileOutputStream(rawH264Filename + ".raw"), 50000, 0))
                    	return null;

                    // Closing and nulling the socket here frees the DVR for the next caller and
                    // keeps the outer finally from closing it again.
                    CloseUtils.close(socket);
                    socket = null;
            	}
            	
            } finally {

        		// Access is released even when the exchange returns early or throws.
        		hostInfo.endSynchronizedAccessViaUrlRoot();
            }
            
            bmpFilename = rawH264Filename + ".bmp";
            
            // Any BMP left under this temp name is deleted first, so file.exists() below reflects
            // only this conversion.
            File file = new File(bmpFilename);
            file.delete();
            
            final BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));

        	// The class-wide lock means only one native conversion holding it runs at a time.
        	synchronized(WebCamUtils.class) {
                
        		// A bitmap is decoded only when the native call returns 0 and the BMP file exists.
        		if ( (NativeLib.getNativeLib().extractRawH264StillToBmp(rawH264Filename + ".raw", bmpFilename, 0) == 0) && file.exists()) {
                	
                	bitmap = BitmapFactory.decodeFile(bmpFilename, options);
                    
                }
        	}

        } catch (OutOfMemoryError e) {
        	
        	// When memory runs out, the bitmap cache is cleared and a collection is requested, and
        	// null is returned.
        	LastBitmapCache.clearCache();
        	System.gc();
        	Log.e(TAG, "OutOfMemoryError", e);
        
        } catch (Exception e) {
        	
            // Any other failure is logged at debug level and also gives null.
            Log.d(TAG, "failed to get h.264 frame", e);
            
        } finally {
        	
    		CloseUtils.close(socket);

            if (rawH264Filename != null) {
            	
                // Hands the temp name back for reuse.
                H264Utils.returnTempCacheBitmapFilename(rawH264Filename);
            } 
        }

        return bitmap;
		
	}

	
	@Override
	public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo) {
		// Connectivity is tested against DEFAULT_PORT.
		return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
	}

	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel, CAPABILITIES);
		}
		
		/**
		 * Custom-port protocol, so the user enters a Data Port that defaults to 2002.
		 */
		public CameraProviderInterface.PROTOCOL getProtocol() { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }
		public int getDefaultPort() { return DEFAULT_PORT; }
		public String getPortLabel() { return "Data Port"; }
		public String getComment() { return "The default Data Port is " + DEFAULT_PORT + "."; }
	}
	
}
