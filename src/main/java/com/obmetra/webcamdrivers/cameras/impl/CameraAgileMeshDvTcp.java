/*
 * Fetches video frames from a camera over a single TCP connection. On first use getBitmap opens
 * the socket, sends a fixed 20-byte login and checks the reply, then reads framed packets through
 * getDataPacket until one yields a bitmap. Packets starting with 0xFF go straight to
 * decodeBitmapFromBuf, while the others are fed to the inherited decoder through processFrame and
 * grabCurrentFrame. The socket field is shared state: it stays open between calls only when a
 * foreground request succeeds, and disconnect or lostFocus close it so the next call logs in
 * again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraAgileMeshDvTcp extends CameraStubMpeg4
{
    public static final String CAMERA_AGILEMESH_DV_TCP = "AgileMesh DV via TCP";
    static final int DEFAULT_PORT = 5111;
    static final int CAPABILITIES = 1;

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String make, String model)
        {
            super(make, model, CameraAgileMeshDvTcp.CAPABILITIES);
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
            return CameraAgileMeshDvTcp.DEFAULT_PORT;
        }

        @Override
        public String getPortLabel()
        {
            return "Video Port";
        }
    }
    /**
     * Size of the reusable video buffer, 512 KiB; a packet whose declared length is larger makes
     * getDataPacket return -9.
     */
    static final int PACKET_SIZE = 512 * 1024;

    Socket socket = null;
    public CameraAgileMeshDvTcp(CameraProviderInterface cpi, String strUrlRoot, String username, String password)
    {
        super(cpi, strUrlRoot, username, password);
    }
    // each packet starts with the "FRME" marker followed by a 4-byte big-endian length
    int getDataPacket(InputStream is, byte[] buf) throws IOException
    {
        // Negative results mark failures that getBitmap treats as fatal: -2 when the marker is not
        // found within 256 KiB, -3 when the length field is cut short, and -9 when the length
        // exceeds buf. Otherwise the count from readIntoBuffer is returned, so a length field of
        // 0x00001000 reads 4096 bytes into buf from offset 0.
        if (!ResourceUtils.skipUntilMarker(is, 256 * 1024, (byte)'F', (byte)'R', (byte)'M', (byte)'E'))
            return -2;
        byte[] b4 = ResourceUtils.getReadBuf();
        int x = ResourceUtils.readIntoBuffer(is, b4, 0, 4);
        if (x < 4)
            return -3;
        x = ByteUtils.convert4BytesBigEndianToInt(b4, 0);
        if (x > buf.length)
            return -9;
        x = ResourceUtils.readIntoBuffer(is, buf, 0, x);
        return x;
    }


    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground)
    {
        Bitmap bitmap = null;

        try
        {
            // Connecting and logging in happen only when no socket is held; a socket kept from an
            // earlier foreground call goes straight to reading packets.
            if (null == socket)
            {
                // The inherited decoder is set up once, before any packet can reach processFrame.
                if (!isCodecInited())
                    setCodec(0, 0);

                {
                    socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                    InputStream is = socket.getInputStream();

                    OutputStream os = socket.getOutputStream();
                    // The login is 20 zero-filled bytes: the user name in bytes 0-9, cut to 10
                    // bytes or padded with zeros when shorter, and the password bytes from offset
                    // 10.
                    final int WRITE_BUF_SZ = 2 * 10;// enough to hold the string name and pwd
                    byte [] writeBuf = ResourceUtils.getReadBuf();// borrow this
                    Arrays.fill(writeBuf, 0, WRITE_BUF_SZ, (byte)0);
                    String uid = getUsername();
                    byte [] b = uid.getBytes();
                    System.arraycopy(b, 0, writeBuf, 0, Math.min(b.length, WRITE_BUF_SZ / 2));
                    String pwd = getPassword();
                    if (pwd.length() > WRITE_BUF_SZ / 2)
                        pwd = pwd.substring(0, WRITE_BUF_SZ / 2);
                    // 10-19 Pwd
                    b = getPassword().getBytes();
                    System.arraycopy(b, 0, writeBuf, 10, b.length);

                    os.write(writeBuf, 0, WRITE_BUF_SZ);
                    // The 7-byte reply must start with 'l','o'. An 'f' at index 5 is recorded as
                    // status 401 so the login failure can be reported; any other reply is followed
                    // by 5 more bytes, which are read and discarded.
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



            if (socket != null)
            {
                InputStream is = socket.getInputStream();
                ByteBuffer videoBuf = getVideoByteBuffer(PACKET_SIZE);
                byte [] videoBuffer = videoBuf.array();


                // Up to 60 packets are tried per call. When isVideoStale reports a stale frame, i
                // is set to 0 and the loop increment makes it 1, so the count restarts.
                for (int i = 0; i < 60 && ! WebCamUtils.isThreadCancelled(); i++)
                {
                    int frameLength = getDataPacket(is, videoBuffer);
                    if (frameLength < 0)
                        return null;

// A first byte of 0xFF reads as -1 in a signed Java byte; such packets are decoded as a whole
// image, scaled down by the current scale state.
if (videoBuffer[0] == -1)
{
                    bitmap = WebCamUtils.decodeBitmapFromBuf(videoBuffer, getScaleState().getScaleDown(bForeground));
}
else
                     if (videoBuffer[0] == 0)
                    {
                        // Only packets whose bytes 0 and 3 are 0 and 1 reach the decoder; any
                        // other packet is skipped and the loop reads the next one.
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
            // The bitmap cache is emptied and a collection is requested before logging; bitmap
            // stays null, so the finally block disconnects.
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
            // A background request always drops the connection, and a foreground request keeps it
            // only when a bitmap was returned, so the next foreground call reuses the logged-in
            // stream.
            if (!bForeground || null == bitmap)
            {
                disconnect();
            }
        }
        return bitmap;
    }
    void disconnect()
    {
        CloseUtils.close(socket);
        // Clearing the field makes the next getBitmap connect and log in again.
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
        // The probe and the connection in getBitmap both use DEFAULT_PORT.
        return canConnectPort(tppi, DEFAULT_PORT, false, false, true);
    }
}
