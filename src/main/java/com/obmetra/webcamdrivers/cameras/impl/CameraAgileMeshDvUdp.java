/*
 * Fetches video frames where the login runs over TCP and the frame data arrives as UDP datagrams
 * on local port 11000. getBitmap binds the datagram socket, connects the TCP socket to port 5111
 * and sends a 20-byte login whose user-name field carries the local UDP port. It then reads frames
 * through getDataPacket, which joins datagrams until one arrives without the "Pt2" trailer, and
 * passes each assembled frame through processFrame and grabCurrentFrame of the inherited decoder.
 * disconnect closes both socket fields together; they stay open between calls only after a
 * foreground request returns a bitmap.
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
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAgileMeshDvUdp extends CameraStubMpeg4
{
    public static final String CAMERA_AGILEMESH_DV_UDP = "AgileMesh DV via UDP";
    static final int DEFAULT_PORT = 5111;
    static final int CAPABILITIES = 1;

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model)
        {
            super(make, model, CameraAgileMeshDvUdp.CAPABILITIES);
        }
        @Override
        public String getComment()
        {
            return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
        }
        @Override
        public CameraProviderInterface.PROTOCOL getProtocol()
        {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public int getDefaultPort()
        {
            return CameraAgileMeshDvUdp.DEFAULT_PORT;
        }

        @Override
        public String getPortLabel()
        {
            return "Video Port";
        }
    }
    /**
     * Size of the reusable frame buffer, 400 KiB; an assembled frame that would exceed it makes
     * getDataPacket return -9.
     */
    static final int PACKET_SIZE = 400 * 1024;

    Socket socket = null;
    public CameraAgileMeshDvUdp(CameraProviderInterface cpi, String strUrlRoot, String username, String password)
    {
        super(cpi, strUrlRoot, username, password);
    }

    int getDataPacket(DatagramSocket ds, byte[] buf) throws IOException
    {
        // Each datagram lands in this 64 KiB scratch array and is then appended to buf at offset
        // nTotal.
        byte [] response = new byte[64 * 1024];
        DatagramPacket dp = new DatagramPacket(response, response.length);
        int nTotal = 0;
        // If the thread is cancelled, the bytes gathered so far are returned, which may be 0.
        while (!WebCamUtils.isThreadCancelled())
        {
            // receive blocks for up to the read timeout set in getBitmap; a timeout throws out of
            // this method, getBitmap catches it and returns null.
            ds.receive(dp);
            int length = dp.getLength();
            if (length < 0)
                return -1;
            int nSizeNext = nTotal + length;
            if (nSizeNext > buf.length)
                return -9;
            System.arraycopy(response, 0, buf, nTotal, length);
            nTotal = nSizeNext;
            // a trailing "Pt2" means the frame continues in the next datagram
            if (length > 3 && response[length - 3] == 0x50 && response[length - 2] == 0x74 && response[length - 1] == 0x32)
            {
                // Stepping back 3 bytes lets the next datagram overwrite the trailer. Example:
                // 1000 bytes ending in "Pt2" followed by 600 bytes takes nTotal from 1000 to 997,
                // then to 1597.
                nTotal -= 3;
                continue;
            }
            break;
        }
        return nTotal;
    }

    /**
     * Datagram socket that carries the frame data; it is opened in getBitmap next to the TCP
     * control socket and closed by disconnect.
     */
    DatagramSocket _sUdp;


    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground)
    {
        Bitmap bitmap = null;

        try
        {
            if (null == socket)
            {
                if (!isCodecInited())
                    setCodec(0, 0);

                {
                    // It is bound before the login because the login's user-name field carries
                    // this port number; the timeout keeps getDataPacket from waiting forever.
                    _sUdp = new DatagramSocket(11000);
                    _sUdp.setSoTimeout(WebCamUtils.READ_TIMEOUT);

                    socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                    InputStream is = socket.getInputStream();

                    OutputStream os = socket.getOutputStream();
                    final int WRITE_BUF_SZ = 2 * 10;// enough to hold the string name and pwd
                    byte [] writeBuf = ResourceUtils.getReadBuf();// borrow this
                    Arrays.fill(writeBuf, 0, WRITE_BUF_SZ, (byte)0);
                    String uid = getUsername();
                    // the local UDP port follows the first 5 chars of the user name
                    if (uid.length() > 5)
                        uid = uid.substring(0, 5);
                    uid = uid + StringUtils.toString(11000);
                    byte [] b = uid.getBytes();
                    System.arraycopy(b, 0, writeBuf, 0, b.length);
                    String pwd = getPassword();
                    if (pwd.length() > WRITE_BUF_SZ / 2)
                        pwd = pwd.substring(0, WRITE_BUF_SZ / 2);
                    // 10-19 Pwd
                    b = getPassword().getBytes();
                    System.arraycopy(b, 0, writeBuf, 10, b.length);

                    os.write(writeBuf, 0, WRITE_BUF_SZ);
                    // Same reply checks as the TCP variant: the reply must start with 'l','o', an
                    // 'f' at index 5 is recorded as status 401, and 5 further bytes are read and
                    // discarded.
                    int x = ResourceUtils.readIntoBuffer(is, writeBuf, 0, 7);
                    if (x < 7)
                        return null;
                    if ('l' != writeBuf[0] || 'o' != writeBuf[1])
                        return null;
                    x = writeBuf[5];
                    if ('f' == x)
                    {
                        WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                        return null;
                    }
                    int yy = 5;
                    x = ResourceUtils.readIntoBuffer(is, writeBuf, 0, yy);
                    if (x < yy)
                        return null;
                }
            }
            
        

            if (null != socket)
            {
            ByteBuffer videoBuf = getVideoByteBuffer(PACKET_SIZE);
            byte [] videoBuffer = videoBuf.array();


            // Up to 50 frames are tried per call; a stale frame resets i so the count restarts.
            for (int i = 0; i < 50 && ! WebCamUtils.isThreadCancelled(); i++)
            {
                int frameLength = getDataPacket(_sUdp, videoBuffer);
                if (frameLength < 0)
                    return null;




                // No whole-image branch exists here; only frames whose bytes 0 and 3 are 0 and 1
                // go to the decoder.
                if (videoBuffer[0] == 0)
                {
                    if (videoBuffer[3] == 1)
                    {
                        if (processFrame(videoBuf, 0, frameLength, width, height))
                        {
                            if (isVideoStale())
                            {
                                i = 0;
                                continue;
                            }
                            bitmap = grabCurrentFrame();
                        }
                    }
                }
                if (null != bitmap)
                    break;



            }

            }
        }
        catch (OutOfMemoryError e)
        {
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        }
        catch(Exception e)
        {
            Log.d(TAG, "failed to get frame", e);

        }
        finally
        {
            // A bitmap returned in the foreground keeps both sockets for the next call; any other
            // outcome closes them, including a failed TCP connect after the UDP port was already
            // bound.
            if (!bForeground || null == bitmap)
            {
                disconnect();
            }
        }
        return bitmap;
    }
    void disconnect()
    {
        // Both fields are nulled, so the next getBitmap binds port 11000 again and repeats the
        // login.
        CloseUtils.close(_sUdp);
        _sUdp = null;
        CloseUtils.close(socket);
        socket = null;
    }

    @Override
    public void lostFocus()
    {
        disconnect();
        super.lostFocus();
    }
    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi)
    {
        // The probe always reports false for this camera type.
        return false;
    }
}
