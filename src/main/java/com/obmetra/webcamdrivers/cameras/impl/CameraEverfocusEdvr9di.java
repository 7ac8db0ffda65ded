/*
 * Fetches video frames, and optionally audio, from a multi-channel recorder over two TCP sockets:
 * a control socket that logs in and starts the stream, and a data socket that carries framed
 * packets for all channels. The sockets and the per-channel buffers sit in a HostInfo looked up by
 * URL root and class, so instances for other channels on the same host share them. getBitmap first
 * decodes any frame already buffered for its channel. Otherwise it logs in if no control socket
 * exists, then reads packets through getDataPacket until it decodes one for its own channel. A
 * failed fetch calls disconnect, which sends the logout message and calls close on the shared
 * HostInfo.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.ByteUtils;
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
import java.util.Arrays;

/*
 * Everfocus EDR1640 / Everfocus EDVR9DI MPEG4 mode. Port 1600.
 *
 * Username/Password must be "admin" with either 87654321 or 11111111 as password
 *
 */

public class CameraEverfocusEdvr9di extends CameraStubMpeg4
{
    public static final String CAMERA_EVERFOCUS_EDVR9DI = "Everfocus EDVR9DI";

    static final int CAPABILITIES = 4113;
    static final int DEFAULT_PORT =  1600;

    static final int MAX_CHANNELS = 16;

    /**
     * Each control message is 1308 bytes, zero-filled, with one of these 28-byte tails copied in
     * at offset 1280 so that it ends exactly at byte 1308; the login tail is picked by the
     * password.
     */
    static final byte[] LOGIN_POSTFIX_87654321 = new byte[]{0,0,0,2,93, (byte)78, (byte)173, 71, 124, 56,(byte)194,(byte)187,107,(byte)150,(byte)144,(byte)158,17,45, (byte)209, 121,48,48,48,49,0,0,0,0};
    static final byte[] LOGIN_POSTFIX_11111111 = new byte[]{0,0,0,2,111, 84, 15, (byte)253, (byte)251,127,5,101,78,(byte)174,40,(byte)229,11,114,(byte)143,(byte)158,48,48,48,49,0,0,0,0};
    static final byte[] START_VIDEO_POSTFIX = new byte[]{0,0,11,2,6,108,124,13,113,15,18,110,(byte)185,(byte)179,(byte)147,(byte)173,(byte)159,(byte)156,(byte)222,(byte)148,0,0,0,0,0,0,0,0};
    static final byte[] LOGOUT_POSTFIX = new byte[]{0,0,6,2,107, (byte)141, (byte)181, 62, (byte)181, 27, 31,49, 22, 49, 69,(byte)217,109,(byte)192,(byte)233, (byte)244,0,0,0,0,0,0,0,0};

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
    {
        return new CameraProviderInterface.CompatibleMakeModel[] { new CameraProviderInterface.CompatibleMakeModel("Everfocus","Everfocus EDR1640","Everfocus EDVR9DI") };
    }

    /**
     * Zero-based channel index this instance decodes, compared against the channel byte of each
     * data packet.
     */
    int _iCamInstance;

    public CameraEverfocusEdvr9di(CameraProviderInterface owner, String strUrlRoot, String strUsername, String strPassword)
    {
        super(owner, strUrlRoot, strUsername, strPassword);
    }

    /**
     * Turns the one-based instance string into a zero-based index, so "3" gives 2; a string toint
     * cannot convert uses its default 1, giving 0.
     */
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        _iCamInstance = StringUtils.toint(strCamInstance,1)-1;
    }

    /**
     * Reads one packet: a 74-byte header, then the payload, written from iOffset into the buffer
     * of the channel named in the header. Returns the payload byte count, -2 if the header is cut
     * short, -3 if its first four bytes do not match, or -9 if the payload would overflow the
     * channel buffer; channel and type come back through the two Ptr arguments.
     */
    int getDataPacket(InputStream in, HostInfo hi, int iOffset, Ptr<Integer> piChannel, Ptr<Integer> piType) throws IOException {
        byte[] abTemp = ResourceUtils.getReadBuf();

        if (  ResourceUtils.readIntoBuffer(in,abTemp,0,45+29) < 45+29) {
            return -2;
        }

        if ( abTemp[0] != (byte)167 ||abTemp[1] != 79 || abTemp[2] != (byte)128 || abTemp[3] != (byte)230) {
            return -3;
        }

        // The big-endian length at bytes 10-11 counts 28 bytes more than the payload: bytes
        // 0x01,0x2C give 300, so 272 payload bytes are read.
        int iLengthTotal = ((abTemp[10]&0xFF)<<8) | (abTemp[11]&0xFF);
        piChannel.set(new Integer((int)abTemp[5]));
        // Bytes are cast as signed, so a type byte of 0xFF becomes -1, the value getBitmap treats
        // as video.
        piType.set(new Integer((int)abTemp[45+26]));

        int iDataPacketLength = iLengthTotal-28;
        HostInfo.PerChannel pc = hi.getPerChannel(MAX_CHANNELS,piChannel.get());
        // The 100 KiB buffer is allocated once per channel on first use and then reused;
        // decodeVideoFrame reads it through the direct ByteBuffer.
        if (pc._data == null) {
            pc._dataDirect = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(100*1024);
            pc._data = pc._dataDirect.array();
        }
        if (iOffset+iDataPacketLength > pc._data.length) {
                // Too big
            return -9;
        }
        return ResourceUtils.readIntoBuffer(in,pc._data,iOffset,iDataPacketLength);
    }

    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
    {
        Bitmap bmpResult = null;
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,this.getClass());
        // Returning here skips the finally block, so endSynchronizedAccessViaUrlRoot runs only
        // after access was granted.
        if (hi.startSynchronizedAccess() == null) return null;
        try {
            synchronized (hi) {
                HostInfo.PerChannel pc;
                byte[] abData;
                try {
                    pc = hi.getPerChannel(MAX_CHANNELS,_iCamInstance);
                    abData = pc._data;

                    // A frame that another instance left for this channel while reading the shared
                    // stream is decoded first, without touching the sockets.
                    if (abData != null && pc._dataLength > 0) {
                        bmpResult = decodeVideoFrame(pc._dataDirect,0,pc._dataLength,iWidth,iHeight);

                        pc._dataLength = 0;
                            // If got a frame then good, otherwise reconnect

                        if (bmpResult != null) return bmpResult;
                    }

                    boolean bNoSocketControl = false;
                    if (hi._sControl == null) {
                        bNoSocketControl = true;
                        // Connecting only when no control socket exists means the login and
                        // start-video exchange runs once per connection, not once per frame;
                        // bNoSocketControl records that this call did it.
                        hi._sControl = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);

                        InputStream in = hi._sControl.getInputStream();

                        OutputStream os = hi._sControl.getOutputStream();

                        int i;

                        // First byte from the device: end of stream fails, 0xFF reports CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED, a
                        // set high bit starts the login, anything else fails.
                        i = in.read();
                        if (i >= 0) {
                            if ( (byte)i == (byte)0xFF) {
                                WebCamUtils.getLastUrlResponse().set(null,WebCamUtils.CUSTOM_HTTP_STATUS_CODE_DEVICE_CONN_MAXED,-1,null);
                                return null;
                            }

                            if ((i&0x80) != 0) {
                                byte[] abData2 = ResourceUtils.getReadBuf();
                                // Login message: username bytes at offset 0, password bytes at
                                // offset 9, login tail at 1280; the device answers with a
                                // 1308-byte reply.
                                Arrays.fill(abData2,0,1308,(byte)0);
                                byte[] ab = getUsername().getBytes(); System.arraycopy(ab,0,abData2,0,ab.length);
                                ab = getPassword().getBytes(); System.arraycopy(ab,0,abData2,9,ab.length);
                                ab = StringUtils.equals("11111111",getPassword()) ? LOGIN_POSTFIX_11111111 : LOGIN_POSTFIX_87654321;
                                System.arraycopy(ab,0,abData2,1280,ab.length);
                                os.write(abData2,0,1308);
                                if (ResourceUtils.readIntoBuffer(in,abData2,0,1308) < 1308) return null;

                                // A zero in the reply's first two bytes, read little-endian, is
                                // reported as HTTP 401.
                                i = ByteUtils.convert2BytesLittleEndianToInt(abData2,0);
                                if (i == 0) {
                                    WebCamUtils.getLastUrlResponse().set(null,401,-1,null);
                                    return null;
                                }

                                // The data port comes from the "Data" port override, default
                                // 37260; the host is the control URL with that port substituted.
                                int iDataPort =   StringUtils.toint(getPortOverrides().get("Data"),37260);
                                hi._sData = WebCamUtils.createSocketAndConnect(WebCamUtils.changeToOptionalHttpAndPort(m_strUrlRoot, iDataPort),iDataPort,WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                                // The data socket is opened and sent "1" before the start-video
                                // message goes out on the control socket.
                                hi._sData.getOutputStream().write("1".getBytes());

                                Arrays.fill(abData2,0,1308,(byte)0);
                                System.arraycopy(START_VIDEO_POSTFIX,0,abData2,1280,START_VIDEO_POSTFIX.length);
                                os.write(abData2,0,1308);
                                if (ResourceUtils.readIntoBuffer(in,abData2,0,1308) < 1308) return null;
                            }
                            else {
                                return null;
                            }
                        }
                        else {
                            return null;
                        }
                    }

                    // Also reached when a control socket survives from an earlier call but the
                    // data socket was never opened.
                    if (hi._sData == null) return null;

                    InputStream in = hi._sData.getInputStream();
                    Ptr<Integer> piChannel = new Ptr<Integer>(), piType = new Ptr<Integer>();

                    // iData counts frames buffered for other channels; after 48 of them without a
                    // frame for this channel, the loop stops.
                    int iData = 0, ii;

                    for(;iData < 48;) {
                        if (WebCamUtils.isThreadCancelled()) break;

                        if ((ii = getDataPacket(in,hi,0,piChannel,piType)) < 0) {
                            return null;
                        }

                        pc = hi.getPerChannel(MAX_CHANNELS,piChannel.get());
                        // Cleared at once so that a packet handled here, as audio or as a frame
                        // decoded below, is not decoded again from the buffer by a later call.
                        pc._dataLength = 0;
                        // Only type -1 packets are treated as video; type 1 for this channel goes
                        // to audio only on a foreground request with audio open.
                        if (piType.get() != -1) {
                            if (piType.get() == 1 && piChannel.get() == _iCamInstance && bForeground && _audio != null) {
                                // Audio
                                synchronized (_audioLock) {
                                    // The audio block passed on is the returned payload count less
                                    // 28 bytes.
                                    if (_audio != null) ((AudioPushBlocks)_audio).addPlaybackBlock(pc._data,0,ii-28);
                                }
                            }
                            continue;
                        }
                        // A frame is taken when this call did not set up the connection and the
                        // request is foreground; otherwise only packets whose payload byte 3 is
                        // zero are taken, and the rest are dropped without being counted.
                        if ((!bNoSocketControl && bForeground) || pc._data[3]==0) {
                            if (piChannel.get() == _iCamInstance) {
                                bmpResult = decodeVideoFrame(pc._dataDirect,0,ii,iWidth,iHeight);
                                pc._dataLength = 0;
                                if (bmpResult != null) return bmpResult;
                                continue;
                            }
                            else pc._dataLength = ii;

                            // other channel's frame kept for later, counts towards the limit
                            iData++;
                        }
                    }
                    // After 48 buffered frames from other channels, the last cached bitmap for
                    // this URL root is returned instead of null, which also avoids the disconnect
                    // in finally.
                    if (iData >= 48 && bmpResult == null) bmpResult = LastBitmapCache.getLastBitmap(getUrlRoot());
                }
                catch (OutOfMemoryError e) {
                    // Frees the bitmap cache so that memory can be reclaimed; bmpResult stays
                    // null, so finally disconnects.
                    LastBitmapCache.clearCache();

                    System.gc();
                    Log.e(TAG,"OutOfMemoryError",e);
                }
                catch (Exception e) {
                    Log.d(TAG,"failed to get frame",e);
                }
            }
            return bmpResult;
        }
        finally {
            // A call that ends without a bitmap tears down the shared connection so that the next
            // call logs in again, unless the thread was interrupted.
            if (bmpResult == null && !Thread.currentThread().isInterrupted()) {
                disconnect();
            }
            hi.endSynchronizedAccessViaUrlRoot();
        }
    }

    /**
     * Sends the 1308-byte logout message on the control socket, ignoring any write failure, then
     * calls close on the shared HostInfo.
     */
    void disconnect() {
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot,this.getClass());
        synchronized (hi) {
            do {
                if (hi._sControl != null) {
                    try {
                        // Thread cancellation is ignored for the write, and the finally block
                        // restores it even when the write throws.
                        WebCamUtils.setIgnoreThreadCancelled(true);

                        OutputStream os = hi._sControl.getOutputStream();
                        byte[] abData2 = ResourceUtils.getReadBuf();
                        Arrays.fill(abData2,0,1308,(byte)0);

                        System.arraycopy(LOGOUT_POSTFIX,0,abData2,1280,LOGOUT_POSTFIX.length);
                        os.write(abData2,0,1308);
                    }
                    catch (Exception e) {
                    }
                    finally {
                        WebCamUtils.setIgnoreThreadCancelled(false);
                    }
                }
            } while (false);

            hi.close();
        }
    }

    /**
     * Ends the device session before the superclass logout.
     */
    public void logout() {
        disconnect();
        super.logout();
    }

    public AudioStub createAudio() {
        // getBitmap casts _audio to AudioPushBlocks and pushes type 1 packets for this channel
        // into it.
        return new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 2560);
    }

    /**
     * Declares a custom-port protocol whose main port is the control port, plus one override,
     * named "Data" for any index, which getBitmap reads for the data port.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel) { super(strMake, strModel, CAPABILITIES); }

        public String getComment() { return "Username/password must be admin/11111111 or admin/87654321. The default " + getPortLabel() + " is " +  getDefaultPort(); }
        public PROTOCOL getProtocol() { return PROTOCOL.CUSTOM_PORT; }
        public int getDefaultPort() { return DEFAULT_PORT; }
        public String getPortLabel() { return "Control Port"; }
        public int getPortOverrideCount() { return 1; }
        public String getPortOverrideName(int i) {
            return "Data";
        }
    }

    /**
     * Probes only the control port.
     */
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo ppi) { return canConnectPort(ppi,DEFAULT_PORT,false,false, true); }


    public WebCamUtils.TEST_CAMERA_TYPE getTestCameraType() { return WebCamUtils.TEST_CAMERA_TYPE.SEND_NO_REQUEST; }
}
