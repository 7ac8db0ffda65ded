/*
 * Pulls one video frame per call from a networked recorder over two TCP connections to the same
 * port: a control socket for the handshake, stream selection and periodic keep-alives, and a data
 * socket that delivers length-prefixed video packets for the inherited MPEG-4 decoder. getBitmap
 * runs the handshake only when no control socket is open. It reads the replies through
 * getControlPacket and getControlPacketAndHandleNvrRequests, then reads packets with
 * getVideoPacket until one decodes. Both sockets and the keep-alive timestamp persist between
 * calls and are reset together by disconnect. A foreground stream therefore reuses the session,
 * while a failure or a background call forces a fresh handshake.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CameraPlanetNvr810 extends CameraStubMpeg4
{
    public static final String CAMERA_PLANET_NVR810 = "Planet NVR-810";

    /**
     * Offers a single port override slot; getBitmap reads it under the key "DATA" so the port does
     * not have to be looked up on the device.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub 
    {
        public CameraProvider(String strMake, String strModel)
        {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public int getPortOverrideCount()
        {
            return 1;
        }

        @Override
        public String getPortOverrideName(int nIdx)
        {
            // Every index maps to the same name, which matches the single slot reported by
            // getPortOverrideCount.
            return "DATA";
        }
    }

    /**
     * Lists one more make and model that this driver serves, mapped onto the display name
     * CAMERA_PLANET_NVR810.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Seenergy", "Seenergy SVR-508", CAMERA_PLANET_NVR810),
        };
    }

    final static int CAPABILITIES = 17;

    public CameraPlanetNvr810(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
    {
        super(provider, strUrlRoot, strUsername, strPassword);
        setCodec(0, 0);
    }


    final static byte[] CONTROL_WELCOME = { 
        0, 11, 0, 0, 
        0, 24, 0, 0, 
        0, 1, 0, 0, 
        0, 0, 0, 4, 
        79, 103, 61, 61, 
        0, 8, -1, 1, 
        0, 0, 0, 0, 
        0, 0, 
    };
    final static byte[] CONTROL_1 = { 
        0, 41, 0, 1, 
        0, 24, 0, 0, 
        0, 0, 0, 0, 
        0, 0, 0, 0, 
        0, 0, 0, 0, 
        0, 0, 3, -112, 
        1, 0, 0, 0, 
        0, 0, 
    };
    final static byte[] CONTROL_2 = { 
        0x03, 0x00, 0x00, 0x01,
    };
    final static byte[] CONTROL_3 = { 
        0x07, 0x00, 0x00, 0x02, 0x0e, (byte)0xe4,
    };
    final static byte[] CONTROL_4 = { 
        0x07, 0x01, 0x00, 0x03, 0x0e, (byte)0xe4,
    };
    final static byte[] DATA_WELCOME = { 
        0, 11, 0, 0, 
        0, 24, 1, 0, 
        21, 0, 0, 0, 
        0, 0, 0, 4, 
        79, 103, 61, 61, 
        0, 8, -1, 1, 
        0, 0, 0, 0, 
        0, 0, 
    };
    final static byte[] CONTROL_KEEP_ALIVE = { 
        0, 21, 0, 9, 
    };

    /**
     * getBitmap treats a null _sControl as the signal to redo the whole handshake on both sockets.
     */
    Socket _sControl;
    Socket _sData;

    /**
     * Time of the last keep-alive sent on the current connection; zero means none has been sent
     * yet, so no keep-alive reply is waiting to be read.
     */
    long _lLastKeepAliveMillis;

    /**
     * Reads one control reply: a 2-byte big-endian command, then a 2-byte big-endian value
     * returned through unknown0x2, then a 2-byte length and a body, except for commands 0x200 and
     * 0x600, which have neither. The body goes to the start of decompressedBuffer. Returns -1, -2
     * or -3 when the matching header read is short, -9 when the body would not fit, 0 for bodyless
     * commands, otherwise the result of reading the body.
     */
    int getControlPacket(InputStream is, byte[] decompressedBuffer, Ptr<Integer> cmd, Ptr<Integer> unknown0x2) throws IOException
    {
        byte []buf = ResourceUtils.getReadBuf();

        if (ResourceUtils.readIntoBuffer(is, buf, 0, 2) < 2)
            return -1;
        int c = ByteUtils.convert2BytesBigEndianToInt(buf, 0);
        if (cmd != null)
            cmd.set(c);
        if (ResourceUtils.readIntoBuffer(is, buf, 0, 2) < 2)
            return -2;
        int uk = ByteUtils.convert2BytesBigEndianToInt(buf, 0);
        if (unknown0x2 != null)
            unknown0x2.set(uk);

        if (c == 0x200 || c == 0x600) {
            return 0;
        }

        if (ResourceUtils.readIntoBuffer(is, buf, 0, 2) < 2)
            return -3;
        // Only the low length byte counts, so bodies are at most 255 bytes; length bytes 0x01 0x20
        // give 32, not 288.
        int contentLength = buf[1] & 0xff;
        if (contentLength > decompressedBuffer.length)
            return -9;
        return ResourceUtils.readIntoBuffer(is, decompressedBuffer, 0, contentLength);        
    }

    /**
     * Answers and skips 0x200 packets from the device, so the caller sees only the first other
     * packet or a negative error. Null holders are replaced with local ones because the loop needs
     * each packet's command and value.
     */
    int getControlPacketAndHandleNvrRequests(InputStream is, OutputStream os, byte[] decompressedBuffer, Ptr<Integer> cmd, Ptr<Integer> unknown0x2) throws IOException
    {
        Ptr<Integer> _cmd = cmd;
        Ptr<Integer> _unknown0x2 = unknown0x2;

        while (true) {

            if (_cmd == null)
                _cmd = new Ptr<Integer>();
            if (_unknown0x2 == null)
                _unknown0x2 = new Ptr<Integer>();

            int contentLength = getControlPacket(is, decompressedBuffer, _cmd, _unknown0x2);
            if (contentLength < 0)
                return contentLength;

            if (_cmd.get() != 0x200)
                return contentLength;
            // reply to nvr packet
            byte[] buf = ResourceUtils.getReadBuf();

            // The reply is CONTROL_2 with bytes 2 and 3 replaced by the device's value,
            // big-endian; a value of 0x0105 gives the reply 03 00 01 05.
            byte []b = CONTROL_2;
            System.arraycopy(b, 0, buf, 0, b.length);
            ByteUtils.writeIntTo2BytesBigEndian(_unknown0x2.get(), buf, 2);
            os.write(buf, 0, b.length);
        }
    }

    /**
     * Reads a fixed 58-byte header that must start with 0x0e 0x0f, takes the frame length from the
     * 4-byte big-endian field at offset 40 and reads that many bytes to the start of
     * decompressedBuffer; -1 means a short or mismatched header, -9 a frame larger than the
     * buffer.
     */
    int getVideoPacket(InputStream is, byte[] decompressedBuffer) throws IOException
    {
        byte []buf = ResourceUtils.getReadBuf();
        int toRead = 58;

        int bytesRead = ResourceUtils.readIntoBuffer(is, buf, 0, toRead);
        if (bytesRead < toRead)
            return -1;
        // Both constants are below 128, so comparing the signed bytes with int literals needs no
        // masking.
        if (buf[0] != 0xe || buf[1] != 0xf)
            return -1;

        int contentLength = ByteUtils.convert4BytesBigEndianToInt(buf, 40);
        if (contentLength > decompressedBuffer.length)
            return -9;
        return ResourceUtils.readIntoBuffer(is, decompressedBuffer, 0, contentLength);
    }

    @Override
    public Bitmap getBitmap(int nExpectedWidth, int nExpectedHeight, boolean bForeground) {
        Bitmap bmp = null;

        try
        {
            // break NVR abandons the handshake and falls through to the cleanup that returns null,
            // while break IFS skips that cleanup and goes on to read video.
            IFS: {
                NVR: {
                    if (_sControl == null) {
                        // A DATA override wins; otherwise the port is parsed from the var_comport
                        // assignment in the device's PublicConst.js, and if neither yields a port
                        // the attempt ends.
                        int nPort = StringUtils.toint(getPortOverrides().get("DATA"), -1);
                        if (nPort < 0) {
                            String pub = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/PublicConst.js", getUsername(), getPassword(), 15000);
                            nPort = StringUtils.toint(StringUtils.getValueBetween(pub, "var_comport=\"", "\""), -1);
                            if (nPort < 0)
                                break NVR;
                        }

                        String strUrl = WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, nPort);
                        _sControl = WebCamUtils.createSocketAndConnect(strUrl, nPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                        InputStream is = _sControl.getInputStream();
                        OutputStream os = _sControl.getOutputStream();

                        byte[] buf = ResourceUtils.getReadBuf();

                        // Byte 2 of the control welcome reply must be echoed at byte 8 of the data
                        // welcome, which is why the control socket is opened and answered first.
                        os.write(CONTROL_WELCOME);
                        int contentLength = getControlPacket(is, buf, null, null);
                        if (contentLength < 0)
                            break NVR;
                        byte moreRandomCrap = buf[2];

                        // The data connection goes to the same host and port as the control
                        // connection.
                        _sData = WebCamUtils.createSocketAndConnect(strUrl, nPort, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        is = _sData.getInputStream();
                        os = _sData.getOutputStream();

                        byte[] data = DATA_WELCOME;
                        System.arraycopy(data, 0, buf, 0, data.length);
                        buf[8] = moreRandomCrap;

                        os.write(buf, 0, data.length);
                        contentLength = getControlPacket(is, buf, null, null);
                        if (contentLength < 0)
                            break NVR;

                        // camera instance selects the stream
                        int nStream = StringUtils.toint(m_strCamInstance, 1); 

                        is = _sControl.getInputStream();
                        // The remaining exchanges go back over the control socket.
                        os = _sControl.getOutputStream();

                        byte[] status = CONTROL_1;
                        System.arraycopy(status, 0, buf, 0, status.length);
                        // The stream number goes into byte 24 of the CONTROL_1 request; a missing
                        // or non-numeric camera instance selects stream 1, and values above 255
                        // keep only their low byte.
                        buf[24] = (byte) nStream;

                        os.write(buf, 0, status.length);

                        Ptr<Integer> cmd = new Ptr<Integer>();
                        Ptr<Integer> unknown0x2 = new Ptr<Integer>();
                        // The same cmd and unknown0x2 holders serve all three control exchanges;
                        // only the returned length is checked.
                        contentLength = getControlPacketAndHandleNvrRequests(is, os, buf, cmd, unknown0x2);
                        if (contentLength < 0)
                            break NVR;

                        // Body bytes 18 and 19 are saved in b2 because the reply to CONTROL_3
                        // overwrites buf, yet CONTROL_4 needs them too. They go to offsets 4 and 5
                        // in swapped order: body bytes 0x12 0x34 become 0x34 0x12.
                        byte[] b2 = new byte[2];
                        b2[1] = buf[18];
                        b2[0] = buf[19];

                        byte[] what_why = CONTROL_3;
                        System.arraycopy(what_why, 0, buf, 0, what_why.length);
                        buf[4] = b2[0];
                        buf[5] = b2[1];
                        os.write(buf, 0, what_why.length);
                        contentLength = getControlPacketAndHandleNvrRequests(is, os, buf, cmd, unknown0x2);
                        if (contentLength < 0)
                            break NVR;

                        // CONTROL_4 differs from CONTROL_3 only in its second and fourth bytes and
                        // receives the same two swapped bytes.
                        what_why = CONTROL_4;
                        System.arraycopy(what_why, 0, buf, 0, what_why.length);
                        buf[4] = b2[0];
                        buf[5] = b2[1];
                        os.write(buf, 0, what_why.length);
                        contentLength = getControlPacketAndHandleNvrRequests(is, os, buf, cmd, unknown0x2);
                        if (contentLength < 0)
                            break NVR;
                    }
                    // Holding a control socket without a data socket counts as failure and leads
                    // to the cleanup below.
                    if (null != _sData)
                        break IFS;
                }
                // Closes whatever part of the session was opened so the next call restarts the
                // handshake.
                if (_sControl != null || _sData != null) {
                    disconnect();
                }
                return null;
            }

            InputStream is = _sData.getInputStream();
            // The frame buffer holds 350 * 1024 = 358400 bytes; a larger frame makes
            // getVideoPacket return -9 and ends the call.
            int bufSize = 350 * 1024;
            ByteBuffer bb = getVideoByteBuffer(bufSize);
            byte[] bufDecompressed = bb.array();

            int failReads = 0;

            // The loop only skips undecodable packets: after 20 decode failures, a read error or
            // cancellation it exits with bmp null, and the first decoded frame leaves through the
            // break at the end.
            while (true) {
                if (failReads >= 20 || WebCamUtils.isThreadCancelled())
                    break;
                int contentLength = getVideoPacket(is, bufDecompressed);
                if (contentLength < 0)
                    break;

                bmp = decodeVideoFrame(bb, 0, contentLength, nExpectedWidth, nExpectedHeight);
                if (bmp == null) {
                    failReads++;
                    continue;
                }

                long now = System.currentTimeMillis();
                // A keep-alive is sent at most once per 5000 ms, and only after a frame decodes.
                // From the second one on, the 4-byte reply to the previous keep-alive is read
                // first, using bufDecompressed as scratch because the frame is already decoded.
                if (now - _lLastKeepAliveMillis > 5000) {
                    InputStream isc = _sControl.getInputStream();
                    OutputStream osc = _sControl.getOutputStream();
                    if (_lLastKeepAliveMillis > 0) {
                        // no reply is read before the first keep alive has been sent
                        if (4 > isc.read(bufDecompressed, 0, 4)) {
                            bmp = null;
                            // A short keep-alive reply drops the frame; the finally block then
                            // closes the session.
                            return null;
                        }
                    }
                    osc.write(CONTROL_KEEP_ALIVE, 0, CONTROL_KEEP_ALIVE.length);
                    _lLastKeepAliveMillis = now;
                }
                break;
            }
        }
        catch (Exception e) {
            // Network and protocol errors are only logged; bmp stays null, so the finally block
            // disconnects.
            Log.d(TAG, "failed to get frame", e);
        }
        catch (OutOfMemoryError e) {
            // Clears the shared bitmap cache and requests a collection before logging, leaving bmp
            // null so the session is closed.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        }
        finally {
            // The sockets stay open only between frames of a foreground stream. Any failure
            // forces the full handshake on the next call.
            if (bmp == null || bForeground == false) {
                disconnect();
            }
        }

        return bmp;
    }

    /**
     * Closes data before control and zeroes the keep-alive clock, so the next session starts
     * without expecting a keep-alive reply.
     */
    void disconnect() {
        CloseUtils.close(_sData);
        _sData = null;
        CloseUtils.close(_sControl);
        _sControl = null;
        _lLastKeepAliveMillis = 0;
    }

    /**
     * Ends the session before the base class handles the loss of focus.
     */
    @Override
    public void lostFocus() {
        disconnect();
        super.lostFocus();
    }
}
