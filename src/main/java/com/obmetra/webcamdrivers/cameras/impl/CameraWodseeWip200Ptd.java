/*
 * Fetches video frames and audio from a family of network cameras over a binary framed protocol on
 * a separate video port, and uses HTTP form requests for snapshots, pan/tilt/zoom, presets and IR
 * light. initPacket and getPacket define the 12-byte packet header used on that port. getBitmap
 * logs in, asks for a stream, decodes video packets and hands audio packets to the playback
 * object, keeping the socket in _sData between foreground calls. RecordPart opens its own socket
 * with the same login to send microphone audio. The video port comes from the camera's settings
 * pages or a VIDEO port override and is cached in HostInfo, and the PTZ URL family is fixed in the
 * constructor by _iPtzType.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.audio.NativeLib;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.AudioUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Snapshot fallback and PTZ go through HTTP; live frames come from the socket protocol and go to
 * the MPEG-4 decoding support inherited from CameraStubMpeg4.
 */
public class CameraWodseeWip200Ptd extends CameraStubMpeg4
{
    public static final String CAMERA_FLOUREON_BT_IPD = "Floureon BT-HD51F/IPD-L26Y02";
    public static final String CAMERA_WODSEE_WIP200 = "Wodsee WIP200-PTD";
    public static final String CAMERA_IPCC_9610 = "IPCC-20xx/23xx/96xx";
    public static final String CAMERA_IPCC_9610_V2 = "IPCC-9610 v2";
    public static final String CAMERA_ZONEWAY_NC740 = "Zoneway NC740";
    public static final String CAMERA_IPCX_57S = "IPCX-57S";

    /**
     * Each entry maps an extra make/model onto one of the model constants above, so that model's
     * handling is reused for it.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[]{
                new CameraProviderInterface.CompatibleMakeModel("Zoneway", "Zoneway NC870", CAMERA_ZONEWAY_NC740),
                new CameraProviderInterface.CompatibleMakeModel("HaiwVision", "HaiwVision HWV-PTZ08-1080P", CAMERA_IPCC_9610_V2),
                new CameraProviderInterface.CompatibleMakeModel("iSeetec", "iSeetec INP6C10XC20", CAMERA_IPCC_9610_V2),
                new CameraProviderInterface.CompatibleMakeModel("Cantonk", "Cantonk IPD-L23Y02-BS", CAMERA_IPCC_9610_V2),
                new CameraProviderInterface.CompatibleMakeModel("JideTech", "JideTech P1-4X-5MP", CAMERA_IPCC_9610_V2),
        };
    }

    /**
     * Capability flags handed to the base provider stub by every CameraProvider built here.
     */
    static final int CAPABILITIES = 53533;

    /**
     * Twelve-byte header copied to the start of each outgoing packet; initPacket then overwrites
     * byte 3 with the packet type and bytes 8 to 11 with the payload length, and getPacket accepts
     * an incoming packet only when its first three bytes match this template's.
     */
    static final byte[] DATA_HEADER_TEMPLATE = new byte[]
            {
              0x49,0x4e,0x46,0x1,0x0,0x1,0x0,0x1
                    ,0x0,0x0,0x0,(byte)0x80
            };

    /**
     * Writes the header and len zeroed payload bytes into data and returns 12 + len, the count to
     * send; for example type 1 with len 128 returns 140. data must hold at least 12 + len bytes,
     * and callers fill payload fields after the call.
     */
    static int initPacket(byte[]data, byte type, int len)
    {
        System.arraycopy(DATA_HEADER_TEMPLATE, 0, data, 0, DATA_HEADER_TEMPLATE.length);
        int i = 3;
        data[i]=type;
        i+=5;
        // Payload length goes big-endian into bytes 8 to 11, the same slot getPacket reads.
        ByteUtils.writeIntTo4BytesBigEndian(len, data, i);
        i+=4;
        Arrays.fill(data, i, i+len, (byte)0);
        return i+len;
    }

    /**
     * Video socket kept open between foreground getBitmap calls; null means the next call must
     * connect and log in again.
     */
    Socket _sData;
    /**
     * JPEG mode: -1 undecided, 1 means getBitmap skips the socket and always loads the HTTP
     * snapshot.
     */
    int _iForceJpeg = -1;


    /**
     * Stream number requested on the socket (0 or 1); it also picks the frame buffer size.
     */
    int _iCamInstance;

    /**
     * Exposes one port override named VIDEO, which getVideoPort prefers over the port read from
     * the camera's pages.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }
        @Override
        public boolean isDvr() {
            return false;
        }

        @Override
        public String getComment() {
            return "Enter stream number in Ch.# field. Video port must be same on LAN and WAN side.";
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int index) {
            return "VIDEO";
        }
    }

    public CameraWodseeWip200Ptd(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        String strModel = provider.getCameraMakeModel();
        // Type 2 selects the setPTZCfg URLs with speed 1, type 1 the PTZSet URLs with speed 2, in
        // every PTZ and extra-button method.
        _iPtzType = 1;
        if (CAMERA_IPCX_57S.equals(strModel) || CAMERA_IPCC_9610_V2.equals(strModel) || CAMERA_FLOUREON_BT_IPD.equals(strModel)) {
            _iPtzType = 2;
        }
    }
    /**
     * Set only in the constructor; read by every PTZ and extra-button method.
     */
    int _iPtzType;
    /**
     * The result is cached per URL root and class in HostInfo, so the pages are loaded only while
     * the cached port is 0 or less. A failed lookup stores -1, so the next call tries again. Once
     * a positive port is cached, it is returned without checking the override again.
     */
    int getVideoPort() {
        HostInfo hi = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        if (hi._iMediaPort <= 0) {
            // The network settings page is tried first; if it comes back empty, the root top page
            // is tried.
            String strData = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/browse/settings/network.asp", getUsername(), getPassword(), 15000);
            if (StringUtils.isEmpty(strData)) {
                strData = WebCamUtils.loadWebCamTextManual(m_strUrlRoot+"/browse/top/roottop.asp", getUsername(), getPassword(), 15000);
            }
            // Takes the text after id="videoPort" up to the next slash, then the value="..."
            // attribute inside it; missing markup or a non-number gives -1.
            int iTmp = StringUtils.toint(StringUtils.getValueBetween(StringUtils.getValueBetween(strData, "id=\"videoPort\"", "/"), "value=\"", "\""), -1);
            int iOverride = StringUtils.toint(getPortOverrides().get("VIDEO"), -1);
            // A positive VIDEO override wins, even over a port parsed from the page.
            hi._iMediaPort = iOverride > 0 ? iOverride : iTmp;
        }
        return hi._iMediaPort;
    }

    /**
     * Reads one packet: a 12-byte header whose type byte (offset 3) goes into ptrType when given,
     * then the payload into buf from offset 0. Returns the byte count read, -1 for a short or
     * foreign header, -2 for a zero or negative length, and -9 when the payload is larger than
     * buf. Callers treat any negative result as the end of the stream.
     */
    static int getPacket(InputStream is, byte[]buf, Ptr<Integer> ptrType) throws IOException {
        byte[] data = ResourceUtils.getReadBuf();
        int iLen;
        if ((iLen = ResourceUtils.readIntoBuffer(is, data, 0, 12)) >= 12 && data[0] == 0x49 && data[1] == 0x4e && data[2] == 0x46) {
            byte cType = data[3];
            if (ptrType != null) ptrType.set((int)cType);
            // Payload length is big-endian at header offset 8, written there by initPacket on the
            // sending side.
            iLen = ByteUtils.convert4BytesBigEndianToInt(data, 8);
            if (iLen <= 0) {
                return -2;
            }
            if(iLen > buf.length) {
                return -9;
            }
            iLen = ResourceUtils.readIntoBuffer(is, buf, 0, iLen);
            return iLen;
        }
        return -1;
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        // The socket stream is used only for foreground requests when JPEG mode is not
        // forced; otherwise the HTTP snapshot at the end is used. A frame already produced by the
        // audio ffmpeg path is returned before any connection is made.
        if (bForeground && _iForceJpeg != 1) {
            // A frame already produced by the audio ffmpeg path makes the socket work below
            // unnecessary.
            Bitmap bitmapAudio = getLastFrameFromAudioFfmpeg();
            if (bitmapAudio != null) {
                return bitmapAudio;
            }

            Bitmap bitmap = null;
            try {
                {
                    boolean bConnect = _sData == null;
                    if (bConnect) {
                        int iVideoPort = getVideoPort();
                        // No usable video port means no stream; the call returns null and does not
                        // fall back to the snapshot.
                        if (iVideoPort <= 0) {
                            return null;
                        }
                        Ptr<String> p1 = new Ptr<String>();
                        Ptr<Boolean> p2 = new Ptr<Boolean>();
                        // Only the host and the SSL flag are needed from the root URL; the port is
                        // the video port found above.
                        WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, -1, p1, null, p2);
                        try {
                            _sData = WebCamUtils.createSocketAndConnect(p1.get(), WebCamUtils.getRealPort(iVideoPort, p2), p2.get(), WebCamUtils.CONN_TIMEOUT,WebCamUtils.READ_TIMEOUT);
                        } catch(Exception e) {
                            // The first failed connect while the mode is undecided sets JPEG mode,
                            // and the recursive call then takes the HTTP snapshot branch. Once the
                            // mode is decided, a failed connect just returns null.
                            if (_iForceJpeg < 0) {
                                _iForceJpeg = _sData == null ? 1 : 0;
                                if (_iForceJpeg == 1) {
                                    return getBitmap(iWidth, iHeight, bForeground);
                                }
                            }
                            return null;
                        }
                    }

                    if (_sData != null) {
                        InputStream in = _sData.getInputStream();
                        OutputStream out = _sData.getOutputStream();
                        byte[]buf = ResourceUtils.getReadBuf();

                        if (bConnect)
                        {
                            {
                                // Login packet, type 1 with a 128-byte payload (140 bytes in all).
                                // The name is copied from offset 12 with its byte length at 28,
                                // the password from 44 with its length at 60, and offset 64 is set
                                // to 15.
                                int i = initPacket(buf, (byte)0x1, 128);
                                byte[] user = getUsername().getBytes();
                                System.arraycopy(user, 0, buf, 12, user.length);
                                buf[28] = (byte)user.length;
                                byte[] pass = getPassword().getBytes();
                                System.arraycopy(pass, 0, buf, 44, pass.length);
                                buf[60] = (byte)pass.length;
                                buf[64] = (byte)15;
                                out.write(buf, 0, i);
                            }
                            // Any valid reply with a payload counts as accepted login; a missing,
                            // short or foreign reply returns null, and the finally block closes
                            // the socket.
                            if (getPacket(in, buf, null) <= 0) {
                                return null;
                            }

                            // Stream request, type 3 with a 24-byte payload; offset 14 carries the
                            // instance plus 4, so instance 0 sends 4 and instance 1 sends 5.
                            int i = initPacket(buf, (byte)0x3, 24);
                            // Ch.# is 1-based and defaults to 2, giving instance 0 or 1. A
                            // background call would be forced to instance 1, but this branch runs
                            // only with bForeground set. The instance also sets the frame buffer
                            // size below: 450 KB for 0, 350 KB otherwise.
                            _iCamInstance = StringUtils.toint(m_strCamInstance, 2)-1;//0,1
                            if (!bForeground) {
                                _iCamInstance = 1;
                            }
                            buf[12] = (byte) 4;
                            buf[13] = 3;
                            buf[14] = (byte)(_iCamInstance+4);
                            buf[15] = (byte) 1;
                            out.write(buf, 0, i);
                        }

                        if (_sData != null) {
                            in = _sData.getInputStream();
                            // 450 * 1024 = 460800 bytes for instance 0, 358400 otherwise; payloads
                            // larger than this make getPacket return -9 and end the loop.
                            ByteBuffer bb = getVideoByteBuffer((_iCamInstance == 0 ? 450 : 350)*1024);
                            buf = bb.array();
                            Ptr<Integer> type = new Ptr<Integer>();
                            int i;
                            // At most 50 packets are read per call. The loop also stops when the
                            // thread is cancelled or getPacket reports an error, and the method
                            // then returns null.
                            for(int iCount = 0;iCount < 50 && WebCamUtils.isThreadCancelled() == false && (i = getPacket(in, buf, type)) >= 0;++iCount) {
                                int iType;
                                // Video packets carry a 24-byte header before the coded data, so
                                // decoding starts at offset 24 with length i - 24.
                                if ((iType = type.get()) == 0x6) {
                                    // On a fresh connection, packets with 0x61 at offset 28 are
                                    // skipped; on a reused socket every video packet is decoded.
                                    if (bConnect == false || buf[28] != 0x61) {
                                        // The codec is chosen once, from the first video packet
                                        // decoded: 0x67 at offset 28 gives setCodec(0, 0),
                                        // anything else setCodec(4, 0).
                                        if (!isCodecInited()) {
                                            if (buf[28] == 0x67) {
                                                setCodec(0, 0);
                                            } else {
                                                setCodec(4,0);
                                            }
                                        }
                                        // A null result just means no picture yet, so reading
                                        // continues with the next packet.
                                        if ((bitmap = decodeVideoFrame(bb, 24, i - 24, iWidth, iHeight)) != null) {
                                            return bitmap;
                                        }
                                    }
                                } else if (iType == 0x4) {
                                    // Audio packets on the video socket go to playback only while
                                    // the current audio object is an AudioPushBlocks, the type
                                    // createAudio builds; the lock keeps _audio from being swapped
                                    // mid-push.
                                    synchronized(_audioLock) {
                                        if (_audio != null && _audio instanceof AudioPushBlocks) {
                                            AudioPushBlocks audio = (AudioPushBlocks)_audio;
                                            audio.addPlaybackBlock(buf, 24, i-24);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (OutOfMemoryError ome) {
                // Out of memory clears the bitmap cache and leaves bitmap null, so the finally
                // block also drops the socket.
                LastBitmapCache.clearCache();
                System.gc();
                Log.e(TAG, "OutOfMemoryError", (Throwable) ome);
            } catch(Exception e) {
                Log.d(TAG, "failed to get frame", (Throwable) e);
                if (bitmap != null) return bitmap;
            } finally {
                // The socket survives only when a frame was returned for a foreground
                // request; the next call then skips the login and reads straight on. Any other
                // outcome closes it, so the next call logs in again.
                if (bitmap == null || bForeground == false) {
                    disconnect();
                }
            }
            return bitmap;
        }
        {
            // Snapshot path, used for background calls and in JPEG mode; the scale-down factor
            // depends on whether the request is in the foreground.
            String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
            int iScale = getScaleState().getScaleDown(bForeground);
            return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
        }
    }
    static final String URL_PATH_IMAGE = EncodingUtils.decodeVar("_.-*U2I4Yfelg5UzALNFUsG2hJPF8oUzxIP0Iu");

    /**
     * Closes the video socket and clears it, so the next foreground getBitmap logs in and requests
     * the stream again.
     */
    void disconnect()
    {
        CloseUtils.close(_sData);
        _sData = null;
    }

    @Override
    public void lostFocus() {
        // Dropping the socket on focus loss means a return to this camera starts with a fresh
        // login.
        disconnect();
        super.lostFocus();
    }

    @Override
    public boolean gotoPreset(int iPresetNumber) {
        // Presets are 1-based for callers and 0-based on the camera: preset 1 is sent as
        // presetNum=0. Success only means the request returned some text.
        iPresetNumber--;
        return (WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/form/presetSet?flag=4&existFlag=1&language=cn&presetNum="+iPresetNumber, getUsername(), getPassword(), 15000) != null);
    }

    @Override
    public boolean setPreset(int iPresetNumber) {
        // Same numbering as gotoPreset; flag=3 stores the preset and flag=4 recalls it.
        iPresetNumber--;
        return (WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/form/presetSet?flag=3&existFlag=1&language=cn&presetNum="+iPresetNumber, getUsername(), getPassword(), 15000) != null);
    }

    @Override
    public boolean panKeyDown(PanDirection panDirection)
    {
        // Directions map to commands 1 up, 2 down, 3 left and 4 right. Any other direction leaves
        // the URL null and returns false without a request.
        String strUrl = null;
        if (_iPtzType == 2) {
            switch (panDirection) {
                case Left:
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=3&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
                    break;
                case Right:
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=4&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
                    break;
                case Up:
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=1&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
                    break;
                case Down:
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=2&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0";
                    break;
            }
        } else {
            switch (panDirection) {
                case Left:
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=3&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                    break;
                case Right:
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=4&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                    break;
                case Up:
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=1&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                    break;
                case Down:
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=2&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                    break;
            }
        }
        return (strUrl != null ? (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null) : false);
    }

    @Override
    public boolean panKeyUp(PanDirection panDirection)
    {
        // Command 0 stops movement, whatever direction was pressed.
        String strUrl = (_iPtzType == 2 ? m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=2&zoomSpeed=0" : m_strUrlRoot +"/form/PTZSet?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0");
        return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
    }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
    {
        // Zoom in is command 13 and zoom out command 14; any other value returns false.
        String strUrl = null;
        if (_iPtzType == 2) {
            switch (zoom) {
                case IN:
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=13&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                    break;
                case OUT:
                    strUrl = m_strUrlRoot + "/form/setPTZCfg?command=14&ZFSpeed=0&PTSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                    break;
            }
        } else {
            switch (zoom) {
                case IN:
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=13&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                    break;
                case OUT:
                    strUrl = m_strUrlRoot + "/form/PTZSet?command=14&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                    break;
            }
        }
        return (strUrl != null ? (WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null) : false);
    }
    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
    {
        // Command 0 stops the zoom; in the type 2 form the pan and tilt speeds are 3 here, where
        // the key-down request sent 1.
        String strUrl = (_iPtzType == 2 ? m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=3&tiltSpeed=3&focusSpeed=2&zoomSpeed=0" : m_strUrlRoot +"/form/PTZSet?command=0&ZFSpeed=0&PTSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0");
        return WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000) != null;
    }

    @Override
    public AudioStub createAudio() {
        // G.711 playback object; packets of type 4 from getBitmap feed it, and RecordPart sends
        // microphone audio back.
        AudioPushBlocks audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 1024);
        try {
            URL url = new URL(m_strUrlRoot);
            // getVideoPort may load the camera's pages here. If the URL or setup throws, the
            // exception is ignored and the audio is returned without a record delegate.
            audio.setRecordOnlyDelegate(new RecordPart(audio, url.getHost(), getVideoPort(), getUsername(), getPassword()));
        } catch(Exception e) {

        }
        return audio;
    }

    /**
     * Sends microphone audio over its own socket on the video port, using the same login as
     * getBitmap. recordSocketPlay is called repeatedly: the first call sets up recording and the
     * connection, and each call then sends one block. recordSocketStop drops only the connection,
     * and recordAudioDispose releases the microphone.
     */
    public static class RecordPart implements AudioStub.RecordOnlyDelegate
    {
        /**
         * Samples read and sent per block; also the smallest recording buffer size used.
         */
        static final int PACKET_SIZE = 256;
        /**
         * Bytes written in front of every 256-byte audio block; they begin with the same three
         * bytes as DATA_HEADER_TEMPLATE and have type 7 at offset 3.
         */
        static final byte[] AUDIO_PREFIX = new byte[]{0x49,0x4e,0x46,0x7,0x0,0x1,0x0,0x1,0x0,0x0
                ,0x1,0x18
                ,(byte)0xd3,0x2,0x1,0x0
                ,0x1f,0x40,0x0,0x10,0x0,0x0,0x0,0x0,0x0
                ,0x0,0x1,0x0,(byte)0xfc,(byte)0xda,0x19,0x1a
                ,0x0,0x0,0x0,0x0
        };
        String _strUsername;
        String _strPassword;
        Socket _recordSocket = null;
        OutputStream _recordOutputStream = null;
        NativeLib _recordNativeLib;
        AudioRecord _record = null;
        int _iVideoPort;
        String _strIp;
        int _recMinSize;
        short[] _record_in_buf;
        byte[] _record_out_buf;
        AudioStub _parent;


        public RecordPart(AudioStub audio, String strHost, int iVideoPort, String strUsername, String strPassword) {
            _parent = audio;
            _strIp = strHost;
            _iVideoPort = iVideoPort;
            _strUsername = strUsername;
            _strPassword = strPassword;
        }

        public void recordAudioInitialize(AudioStub audio) {

        }

        public boolean recordSocketPlay() throws Exception {
            if (_recordNativeLib == null) {
                _recordNativeLib = NativeLib.getNativeLib();
            }
            if (_recordSocket == null) {
                if (_record == null) {
                    // Buffer size is the larger of PACKET_SIZE and the platform minimum for 8000
                    // Hz mono 16-bit; for example a minimum of 640 gives 640.
                    _recMinSize = PACKET_SIZE;
                    final int recMinBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    if (recMinBufferSize > PACKET_SIZE) {
                        _recMinSize = recMinBufferSize;
                    }
                    _record_in_buf = AudioUtils.getRecordInputBuffer(_recMinSize);
                    _record_out_buf = AudioUtils.getRecordOutputBuffer(_recMinSize * 2);
                    _record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _recMinSize);
                    // A recorder that fails to initialize is released at once, so the next call
                    // tries again from scratch.
                    if (_record.getState() != 1) {//STATE_INITIALIZED
                        _record.release();
                        _record = null;
                        return false;
                    }
                    _record.startRecording();
                }
                // Only the SSL flag and the real port come from the stored video port; the host
                // came from the camera URL in createAudio.
                Ptr<Boolean> ptrUseSSL = new Ptr<Boolean>();
                int realVideoPort = WebCamUtils.getRealPort(_iVideoPort, ptrUseSSL);
                _recordSocket = WebCamUtils.createSocketAndConnect(_strIp, realVideoPort, ptrUseSSL.get(), WebCamUtils.CONN_TIMEOUT, 15000);
                InputStream in = _recordSocket.getInputStream();
                _recordOutputStream = _recordSocket.getOutputStream();
                byte[]buf = ResourceUtils.getReadBuf();

                {
                    // Same login packet layout as in getBitmap; a reply with a payload counts as
                    // success.
                    int i = initPacket(buf, (byte)0x1, 128);
                    byte[] user = _strUsername.getBytes();
                    System.arraycopy(user, 0, buf, 12, user.length);
                    buf[28] = (byte)user.length;
                    byte[] pass = _strPassword.getBytes();
                    System.arraycopy(pass, 0, buf, 44, pass.length);
                    buf[60] = (byte)pass.length;
                    buf[64] = (byte)15;
                    _recordOutputStream.write(buf, 0, i);
                }
                if (getPacket(in, buf, null) <= 0) {
                    return false;
                }

                {
                    // Type 7 request with bytes 4, 2, 1, 0 at offsets 12 to 15; a valid reply is
                    // needed before any audio is written.
                    int i = initPacket(buf, (byte) 0x7, 24);
                    buf[12] = (byte) 0x4;
                    buf[13] = (byte) 0x2;
                    buf[14] = (byte) 0x1;
                    buf[15] = (byte) 0x0;
                    _recordOutputStream.write(buf, 0, i);
                    if (getPacket(in, buf, null) <= 0) {
                        return false;
                    }
                }
            }
            int iRead;
            // Blocks shorter than PACKET_SIZE are dropped, and the call still returns true so
            // sending continues.
            if ((iRead = AudioStub.audioRecordReadShort(_record, _parent, _record_in_buf, PACKET_SIZE)) == PACKET_SIZE) {
                // Each 16-bit sample becomes one mu-law byte, so 256 samples become 256 bytes
                // after the prefix.
                _recordNativeLib.g711_linear2ulawBlock(_record_in_buf, 0, iRead, _record_out_buf);
                _recordOutputStream.write(AUDIO_PREFIX);
                _recordOutputStream.write(_record_out_buf, 0, iRead);
            }
            return true;
        }

        public void recordSocketStop() {
            // The AudioRecord keeps running, so a later recordSocketPlay reconnects and logs in
            // without setting up the microphone again.
            if (_recordOutputStream != null || _recordSocket != null) {
                CloseUtils.close(_recordOutputStream);
                _recordOutputStream = null;
                CloseUtils.close(_recordSocket);
                _recordSocket = null;
            }
        }

        /**
         * Stop or release errors are ignored; the recorder is cleared either way, so the next play
         * call builds a new one.
         */
        public void recordAudioDispose() {
            if (_record != null) {
                try {
                    _record.stop();
                    _record.release();
                } catch (Exception e) {
                }
                _record = null;
            }
        }
    }

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex) {
        // Top-level buttons; PATROL_OPTIONS and LIGHT_OPTIONS open the sub-lists returned by
        // getExtraButtonList.
        return ExtraButtons.getExtraButtonLabel(g_extraLabels, iIndex);
    }

    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel) {
        // Sub-lists are matched by label text; any other label returns null.
        if (ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS.getLabel().equals(strLabel)) {
            return g_extraLabelsPatrol;
        } else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel)) {
            return g_extraLabelsLight;
        }
        return null;
    }

    static final ExtraButtons.EXTRA_LABEL[] g_extraLabels = {
            ExtraButtons.EXTRA_LABEL.FOCUS_DECR,
            ExtraButtons.EXTRA_LABEL.FOCUS_INCR,
            ExtraButtons.EXTRA_LABEL.IRIS_DECR,
            ExtraButtons.EXTRA_LABEL.IRIS_INCR,
            ExtraButtons.EXTRA_LABEL.PATROL_OPTIONS,
            ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS,
    };

    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsPatrol = {
            ExtraButtons.EXTRA_LABEL.PATROL,
            ExtraButtons.EXTRA_LABEL.STOP,
    };

    static final ExtraButtons.EXTRA_LABEL[] g_extraLabelsLight = {
            ExtraButtons.EXTRA_LABEL.DAY_MODE,
            ExtraButtons.EXTRA_LABEL.NIGHT_MODE,
            ExtraButtons.EXTRA_LABEL.LIGHT_OFF,
            ExtraButtons.EXTRA_LABEL.LIGHT_ON,
            ExtraButtons.EXTRA_LABEL.LIGHT_AUTO,
    };


    // builds the IR settings url, keeping the camera's current values for anything passed as -1
    String getIrSetUrl(int iMode, int iIREnable) {
        String strUrl = m_strUrlRoot + "/browse/settings/cameraSet.asp";
        // All five IR fields are read from the camera-settings page, because the form request
        // needs them all. A failed load or any missing field returns null, and the key press then
        // fails without a request.
        String strData = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
        if (strData != null) {
            String modeString = StringUtils.getValueBetween(strData, "\"IRmode_\" value=\"", "\"");
            String enableString = StringUtils.getValueBetween(strData, "\"IRenable_\" value=\"", "\"");
            String delayString = StringUtils.getValueBetween(strData, "\"IRdelay_\" value=\"", "\"");
            String c2bwthrString = StringUtils.getValueBetween(strData, "\"c2bwthr_\" value=\"", "\"");
            String bw2cthrString = StringUtils.getValueBetween(strData, "\"bw2cthr_\" value=\"", "\"");
            if (modeString != null && enableString != null && delayString != null && c2bwthrString != null && bw2cthrString != null) {
                // Day mode passes 3 and night mode 2, and auto passes mode 4 with IR enabled; -1
                // keeps the camera's current value.
                if (iMode != -1) {
                    modeString = StringUtils.toString(iMode);
                }
                if (iIREnable != -1) {
                    enableString = StringUtils.toString(iIREnable);
                }
                return m_strUrlRoot + String.format("/form/IRset?IRmode=%1$s&c2bwthr=%2$s&bw2cthr=%3$s&IRenable=%4$s&IRdelay=%5$s",
                        modeString, c2bwthrString, bw2cthrString, enableString, delayString);
            }
        }
        return null;
    }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL label) {
        String url = null;
        // Focus uses commands 11 and 12, iris 10 and 9, and stop 0. Patrol uses a separate
        // special-function form, the same for both PTZ types. Light buttons go through
        // getIrSetUrl, which loads the settings page before the form is sent.
        switch(label) {
            case FOCUS_DECR:
                if (_iPtzType == 2) {
                    url = m_strUrlRoot + "/form/setPTZCfg?command=11&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                } else {
                    url = m_strUrlRoot + "/form/PTZSet?command=11&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                }
                break;
            case FOCUS_INCR:
                if (_iPtzType == 2) {
                    url = m_strUrlRoot + "/form/setPTZCfg?command=12&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                } else {
                    url = m_strUrlRoot + "/form/PTZSet?command=12&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                }
                break;
            case IRIS_DECR:
                if (_iPtzType == 2) {
                    url = m_strUrlRoot + "/form/setPTZCfg?command=10&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                } else {
                    url = m_strUrlRoot + "/form/PTZSet?command=10&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                }
                break;
            case IRIS_INCR:
                if (_iPtzType == 2) {
                    url = m_strUrlRoot + "/form/setPTZCfg?command=9&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                } else {
                    url = m_strUrlRoot + "/form/PTZSet?command=9&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                }
                break;
            case PATROL:
                url = m_strUrlRoot + "/form/setSpecialFunc?flag=2&command=1";
                break;
            case STOP:
                if (_iPtzType == 2) {
                    url = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                } else {
                    url = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                }
                break;
            case DAY_MODE:
            case NIGHT_MODE:
                // DAY_MODE sends IR mode 3 and NIGHT_MODE mode 2, leaving the IR enable value as
                // the camera has it.
                url = getIrSetUrl((ExtraButtons.EXTRA_LABEL.DAY_MODE.equals(label) ? 3 : 2), -1);
                break;
            case LIGHT_OFF:
            case LIGHT_ON:
                // LIGHT_ON sends IR enable 1 and LIGHT_OFF 0, leaving the IR mode as the camera
                // has it.
                url = getIrSetUrl(-1, (ExtraButtons.EXTRA_LABEL.LIGHT_ON.equals(label) ? 1 : 0));
                break;
            case LIGHT_AUTO:
                url = getIrSetUrl(4, 1);
                break;
        }
        return (url != null ? (WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null) : false);
    }

    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL label) {
        String url = null;
        // Only the focus buttons send a stop (command 0) on release; every other label leaves the
        // URL null and returns false without a request.
        switch(label) {
            case FOCUS_DECR:
            case FOCUS_INCR:
                if (_iPtzType == 2) {
                    url = m_strUrlRoot + "/form/setPTZCfg?command=0&ZFSpeed=0&panSpeed=1&tiltSpeed=1&focusSpeed=0&zoomSpeed=0";
                } else {
                    url = m_strUrlRoot + "/form/PTZSet?command=0&ZFSpeed=0&panSpeed=2&tiltSpeed=2&focusSpeed=0&zoomSpeed=0";
                }
                break;
        }
        return (url != null ? (WebCamUtils.loadWebCamTextManual(url, getUsername(), getPassword(), 15000) != null) : false);
    }
}
