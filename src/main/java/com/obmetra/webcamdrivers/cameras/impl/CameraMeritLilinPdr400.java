/*
 * Reads single frames from a Merit Lilin PDR-400 recorder whose channels share one host. Calls for
 * the same URL root are serialised through a shared HostInfo, which also records the last channel
 * selected on that host. A call_camera command is sent only when this instance's channel differs
 * from that record. Each frame then comes from a fresh socket carrying a hand-built request and is
 * read up to a binary end marker. After a channel switch two frames are read and the later one is
 * kept.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.ResourceUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class CameraMeritLilinPdr400 extends CameraInterface.Stub {

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel, CAPABILITIES);
        }        
    }

    public static final String CAMERA_MERIT_LILIN_PDR400 = "Merit Lilin PDR-400";
    
    static final String TAG = "CameraMeritLilinPdr400";

    static final String URL_PATH_IMAGE = "/cgi-bin/Stream?Video";

    static final int CAPABILITIES = 17;

    public CameraMeritLilinPdr400(CameraProviderInterface cameraProviderInterface, String strUrlRoot,
            String strUsername, String strPassword) {
        super(cameraProviderInterface, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        // HostInfo is looked up by URL root and class, so every instance pointed at the same
        // recorder shares one object.
        HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, getClass());
        Thread owner = hostInfo.startSynchronizedAccess();
        // Returning before the try means endSynchronizedAccessViaUrlRoot runs only after
        // startSynchronizedAccess has returned a thread.
        if (owner == null)
            return null;
            
        try {
            // Holding the hostInfo lock also guards _strLastChannel, which every instance on this
            // host reads and writes.
            synchronized (hostInfo) {
                Bitmap bitmap = null;
                boolean channelSelected = false;
                String strLastChannel = hostInfo._strLastChannel;
                if (!getCamInstance().equals(strLastChannel)) {
                    String strUrl = m_strUrlRoot + "/cgi" + "/dvr?cmd="
                            + "call_camera_" + getCamInstance();
                    // Cleared before the command, so if loading throws, the next call sends the
                    // switch again instead of trusting an old channel.
                    hostInfo._strLastChannel = null;
                    WebCamUtils.loadWebCamTextManual(strUrl,
                            getUsername(), getPassword(), 15000);
                    channelSelected = true;
                    hostInfo._strLastChannel = getCamInstance();
                    // After an interrupt the call returns null, but the new channel stays
                    // recorded.
                    if (Thread.currentThread().isInterrupted())
                        return null;
                }
                // when the channel was just switched, a second frame is read
                int num = 1;
                // Example: switching from channel 1 to 2 sets num to 2, and the second frame
                // overwrites the first unless the first read gives null or an interrupt breaks the
                // loop.
                if (channelSelected)
                    num++;
                for (int i = 0; i < num; i++) {
                    Socket s = null;
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        // Each pass opens its own connection, and the finally block below closes
                        // it.
                        s = WebCamUtils.createSocketAndConnect(m_strUrlRoot, -1, 
                                WebCamUtils.CONN_TIMEOUT, WebCamUtils.READ_TIMEOUT);
                        is = s.getInputStream();
                        // Wrapping gives the reader a stream that supports mark, buffered to
                        // ResourceUtils.READBUF_SIZE.
                        if (!is.markSupported())
                            is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);
                        os = s.getOutputStream();
                        // Username and password each go through EncodingUtils.decodeVar before
                        // being joined with a colon and Base64-encoded into the request text.
                        String credentials = EncodingUtils
                                .decodeVar(getUsername())
                                + ":"
                                + EncodingUtils.decodeVar(getPassword());
                        String helper = "GET /cgi-bin/Stream?Video Authorization: Basic "
                                + EncodingUtils.base64Encode(credentials
                                        .getBytes())
                                + "?webcamPWD=UserCookie00000\r\n\r\n";
                        // The request is written as raw bytes in the platform default charset,
                        // with no other headers.
                        byte[] getAsBytes = helper.getBytes();
                        os.write(getAsBytes);
                        // The reply is read up to END_MARKER_BINARY at the current scale-down.
                        bitmap = WebCamUtils.readBitmapFromInputStream(is,
                                true, getScaleState().getScaleDown(bForeground),
                                END_MARKER_BINARY, null, -1);
                        if ((bitmap == null)
                                || Thread.currentThread().isInterrupted())
                            break;
                    } catch (Exception ex) {
                        // An exception leaves bitmap as it was, so if the second read after a
                        // switch fails, the first frame is still returned.
                        Log.d(TAG, "create input stream failed", ex);
                    } finally {
                        CloseUtils.close(is);
                        CloseUtils.close(os);
                        CloseUtils.close(s);
                    }
                }
                return bitmap;                
            }
        }
        finally {
            hostInfo.endSynchronizedAccessViaUrlRoot();
        }
    }
}
