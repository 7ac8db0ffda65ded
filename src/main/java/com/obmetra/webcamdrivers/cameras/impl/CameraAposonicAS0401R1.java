/*
 * Reads frames from a DVR's GetStream.cgi stream, where each frame is a 28-byte header starting
 * with "HUNT" followed by a payload passed to the inherited decodeVideoFrame. setCamInstance turns
 * the 1-based instance into the 0-based index used in the URL. getBitmap opens the socket on first
 * use, keeps it in socketResponse across calls, and reads up to 20 frames until one decodes.
 * lostFocus closes the socket; the finally block in getBitmap also calls it unless a foreground
 * frame was decoded.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class CameraAposonicAS0401R1 extends CameraStubMpeg4 {
    static final String TAG = CameraAposonicAS0401R1.class.getSimpleName();
    public static final String CAMERA_ASTAK_CM818DVR4V = "Astak CM-818DVR4V";
    public static final String CAMERA_APOSONIC_AS0401R1 = "Aposonic A-S0401R1";
    static final int CAPABILITIES = 17;
    /**
     * Other makes and models served by this driver under the Astak CM-818DVR4V entry.
     */
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("Life Electronics","Life Electronics 75.KR2014",CAMERA_ASTAK_CM818DVR4V),
                new CameraProviderInterface.CompatibleMakeModel("Hunt Electronics","Hunt HDR04-DE/VGA",CAMERA_ASTAK_CM818DVR4V),
        };
    }

    static final String URL_PATH_IMAGE  = "/GetStream.cgi?Video=%1$d";
    /**
     * 0-based channel put into the Video= query; it stays 0 until setCamInstance is called.
     */
    int _iCamInstance;
    WebCamUtils.CreateSocketResponse socketResponse = null;

    public CameraAposonicAS0401R1(CameraProviderInterface cp,
                                   String strUrl, String strUsername, String strPassword) {
        super(cp,strUrl,strUsername,strPassword);
    }

    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        // Example: instance "2" becomes index 1, so the stream URL ends in Video=1.
        _iCamInstance = StringUtils.toint(strCamInstance,1) - 1;
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        Bitmap b = null;
        try {
            if (socketResponse == null) {
                socketResponse = WebCamUtils.createSocketResponse(m_strUrlRoot + String.format(URL_PATH_IMAGE, _iCamInstance ), getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT,null,true);
                socketResponse.getInputStream();
            }
            if (socketResponse == null) return null;
            InputStream is = socketResponse.getInputStream();

            // A 102400-byte buffer; a frame whose declared size exceeds bbOut's capacity ends the
            // call.
            int iReadBufSize = 100*1024;
            ByteBuffer bbOut = getVideoByteBuffer(iReadBufSize);
            byte []abBuf = bbOut.array();

            // The header and the payload are both read into the start of abBuf, so each payload
            // overwrites the header that described it.
            for (int i = 0; i < 20; i++) {
                if (WebCamUtils.isThreadCancelled()) return b;
                // 28 byte frame header starting with "HUNT", frame size little endian at offset 18
                int iRead = ResourceUtils.readIntoBuffer(is, abBuf, 0, 4+4+4+4+4+8);
                // A short header, missing "HUNT" bytes or an oversized frame all return null. The
                // finally block then closes the stream, so the next call starts from a fresh
                // connection rather than a misaligned one.
                if (iRead < 28)
                    return b;
                if (abBuf[0] != 'H' || abBuf[1] != 'U' || abBuf[2] != 'N' || abBuf[3] != 'T') {
                    return b;
                }

                // Example: bytes 00 50 00 00 at offsets 18 to 21 give 0x5000 = 20480 bytes of
                // payload.
                int iFrameSize = (abBuf[18] & 0xff) | (abBuf[19] & 0xff) << 8
                        | (abBuf[20] & 0xff) << 16 | (abBuf[21] & 0xff) << 24;
                if (iFrameSize > bbOut.capacity()) {
                    return b;
                }
                int iFrameSize2 = ResourceUtils.readIntoBuffer(is, abBuf, 0, iFrameSize);
                // Decodes only when the payload read returned a positive length; abBuf is bbOut's
                // array, so bbOut now holds the frame.
                if (iFrameSize2 > 0) {
                    b = decodeVideoFrame(bbOut, 0, iFrameSize2,iWidth,iHeight);
                }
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
                lostFocus();
        }
        return b;
    }

    /**
     * Closes the stream and clears socketResponse so the next getBitmap reconnects.
     */
    @Override
    public void lostFocus() {
        WebCamUtils.close(socketResponse);
        socketResponse = null;
        super.lostFocus();
    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo) {
        return canConnectPort(tcpPortProbeInfo,-1, true, false, true);
    }
    @Override
    public boolean needsPossibleDeinterlace() {
        return true;
    }
    @SuppressWarnings("unused")
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel,CAPABILITIES);
        }
    }
}
