/*
 * Fetches one video frame from a DVR over a raw TCP socket that speaks a binary packet protocol.
 * Each packet starts with a 12-byte header whose last four bytes give a big-endian payload length.
 * When no socket is open, getBitmap connects and runs a handshake: it sends a login, checks the
 * reply, skips one more packet, sends the channel selection and checks that reply. It then scans
 * incoming packets for a large video packet and passes it to the inherited decodeVideoFrame. The
 * socket field is shared between calls and survives only a foreground call that produced a frame;
 * otherwise disconnect, also used by lostFocus, closes it so the next call logs in again.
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
import java.net.Socket;

public class CameraHoneywellHdrpPerformanceSeries extends CameraStubMpeg4 {

    public static final String CAMERA_HONEYWELL_HDRP_PERFORMANCE_SERIES = "Honeywell HDRP Performance Series";

    /**
     * Header of the login packet. It is copied into the buffer and byte 11 is then overwritten
     * with the payload length.
     */
    static final byte[] LOGIN = new byte[] {10, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 16};
    /**
     * Sent as a whole after byte 24 of its copy is replaced with the 0-based channel number.
     */
    static final byte[] SET_CHANNEL = new byte[] {10, 0, 0, 2, 0, 0, 0, 1, 
        0, 0, 0, 23, 0, 9, 83, 68, 75, 32, 83, 105, 116, 101, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    static final int DEFAULT_PORT = 4000;
    
    static final int CAPABILITIES = 17;

    Socket socket = null;
  
    public CameraHoneywellHdrpPerformanceSeries(CameraProviderInterface provider, String strUrl, String strUsername, String strPassword) {
        super(provider, strUrl, strUsername, strPassword);

        setCodec(0, 0);
    }
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String brand,String model) {
            super(brand,model,CAPABILITIES);
        }
        
        public String getPortLabel() {
            return "Media Port";
        }
        
        /**
         * For example, with the default port this gives "The default Media Port is 4000."
         */
        public String getComment() {
            return String.format("The default %1$s is %2$d.", getPortLabel(), getDefaultPort());
        }
        
        public PROTOCOL getProtocol() {
            return PROTOCOL.CUSTOM_PORT;
        }
        
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }
    }
    
    /**
     * Fixed at 11, so encodeValue always takes the encodeHoneywellHdrp branch; the same byte is
     * also the last byte of the login payload.
     */
    byte getLoginVersion() {
        byte ret = 11;
        return ret;
    }
    
    /**
     * Picks the credential encoding by login version and returns null for any version other than
     * 11 or 12.
     */
    byte[] encodeValue(String val) {
        switch (getLoginVersion()) {
        case 11: return PasswordUtils.encodeHoneywellHdrp(val);
        case 12: return PasswordUtils.encodeOpenEyeAria(val).getBytes();
        }
        return null;
    }
    
    /**
     * Minimum size of the buffer a video payload is read into; larger payloads end the packet
     * scan.
     */
    static final int PACKET_SIZE = 100 * 1024;
    
    /**
     * Reads exactly the 12 header bytes into readbuf[0..11] and returns -2 if the stream ends
     * first. Otherwise it assembles bytes 8 to 11 big-endian, so 00 00 02 10 gives 528. A length
     * with the top bit set also comes out negative, and callers stop on any negative result. The
     * caller must consume that many payload bytes before reading the next header.
     */
    int getPacketHeader(InputStream is, byte[] readbuf) throws IOException {
        if (ResourceUtils.readIntoBuffer(is,readbuf,0,12) < 12) return -2;
        
        int paramlen = ((readbuf[8] & 0xff) << 24) | 
                ((readbuf[9] & 0xff) << 16) |
                ((readbuf[10] & 0xff) << 8) |
                (readbuf[11] & 0xff)
                ;
        
        return paramlen;
    }
    
    public Bitmap getBitmap(int width,int height,boolean bForeground) {
        Bitmap bm = null;
        try {
            do {
                if (socket == null) {
                    socket = WebCamUtils.createSocketAndConnect(m_strUrlRoot,getProvider().getDefaultPort(),WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
                    
                    InputStream is = socket.getInputStream();
                    OutputStream os = socket.getOutputStream();
                    
                    byte[] readbuf = ResourceUtils.getReadBuf();
                    {
                        // Login payload after the header: for each credential a 0, then the
                        // encoded length plus 1, then the bytes and a 0 terminator. A 5-byte
                        // username therefore takes 8 bytes.
                        int writelen = 0;
                        
                        System.arraycopy(LOGIN,0,readbuf,writelen,LOGIN.length);
                        writelen += LOGIN.length;
                        {
                            byte[] sbytes = encodeValue(getUsername());
                            readbuf[writelen++] = 0;
                            readbuf[writelen++] = (byte)(1 + sbytes.length);
                            
                            System.arraycopy(sbytes,0,readbuf,writelen,sbytes.length);
                            writelen += sbytes.length;
                            
                            readbuf[writelen++] = 0;
                        }
                        {
                            byte[] sbytes = encodeValue(getPassword());
                            readbuf[writelen++] = 0;
                            readbuf[writelen++] = (byte)(1 + sbytes.length);
                            
                            System.arraycopy(sbytes,0,readbuf,writelen,sbytes.length);
                            writelen += sbytes.length;
                            
                            readbuf[writelen++] = 0;
                        }
                        readbuf[writelen++] = getLoginVersion();
                        
                        // Only the low byte of the length is written, because bytes 8 to 10 stay 0
                        // from LOGIN. With 5-byte and 8-byte credentials this is 8 + 11 + 1 = 20.
                        readbuf[11] = (byte)(writelen - 12); // messagelen
                        
                        os.write(readbuf,0,writelen);
                    }
                    int paramlen = getPacketHeader(is,readbuf);
                    if (paramlen < 0) break;
                    
                    {
                        // The reply must start 0xaa 0x00 with byte 3 equal to 1. A zero length is
                        // taken as a rejected login and recorded as a 401 response; any other
                        // header aborts.
                        if (readbuf[0] == (byte)0xaa && readbuf[1] == 0x00 && readbuf[3] == 1) {
                            if (readbuf[10] == 0 && readbuf[11] == 0) {
                                WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
                                break;
                            }
                        }
                        else break;
                    }
                    
                    {
                        // Consumes the login reply payload, then one more packet that must start
                        // with 0xaa and is skipped whole.
                        ResourceUtils.skipBytes(is,paramlen);
                        
                        paramlen = getPacketHeader(is,readbuf);
                        if (paramlen < 0) break;
                        
                        if (readbuf[0] == (byte)0xaa) {
                            ResourceUtils.skipBytes(is,paramlen);
                        }
                        else break;
                    }
                    
                    {
                        System.arraycopy(SET_CHANNEL,0,readbuf,0,SET_CHANNEL.length);
                        // A missing or non-numeric instance defaults to 1, so instance "3" writes
                        // 2 and the default writes 0.
                        readbuf[24] = (byte)(StringUtils.toint(m_strCamInstance,1) - 1); // channel is 0-based
                        os.write(readbuf,0,SET_CHANNEL.length);
                    }
                    
                    paramlen = getPacketHeader(is,readbuf);
                    if (paramlen < 0) break;
                    
                    // The reply to the channel selection must carry type byte 2.
                    if (readbuf[0] == (byte)0xaa && readbuf[1] == 0x00 && readbuf[3] == 2) {
                        ResourceUtils.skipBytes(is,paramlen);
                    }
                    else break;
                }

                // Reached either right after a fresh handshake or with a socket kept open from an
                // earlier foreground frame.
                if (socket == null) break;
                
                InputStream is = socket.getInputStream();
                
                byte[] readbuf = ResourceUtils.getReadBuf();
                
                int loop;
                // At most 20 packets are examined per call, so a stream with no usable frame still
                // returns; cancellation is checked before each read.
                for (loop=0; loop<20;loop++) {
                    if (WebCamUtils.isThreadCancelled()) break;
                    int paramlen = getPacketHeader(is,readbuf);
                    if (paramlen < 0) break;

                    // Only 0xaa 0x02 packets are treated as video; those with a payload under
                    // 0x200 bytes are skipped unread.
                    if (readbuf[0] == (byte)0xaa && readbuf[1] == 0x02) {
                        if (paramlen < 0x200) {
                            ResourceUtils.skipBytes(is,paramlen);
                            continue;
                        }
                        
                        ResourceUtils.skipBytes(is,13); // 13 byte header
                        paramlen -= 13; 
                        
                        byte[] buf = ResourceUtils.getArrayMinSize(PACKET_SIZE);
                        // The payload is read into a shared array of at least PACKET_SIZE bytes. A
                        // payload larger than that array ends the scan before anything is read.
                        if (paramlen > buf.length) break;
                        if (ResourceUtils.readIntoBuffer(is,buf,0,paramlen) < paramlen) break;
                        
                        // parse it
                        bm = decodeVideoFrame(buf,0,paramlen,width,height);
                        // Stops at the first frame that decodes; a null result moves on to the
                        // next packet.
                        if (bm != null) break;
                    }
                    else {
                        ResourceUtils.skipBytes(is,paramlen);
                    }
                }
            }
            while (false);
        }
        catch (OutOfMemoryError e) {
            // Drops cached bitmaps and requests garbage collection so the next attempt has memory
            // to work with.
            LastBitmapCache.clearCache();
            System.gc();
            
            Log.e(TAG,"OutOfMemoryError",e);
        }
        catch (Exception e) {
            Log.d(TAG,"failed to get frame",e);
        }
        finally {
            // The socket stays open only after a successful foreground frame. Any failed step leaves bm
            // null, so a half-done handshake is always closed and the next call logs in from
            // scratch.
            if (bm == null || !bForeground) disconnect();
        }
        return bm;
    }
    /**
     * Nulling the field is what makes the next getBitmap redo the whole handshake.
     */
    void disconnect() {
        CloseUtils.close(socket);
        socket = null;
    }
    public void lostFocus() {
        disconnect();
        super.lostFocus();
    }

    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tppi) {
        return canConnectPort(tppi,getProvider().getDefaultPort(),false,false,true);
    }

  }
