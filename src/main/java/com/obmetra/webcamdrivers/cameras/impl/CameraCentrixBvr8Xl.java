/*
 * Drives a networked video recorder over two TCP sockets: a control socket, shared through
 * HostInfo by every instance with the same URL root and class, and a per-instance data socket on
 * the port one below it. getBitmap logs in on the control socket once, then uses the 4 bytes from
 * its login reply to open a data session for one channel. It then reads framed packets from the
 * data socket through getDataPacket, pushing audio blocks to playback and decoding video until a
 * bitmap comes out. disconnect drops only the data socket, while logout closes the shared control
 * state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.ChecksumUtils;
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
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraCentrixBvr8Xl extends CameraStubMpeg4
{
    static final String TAG = CameraCentrixBvr8Xl.class.getSimpleName();
    public static final String CAMERA_CENTRIX_BVR8XL = "Centrix BVR8XL";

    static final int CAPABILITIES = 4113;
    static final int DEFAULT_PORT = 3357;


    static final byte [] CONTROL_WELCOME = {'\005', '\021', '\0', '\0'};
    static final byte [] CONTROL_LOGIN = {'E', '\006', '(', '\0'};
    static final byte [] DATA_LOGIN_PREFIX = {'\003', (byte)'\317', (byte)'\372', (byte)'\333'};

    /**
     * Zero-based channel index: "1" becomes 0, and a missing or unparsable value defaults to 1 and
     * so to channel 0.
     */
    int m_iCamInstance;
    /**
     * Data socket owned by this instance alone; null means the next getBitmap must open and log in
     * a fresh data session.
     */
    Socket _sData;

    public CameraCentrixBvr8Xl(CameraProviderInterface parent, String strUrlRoot, String strUsername, String strPassword)
    {
        super(parent, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public void setCamInstance(String strCamInstance)
    {
        super.setCamInstance(strCamInstance);
        m_iCamInstance = StringUtils.toint(strCamInstance, 1) - 1;
    }

    /**
     * Reads a 4-byte header, then reads the payload into buf from offset 0, overwriting the
     * header, and returns the payload length. It returns -1 on a short header, -2 on a type
     * mismatch unless iExpectedType is -1, -100 when the size's high byte is 0xFF, -9 if the
     * payload exceeds buf, and -10 on a short payload.
     */
    int getControlPacket(InputStream is, byte [] buf, int iExpectedType) throws IOException
    {
        int iRetCode;
        int iLen = 0;
        iRetCode = 0;
        /*
         * control packet header is: int16 (big endian) for type, int16 (big endian) for size
         */
        iLen = ResourceUtils.readIntoBuffer(is, buf, 0, 4);
        if (iLen < 4)
            return -1;
        iRetCode = ByteUtils.convert2BytesBigEndianToInt(buf, 0);
        if (iExpectedType != -1 && iRetCode != iExpectedType)
            return -2;
        if (buf[2] == -1)
            return -100;//error flag in size field
        iLen = ByteUtils.convert2BytesBigEndianToInt(buf, 2);
        if (iLen > buf.length)
            return -9;
        int iRead = ResourceUtils.readIntoBuffer(is, buf, 0, iLen);
        if (iRead < iLen)
            return -10;
        else
            iRetCode = iRead;
        return iRetCode;
    }

    /**
     * Needs a 6-byte header starting 00 00 01; the type is bytes 0..3 as a big-endian int. Audio
     * and video types have a fixed prefix skipped and subtracted from the length: a video packet
     * declaring 1013 bytes skips 13 and reads 1000 into bufSrc. Returns the byte count read or a
     * negative error code.
     */
    int getDataPacket(InputStream is, byte [] bufSrc, Ptr<Integer> pType) throws IOException
    {
        int iLen;
        int iRetCode;
        int iDataLen;

        byte [] buf = ResourceUtils.getReadBuf();
        iRetCode = ResourceUtils.readIntoBuffer(is, buf, 0, 6);
        if (buf[0] != '\0' || buf[1] != '\0' || buf[2] != '\001' || iRetCode < 6)
            return -1;


        int iType = ByteUtils.convert4BytesBigEndianToInt(buf, 0);
        pType.set(iType);
        
        switch (iType)
        {
        // This type carries no usable length field, so a fixed 8 bytes is read.
        case 442:
            iDataLen = 8;
            break;
        default:
            iDataLen = ByteUtils.convert2BytesBigEndianToInt(buf, 4);
            break;
        }
        int iPrefixSize = 0;
        // Masking with 65504 clears the low five bits, so 32 consecutive type values fall into
        // each of the audio and video classes.
        if ((iType & 65504) == 448)//audio packet
            iPrefixSize = 12;
        else if ((iType & 65504) == 480)//video packet
            iPrefixSize = 13;
        if (iPrefixSize > 0)
        {
            iLen = ResourceUtils.skipBytes(is, iPrefixSize);
            if (iLen < iPrefixSize)
            {
                return -8;
            }
            else
                iDataLen -= iLen;
        }


        if (iDataLen > bufSrc.length)
        {
            return -9;
        }
        else
        {
            iLen = ResourceUtils.readIntoBuffer(is, bufSrc, 0, iDataLen);
            iRetCode = iLen < iDataLen ? -10 : iLen;
        }
        return iRetCode;
    }

    @Override
    public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean fVisible)
    {
        boolean bNewConn;
        Bitmap bmp;
        bmp = null;
        try
        {
            // Recorded before connecting, so a freshly opened data session makes the video loop
            // skip frames until the start marker is seen.
            bNewConn  = _sData == null;

            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            // Serialises the shared control login and data-session setup across all instances
            // using the same host.
            synchronized (hostInfo)
            {
                byte [] buf = ResourceUtils.getReadBuf();

                URL url = new URL(m_strUrlRoot);
                String strIp = url.getHost();
                int iPort = url.getPort();
                // No port in the URL means the default control port; the data port is always this
                // value minus one.
                if (iPort < 0)
                    iPort = DEFAULT_PORT;

                if (hostInfo._sControl == null)
                {
                    int iRetCode;
                    Socket sControl = WebCamUtils.createSocketAndConnect(strIp, iPort, false, 
                            WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                    try
                    {
                        InputStream isControl = sControl.getInputStream();
                        OutputStream osControl = sControl.getOutputStream();
                        osControl.write(CONTROL_WELCOME);
                        iRetCode = getControlPacket(isControl, buf, 1297);
                        if (iRetCode < 0)
                            return null;

                        //send login
                        System.arraycopy(CONTROL_LOGIN, 0, buf, 0, CONTROL_LOGIN.length);
                        Arrays.fill(buf, 4, 40, (byte)0);//username and password fields
                        byte [] bytes = getUsername().getBytes();
                        System.arraycopy(bytes, 0, buf, 4, bytes.length);
                        bytes = getPassword().getBytes();
                        System.arraycopy(bytes, 0, buf, 24, bytes.length);
                        osControl.write(buf, 0, 44);
                        iRetCode = getControlPacket(isControl, buf, 17670);
                        // The error flag in the reply is recorded as an HTTP-style 401 so callers
                        // can report bad credentials.
                        if (iRetCode == -100)
                        {
                            WebCamUtils.getLastUrlResponse().set(null, 401, -1, null);
                            return null;
                        }
                        if (iRetCode < 4)
                            return null;
                        // The first 4 payload bytes of the login reply are kept for the data login
                        // below, which copies them to offset 4.
                        hostInfo._miscBytes = new byte[4];
                        System.arraycopy(buf, 0, hostInfo._miscBytes, 0, hostInfo._miscBytes.length);
                        hostInfo._sControl = sControl;
                        // Clearing the local reference stops the finally block from closing a
                        // socket now owned by hostInfo; on any early return it is still null in
                        // hostInfo and gets closed.
                        sControl = null;
                    }
                    finally
                    {
                        CloseUtils.close(sControl);
                    }
                }

                if (hostInfo._sControl != null && _sData == null)
                {
                    _sData = WebCamUtils.createSocketAndConnect(strIp, iPort - 1, false, 
                            WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                    OutputStream osData = _sData.getOutputStream(); 
                    Arrays.fill(buf, 0, 64, (byte)0);
                    System.arraycopy(DATA_LOGIN_PREFIX, 0, buf, 0, DATA_LOGIN_PREFIX.length);
                    System.arraycopy(hostInfo._miscBytes, 0, buf, 4, hostInfo._miscBytes.length);//bytes from login reply
                    // Selects the channel as one bit across two bytes: channel index 2 sets
                    // buf[11] to 4, and index 9 sets buf[10] to 2.
                    buf[10] = m_iCamInstance >= 8 ? (byte)(1<<(m_iCamInstance-8)) : 0;
                    buf[11] = m_iCamInstance < 8 ? (byte)(1<<m_iCamInstance) : 0;
                    buf[19] = 3;

		            long crc;
				    // The CRC32 of the first 60 bytes is appended least-significant byte first in
				    // bytes 60..63, completing the 64-byte data login.
				    crc = ChecksumUtils.calculateCrc32(buf, 0, 60);
				    buf[60] = (byte) ((crc >> 0) & 255);
				    buf[61] = (byte) ((crc >> 8) & 255);
				    buf[62] = (byte) ((crc >> 16) & 255);
				    buf[63] = (byte) ((crc >> 24) & 255);

                    osData.write(buf, 0, 64);

                    if (!isCodecInited())
                    {
                        setCodec(0, 0);
                    }
                }
            }

            if (_sData != null)
            {
                InputStream isData = _sData.getInputStream();
                // A video buffer of at least 153600 bytes; its array doubles as the packet buffer,
                // so one packet larger than it ends the call through the -9 error.
                ByteBuffer bb = getVideoByteBuffer(153600);
                byte[] buf = bb.array();
                // Bounds the packets read per call, so a stream with only audio or with
                // undecodable video still returns, with null, after 75 packets.
                final int iMaxTries = 75;
                int iLen;
                Ptr<Integer> pType = new Ptr<Integer>();
                for (int i = 0; i < iMaxTries && !WebCamUtils.isThreadCancelled(); ++i)
                {
                    iLen = getDataPacket(isData, buf, pType);
                    // Any framing or read error gives up on this call; the finally block then
                    // drops the data socket so the next call reconnects.
                    if (iLen < 0)
                    {
                        return null;
                    }
                        
                    int iType = pType.get().intValue();
                    if ((iType & 65504) == 448)//audio packet
                    {
                        if (_audio != null)
                        {
                            // Checked again under the lock because another thread may clear the
                            // audio object between the first test and the lock.
                            synchronized (_audioLock)
                            {
                                if (_audio != null)
                                {
                                    ((AudioPushBlocks)_audio).addPlaybackBlock(buf, 0, iLen);
                                }
                            }
                        }
                    }
                    else if ((iType & 65504) == 480)//video packet
                    {
                        if (!bNewConn || buf[4] == 0x67) //on a new connection, wait for a frame starting with 0x67
                        {
                            bmp = decodeVideoFrame(bb, 0, iLen, iScreenWidth, iScreenHeight);
                            if (bmp != null)
                            {
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (OutOfMemoryError oome)
        {
            // Clears cached bitmaps and requests collection before logging, so a later frame has a
            // chance to fit in memory.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", oome);
        }
        catch(Exception e)
        {
            Log.d(TAG, "failed to get frame", e);
        }
        finally 
        {
            // Keeps the data socket open only after a successful frame while visible; otherwise
            // the next call starts a new session.
            if (bmp == null || !fVisible)
                disconnect();
        }
        return bmp;
    }

    /**
     * Closes only the data socket; the shared control login stays in HostInfo for other instances
     * and later calls.
     */
    void disconnect()
    {
        CloseUtils.close(_sData);
        _sData = null;
    }

    @Override
    public void lostFocus()
    {
        disconnect();
        super.lostFocus();
    }

    @Override
    public void logout()
    {
        // Closing the shared state under its own lock keeps it from racing a getBitmap that is
        // logging in on the same host.
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        synchronized (hostInfo)
        {
            hostInfo.close();
        }
        super.logout();
    }

    @Override
    public AudioStub createAudio()
    {
        // Audio blocks from the data stream are pushed into this object by getBitmap, so it must
        // stay an AudioPushBlocks.
        AudioPushBlocks aud = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 1024);
        return aud;
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpProbeInfo)
    {
        // Probes only the control port; the data port is not checked.
        return canConnectPort(tcpProbeInfo, DEFAULT_PORT, false, false, true);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }

        @Override
        public String getComment()
        {
            // Produces, for example, "Default Ctrl Port is 3357".
            return String.format("Default %1$s is %2$d", getPortLabel(), getDefaultPort());
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol()
        {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public String getPortLabel()
        {
            return "Ctrl Port";
        }

        @Override
        public int getDefaultPort()
        {
            return DEFAULT_PORT;
        }
    }
}
