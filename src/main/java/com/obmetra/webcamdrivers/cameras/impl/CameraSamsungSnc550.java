/*
 * Pulls JPEG frames from a recorder that speaks a binary protocol over two TCP sockets instead of
 * HTTP. On the first getBitmap call it logs in on a control socket, opens a data socket and sends
 * a start frame. It then reads length-prefixed blocks with readJpegBlock and joins them into one
 * JPEG. Both sockets stay open between calls while frames decode, and lostFocus closes them after
 * any failure so the next call reconnects from the start.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraSamsungSnc550 extends CameraInterface.Stub {
    /**
     * Declares a custom TCP port, with one extra port override named "Data" that getBitmap reads
     * for the data socket; the comment reads, for example, "The default Connection Port is 4000".
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

        public String getComment() {
            return "The default " + getPortLabel() + " is " + getDefaultPort();
        }

        @Override
        public PROTOCOL getProtocol() {
            return PROTOCOL.CUSTOM_PORT;
        }
        
        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
        
        @Override
        public String getPortLabel() {
            return "Connection Port";
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int index) {
            return "Data";
        }
    }
    
    static final int CAPABILITIES = 1;
    static final int DEFAULT_PORT = 4000;
    
    static final byte[] CONTROL_LOGIN = new byte[] {
        0x53, 0x44, 0x56, 0x52,
        0x00, 0x10,             // 4 - version?
        0x0c,                   // 6 - frame size
        0x00,
        0x11,                   // 8 - frame type (control/response)
        0x71,                   // 9 - control command
        0x00, 0x00,             //10 - sequence number
        0x14, 0x00, 0x00, 0x01, //12 - data size
        
        0x00, 0x00, 0x00, 0x00, //16 - PASSWORD
        0x00, 0x00, 0x00, 0x00, //
        0x00, 0x00, 0x00, 0x00, //24 - USERNAME
        0x00, 0x00, 0x00, 0x00
    };
    
    static final byte[] DATA_START = new byte[] {
        0x53, 0x44, 0x56, 0x52,
        0x00, 0x10,             // version?
        0x0c,                   // frame size
        0x00,
        0x30,                   // frame type (control/response)
        0x11,
        (byte)0x80, 0x01        // start
    };

    /**
     * Connection state shared by getBitmap and lostFocus; a null _sData means the next getBitmap
     * must log in again.
     */
    Socket _sControl;
    Socket _sData;
    InputStream isData;
    
    public CameraSamsungSnc550(CameraProviderInterface provider,
            String strUrl, String strUsername, String strPassword) {
        super(provider, strUrl, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        Bitmap bm = null;
        
        try {
            ByteArrayOutputStream baos = ResourceUtils.getBaBuf();
            byte[] bb = ResourceUtils.getReadBuf();

            if (_sData == null) {
                Ptr<String> hostPtr = new Ptr<String>();
                Ptr<Integer> portPtr = new Ptr<Integer>();
                Ptr<Boolean> isHttpsPtr = new Ptr<Boolean>();
                
                int iDefaultPort = getProvider().getDefaultPort();
                WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, iDefaultPort, hostPtr, portPtr, isHttpsPtr);
                
                _sControl = WebCamUtils.createSocketAndConnect(hostPtr.get(), portPtr.get(), isHttpsPtr.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                 
                InputStream isControl = _sControl.getInputStream();
                OutputStream osControl = _sControl.getOutputStream();
                
                // Builds the login frame in the shared read buffer; the username bytes are copied
                // whole, and only the first 8 password bytes are used.
                System.arraycopy(CONTROL_LOGIN, 0, bb, 0, CONTROL_LOGIN.length);
                
                System.arraycopy(getUsername().getBytes(), 0, bb, 24, getUsername().getBytes().length);
                System.arraycopy(getPassword().getBytes(), 0, bb, 16, Math.min(getPassword().getBytes().length, 8));
                
                osControl.write(bb, 0, CONTROL_LOGIN.length);
                
                // The 16-byte login reply is read only to check that it arrives; its contents are
                // not inspected.
                if (ResourceUtils.readIntoBuffer(isControl, bb, 0, 16) < 16) {
                    return null;
                }
                
                // The data port defaults to the control port plus one, e.g. 4001 for 4000, unless
                // the "Data" override is set.
                int iDataPortDefault = portPtr.get()+1;
                int iDataPort = StringUtils.toint(getPortOverrides().get("Data"), iDataPortDefault);
                iDataPort = WebCamUtils.getRealPort(iDataPort, isHttpsPtr);
                
                _sData = WebCamUtils.createSocketAndConnect(hostPtr.get(), iDataPort, isHttpsPtr.get(), WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                
                isData = _sData.getInputStream();
                // Wraps the stream in a buffer when it lacks mark support.
                if (!isData.markSupported()) {
                    isData = new BufferedInputStream(isData, ResourceUtils.READBUF_SIZE);
                }
                
                OutputStream osData = _sData.getOutputStream();
                osData.write(DATA_START);
            }
                        
            int iLoop = 0;
            int iJpegSize = 0;
            // Reads at most 10 blocks per frame and stops early if the thread is interrupted.
            while (iLoop++ < 10 && !Thread.currentThread().isInterrupted()) {
                int iBlockSize = readJpegBlock(isData, bb, 0);
                if (iBlockSize <= 0) {
                    break;
                }
                
                // The first block carries a 76-byte header before the JPEG data, and later blocks
                // carry 4 bytes; a 1000-byte first block adds 924 bytes and a 500-byte later block
                // adds 496.
                int iJpegBlockSize = iJpegSize == 0 ? 76 : 4;
                baos.write(bb, iJpegBlockSize, iBlockSize - iJpegBlockSize);
                iJpegSize += iBlockSize - iJpegBlockSize;
                
                // A block ending in two zero bytes marks the last block of a frame; otherwise keep
                // reading.
                if (bb[iBlockSize-2] != 0x00 || bb[iBlockSize-1] != 0x00) {
                    continue;
                }
                
                int iScaleDown = getScaleState().getScaleDown(bForeground);
                bm = WebCamUtils.decodeBitmapFromBuf(baos.toByteArray(), iScaleDown);
                
                break;
            }
        } catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
        } finally {
            // keep the connection open for the next frame on success
            if (bm == null) {
                lostFocus();
            }
            // Resets the shared byte buffer whether or not a frame decoded.
            ResourceUtils.resetBaBuf();
        }
        
        return bm;
    }
    
    /**
     * Reads an 8-byte header whose bytes 6 and 7 hold the block size (bytes 0x34, 0x12 give 0x1234
     * = 4660), then reads size minus 8 bytes into bb starting at iPos.
     */
    int readJpegBlock(InputStream is, byte[] bb, int iPos) throws IOException {
        if (ResourceUtils.readIntoBuffer(is, bb, iPos, 8) < 8) {
            // A short read returns -1, which stops the frame loop in getBitmap.
            return -1;
        }

        // little endian 16-bit block size
        int iBlockSize = (((int)bb[iPos+6]) & 0x000000ff) | ((((int)bb[iPos+7]) << 8) & 0x0000ff00);
        
        // block must fit in the buffer
        if (iBlockSize > bb.length) {
            return -1;
        }

        int iCopySize = iBlockSize-8;
        if (ResourceUtils.readIntoBuffer(is, bb, iPos, iCopySize) < iCopySize) {
            return -1;
        }
        
        // Returns the number of body bytes read, not counting the header.
        return iCopySize;
    }

    /**
     * Closes both sockets and clears them, so the next getBitmap redoes the login and data
     * handshake.
     */
    @Override
    public void lostFocus() {
        CloseUtils.close(_sControl);
        _sControl = null;
        CloseUtils.close(_sData);
        _sData = null;
    }
    
    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo probe_result) {
        // Probes only the default control port.
        return canConnectPort(probe_result, DEFAULT_PORT, false, false, true);
    }
}
