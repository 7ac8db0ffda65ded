/*
 * Fetches H.264 frames from a camera over a raw TCP data port (default 5000) and decodes them into
 * bitmaps. Each connection starts with a 112-byte login packet and a 28-byte reply, after which
 * the camera sends video packets that getVideoPacket joins into one frame buffer. getBitmap keeps
 * the socket in _sData open across foreground calls and counts decoded frames in _iFrameCount,
 * while getBitmapOld connects, reads one still fragment and disconnects on each call. PTZ, relay
 * and extra-button calls all go to a helper object built from the same URL root and credentials.
 * The nested providers describe the data-port protocol, with a DVR variant that adds the
 * multiple-camera capability.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraCapability;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.PerCameraBitOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Anxin H.264 over the data port.
 *
 * Port 5000.
 */
public class CameraAnxinH264 extends CameraStubMpeg4 {
    public final static String CAMERA_GT_NMS_D2W_H264 = "GOING GT-NMS-D2W H.264";
    public final static String CAMERA_GOSCAM_GD2807_H264 = "Goscam GD2807";
    public final static String CAMERA_GT_DVS_WH900_H264 = "GOING GT-DVS-WH900 H.264";
    public final static String CAMERA_HISTREAM_HH9802C = "HiStream HH9802C";
    public static final String CAMERA_BEWARD_B_SERIES_H264 = "Beward B Series (H.264)";

    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        CameraProviderInterface.CompatibleMakeModel[] list =
                {
                        new CameraProviderInterface.CompatibleMakeModel("GOING", "GOING GT-NMS-DIR80W", CAMERA_GT_NMS_D2W_H264),
                };
        return list;
    }

    final static int CAPABILITIES = 33549;

    final static String TAG = CameraAnxinH264.class.getSimpleName();

    final static int DEFAULT_PORT = 5000;

    /**
     * Set after a second-frame decode failure and not cleared in this class; while it is set,
     * getBitmap restarts the decoder before, and disconnects after, each packet it decodes.
     */
    boolean _bNeedNewDecoder;
    /**
     * Number of frames decoded on the current connection; reset to 0 whenever a new socket is
     * opened.
     */
    int _iFrameCount;
    /**
     * Open data-port connection shared by both frame paths; null means the next getBitmap must log
     * in again.
     */
    Socket _sData = null;
    CameraAnxinMjpeg.Ptz _ptz;

    public CameraAnxinH264(CameraProviderInterface cpi,
                               String strUrlRoot,
                               String strUsername,
                               String strPassword)
    {
        super(cpi, strUrlRoot, strUsername, strPassword);
        _ptz = new CameraAnxinMjpeg.Ptz(strUrlRoot, strUsername, strPassword);
    }

    final static byte[] LOGIN_PART1 = {
            (byte) 0x67, (byte) 0x45, (byte) 0x00, (byte) 0x00, (byte) 0x01,
    };

    final static byte[] LOGIN_PART2 = {
            (byte) 0x64, (byte) 0x7e, (byte) 0x72, (byte) 0x76, (byte) 0x15, (byte) 0x15, (byte) 0x13, (byte) 0x6d,
    };

    /**
     * One-shot path: logs in, reads a single H.264 fragment into a pooled buffer and decodes it.
     * The finally block restarts the decoder and closes the socket on every exit, including the
     * early null returns, so no connection or decoder state carries over between calls.
     */
    Bitmap getBitmapOld(int iMaxWidth, int iMaxHeight, boolean bForeground) {
        Bitmap bmp = null;
        try {
            byte[] abVideo;
            ByteArrayOutputStream baosFrame = ResourceUtils.getBaBuf();

            if (!isCodecInited()) {
                setCodec(0, 0);
            }
            _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
            InputStream is = _sData.getInputStream();
            OutputStream os = _sData.getOutputStream();
            byte[] abBuf = ResourceUtils.getReadBuf();

            // Login layout: 112 zeroed bytes, with the first fixed block at offset 0, the second
            // at 46, the encoded username at 12 and the encoded password at 29.
            int iPacketLength = 112;
            Arrays.fill(abBuf, 0, iPacketLength, (byte) 0);

            System.arraycopy(LOGIN_PART1, 0, abBuf, 0, LOGIN_PART1.length);
            System.arraycopy(LOGIN_PART2, 0, abBuf, 46, LOGIN_PART2.length);

            byte[] abUsername = PasswordUtils.encodeSzGoingCn(getUsername());
            byte[] abPassword = PasswordUtils.encodeSzGoingCn(getPassword());

            System.arraycopy(abUsername, 0, abBuf, 12, abUsername.length);
            System.arraycopy(abPassword, 0, abBuf, 29, abPassword.length);

            // For a DVR, the one-based channel field becomes a zero-based byte at offset 8, so "3"
            // sends 2, and a field without a number uses the default 1 and sends 0.
            if ( getProvider().isDvr() ) {
                int iChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
                abBuf[8] = (byte) iChannel;
            }

            os.write(abBuf, 0, iPacketLength);
            // A reply shorter than 28 bytes ends the call with null before any video is read.
            int iRead = CameraAnxinMjpeg.getPacket(is, 28, abBuf, 0);
            if ( iRead < 28 ) {
                return null;
            }

            // The marker bytes 0x67 0x45 are the same two bytes that getVideoPacket requires at
            // the start of every packet header.
            boolean bResult = H264Utils.readAndWriteH264StillFragment(is,
                    baosFrame,
                    10000,
                    0,
                    (byte) 0x67,
                    (byte) 0x45,
                    (byte) 0,
                    (byte) 0,
                    32);

            if ( !bResult )
                return null;

            CloseUtils.close(_sData);
            _sData = null;

            abVideo = baosFrame.toByteArray();
            bmp = decodeVideoFrame(abVideo, 0, abVideo.length, iMaxWidth, iMaxHeight);
        } catch (Exception e) {
            Log.d(TAG, "failed to get anxin h264", e);
        } finally {
            restartDecoder();
            disconnect();
        }
        return bmp;
    }

    // May return negative when error. Else, the length of the data.
    int getVideoPacket(InputStream is, byte[] abNaluBuf, int iBufLen) throws IOException {
        // Each packet has a 32-byte header whose bytes 0-1 must be 0x67 0x45 and whose
        // little-endian length at offset 28 gives the payload size. Payloads are appended to
        // abNaluBuf, and a payload of exactly 1024 bytes means more packets follow; for example,
        // payloads of 1024, 1024 and 300 bytes return 2348. Returns -1 for a short or wrong
        // header, -3 if the total would exceed iBufLen and -4 for a short payload. If the thread
        // is cancelled, the bytes gathered so far are returned, which can be 0.
        byte[] abBufTmp = ResourceUtils.getReadBuf();
        int iLenDataOfPacketTotal = 0;

        while ( !WebCamUtils.isThreadCancelled() ) {
            int iStartCodeLength = 32;
            int iRead = ResourceUtils.readIntoBuffer(is, abBufTmp, 0, iStartCodeLength);
            if ( iRead < iStartCodeLength )
                return -1;

            if ( (abBufTmp[0] != (byte) 0x67) || (abBufTmp[1] != (byte) 0x45) ) {
                return -1;
            }

            int iLenDataOfPacket = ByteUtils.convert2BytesLittleEndianToInt(abBufTmp, 28);
            // The check uses the running total, so a frame that grows past the buffer over several
            // packets is rejected before the payload that would overflow it is read.
            if ( iLenDataOfPacketTotal + iLenDataOfPacket > iBufLen ) {
                return -3;
            }

            iRead = ResourceUtils.readIntoBuffer(is, abNaluBuf, iLenDataOfPacketTotal, iLenDataOfPacket);
            if ( iRead < iLenDataOfPacket ) {
                return -4;
            }
            iLenDataOfPacketTotal += iRead;

            // Not continued.
            if ( iLenDataOfPacket != 1024 ) {
                break;
            }
        }

        return iLenDataOfPacketTotal;
    }

    @Override
    public Bitmap getBitmap(int iMaxWidth, int iMaxHeight, boolean bForeground) {
        // Streaming path: logs in only when no socket is open, then reads and decodes packets on
        // the kept connection until one yields a bitmap.
        Bitmap bmp = null;

        // PREFER_QUALITY_OVER_SPEED, or the global flag being off, selects the one-shot getBitmapOld path.
        if ( H264Utils.g_bUseNewerQseeCode && !isOptionSet(PerCameraBitOptions.PREFER_QUALITY_OVER_SPEED) ) {
            try {
                // Size requested for the reusable frame buffer; getVideoPacket rejects any frame
                // longer than the buffer's backing array.
                int iFrameLength = 512000;

                try {
                    // Login happens once per connection; later foreground calls reuse the open
                    // socket and keep reading packets from it.
                    if (_sData == null) {
                        _iFrameCount = 0;
                        _sData = WebCamUtils.createSocketAndConnect(m_strUrlRoot, DEFAULT_PORT, WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        InputStream is = _sData.getInputStream();
                        OutputStream os = _sData.getOutputStream();
                        byte[] abBuf = ResourceUtils.getReadBuf();

                        int iPacketLength = 112;
                        Arrays.fill(abBuf, 0, iPacketLength, (byte) 0);

                        System.arraycopy(LOGIN_PART1, 0, abBuf, 0, LOGIN_PART1.length);
                        System.arraycopy(LOGIN_PART2, 0, abBuf, 46, LOGIN_PART2.length);

                        byte[] abUsername = PasswordUtils.encodeSzGoingCn(getUsername());
                        byte[] abPassword = PasswordUtils.encodeSzGoingCn(getPassword());

                        System.arraycopy(abUsername, 0, abBuf, 12, abUsername.length);
                        System.arraycopy(abPassword, 0, abBuf, 29, abPassword.length);

                        if ( getProvider().isDvr() ) {
                            int iChannel = StringUtils.toint(m_strCamInstance, 1) - 1;
                            abBuf[8] = (byte) iChannel;
                        }

                        os.write(abBuf, 0, iPacketLength);
                        int iRead = CameraAnxinMjpeg.getPacket(is, 28, abBuf, 0);
                        if ( iRead < 28 ) {
                            return null;
                        }
                    }

                    if (_sData == null) {
                        return null;
                    }

                    InputStream is = _sData.getInputStream();

                    ByteBuffer bb = getVideoByteBuffer(iFrameLength);
                    byte[] abNaluBuf = bb.array();

                    if (!isCodecInited()) {
                        setCodec(0, 0);
                    }

                    int iTry = 0;
                    // At most 50 packets are tried per call; packets that fail to decode are
                    // skipped, and a negative packet result ends the call with null.
                    while (iTry++ < 50) {
                        if (Thread.currentThread().isInterrupted())
                            break;

                        int iLengthData = getVideoPacket(is, abNaluBuf, abNaluBuf.length);
                        if (iLengthData < 0)
                            return null;

                        if ( _bNeedNewDecoder ) {
                            restartDecoder();
                        }

                        bmp = decodeVideoFrame(bb, 0, iLengthData, iMaxWidth, iMaxHeight);

                        // The flag stays set after this branch runs, so it fires once per
                        // instance; the recursive call opens a new socket and logs in again
                        // because disconnect cleared _sData.
                        if ( (bmp == null) && !WebCamUtils.isThreadCancelled() && !_bNeedNewDecoder && (_iFrameCount == 1) ) {
                            // Second frame failed to decode: retry once with a fresh decoder.
                            _bNeedNewDecoder = true;
                            disconnect();
                            return getBitmap(iMaxWidth, iMaxHeight, bForeground);
                        }

                        // With the flag set, each decoded packet closes the connection, so the
                        // next call logs in again.
                        if ( _bNeedNewDecoder ) {
                            disconnect();
                        }

                        // Skip frames that fail to decode until a good one arrives.
                        if ( bmp != null ) {
                            _iFrameCount++;
                            break;
                        }
                    }
                } catch (OutOfMemoryError oome) {
                    // After an OutOfMemoryError the bitmap cache is cleared and bmp stays null, so
                    // the finally block also closes the socket.
                    LastBitmapCache.clearCache();
                    System.gc();
                    Log.e(TAG, "OutOfMemoryError", oome);
                } catch (Exception e) {
                    Log.d(TAG, "failed to get image", e);
                }
            } finally {
                // Keep the connection open for the next frame when streaming.
                if ( bmp == null || !bForeground ) {
                    // A failed call or a background call drops the socket, so the next call starts
                    // with a fresh login.
                    disconnect();
                }
            }
            return bmp;
        } else {
            return getBitmapOld(iMaxWidth, iMaxHeight, bForeground);
        }
    }

    /**
     * Closes the data socket and clears _sData so that the next getBitmap performs a new login;
     * the decoder is not touched here.
     */
    public void disconnect() {
        CloseUtils.close(_sData);
        _sData = null;
    }

    @Override
    public void lostFocus() {
        // Drops the video connection before closing the PTZ helper and then calls the superclass's
        // lostFocus.
        disconnect();

        _ptz.close();
        super.lostFocus();
    }

    // PTZ-begin

    @Override
    public boolean gotoPreset(int iPresetId)
    { return _ptz.gotoPreset(iPresetId); }

    @Override
    public boolean setPreset(int iPresetId)
    { return _ptz.setPreset(iPresetId); }

    @Override
    public boolean panKeyDown(PanDirection direction)
    { return _ptz.panKeyDown(direction); }

    @Override
    public boolean panKeyUp(PanDirection direction)
    { return _ptz.panKeyUp(direction); }

    @Override
    public boolean zoomKeyDown(CameraInterface.ZOOM zoom)
    { return _ptz.zoomKeyDown(zoom); }

    @Override
    public boolean zoomKeyUp(CameraInterface.ZOOM zoom)
    { return _ptz.zoomKeyUp(zoom); }

    @Override
    public boolean setRelay(int iRelayNumber, boolean bOn)
    { return _ptz.setRelay(iRelayNumber, bOn); }

    // PTZ-end

    // Extra buttons-begin

    @Override
    public ExtraButtons.EXTRA_LABEL getExtraButtonLabel(int iIndex)
    { return _ptz.getExtraButtonLabel(iIndex); }

    @Override
    public ExtraButtons.EXTRA_LABEL[] getExtraButtonList(String strLabel)
    { return _ptz.getExtraButtonList(strLabel); }

    @Override
    public boolean extraButtonKeyDown(ExtraButtons.EXTRA_LABEL eb)
    { return _ptz.extraButtonKeyDown(eb); }

    @Override
    public boolean extraButtonKeyUp(ExtraButtons.EXTRA_LABEL eb)
    { return _ptz.extraButtonKeyUp(eb); }

    // Extra buttons-end

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo info) {
        // The reachability probe targets the fixed data-port constant rather than any override.
        return canConnectPort(info, DEFAULT_PORT, false, false, true);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        /**
         * Declares a custom-port protocol whose one port is labelled as the data port, with a
         * default of 5000.
         */
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol()
        { return CameraProviderInterface.PROTOCOL.CUSTOM_PORT; }

        @Override
        public int getDefaultPort()
        { return DEFAULT_PORT; }

        @Override
        public String getPortLabel()
        { return "Data Port"; }

        @Override
        public String getComment() {
            return "Select H.264 in camera settings for stream 1. Default Data Port is 5000.";
        }
    }

    public static class DvrProvider extends CameraProvider {
        public DvrProvider(String strMake, String strModel) {
            super(strMake, strModel);
            // Adds the multiple-camera capability on top of the base capability bits set by the
            // parent constructor.
            _iCapabilities |= CameraCapability.HAS_MULTIPLE_CAMS;
        }

        @Override
        public String getDriverProblemString() {
            return "Lower resolution and framerate if video is delayed or gray.";
        }
    }
}
