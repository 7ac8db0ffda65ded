/*
 * Reads live video from Secom LR/AR/VS401 recorders over the cgistream protocol. getSessionId
 * posts an XML live request and extracts a CID, and that CID opens a long-lived socket stream held
 * in _s. getBitmap reads framed packets through getPacket. It passes H.264 and MPEG-4 payloads to
 * the CameraStubMpeg4 decoder and decodes JPEG payloads directly, trying up to 20 packets per
 * call. The socket survives only between successful foreground calls, and disconnect and lostFocus
 * close it.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraSecomDvczA0xXml extends CameraStubMpeg4 {
    public static final String CAMERA_SECOM_LR_AR_VS401_XML = "Secom LR/AR/VS401";
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }
    }
    static final int CAPABILITIES=17;

    public CameraSecomDvczA0xXml(CameraProviderInterface cameraProvider, String strIpAddress, String strLoginName, String strPassword) {
        super(cameraProvider, strIpAddress, strLoginName, strPassword);
    }

    WebCamUtils.CreateSocketResponse _s;

    // 48-byte header with the payload length at offset 4, then the payload, then 4 trailing bytes
    int getPacket(InputStream is, byte[] buf) throws IOException {
        int nRead;
        byte[] netBuf=ResourceUtils.getReadBuf();
        nRead=ResourceUtils.readIntoBuffer(is, netBuf, 0, 48);
        // A short header read, such as at the end of the stream, returns -1, and getBitmap stops
        // on any negative result.
        if (nRead<48) return -1;
        int nextraRead=ByteUtils.convert4BytesLittleEndianToInt(netBuf, 4);
        // A declared payload larger than buf returns -9 without reading it, which also ends the
        // packet loop in getBitmap.
        if (nextraRead>buf.length) return -9;
        nRead=ResourceUtils.readIntoBuffer(is, buf, 0, nextraRead);
        ResourceUtils.skipBytes(is, 4);
        // The count returned is what readIntoBuffer delivered, and the 4 trailing bytes are
        // skipped without being checked.
        return nRead;
    }

    String getSessionId() {
        String strRet=null;
        String strUrl=m_strUrlRoot+"/cgi-bin/cgistream";
        // MAIN_STREAM is 1 shifted left by instance minus 1, written as 8 hex digits. For example,
        // instance 1 gives 00000001 and instance 3 gives 00000004.
        String strData=String.format(
                "function=2&xml="+
                        "<CMD>01010002" +
                        "<TYPE>LIVE</TYPE>"+
                        "<MAIN_STREAM>%08X</MAIN_STREAM>"+
                        "<SUB1_STREAM>0</SUB1_STREAM>" +
                        "<AUDIO_STREAM>0</AUDIO_STREAM>" +
                        "</CMD>", 1<<(StringUtils.toint(m_strCamInstance, 1)-1));
        String strRes=WebCamUtils.postWebCamTextManual(strUrl, getUsername(), getPassword(), 15000, strData);
        // The session id is the text after <CID> up to the next '<'. If it is missing or empty the
        // method returns null, and getBitmap then returns null without connecting.
        strRet=StringUtils.getValueBetween(strRes, "<CID>", "<");
        if (StringUtils.isEmpty(strRet)) strRet=null;
        return strRet;
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        Bitmap bitmap=null;
        try {
            InputStream is=null;
            boolean bIFrameCheck;
            ByteBuffer jpegBuffer=null;
            byte[] buf = null;
            // The key-frame filter applies only to a freshly opened stream; on a reused stream
            // every packet is decoded as it arrives.
            bIFrameCheck=_s==null;
            if (_s==null) {
                String strSessionId=getSessionId();
                if (strSessionId==null) return null;
                String strUrl=m_strUrlRoot+String.format("/cgi-bin/cgistream?function=1&cookie=%1$s", strSessionId);
                _s = WebCamUtils.createSocketResponse(strUrl, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, (String) null, true);
            }
            if (_s==null) return null;
            is=_s.getInputStream();

            // The returned buffer backs both the decoder call and the raw byte checks below,
            // because buf is its backing array.
            jpegBuffer = getVideoByteBuffer(1024*100);
            buf = jpegBuffer.array();

            int nRead;
            int nFrame=0;
            Bitmap frameBitmap=null;
            // At most 20 packets are read that do not yield a frame. Each skipped or undecodable
            // packet increments nFrame, so 20 such packets in a row end the call with null.
            while (nFrame<20 && !WebCamUtils.isThreadCancelled()) {
                nRead = getPacket(is, buf);
                if (nRead < 0) {
                    frameBitmap = null;
                    break;
                }
                do {
                    if (buf[0] == 0x00 && buf[1] == 0x00 && buf[2] == 0x00 && buf[3] == 0x01) {
                        // H.264 start code
                        if (bIFrameCheck && buf[4] == 0x41) break;
                        // Only the H.264 path initializes the codec lazily; the MPEG-4 path
                        // decodes without calling setCodec.
                        if (!isCodecInited()) setCodec(0, 0);
                        frameBitmap = decodeVideoFrame(jpegBuffer, 0, nRead, width, height);
                    } else if (buf[0] == 0x00 && buf[1] == 0x00 && buf[2] == 0x01) {
                        // MPEG-4 start code
                        if (bIFrameCheck && buf[3] == (byte) 0xb6) break;
                        frameBitmap = decodeVideoFrame(jpegBuffer, 0, nRead, width, height);
                    } else if (buf[0] == (byte) 0xff && buf[1] == (byte) 0xd8 && buf[2] == (byte) 0xff) {
                        // JPEG
                        frameBitmap = WebCamUtils.decodeBitmapFromBuf(buf, getScaleState().getScaleDown(bForeground));
                    }
                    if (frameBitmap != null) {
                        bitmap = frameBitmap;
                        break;
                    }
                } while (false);
                // A decoded frame ends the outer loop as well, and a packet with no recognized
                // start bytes simply counts as one more attempt.
                if (frameBitmap != null) break;
                nFrame++;
            }
        } catch (OutOfMemoryError e) {
            // On running out of memory, the bitmap cache is cleared and garbage collection is
            // requested, and the call returns null; the finally block then disconnects.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
            Log.d(TAG, "failed to get frame", e);
        } finally {
            // The connection stays open only for a foreground call that got a frame. Otherwise the
            // next call starts a new session.
            if (bitmap==null || !bForeground) disconnect();
        }

        return bitmap;
    }

    /**
     *
     * Disconnect
     */
    void disconnect() {
        // Setting _s to null makes the next getBitmap post a new session request and apply the
        // key-frame check again.
        WebCamUtils.close(_s); _s=null;
    }

    public void lostFocus() {
        // The socket is closed first, and then CameraStubMpeg4 runs its own lostFocus handling.
        disconnect();

        super.lostFocus();
    }

}
