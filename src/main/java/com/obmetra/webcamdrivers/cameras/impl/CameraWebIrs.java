/*
 * Pulls single video frames from a DVR over a binary TCP protocol on one fixed port, using two
 * sockets: a control socket for the greeting, login and stream setup, and a data socket that
 * carries framed packets. getBitmap opens both sockets lazily while holding the per-host lock, and
 * sends the handshake packets in a fixed order. It then reads packets from the data socket through
 * getPacket until a video packet decodes to a bitmap. The sockets and the camera number stay open
 * between calls, and disconnect drops them. A new camera number, a background request, a missing
 * frame or lostFocus means the next call starts a fresh session.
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
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraWebIrs extends CameraStubMpeg4
{
    public static final String CAMERA_WEBIRS = "WebIRS DVR";
    static final int CAPABILITIES = 17;

    static final int DEFAULT_PORT = 50000;
    
    /**
     * The welcome is these bytes followed by 0xFF filler up to 60 bytes, and a reply is accepted
     * when its first three bytes match these.
     */
    static final byte[] CONTROL_WELCOME_PREFIX = {
        0x01, 0x5B, 0x5E, 0x21, 0x23, 0x2A, 0x24, 0x53, 0x59, 0x53, 0x54, 0x45, 0x4B, 0x20, 0x02, 0,
    };
    /**
     * Every outgoing packet starts with these 16 bytes, and getPacket checks an incoming header
     * against the same first three letters.
     */
    static final byte[] CONTROL_PREFIX = { 'D', 'V', 'R', 'M', ' ', 'P', 'A', 'C', 'K', 'E', 'T', '1', '.', '0', 0, 0, };
    
    /**
     * Both are null when no session is open, and a null _sControl is what makes getBitmap run the
     * handshake.
     */
    Socket _sControl, _sData;
    
    /**
     * Stays -1 until a handshake records the camera number it set up, and disconnect leaves it
     * unchanged.
     */
    int _iCamInstance = -1;
    
    public CameraWebIrs(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword)
    {
        super(cpi, strUrlRoot, strUsername, strPassword);
        
        setCodec(0, 0);
    }

    /**
     * Reads one packet and returns its payload length, or a negative code: -1 for a short or
     * foreign header, -2 for a size below the header size, -3 for a cut-short extra block, -9 when
     * the payload exceeds byaBuf, and -10 for a cut-short payload. For a video packet with total
     * size 0x20+0x70+1000, the 0x70-byte extra block is skipped, so 1000 bytes of frame data land
     * in byaBuf.
     */
    int getPacket(InputStream is, byte byaBuf[], Ptr<Integer> pPacketType) throws IOException
    {
        byte byaHeader[] = ResourceUtils.getReadBuf();
        int nRead = ResourceUtils.readIntoBuffer(is, byaHeader, 0, 0x20);
        if (nRead < 0x20 || byaHeader[0] != 'D' || byaHeader[1] != 'V' || byaHeader[2] != 'R')
            return -1;
        int nExtraInfoSize = 0;
        // The size field counts the 32-byte header too, so subtracting it leaves the bytes still
        // to read.
        int nRemain = ByteUtils.convert4BytesLittleEndianToInt(byaHeader, 0x10) - 0x20;
        if (nRemain < 0)
            return -2;
        int nPacketType = ByteUtils.convert2BytesBigEndianToInt(byaHeader, 0x18);

        // The type is reported before the payload is read, so callers must check the return value
        // before trusting it.
        if (pPacketType != null)
            pPacketType.set(nPacketType);
        
        // video frame has an extra info block before its data.
        if (nPacketType == 0x613)
            nExtraInfoSize = 0x70;

        if (nExtraInfoSize > 0)
        {
            int nSkipped = ResourceUtils.skipBytes(is, nExtraInfoSize);
            if (nSkipped < nExtraInfoSize)
                return -3;
            
            nRemain -= nSkipped;
        }
        
        // An oversized payload is rejected before any of it is read, which leaves the rest of that
        // packet on the stream.
        if (nRemain > byaBuf.length)
            return -9;
            
        nRead = ResourceUtils.readIntoBuffer(is, byaBuf, 0, nRemain);
        if (nRead < nRemain)
            return -10;
        
        return nRead;
    }
    
    /**
     * Returns null when the host lock is refused, the handshake fails, a packet is bad, or no
     * frame decodes. Otherwise it returns the frame decoded from the data socket within at most 20
     * packets.
     */
    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
    {
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        Thread threadLocked = hi.startSynchronizedAccess();
        if (threadLocked == null)
            return null;

        Bitmap bm = null;
        try
        {
            synchronized (hi)
            {
                try
                {
                    // check if a different number, stop session.
                    int nCamInstance = StringUtils.toint(m_strCamInstance, 1);
                    // The setup packet binds the session to one camera number, so switching
                    // cameras needs a fresh handshake.
                    if (nCamInstance != _iCamInstance)
                        disconnect();
                    
                    // check control socket created.
                    boolean bStart = _sControl == null;
                    if (_sControl == null)
                    {
                        _sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,
                                WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        InputStream is = _sControl.getInputStream();
                        OutputStream os = _sControl.getOutputStream();
                        byte[] bya = ResourceUtils.getReadBuf();
                        
                        Arrays.fill(bya, 0, 60, (byte) 0xFF);
                        System.arraycopy(CONTROL_WELCOME_PREFIX, 0, bya, 0, CONTROL_WELCOME_PREFIX.length);
                        os.write(bya, 0, 60);
                        int nRead = ResourceUtils.readIntoBuffer(is, bya, 0, 60);
                        // A short or mismatched reply ends the call, and the finally block then
                        // closes the socket, because bm is still null.
                        if (nRead < 60 || bya[0] != CONTROL_WELCOME_PREFIX[0] 
                                || bya[1] != CONTROL_WELCOME_PREFIX[1] 
                                || bya[2] != CONTROL_WELCOME_PREFIX[2])
                            return null;
                        
                        // after returning welcome, create a data socket.
                        _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT,
                                WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        InputStream is2 = _sData.getInputStream();
                        OutputStream os2 = _sData.getOutputStream();

                        // formalize auth packet
                        Arrays.fill(bya, 0, 300, (byte) 0);
                        // The login packet is 300 bytes, with the little-endian size 0x012C at
                        // 0x10 and the username in a 128-byte field at 0x1C. The password follows
                        // at 0x9C, and the zero fill ends each string that is shorter than its
                        // field.
                        System.arraycopy(CONTROL_PREFIX, 0, bya, 0, CONTROL_PREFIX.length);
                        bya[0x10] = 0x2C; bya[0x11] = 0x01; // packet size 300
                        bya[0x14] = 2;
                        bya[0x18] = 0x01; bya[0x19] = 0x10;
                        int nPos = 0x1C;
                        byte byaUsername[] = getUsername().getBytes();
                        System.arraycopy(byaUsername, 0, bya, nPos, byaUsername.length);
                        nPos += 128;
                        byte byaPassword[] = getPassword().getBytes();
                        System.arraycopy(byaPassword, 0, bya, nPos, byaPassword.length);
                        os.write(bya, 0, 300);
                        
                        // wait for auth.
                        if (getPacket(is, bya, null) < 0 || bya[0] == 0)
                        {
                            // A reply whose first payload byte is 0 is reported as HTTP 401
                            // through the shared last-response record, while other failures leave
                            // that record alone.
                            if (bya[0] == 0)
                                // auth failed.
                                WebCamUtils.getLastUrlResponse().set(null, HttpURLConnection.HTTP_UNAUTHORIZED, -1, null);

                            return null;
                        }
                        
                        // keep 4 bytes of the auth reply for the data socket packet.
                        System.arraycopy(bya, 0x14, bya, 0x84, 4);
                            
                        // The saved bytes were parked at 0x84, past the 60 bytes cleared here, so
                        // they survive until they are copied to 0x1C of the packet sent on the
                        // data socket.
                        Arrays.fill(bya, 0, 60, (byte) 0);
                        System.arraycopy(CONTROL_PREFIX, 0, bya, 0, CONTROL_PREFIX.length);
                        bya[0x10] = 60;
                        bya[0x14] = 1;
                        bya[0x18] = 2; bya[0x19] = 0x13;
                        System.arraycopy(bya, 0x84, bya, 0x1C, 4);
                        os2.write(bya, 0, 60);
                        
                        // The stream-setup packet names the camera at 0x21 as a single byte, so a
                        // number above 255 wraps, and 256 is sent as 0.
                        Arrays.fill(bya, 0, 112, (byte) 0);
                        System.arraycopy(CONTROL_PREFIX, 0, bya, 0, CONTROL_PREFIX.length);
                        bya[0x10] = 112;
                        bya[0x14] = 5;
                        bya[0x18] = 0; bya[0x19] = 0x13;
                        bya[0x1C] = 2;
                        bya[0x20] = 3;
                        bya[0x21] = (byte) nCamInstance;
                        os.write(bya, 0, 112);
                        // The number is recorded before the reply is checked, and any later
                        // failure still disconnects, so the next call repeats the whole handshake.
                        _iCamInstance = nCamInstance;
                        
                        if (getPacket(is, bya, null) < 0)
                            return null;

                        // This read's result is ignored, so a bad packet here does not stop the
                        // setup.
                        getPacket(is, bya, null);

                        // Another fixed 60-byte control packet goes out before frames are read,
                        // and its reply is also read without a check.
                        Arrays.fill(bya, 0, 60, (byte) 0);
                        System.arraycopy(CONTROL_PREFIX, 0, bya, 0, CONTROL_PREFIX.length);
                        bya[0x10] = 60;
                        bya[0x14] = 1;
                        bya[0x18] = 4; bya[0x19] = 0x13;
                        bya[0x1C] = 1;
                        bya[0x20] = (byte) 0xAB; bya[0x21] = (byte) 0x8E;
                        bya[0x22] = (byte) 0x42; bya[0x23] = (byte) 0x7E;
                        os.write(bya, 0, 60);
                        
                        getPacket(is, bya, null);
                    }

                    if (_sData == null)
                        return null;

                    InputStream is = _sData.getInputStream();
                    
                    // collect images received in buffer.
                    ByteBuffer bb = getVideoByteBuffer(102400);

                    byte[] byaBuf = bb.array();
                    int nSize = 0;
                    Ptr<Integer> pPacketType = new Ptr<Integer>();
                    // At most 20 packets are read per call, non-video packets are passed over, and
                    // any bad packet returns null.
                    for (int i = 0; i < 20; ++i)
                    {
                        if (WebCamUtils.isThreadCancelled())
                            break;

                        nSize = getPacket(is, byaBuf, pPacketType);
                        if (nSize < 0)
                            return null;
                        
                        if (pPacketType.get() == 0x613)
                        {
                            bm = decodeVideoFrame(bb, 0, nSize, iWidth, iHeight);
                            // on a new session, skip frames that are still black.
                            if (bm != null && (!bStart || (bm.getPixel(0, 0) & 0xFFFFFF) != 0))
                                break;
                        }
                    }

                    // If the loop ends without a break, bm holds the last decode result, which may
                    // be a black frame from a new session or null.
                    return bm;
                }
                catch (OutOfMemoryError oome)
                {
                    // The bitmap cache is cleared and collection requested, and then whatever
                    // frame was decoded before the error is returned. The finally block still
                    // decides whether to disconnect.
                    LastBitmapCache.clearCache();
                    System.gc();

                    Log.e(TAG, "OutOfMemoryError", oome);
                    return bm;
                }
                catch (Exception e)
                {
                    Log.d(TAG, "failed to get frame", e);
                    return bm;
                }
                finally
                {
                    // keep the session only for a foreground request that got a frame.
                    if (bm == null || !bForeground)
                        disconnect();
                }
            }
        }
        finally
        {
            // The host lock is released in this outer finally, so it is freed on every early
            // return inside the monitor block.
            hi.endSynchronizedAccessViaUrlRoot();
        }
    }
    
    /**
     * Closes and clears both sockets so that the next getBitmap performs the full handshake.
     */
    void disconnect()
    {
        CloseUtils.close(_sControl);
        _sControl = null;
        CloseUtils.close(_sData);
        _sData = null;
    }
    
    /**
     * Describes this camera type as using a custom port whose default is DEFAULT_PORT, so
     * getComment yields "The default Media Port is 50000."
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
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
            return DEFAULT_PORT;
        }

        @Override
        public String getPortLabel()
        {
            return "Media Port";
        }
    }

    @Override
    public void lostFocus()
    {
        // Both sockets are closed before the base handling runs, so a later frame request opens a
        // new session.
        disconnect();
        super.lostFocus();
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi)
    {
        // The probe uses DEFAULT_PORT, the same fixed port that both sockets connect to.
        return canConnectPort(tppi, DEFAULT_PORT, false, false, true);
    }
}
