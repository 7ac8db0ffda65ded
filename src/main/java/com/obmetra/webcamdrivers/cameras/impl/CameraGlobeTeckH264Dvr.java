/*
 * Fetches one still frame from an H.264 DVR over a custom TCP protocol and returns it as a Bitmap.
 * getBitmap connects to a data port worked out from the URL port and the "Data" override. It sends
 * a fixed request that carries a numeric password and a channel bit mask, checks the four-byte
 * reply, and copies one H.264 still fragment into a borrowed temp ".raw" file. All network work
 * runs inside the per-host synchronized access, so calls to one host are serialized. Native
 * conversion to ".bmp" and decoding happen after that access is released.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraGlobeTeckH264Dvr extends CameraInterface.Stub {
    final  static String TAG = CameraGlobeTeckH264Dvr.class.getSimpleName();

    public final static String CAMERA_GLOBETECK_DVR4CH_INET = "GlobeTeck DVR4CH-iNet";
    public final static String CAMERA_ACTIVE_VISION_SX360 = "Active Vision SX-360";
    public final static String CAMERA_GRANDSEC_8200 = "GrandSec 8200 H.264 DVR";

    final static int DEFAULT_PORT = 3357;

    final static int CAPABILITIES = 17;

    /**
     * Request template: getBitmap copies it into a work buffer and patches only the password and
     * channel bytes, so every other byte is sent as written here.
     */
    final static byte []START_BLOCK = new byte []
            {
                    3,(byte)(0xce),(byte)(0xfa),(byte)(0xdb),0,0,5,0x7d, // bytes 4-7 receive the password
                    0,0,0,1, // bytes 10-11 receive the channel mask
                    0,0,0,4,
                    0,0,0,0,
                    0,0,0,0,
                    0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
                    0,0,0,0,0,0,0,0,0,0,0,0,
                    (byte)(0xe9),(byte)(0xc5),(byte)(0xa6),0x2c
            };

    /**
     * 0-based channel index set by setCamInstance; getBitmap turns it into one bit of the two-byte
     * channel mask.
     */
    int m_iCamInstance;

    public CameraGlobeTeckH264Dvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1,1);
    }

    @Override
    public void setCamInstance(String camInstance) {
        super.setCamInstance(camInstance);
        // The camera instance is 1-based and stored 0-based. "1", or a value that cannot be parsed, gives
        // instance 0.
        m_iCamInstance = StringUtils.toint(camInstance,1)-1;
    }

    /**
     * Returns null on any failure: no host access, a short or non-stream reply, a failed fragment
     * copy or conversion, an exception, or out of memory. The outer finally closes the socket,
     * stream and file and hands back the temp name on every exit path.
     */
    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {

        Socket sControl = null;
        OutputStream osSend = null;

        String strTmpBitmapFilename = null;
        FileOutputStream fosOut = null;

        Bitmap bitmap = null;

        try {
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            Thread threadAccess = hostInfo.startSynchronizedAccess();
            // Returning here skips the inner finally, so endSynchronizedAccessViaUrlRoot runs only
            // after a successful start.
            if (threadAccess == null)
                return null;

            String strBmpRawStillFile;
            try {
                synchronized (hostInfo) {

                    Ptr<String> hostOut = new Ptr<String>();
                    Ptr<Integer> portOut = new Ptr<Integer>();
                    Ptr<Boolean> useSslOut = new Ptr<Boolean>();

                    WebCamUtils.getHostAndPortFromUrl(m_strUrlRoot, getProvider().getDefaultPort(), hostOut, portOut, useSslOut);

                    // the data port defaults to the control port minus 1
                    int iControlPort = portOut.get()-1;
                    // With no port in the URL the provider default 3357 gives 3356. A "Data"
                    // override such as "4000" replaces it, and an override that cannot be parsed
                    // keeps 3356.
                    String strControlPort = getPortOverrides().get("Data");
                    iControlPort = StringUtils.toint(strControlPort, iControlPort);
                    iControlPort = WebCamUtils.getRealPort(iControlPort, useSslOut);

                    sControl = WebCamUtils.createSocketAndConnect(
                            hostOut.get(),
                            iControlPort,
                            useSslOut.get(),
                            WebCamUtils.CONN_TIMEOUT,
                            WebCamUtils.READ_TIMEOUT);

                    InputStream is = sControl.getInputStream();
                    osSend = sControl.getOutputStream();

                    // The password is sent as a 32-bit big-endian number, so "1234" (0x4D2) fills
                    // bytes 4-7 with 0, 0, 0x04, 0xD2; only the low 32 bits of the long reach the
                    // request.
                    long lPassword =  StringUtils.tolong(getPassword());

                    // build the request message
                    byte [] btsCmd = ResourceUtils.getReadBuf();

                    System.arraycopy(START_BLOCK, 0, btsCmd, 0, START_BLOCK.length);

                    btsCmd[2*2] = (byte)(lPassword>>24);
                    btsCmd[2*2+1] = (byte)(lPassword>>16);
                    btsCmd[2*2+2] = (byte)(lPassword>>8);
                    btsCmd[2*2+3] = (byte)(lPassword>>0);

                    // channel bit mask: channels 9-16 in byte 10, channels 1-8 in byte 11
                    btsCmd[10] = m_iCamInstance>=8?(byte)(1<<(m_iCamInstance-8)):0;
                    // Tag "3" gives instance 2, so byte 11 is 0x04 and byte 10 is 0; tag "10"
                    // gives instance 9, so byte 10 is 0x02 and byte 11 is 0.
                    btsCmd[11] = m_iCamInstance<8?(byte)(1<<(m_iCamInstance)):0;

                    // Only the template length is written, so any bytes past it in the work buffer
                    // are not sent.
                    osSend.write(btsCmd, 0, START_BLOCK.length);

                    // The reply is read into the same buffer, overwriting the request; fewer than
                    // four bytes means the reply was cut short.
                    if (ResourceUtils.readIntoBuffer(is, btsCmd, 0, 4) < 4)
                        return null;

                    if (btsCmd[2] != 1/* 1=stream */)
                        return null;

                    // Once this name is non-null, the outer finally returns it, including after
                    // the early returns below.
                    strTmpBitmapFilename = H264Utils.borrowTempCacheBitmapFilename();

                    strBmpRawStillFile = strTmpBitmapFilename+".raw";

                    fosOut = new FileOutputStream(strBmpRawStillFile);

                    // copy the still fragment out to the temp raw file
                    if (!H264Utils.readAndWriteH264StillFragment(is, fosOut))
                        return null;

                    // The raw file is closed and nulled before conversion so the native code reads
                    // a complete file and the finally does not close it twice; the socket is
                    // released while the host lock is still held.
                    CloseUtils.close(fosOut);
                    fosOut = null;

                    CloseUtils.close(sControl);
                    sControl = null;
                }
            } finally {
                hostInfo.endSynchronizedAccessViaUrlRoot();
            }

            // convert the raw file to a bmp file
            String strBmpFile = strTmpBitmapFilename+".bmp";
            File fileBmp = new File(strBmpFile);
            // Deleting any old .bmp first makes the exists() check below reflect only this
            // conversion.
            fileBmp.delete();

            BitmapFactory.Options opts = WebCamUtils.getScaleDownOptions(getScaleState().getScaleDown(bForeground));

            // Extraction and decoding are serialized across every caller that locks
            // WebCamUtils.class, not just this host.
            synchronized (WebCamUtils.class) {
                int iExtractErr = NativeLib.getNativeLib().extractRawH264StillToBmp(strBmpRawStillFile, strBmpFile, 0);
                if (iExtractErr == 0 && fileBmp.exists()) {
                    bitmap = BitmapFactory.decodeFile(strBmpFile, opts);
                }
            }
        } catch (OutOfMemoryError e) {
            // On out-of-memory the shared bitmap cache is dropped and a collection is requested,
            // and the method returns null.
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        } catch (Exception e) {
            Log.d(TAG, "failed to get h264 dvr image", e);
        } finally {
            CloseUtils.close(sControl);
            CloseUtils.close(osSend);
            CloseUtils.close(fosOut);

            if (strTmpBitmapFilename != null)
                H264Utils.returnTempCacheBitmapFilename(strTmpBitmapFilename);
        }

        return bitmap;

    }

    @Override
    public boolean canConnect(NetworkUtils.TcpPortProbeInfo ppi) {
        // Probes the fixed DEFAULT_PORT, not a port from the URL or the overrides.
        return canConnectPort(ppi, DEFAULT_PORT, false, false, true);
    }

    /**
     * Describes the driver as custom-port with one override named "Data", which getBitmap looks up
     * by that exact name.
     */
    public static class CameraProvider extends CameraProviderInterface.ClassStub {

        public CameraProvider(String make, String model) {
            super(make, model, CAPABILITIES);
        }

        @Override
        public CameraProviderInterface.PROTOCOL getProtocol() {
            return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;
        }

        @Override
        public int getPortOverrideCount() {
            return 1;
        }

        @Override
        public String getPortOverrideName(int i) {
            // Every index maps to this one name, which must match the key getBitmap reads.
            return "Data";
        }

        @Override
        public String getComment() {
            return "Default CtrlPort is "+DEFAULT_PORT;
        }

        @Override
        public int getDefaultPort() {
            return DEFAULT_PORT;
        }

        @Override
        public String getPortLabel() {
            return "Ctrl Port";
        }

    }
}
