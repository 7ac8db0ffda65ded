/*
 * Pulls single video frames from a recorder over a raw TCP connection on port 9010 and decodes
 * them with the MPEG-4 decoder of the base class. When getBitmap finds no socket, it connects and
 * sends a login packet carrying the username and password. It then checks the reply header and
 * sends a channel-select packet with the zero-based channel from setCamInstance. Each call then
 * reads packets until one is large enough to hold a frame. The connected socket lives in a field
 * between calls, and disconnect drops it; lostFocus also calls disconnect.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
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

public class CameraDigitalWatchdogVmaxTcpDvr extends CameraStubMpeg4
{

    public static final String CAMERA_DIGITAL_WATCHDOG_VMAX_TCP = "Digital Watchdog VMAX DVR (tcp)";
    
    public static final String CAMERA_CCTVFACTORY_SOLO_LXRT = "CCTVFACTORY SOLO LXRT, SX, D1X, HDR";
    
    static final int CAPABILITIES = 17;
    
    final static int DEFAULT_PORT = 9010;
    final static int PACKET_SIZE = 0xc800;
    
    /**
     * Twelve-byte header template for the login request; getBitmap appends the credential fields
     * after it and overwrites byte 11 with the body length.
     */
    final static byte[] LOGIN = {0xa, 0x0, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x10};
    /**
     * Sent as-is except byte 24, which getBitmap replaces with the zero-based channel.
     */
    final static byte[] SET_CHANNEL = {0xa, 0x0, 0x0, 0x2, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x17, 0x0, 0x9, 0x53, 0x44, 0x4b, 0x20, 0x53, 0x69, 0x74, 0x65, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
    
    /**
     * Null means there is no logged-in session, and getBitmap then performs the whole handshake
     * again.
     */
    Socket socket = null;
    int _iCamInstance;
    
    @Override
    public void setCamInstance(String strCamInstance)
    {
        super.setCamInstance(strCamInstance);
        // Unparsable input falls back to 1, so after the decrement "3" gives 2 and a bad value
        // gives 0.
        _iCamInstance = StringUtils.toint(strCamInstance, 1);
        --_iCamInstance; // base 0
    }
    
    public CameraDigitalWatchdogVmaxTcpDvr(CameraProviderInterface cameraProvider, String strUrl, String strUsername, String strPassword)
    {
        super(cameraProvider, strUrl, strUsername, strPassword);
    }
    
    /**
     * Reads the 12-byte header into buf[0..11] and returns the big-endian length held in bytes 8
     * to 11, or -2 when the stream ends first. For example, bytes 00 00 02 10 give 528. The header
     * stays in buf so callers can check its type bytes.
     */
    int getPacketHeader(InputStream is, byte[] buf) throws IOException
    {
        if (ResourceUtils.readIntoBuffer(is, buf, 0, 12) < 12)
            return -2;
        int iLen = (buf[8] & 0xff) << 24 
                | (buf[9] & 0xff) << 16 
                | (buf[10] & 0xff) << 8
                | (buf[11] & 0xff);
        return iLen;
    }

    @Override
    public Bitmap getBitmap(int desiredWidth, int desiredHeight, boolean bForeground)
    {
        Bitmap bitmap = null;
        
        try
        {
            try
            {
                if (socket == null)
                {
                    // The decoder is set up once, before the first connection.
                    if (!isCodecInited())
                        setCodec(0, 0);
                    
                    socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                    InputStream is = socket.getInputStream();
                    OutputStream os = socket.getOutputStream();
                    
                    byte[] buf = ResourceUtils.getReadBuf();
                    {
                        System.arraycopy(LOGIN, 0, buf, 0, LOGIN.length);
                        byte[] bytesUsername = getUsername().getBytes();
                        // Each credential is written as a two-byte length (value bytes plus one),
                        // then its bytes, then a zero terminator, and the body ends with 0x15.
                        // With a 5-byte username and a 4-byte password the body is 8 + 7 + 1 = 16
                        // bytes, iLen ends at 28 and byte 11 becomes 16. Each length is held in a
                        // single byte.
                        int iLen = 12;
                        buf[iLen++] = 0;
                        buf[iLen++] = (byte) (bytesUsername.length + 1);
                        System.arraycopy(bytesUsername, 0, buf, iLen, bytesUsername.length);
                        iLen += bytesUsername.length;
                        buf[iLen++] = 0;
                        byte[] bytesPassword = getPassword().getBytes();
                        buf[iLen++] = 0;
                        buf[iLen++] = (byte) (bytesPassword.length + 1);
                        System.arraycopy(bytesPassword, 0, buf, iLen, bytesPassword.length);
                        iLen += bytesPassword.length;
                        buf[iLen++] = 0;
                        buf[iLen++] = 0x15;
                        buf[11] = (byte) (iLen - 12);
                        os.write(buf, 0, iLen);
                    }
                    
                    int iLen = getPacketHeader(is, buf);
                    // A valid reply starts with 0xaa then 0, and byte 3 must be 1, the same type
                    // byte as the login request.
                    if (iLen < 0 || buf[0] != ((byte)0xaa) || buf[1] != 0 || buf[3] != 1)
                        return null;
                    
                    // Zero in both low length bytes is taken as a rejected login and recorded as
                    // an HTTP 401 last response.
                    if (buf[10] == 0 && buf[11] == 0)
                    {
                        WebCamUtils.getLastUrlResponse().set(null/*urlReq*/, HttpURLConnection.HTTP_UNAUTHORIZED/*response*/, -1, null);
                        return null;
                    }

                    // skip over what we read..
                    ResourceUtils.skipBytes(is, iLen);
                    
                    // set menu ch
                    System.arraycopy(SET_CHANNEL, 0, buf, 0, SET_CHANNEL.length);
                    // The cast keeps only the low 8 bits of the channel index.
                    buf[24] = (byte) _iCamInstance;
                    os.write(buf, 0, SET_CHANNEL.length);

                    iLen = getPacketHeader(is, buf);
                    // The channel reply must carry type 2 in byte 3, matching the request.
                    if (iLen < 0 || buf[0] != ((byte)0xaa) || buf[1] != 0 || buf[3] != 2)
                        return null;

                    // skip over what we read..
                    ResourceUtils.skipBytes(is, iLen);
                    
                }
                
                if (socket != null)
                {
                    InputStream is = socket.getInputStream();
                    byte[] buf = ResourceUtils.getReadBuf();
                    
                    // At most 20 packets are examined per call, which bounds the work done for
                    // each frame; thread cancellation also ends the loop.
                    for (int i = 0; i < 20 && !WebCamUtils.isThreadCancelled(); ++i)
                    {
                        int iLen = getPacketHeader(is, buf);
                        if (iLen < 0)
                            break;
                        
                        // Only packets starting with 0xaa, 2 carry video, and those under 512
                        // bytes are skipped like any other packet.
                        if (buf[0] == ((byte)0xaa) && buf[1] == 2)
                        {
                            if (iLen >= 512)
                            {
                                // The first 13 payload bytes are a frame header, so a 5000-byte
                                // packet leaves a 4987-byte frame to read.
                                ResourceUtils.skipBytes(is, 13);
                                iLen -= 13;
                                
                                // The frame buffer holds at least 102400 bytes; a larger frame
                                // returns null, and the finally block then closes the socket.
                                byte[] arrayFrame = ResourceUtils.getArrayMinSize(1024 * 100);
                                if (iLen > arrayFrame.length)
                                    return null; // frame too big
                                
                                // read frame
                                if (ResourceUtils.readIntoBuffer(is, arrayFrame, 0, iLen) < iLen)
                                    break;
                                
                                bitmap = decodeVideoFrame(arrayFrame, 0, iLen, desiredWidth, desiredHeight);
                                break;
                            }
                            else
                            {
                                ResourceUtils.skipBytes(is, iLen); // skip it
                            }
                        }
                        else
                        {
                            // skip over what we read..
                            ResourceUtils.skipBytes(is, iLen);
                        }
                    }
                }
            }
            finally
            {
                // The socket stays open only when a foreground call decoded a frame. In every
                // other case, including the early returns above, it is closed so the next call
                // logs in again.
                if (bitmap == null || !bForeground)
                    disconnect();
                // else, keep it open
            }
        }
        catch (OutOfMemoryError oome)
        {
            // Frees cached bitmaps and requests a collection, and the method then returns null.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", oome);
        }
        catch (Exception e)
        {
            Log.d(TAG, "failed to get frame", e);
        }
        return bitmap;
    }
    
    /**
     * Nulling the field makes the next getBitmap reconnect and log in again.
     */
    void disconnect()
    {
        CloseUtils.close(socket);
        socket = null;
    }
    
    @Override
    public void lostFocus()
    {
        disconnect();
        super.lostFocus();
    }
    
    /**
     * Presents the driver as a custom-port protocol; its default port, label and help text come
     * from the methods below.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String cameraMakeModel)
        {
            super(make, cameraMakeModel, CAPABILITIES);
        }
        
        @Override
        public CameraProviderInterface.PROTOCOL getProtocol()
        {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }
        
        @Override
        public int getDefaultPort()
        {
            return DEFAULT_PORT;
        }
        
        @Override
        public String getPortLabel()
        {
            return "TCP Port";
        }
        
        @Override
        public String getComment()
        {
            return String.format("The default %1$s is %2$d. 'cctv-link.net' is NOT dns/dyndns.", getPortLabel(), getDefaultPort());
        }
    }

    /**
     * Probes only the default port, passing the flags named beside each argument.
     */
    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo portProbe)
    {
        return (canConnectPort(portProbe, DEFAULT_PORT, false/* withPass */, false/* withTempConnect */, true/* checkHttp */));
    }

}
