/*
 * Reads a multipart stream from a recorder's fwstream.cgi and splits it into audio and video
 * packets. getBitmap opens the connection on demand and keeps it in _s and _is across calls. It
 * reads packets through getDataPacket until one decodes into a frame, and it pushes audio packets
 * to _audio when that object is an AudioPushBlocks, the type createAudio returns. lostFocus closes
 * the connection, and getBitmap calls it after a failure or a background request, so the next call
 * reconnects. setCamInstance sets the module and channel numbers that are formatted into the
 * stream URL.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.ByteUtils;
import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraFlexWatchNvr extends CameraFlexWatch {
    public static final String CAMERA_FLEXWATCH_DVR_H264 = "FlexWatch DVR (h264)";
    public static final String CAMERA_FLEXWATCH_SMARTNVR = "FlexWatch SmartNVR";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCameraMake, String strCameraModel) {
            super(strCameraMake, strCameraModel, CAPABILITIES);
        }

        public String getComment() {
            return "In Ch.# field: Enter 0,1 for Module 0 Channel 1. Enter 1,2 for Module 1 Channel 2.";
        }
    }

    ;

    static final int CAPABILITIES = 4895;

    /**
     * The first placeholder takes m_iModInstance as ServerId and the second takes m_iCamInstance
     * as PortId; the URL_PATH_VIDEO_SMARTNVR form uses a different AppKey and adds BoundaryType=1.
     */
    static final String URL_PATH_VIDEO_H264 = "/cgi-bin/fwstream.cgi?ServerId=%1$d&AppKey=0x00004ae1&PortId=%2$d&PauseTime=0&FwCgiVer=0x0001";
    static final String URL_PATH_VIDEO_SMARTNVR = "/cgi-bin/fwstream.cgi?ServerId=%1$d&AppKey=0x00006784&PortId=%2$d&PauseTime=0&BoundaryType=1&FwCgiVer=0x0001";

    /**
     * Boundary bytes taken from the response headers on connect; getDataPacket matches the first
     * three of them.
     */
    byte endMarker[];
    WebCamUtils.CreateSocketResponse _s;
    InputStream _is;

    public CameraFlexWatchNvr(CameraProviderInterface cameraProviderInterface, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);

        setCodec(0, 0);
    }

    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);

        // For SmartNVR, Ch.# is "module,channel" as the provider comment says: "1,2" gives module 1
        // and channel 2, while "3" alone gives channel 1 and module 2. strCamInstance must be
        // non-null here.
        if (CAMERA_FLEXWATCH_SMARTNVR.equals(getProvider().getCameraMakeModel())) {
            // camInstance of form 1,2
            m_iCamInstance = 1;

            // Unlike the single-value form, the module number before the comma is used as given,
            // not reduced by one; an unparseable part falls back to module 0 or channel 1.
            if (strCamInstance.contains(",")) {
                int iIndex = strCamInstance.indexOf(",");
                m_iModInstance = StringUtils.toint(strCamInstance.substring(0, iIndex), 0);
                m_iCamInstance = StringUtils.toint(strCamInstance.substring(iIndex + 1), 1);
            } else
                m_iModInstance = StringUtils.toint(strCamInstance, 1) - 1;
        } else
            super.setCamInstance(strCamInstance);
    }

    /**
     * Returns the payload length stored at the start of audioOrVideoBuffer, or a negative code for
     * the failing step: -1 marker search, -2 part not image/jpeg, -3 bad 6-byte prefix, -4/-5 bad
     * or short header, -6 negative payload size, -9 payload larger than the buffer, -10 short
     * payload. It also sets p_bIsAudio.
     */
    int getDataPacket(InputStream is, byte[] audioOrVideoBuffer, byte endMarker[], Ptr<Boolean> p_bIsAudio) throws IOException {
        if (!ResourceUtils.skipUntilMarker(is, 256, endMarker[0], endMarker[1], endMarker[2]))
            return -1;

        String strHeaders = WebCamUtils.readResponseHeaders(is);
        if (StringUtils.contains(strHeaders, "image/jpeg") == false)
            return -2;

        final byte[] _readBuffer = ResourceUtils.getReadBuf();

        // The six-byte prefix has byte 0 marking audio when it is 0x92, bytes 2-3 fixed at 0xFF
        // 0xFE, and bytes 4-5 a big-endian length from which 2 is subtracted to get the header
        // size; for example, 0x0032 (50) gives a 48-byte header.
        int iBytesRead = ResourceUtils.readIntoBuffer(is, _readBuffer, 0, 6);
        if (iBytesRead < 6 || _readBuffer[2] != (byte) 0xff || _readBuffer[3] != (byte) 0xfe)
            return -3;

        p_bIsAudio.set((_readBuffer[0] == (byte) 0x92));

        int iDataSize = (ByteUtils.convert2BytesBigEndianToInt(_readBuffer, 4) - 2);

        if (iDataSize < 0)
            return -4;

        iBytesRead = ResourceUtils.readIntoBuffer(is, _readBuffer, 0, iDataSize);
        if (iBytesRead < iDataSize)
            return -5;

        // Header bytes 42-45 hold a total size, and subtracting the header and the 6-byte prefix
        // leaves the payload size; a total of 10054 with a 48-byte header leaves 10000.
        iBytesRead = ByteUtils.convert4BytesBigEndianToInt(_readBuffer, 42);
        iDataSize = iBytesRead - (iDataSize + 6);

        if (iDataSize < 0)
            return -6;

        if (iDataSize <= audioOrVideoBuffer.length) {
            iBytesRead = ResourceUtils.readIntoBuffer(is, audioOrVideoBuffer, 0, iDataSize);
            if (iBytesRead < iDataSize)
                return -10;
        } else
            return -9;

        return iBytesRead;
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        if (_s == null) {
            String url = null;

            if (CAMERA_FLEXWATCH_SMARTNVR.equals(getProvider().getCameraMakeModel()) == true) {
                url = m_strUrlRoot + String.format(URL_PATH_VIDEO_SMARTNVR, m_iModInstance, m_iCamInstance);
            }
            else {
                url = m_strUrlRoot + String.format(URL_PATH_VIDEO_H264, m_iModInstance, m_iCamInstance);
            }

            try {
                _s = WebCamUtils.createSocketResponse(url, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);

                _is = _s.getInputStream();

                endMarker = CameraUtils.getEndMarkerFromHeaders(_s.getResponseHeadersMap(), END_MARKER);
            } catch (Exception ex) {
                // If createSocketResponse throws, _s stays null, this call returns null and the
                // next call tries to connect again.
                Log.d(TAG, "create mjpeg connection failed", ex);
            }
        }

        Bitmap bmp = null;

        if (_s != null) {
            try {
                // The 307200-byte buffer caps the payload size; a larger packet returns -9, which
                // ends the loop and drops the connection.
                ByteBuffer audioOrVideoByteBuffer = getVideoByteBuffer(307200);

                byte[] audioOrVideoBuffer = audioOrVideoByteBuffer.array();

                int iCount = 0;

                int iFailCount = 0;

                Ptr<Boolean> p_bIsAudio = new Ptr<>();

                // Up to 10 non-audio packets are tried per call; each audio packet resets the
                // counter, so a run of audio does not use up the attempts.
                for (; iFailCount < 10; iFailCount++) {
                    iCount = getDataPacket(_is, audioOrVideoBuffer, endMarker, p_bIsAudio);

                    // Any packet error ends the loop with bmp null, so the connection is closed below.
                    if (iCount < 0) {
                        break;
                    }

                    if (p_bIsAudio.get()) {

                        if (_audio != null) {
                            // _audio is checked again under _audioLock because the unlocked check
                            // may be stale by the time the lock is held.
                            synchronized (_audioLock) {
                                if (_audio != null) {
                                    if (_audio instanceof AudioPushBlocks)
                                        ((AudioPushBlocks) _audio).addPlaybackBlock(audioOrVideoBuffer, 0, iCount);
                                }
                            }
                        }

                        iFailCount = 0;
                        continue;
                    }

                    // skip video packets without the expected header magic
                    if (audioOrVideoBuffer[0] != 0 || audioOrVideoBuffer[1] != 0) {
                        continue;
                    }

                    // Decodes from the shared ByteBuffer at offset 0 for iCount bytes; a null
                    // result moves on to the next packet.
                    bmp = decodeVideoFrame(audioOrVideoByteBuffer, 0, iCount, iWidth, iHeight);

                    if (bmp != null)
                        break;
                }
            } catch (Exception ex) {
                // read failed; bmp stays null so the connection is closed below
            }

            // The connection is closed for background requests, when no frame was
            // decoded, or when the thread was interrupted. The next call then reconnects.
            if (!bForeground || bmp == null || Thread.currentThread().isInterrupted())
                lostFocus();
        }

        return bmp;
    }

    @Override
    public void lostFocus() {
        CloseUtils.close(_is);
        _is = null;

        WebCamUtils.close(_s);
        _s = null;
    }

    @Override
    public AudioStub createAudio() {
        // Audio is G711, with 16 * 32 = 512 passed as the second argument.
        AudioPushBlocks audio = new AudioPushBlocks(AudioPushBlocks.ENCODING.G711, 16 * 32);
        return audio;
    }

}
