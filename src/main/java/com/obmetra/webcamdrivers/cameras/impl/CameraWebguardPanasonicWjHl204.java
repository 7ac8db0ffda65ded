/*
 * Fetches one still image from a four-channel recorder over a raw TCP socket rather than HTTP.
 * getBitmap sends two welcome packets, then a login packet built from LOGIN_PACKET with the
 * username and encoded password, selects a channel, and streams an H.264 fragment into a temporary
 * raw file. The native library then converts that file to a BMP, which is decoded with scale-down
 * options. HostInfo serializes socket access to each host, and H264Utils lends the temporary
 * filenames, which must be handed back.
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
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraWebguardPanasonicWjHl204 extends CameraWebguard
{
    static final int CAPABILITIES = 17;
    public static final String CAMERA_PANASONIC_WJ_HL204 = "Panasonic WJ-HL204";
    
    /**
     * Sent in this order before login, each followed by one readResponse call that must return a
     * non-negative count before the exchange continues.
     */
    static final byte [] WELCOME_PACKET_1 = new byte [] 
    {
        (byte)0x0a, (byte)0x10, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x14, (byte)0x8c, (byte)0x8c, 
        (byte)0x19, (byte)0x06, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x08, (byte)0x52, (byte)0x00, 
        (byte)0x00, (byte)0x30, (byte)0x31, (byte)0x30, (byte)0x30 
    };
    static final byte [] WELCOME_PACKET_2 = new byte [] 
    {
        (byte)0x28, (byte)0x36, (byte)0x18, (byte)0x00, (byte)0x04, (byte)0x00, (byte)0x00, (byte)0x00, 
        (byte)0x08, (byte)0x52, (byte)0x00, (byte)0x00 
    };

    static final int DEFAULT_PORT = 8016;

    public CameraWebguardPanasonicWjHl204(CameraProviderInterface cpi, String master_ip, String master_user, String master_password)
    {
        super(cpi, master_ip, master_user, master_password);
        // Set after the super constructor so that setChannel later receives four as the channel
        // count.
        _iNumberOfChannels = 4;
    }

    /**
     * Advertises a custom-port connection with 8016 as default, so getComment yields "Default
     * Watch Port is 8016".
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }
            
        public CameraProviderInterface.PROTOCOL getProtocol()
        {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }
        public int getDefaultPort()
        {
            return DEFAULT_PORT;
        }
            
        public String getPortLabel()
        {
            return "Watch Port";
        }
        public String getComment()
        {
            return "Default " + getPortLabel() + " is " + DEFAULT_PORT;
        }
    }
    
    static final String TAG = "CameraWebguardPanasonicWjHl204";
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
    {
		Bitmap bitmapNewImage = null;
		String strTempCacheBitmapFilename = null;
		FileOutputStream outH264 = null;
		Socket sock = null;
        try
		{
            byte [] bufTemp = ResourceUtils.getReadBuf();

            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            // A null thread means access was not granted; nothing is sent and getBitmap returns
            // null.
            Thread thread = hostInfo.startSynchronizedAccess();
            if (null != thread)
            {
                String strH264Filename = null;
                try
                {
                    synchronized(hostInfo)
                    {
                        int iBytesRead;
                        // Connects to the fixed DEFAULT_PORT with the shared connect and read
                        // timeouts.
                        sock = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        InputStream in = sock.getInputStream();
                        OutputStream out = sock.getOutputStream();
                        
                        out.write(WELCOME_PACKET_1);
                        iBytesRead = readResponse(in, bufTemp);
                        if (0 <= iBytesRead)
                        {
                            out.write(WELCOME_PACKET_2);
                            iBytesRead = readResponse(in, bufTemp);
                            if (0 <= iBytesRead)
                            {
                                // The login packet is assembled inside the shared read buffer: the
                                // template comes first, the username bytes go at offset 8 and the
                                // encoded password at offset 24, and only LOGIN_PACKET.length
                                // bytes are sent.
                                System.arraycopy(LOGIN_PACKET, 0, bufTemp, 0, LOGIN_PACKET.length);
                                byte [] abUsername = getUsername().getBytes();
                                System.arraycopy(abUsername, 0, bufTemp, 8, abUsername.length);
                                byte [] abEncodedPassword = PasswordUtils.encodeWebguardPanasonic(getPassword());
                                System.arraycopy(abEncodedPassword, 0, bufTemp, 24, abEncodedPassword.length);

                                out.write(bufTemp, 0, LOGIN_PACKET.length);
                                iBytesRead = readResponse(in, bufTemp);
                                // Login counts as accepted only when the reply has at least 12
                                // bytes and its byte at index 8 is nonzero.
                                if (12 <= iBytesRead && 0 != bufTemp[8])
                                {
                                    // Computed once and then reused: the 1-based instance string,
                                    // with 1 as fallback, becomes 0-based and is capped at 7, so
                                    // "3" gives 2 and "12" gives 7.
                                    if (0 > _iCamInstance)
                                    {
                                        _iCamInstance = StringUtils.toint(getCamInstance(), 1) - 1;
                                        _iCamInstance = Math.min(_iCamInstance, 7);
                                    }
                                    setChannel(out, bufTemp, _iNumberOfChannels, _iCamInstance);
                                    strTempCacheBitmapFilename = H264Utils.borrowTempCacheBitmapFilename();
                                    strH264Filename = strTempCacheBitmapFilename + ".raw";
                                    outH264 = new FileOutputStream(strH264Filename);
                                    // On success the filename is kept so decoding runs below. On
                                    // failure it is returned at once and nulled, which skips
                                    // decoding and stops the finally block from returning it
                                    // again.
                                    if (H264Utils.readAndWriteH264StillFragment(in, outH264))
                                    {
                                        CloseUtils.close(outH264);
                                        outH264 = null;
                                        CloseUtils.close(sock);
                                        sock = null;
                                    }
                                    else
                                    {
                                        CloseUtils.close(outH264);
                                        outH264 = null;
                                        CloseUtils.close(sock);
                                        sock = null;
                                        H264Utils.returnTempCacheBitmapFilename(strTempCacheBitmapFilename);
                                        strTempCacheBitmapFilename = null;
                                    }

                                }
                            }
                        }
                    }
                }
                finally
                {
                    // Released before the native conversion so other callers can reach the host
                    // while this thread decodes.
                    hostInfo.endSynchronizedAccessViaUrlRoot();
                }                
                // decode the file
                if (null != strTempCacheBitmapFilename)
                {
                    String strJpegFilename = strTempCacheBitmapFilename + ".bmp";
                    File fileJpeg = new File(strJpegFilename);
                    // Removes any leftover output so the exists check below reflects only this
                    // conversion.
                    fileJpeg.delete();
                    int iScaleDown = getScaleState().getScaleDown(bForeground);
                    BitmapFactory.Options options = WebCamUtils.getScaleDownOptions(iScaleDown);
                    // Native conversions are serialized on WebCamUtils.class. The bitmap is
                    // decoded only when the call returns 0 and the output file was written.
                    synchronized(WebCamUtils.class)
                    {
                        int iRet = NativeLib.getNativeLib().extractRawH264StillToBmp(strH264Filename, strJpegFilename, 0);
                        if (0 == iRet && fileJpeg.exists())
                            bitmapNewImage = BitmapFactory.decodeFile(strJpegFilename, options);
                    }
                }
            }
        }
		catch(OutOfMemoryError e)
		{
            // Drops cached bitmaps and requests collection so later frames have room, and null is
            // returned.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
		}
		catch(Exception e)
		{
            Log.d(TAG, "failed to get h264 image", e);
		}
		finally
		{
            // On the normal path these were closed and nulled earlier, so here they cover only
            // what an exception left open. The borrowed filename goes back on every path where it
            // is still held.
            CloseUtils.close(outH264);
            CloseUtils.close(sock);
			if (null != strTempCacheBitmapFilename)
			    H264Utils.returnTempCacheBitmapFilename(strTempCacheBitmapFilename);
		}
		return bitmapNewImage;
    }

    /**
     * Tells callers that frames from this model may need deinterlacing.
     */
    public boolean needsPossibleDeinterlace()
    {
        return true;
    }
}
