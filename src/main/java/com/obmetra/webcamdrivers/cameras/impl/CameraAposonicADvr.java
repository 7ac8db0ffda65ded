/*
 * Pulls video frames from a DVR over a long-lived HTTP stream from net_video.cgi and decodes them
 * with the inherited decodeVideoFrame. getBitmap opens the socket on first use and builds the URL
 * from the channel and stream in the camera instance string. It then reads up to 50 packets
 * through getDataPacket, which strips each packet's header, until one decodes. The socketResponse
 * field carries the connection between calls. The finally block, disconnect and lostFocus close it
 * and set it to null, so the next call reconnects.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.Ptr;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraAposonicADvr extends CameraStubMpeg4 {
    static final String TAG = CameraAposonicADvr.class.getSimpleName();
    public static final String CAMERA_TIGERSECU_TS_2MP_302 = "Tigersecu TS-2MP-302";
    static final int CAPABILITIES = 17;

    static final String URL_PATH_VIDEO  = "/cgi-bin/net_video.cgi?hq=%1$d&iframe=%2$d&pframe=%3$d&audio=0&complete=0&beg=-1&end=-1&ivs=0";
    /**
     * Stream kept open between getBitmap calls; null means the next getBitmap opens a new
     * connection.
     */
    WebCamUtils.CreateSocketResponse socketResponse = null;
    public CameraAposonicADvr(CameraProviderInterface cp,
                                   String strUrl, String strUsername, String strPassword) {
        super(cp,strUrl,strUsername,strPassword);

    }

    /**
     * Reads one packet payload into aOut at iOutPos and returns its length. Returns -1 if no MJPEG
     * part header is found, -2 if the fixed header is cut short, or -9 if the payload would not
     * fit. The frame type is stored in outFrameType before the size check, so it is set even when
     * -9 comes back.
     */
    int getDataPacket(InputStream is,byte[] aOut, int iOutPos, Ptr<Integer> outFrameType) throws IOException {
        if (WebCamUtils.readMjpegHeader(is) == null) return -1;
        byte []abBuf1 = ResourceUtils.getReadBuf();
        // 290 byte header before the data: packet length at offset 24, frame type at offset 32
        int iRead = ResourceUtils.readIntoBuffer(is,abBuf1,0,290);
        if (iRead < 290) {
            return -2;
        }

        int iPackLen = ByteUtils.convert4BytesLittleEndianToInt(abBuf1,4+4*5);
        int iFrameType = ByteUtils.convert4BytesLittleEndianToInt(abBuf1,4+4*7);
        outFrameType.set(iFrameType);
        // Example: with iOutPos 0, a 153600-byte aOut and a packet length of 200000, this returns
        // -9 without reading the payload.
        if ((iOutPos + iPackLen) > aOut.length) {
            return -9;
        }
        int iRead2 = ResourceUtils.readIntoBuffer(is,aOut,iOutPos,iPackLen);
        return iRead2;
    }
    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        Bitmap b = null;
        try {
            // Saved before connecting so that the 0x61/0x26 skip rule below applies only to
            // packets read on a connection opened in this same call.
            boolean bNewConnection = socketResponse == null;
            if (socketResponse == null) {
                Ptr<Integer> piStream = new Ptr<Integer>();
                // Example from the provider hint: input "3,2" gives iChannel1Based 2, iHq 0 and
                // mask 1 << 2 = 4. The URL then carries hq=0&iframe=4&pframe=4.
                int iChannel1BasedDefault = CameraUtils.getChannelAndStream(m_strCamInstance,piStream,1, 2); // default to 1,2
                // channel 0 based; stream 2 uses hq=0, any other stream hq=1
                int iChannel1Based = iChannel1BasedDefault - 1;
                int iHq = piStream.get() == 2 ? 0 : 1;
                // bit mask of the channel, used for both iframe and pframe
                int littleEndian = 1 << iChannel1Based;
                String strUrl = m_strUrlRoot + String.format(URL_PATH_VIDEO,iHq,littleEndian,littleEndian);
                socketResponse =                 WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,null,true);
                // A failed or non-200 connection returns null, and the finally block then closes
                // it and clears socketResponse.
                if (socketResponse == null || socketResponse.getStatusCode() != 200) {
                    return null;
                }
            }
            if (socketResponse == null) return null;
            InputStream is = socketResponse.getInputStream();

            // Requests a 153600-byte buffer; packets longer than the returned array make
            // getDataPacket return -9, which ends the call.
            int iReadBufSize = 300*1024/2;
            ByteBuffer bbOut = getVideoByteBuffer(iReadBufSize);

            byte []out = bbOut.array();
            Ptr<Integer> frameTypePtr = new Ptr<>();
            // Tries up to 50 packets. Cancellation or any negative result from getDataPacket
            // returns the still-null bitmap, and the finally block disconnects.
            for (int i = 0; i < 50; i++) {
                if (WebCamUtils.isThreadCancelled()) return b;
                int iLen = getDataPacket(is, out, 0, frameTypePtr);
                if (iLen < 0) return b;
                // Only packets of frame type 0x800 are passed to the decoder; every other type is
                // read and dropped.
                if (frameTypePtr.get() != 0x800) {
                    continue;
                }
                // byte 46 of the packet identifies the codec and frame kind
                int iCodecHdr = out[4+42];
                // right after connecting, skip frames marked 0x61 or 0x26
                if (bNewConnection && (iCodecHdr == 0x61 || iCodecHdr == 0x26)) {
                    continue;
                }
                // The codec is chosen once, from the first packet that gets this far: 0x67 selects
                // setCodec(0,0) and 0x40 selects setCodec(4,0). Any other byte ends the call with
                // null.
                if (!isCodecInited()) {
                    if (iCodecHdr == 0x67) setCodec(0,0);
                    else if (iCodecHdr == 0x40) setCodec(4,0);
                    else {
                        // unknown codec
                        return null;
                    }
                }
                // out is the array backing bbOut, so the payload read at offset 0 is what gets
                // decoded; the loop stops at the first non-null bitmap.
                b = decodeVideoFrame(bbOut, 0, iLen, iWidth, iHeight);

                if (b != null) break;
            } // for tries
        } catch (OutOfMemoryError e) {
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
        } finally {
            // keep the stream open only when a frame was decoded for a foreground request
            if (b == null || !bForeground)
                disconnect();
        }
        return b;
    }

    /**
     * Closes the stream and clears the field, forcing getBitmap to reconnect next time.
     */
    void disconnect() {
        WebCamUtils.close(socketResponse);
        socketResponse = null;
    }
    @Override
    public void lostFocus() {
        // kill socket, let it reconnect
        disconnect();
        super.lostFocus();
    }

    /**
     * Registers this driver with capability value 17; getComment gives users the "channel,stream"
     * input format.
     */
    @SuppressWarnings("unused")
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel,CAPABILITIES);
        }
        @Override
        public String getComment() {
            return "Enter 3,2 in Ch.# field for ch.3 and stream 2.";
        }
    }
}
