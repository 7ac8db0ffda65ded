/*
 * Fetches one still frame from a DVR channel by reading a fragment of its live H.264 monitor
 * stream over HTTP, writing it to a temp .raw file, converting that to a BMP with the native
 * library and decoding the BMP into a Bitmap. setCamInstance must run before getBitmap, because it
 * derives the channel bitmask that getBitmap puts into the request URL. Network access to one host
 * is serialized through HostInfo, while the native conversion is serialized on the WebCamUtils
 * class lock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.h264.H264Utils;
import com.obmetra.h264.NativeLib;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.ScaleState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class CameraPinetronPdrXmDvr extends CameraInterface.Stub {
    static final String TAG = CameraPinetronPdrXmDvr.class.getSimpleName();
    // SupportedModelBegin
    public static final String CAMERA_PINETRON_PDR_XM_DVR = "Pinetron PDR-XM DVR";
    public static final String CAMERA_DIGIMERGE_DH200 = "Digimerge DH200 DVR";
    public static final String CAMERA_NUVICO_EVL400N = "Nuvico EVL-400N";
    public static final String CAMERA_TELVIEW_SWB1612 = "TelView SWB1612";
    // SupportedModelEnd
	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
		// Maps makes and models that have no constant of their own onto one of the supported model
		// strings, so they use this same driver.
		return new CameraProviderInterface.CompatibleMakeModel[] {
			new CameraProviderInterface.CompatibleMakeModel("Nuvico", "Nuvico EVL-800", CAMERA_NUVICO_EVL400N),
			new CameraProviderInterface.CompatibleMakeModel("True-H", "True-H SSA-0812H", CAMERA_PINETRON_PDR_XM_DVR),
		};
	}
    static final int CAPABILITIES = 17;
    /**
     * The channel placeholder receives m_strChannelHex, a one-bit mask in hex rather than a
     * channel number; if setCamInstance has not run it is null and String.format writes the text
     * null.
     */
    static final String URL_PATH_H264 = "/monitor.cgi?Channel=%1$s&Audio=0000&Live=1";
    static final int DEFAULT_PORT = 7000;

    String m_strChannelHex;
    
    public CameraPinetronPdrXmDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public void setCamInstance(String instance) {
        super.setCamInstance(instance);
        // Instance n becomes the hex of bit n-1: instance 1 gives "1", 3 gives 1<<2 = 4 → "4", 5
        // gives 16 → "10". Java masks the shift count, so instance 0 gives 1<<-1 = 0x80000000 →
        // "80000000".
        m_strChannelHex = Integer.toHexString(1 << (StringUtils.toint(getCamInstance()) - 1));
    }
    
    @Override
    public boolean needsPossibleDeinterlace() {
        return true;
    }

    @Override
    public Bitmap getBitmap(int desiredWidth, int desiredHeight, boolean bForeground) {
        Bitmap ret = null;
        WebCamUtils.CreateSocketResponse response = null;
        InputStream instream = null;
        FileOutputStream outstream = null;
        String cachebmppath = null;
        try {
            HostInfo hostinfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
            Thread thread = hostinfo.startSynchronizedAccess();
            // A null thread means access to this host was not granted, so no request is made and
            // endSynchronizedAccessViaUrlRoot is not called.
            if (thread == null) return null;
            String rawPath;
            try {
                synchronized(hostinfo) {
                    URL url = new URL(m_strUrlRoot);
                    String server = url.getHost();
                    int port = url.getPort();
                    // getPort returns -1 when the URL names no port, so 7000 is used; the request
                    // URL keeps only the host and port of m_strUrlRoot and drops any path.
                    if (port < 0) port = DEFAULT_PORT;
                    String u = "http://"+server+":"+port+String.format(URL_PATH_H264, m_strChannelHex);
                    response = WebCamUtils.createSocketResponse(u, getUsername(), getPassword(), null, WebCamUtils.READ_TIMEOUT, null, true);
                    instream = response.getInputStream();
                    // The borrowed name is the base for both the .raw and .bmp files and is handed
                    // back in the outer finally on every exit after it is set, including the early
                    // returns.
                    cachebmppath = H264Utils.borrowTempCacheBitmapFilename();
                    rawPath = cachebmppath + ".raw";
                    outstream = new FileOutputStream(rawPath);
                    if (!H264Utils.readAndWriteH264StillFragment(instream, outstream)) {
                        return null;
                    }
                    // Closing inside the lock ends the connection before the host is released to
                    // other callers; nulling the locals keeps the outer finally from closing them
                    // again.
                    CloseUtils.close(outstream); outstream = null;
                    CloseUtils.close(instream); instream = null;
                    WebCamUtils.close(response); response = null;
                }
            } finally {
                hostinfo.endSynchronizedAccessViaUrlRoot();
            }
            String bmppath = cachebmppath + ".bmp";
            File bmpfile = new File(bmppath);
            // Removes any BMP left from an earlier use of the same temp name, so the exists()
            // check below only passes for a file written by this conversion.
            bmpfile.delete();
            ScaleState scalestate = getScaleState();
            int d = scalestate.getScaleDown(bForeground);
            BitmapFactory.Options scaledownopt = WebCamUtils.getScaleDownOptions(d);
            synchronized(WebCamUtils.class) {
                // Both a zero return code and the file's presence are required before decoding;
                // otherwise ret stays null.
                if (NativeLib.getNativeLib().extractRawH264StillToBmp(rawPath, bmppath, 0) == 0 && bmpfile.exists()) {
                    ret = BitmapFactory.decodeFile(bmppath, scaledownopt);
                }
            }
            return ret;
        } catch(OutOfMemoryError e) {
            LastBitmapCache.clearCache();
            System.gc();
            Log.e(TAG, "OutOfMemoryError", e);
        } catch(Exception e) {
            Log.d(TAG, "failed to get pinetron dvr image", e);
        } finally {
            CloseUtils.close(instream);
            CloseUtils.close(outstream);
            WebCamUtils.close(response);
            if (cachebmppath != null) {
                H264Utils.returnTempCacheBitmapFilename(cachebmppath);
            }
        }
        return null;
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) { super(make, model, CAPABILITIES); }
        public PROTOCOL getProtocol() { return PROTOCOL.CUSTOM_PORT; }
        public String getComment() {
            return "The default Port is "+DEFAULT_PORT;
            
        }
        public int getDefaultPort() { return DEFAULT_PORT; }
        public String getPortLabel() { return "Web Port"; }
    }
    
    int MAX_BYTES_BEFORE_NAL_START = 10000;
}
