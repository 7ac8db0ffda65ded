/*
 * Fetches single video frames from a Dali DVR over a custom TCP protocol, using a login socket and
 * a data socket on the same port. getBitmap logs in on a short-lived control socket, then opens
 * the data socket and sends a channel-select request. It then reads length-prefixed packets
 * through getPacket until one decodes into a bitmap. The data socket is kept in _sData between
 * calls and guarded by the per-host lock from HostInfo. disconnect clears it, and lostFocus and
 * failed or background calls reach disconnect, so the next call logs in again.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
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
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraDaliDvr404D extends CameraStubMpeg4 {
    public static final String CAMERA_DALI_DVR404D = "Dali DVR40xD";

    static final int CAPABILITIES = 17;
    /**
     * Used for the control socket, the data socket and canConnect alike; no port override is
     * consulted anywhere in this class.
     */
    static final int DEFAULT_PORT = 9998;
    
    /**
     * Login request layout: these 4 bytes, then a 24-byte username field at offset 4 and a 24-byte
     * password field at offset 28, 52 bytes in all.
     */
    static final byte[] CONTROL_LOGIN_PREFIX = new byte[] { 0, 0, 16, 1 };
    /**
     * Channel-select request; byte 7 is overwritten with the zero-based channel before sending.
     */
    static final byte[] DATA_SET_CHANNEL = new byte[] { 0, 0, 16, 3, 0, 0, 0, 0, 1, 0, 0 };
    
    
    /**
     * Persistent data socket; null means no live session, and the next getBitmap must log in and
     * select the channel again.
     */
    Socket _sData;
    public CameraDaliDvr404D(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword); 
        setCodec(0, 0);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
        @Override
        public String getComment() {
            return String.format("The default %1$s is %2$d.", 
                    getPortLabel(),
                    getDefaultPort());
        }
        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }
        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
        @Override
        public String getPortLabel() {
            return "Server Port";
        }
    }

    
    /**
     * Reads one packet: a 24-byte header starting with the bytes 55 AA AA 55, whose body length is
     * the big-endian int at header offset 20. For example, bytes 20..23 of 00 00 10 00 give 4096
     * body bytes. It returns the body length, or -1 for a short or bad header, -9 if the body
     * exceeds abBuf, and -10 if the body is cut short.
     */
    int getPacket(InputStream is, byte[] abBuf) throws IOException {
        byte[] abHdr = ResourceUtils.getReadBuf();
        if(ResourceUtils.readIntoBuffer(is, abHdr, 0, 24) < 24
                || abHdr[0] != 0x55 || abHdr[1] != (byte)0xaa || abHdr[2] != (byte)0xaa || abHdr[3] != 0x55)
            return -1;
        int iBytes = ByteUtils.convert4BytesBigEndianToInt(abHdr, 20);
        if(iBytes > abBuf.length)
            return -9;
        if(ResourceUtils.readIntoBuffer(is, abBuf, 0, iBytes) < iBytes)
            return -10;
        return iBytes;
    }
    
    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        Bitmap ret = null;
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass()); 
        // A null thread means host access was not granted, so no frame is attempted.
        Thread waitForThread = hostInfo.startSynchronizedAccess();
        if(waitForThread == null)
            return null;
        Socket sControl = null;
        try {
            synchronized(hostInfo) {
                boolean bFirstTime = false;
                try {
                    // Remembered before the connect block so the packet loop can tell a freshly
                    // opened session from a reused one.
                    bFirstTime = _sData == null;

                    if(_sData == null) {
                        byte[] abBuf = ResourceUtils.getReadBuf();
                        sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        InputStream isControl = sControl.getInputStream();
                        OutputStream osControl = sControl.getOutputStream();

                        // Zeroing the 52-byte request first leaves the unused tail of the username
                        // and password fields as zero padding.
                        Arrays.fill(abBuf, 0, 4 + 24 + 24, (byte)0);
                        System.arraycopy(CONTROL_LOGIN_PREFIX, 0, abBuf, 0, CONTROL_LOGIN_PREFIX.length);
                        byte[] strUsername = getUsername().getBytes();
                        System.arraycopy(strUsername, 0, abBuf, 4, strUsername.length);
                        byte[] strPassword = getPassword().getBytes();
                        System.arraycopy(strPassword, 0, abBuf, 4+24, strPassword.length);

                        osControl.write(abBuf, 0, 4 + 24 + 24);
                        // A successful login reply starts 0, 0, 16, 0xC8; anything else ends the
                        // call, and the finally block closes both sockets.
                        if(ResourceUtils.readIntoBuffer(isControl, abBuf, 0, 24 + 60) < 0
                            || abBuf[0] != 0 || abBuf[1] != 0 || abBuf[2] != 16 || abBuf[3] != (byte)0xc8)
                            return null;

                        
                        _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        InputStream isData = _sData.getInputStream();
                        OutputStream osData = _sData.getOutputStream();

                        System.arraycopy(DATA_SET_CHANNEL, 0, abBuf, 0, DATA_SET_CHANNEL.length);
                        // The camera instance is one-based with default 1; for example, "3" puts 2
                        // in byte 7.
                        abBuf[7] = (byte)(StringUtils.toint(m_strCamInstance, 1) - 1);
                        osData.write(abBuf, 0, DATA_SET_CHANNEL.length);

                        // The channel-select reply is 23 bytes with the same 0, 0, 16, 0xC8 status
                        // prefix as the login reply.
                        if(ResourceUtils.readIntoBuffer(isData, abBuf, 0, 23) < 23
                                || abBuf[0] != 0 || abBuf[1] != 0 || abBuf[2] != 16 || abBuf[3] != (byte)0xc8)
                            return null;
                    }

                    if(_sData == null)
                        return null;

                    InputStream isData = _sData.getInputStream();
                    // Packets larger than this 100 KB buffer make getPacket return -9, which ends
                    // the call with no frame.
                    ByteBuffer bufVideo = getVideoByteBuffer(100 * 1024);
                    byte[] abBuf = bufVideo.array();
                    // At most 20 packets are read per call, and the loop stops early when the
                    // calling thread is cancelled.
                    for(int i=0;i<20&&!WebCamUtils.isThreadCancelled();i++) {
                        int iBytes = getPacket(isData, abBuf);
                        if(iBytes < 0) {
                            return null;
                        }
                        // Only packets whose body byte 3 is 1 are passed to the decoder; other
                        // packets are read and dropped.
                        if(abBuf[3] == 1) {
                            if(bFirstTime && abBuf[4] == 'a')
                                continue;	// skip 'a' packets on a freshly opened connection
                            ret = decodeVideoFrame(bufVideo, 0, iBytes, iWidth, iHeight);
                        }
                        if(ret != null)
                            break;
                    }
                }
                catch(OutOfMemoryError e) {
                    // On out-of-memory the shared bitmap cache is emptied and a collection is
                    // requested, so the next call can retry.
                    LastBitmapCache.clearCache();
                    System.gc();
                    Log.e(TAG, "OutOfMemoryError", e);
                }
                catch(Exception e) {
                    Log.d(TAG, "failed to get frame", e);
                }
                finally {
                    // The control socket is used only for login and is closed on every call. The
                    // data socket survives only when a frame was decoded and bForeground is set.
                    CloseUtils.close(sControl);
                    if(ret == null || !bForeground)
                        disconnect();
                }
            }
        }
        finally {
            // Runs even after the early returns inside the synchronized block, so host access is
            // always released.
            hostInfo.endSynchronizedAccessViaUrlRoot();
        }
        return ret;
    }
    /**
     * Safe to call repeatedly; after it, getBitmap performs a full login again.
     */
    void disconnect() {
        CloseUtils.close(_sData);
        _sData = null;
    }
    @Override
    public void lostFocus() {
        // Drops the data session before the superclass handles loss of focus.
        disconnect();
        super.lostFocus();
    }
    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo outProbeResults) {
        // Probes only the fixed DEFAULT_PORT.
        return canConnectPort(outProbeResults, DEFAULT_PORT, false, false, true);
    }

}
