/*
 * Fetches one JPEG frame from a DVR over a new TCP connection on each call. getBitmap logs in with
 * a MOBILE_JAVA_STREAM command carrying the username and the base64 password without padding,
 * checks for an "OK" reply, sends a 32-byte GET_JPEG_FRAME request naming the camera instance, and
 * parses the reply as MJPEG into a bitmap. Access is bracketed by HostInfo start and end calls and
 * a lock on the HostInfo object, and the socket is closed after every call.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraAvermediaSebMobile extends CameraAvermediaEbEhSeries
{
	final static String TAG = CameraAvermediaSebMobile.class.getSimpleName();

	public final static String CAMERA_AVERMEDIA_SEB_MOBILE = "Avermedia SEB w/Mobile";

	//////////////////////////////////////////////////////////////////////////////////////
	// begin CameraProvider
	//////////////////////////////////////////////////////////////////////////////////////
    static final int CAPABILITIES = 281;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }
        @Override
        public String getComment()
        {
            return "Supports MPEG4 models.";
        }
    }
    
	//////////////////////////////////////////////////////////////////////////////////////
	// end CameraProvider
	//////////////////////////////////////////////////////////////////////////////////////
			
	public CameraAvermediaSebMobile(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}
	
    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground)
    {
        Bitmap bitmap = null;

        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        Thread thr = hostInfo.startSynchronizedAccess();
        if (thr == null)
            return null;
        try
        {
            // ACCESSING CAMERA --- start synchronized block
            synchronized (hostInfo)
            {
                Socket sock = null;
                try
                {
                    // Uses a fixed read timeout of 15000 here instead of WebCamUtils.READ_TIMEOUT.
                    sock = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, WebCamUtils.CONN_TIMEOUT, 15000);
                    {
                        InputStream is = sock.getInputStream();
                        // Wrapping guarantees the stream handed to readBitmapFromInputStreamMjpeg
                        // supports mark and reset.
                        if (!is.markSupported())
                        {
                            is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
                        }
                        OutputStream os = sock.getOutputStream();
                        
                        String strCmd,encryptedPw;
                        
                        // Connect to server
                        if (getUsername().length() > 0 && getPassword().length() > 0)
                        {
                            // Login runs only when both username and password are non-empty; with
                            // either empty nothing is sent and null is returned.
                            encryptedPw = EncodingUtils.base64Encode(getPassword().getBytes());
                            // strip up to two ='s
                            while ((encryptedPw.charAt(encryptedPw.length()-1)=='='))
                            {
                                encryptedPw = encryptedPw.substring(0, encryptedPw.length()-1);
                            }
                            strCmd = "MOBILE_JAVA_STREAM " + getUsername() + " " + encryptedPw;
                            os.write(strCmd.getBytes());
                            os.flush();
                            
                            byte[] readBuf = ResourceUtils.getReadBuf();
                            int iRead = is.read(readBuf);
                            // A single read is taken as the login reply, accepted when its first
                            // two bytes are "OK".
                            if ((iRead>=0) && (readBuf[0]=='O') && (readBuf[1]=='K'))
                            {
                                // The instance is padded with 25 spaces and only the first 32
                                // bytes are sent: "GET_JPEG_FRAME 2" is 16 characters, so 16 of
                                // the spaces go out.
                                strCmd = "GET_JPEG_FRAME " + getCamInstance() + "                         ";
                                os.write(strCmd.getBytes(), 0, 32);
                                os.flush();
                                
                                // Decodes using the foreground or background scale-down,
                                // END_MARKER_BINARY as the frame end and a size-limit argument of
                                // 2 MiB.
                                bitmap = WebCamUtils.readBitmapFromInputStreamMjpeg(is, true, getScaleState().getScaleDown(bForeground), END_MARKER_BINARY, null, 2*1024*1024);
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any exception yields null; the finally still closes the socket.
                    bitmap = null;
                    Log.d(TAG, "failed to get avermedia seb mpeg4 image", e);
                }
                finally
                {
                    CloseUtils.close(sock);
                }
            }
            // ACCESSING CAMERA --- end synchronized block
        }
        finally
        {
            hostInfo.endSynchronizedAccessViaUrlRoot();
        }
        
        return bitmap;
    }
}
