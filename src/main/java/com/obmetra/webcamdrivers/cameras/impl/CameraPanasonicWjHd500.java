/*
 * Fetches snapshots from a Panasonic WJ-HD500 recorder through a session UID and a channel
 * selection that the recorder remembers between requests. Per URL root and class, a HostInfo holds
 * the UID and the last selected channel. getBitmap serializes access with startSynchronizedAccess
 * plus a lock on that HostInfo and always ends access in finally. Each call gets a UID if none is
 * cached, sends CHSEL only when the channel changed, then fetches the image. A failed image clears
 * both values, so the next call logs in again and reselects its channel.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;
import com.obmetra.webcamdrivers.cameras.ScaleState;

/**
 * Panasonic WJ-HD500<br/>
 * Uses a per-host session id and selects the channel before fetching each snapshot.
 */
public class CameraPanasonicWjHd500 extends CameraInterface.Stub {
        public static final String CAMERA_WJ_HD500 = "Panasonic WJ-HD500";

        static final String URL_PATH_IMAGE="/cgi-bin/camera?UID=%1$s";

        static final int CAPABILITIES = 17;

        public CameraPanasonicWjHd500(CameraProviderInterface provider, String strUrlRoot, String username, String password) {
            super(provider, strUrlRoot, username, password);
            ScaleState ss = getScaleState();
            ss.setInitialScaleDown(1,1);
        }

        @Override
        public Bitmap getBitmap(int width, int height, boolean bForeground) {
            // Shared by every instance of this class on the same URL root, so instances for
            // different channels of one recorder share one selection state.
            HostInfo hostInfo = HostInfo.getHostInfo(m_strUrlRoot, this.getClass());
            // This return comes before the try, so endSynchronizedAccessViaUrlRoot runs only when
            // access was granted.
            if (hostInfo.startSynchronizedAccess()==null)
                return null;
            try {
                Bitmap ret = null;
                // Holding the lock from CHSEL through the image fetch stops another instance from
                // switching the channel in between.
                synchronized (hostInfo) {
                    if (hostInfo._strSessionKey==null) {
                        String url = m_strUrlRoot + "/cgi-bin/getuid?PAGE=1332724907026&FILE=hdrindex.html";
                        String result = WebCamUtils.loadWebCamTextManual(url, this.getUsername(), this.getPassword(),15000);
                        if (result!=null) {
                            // The UID is the text between "UID=" and the next "&".
                            hostInfo._strSessionKey = StringUtils.getValueBetween(result, "UID=", "&");
                        }
                    }
                    // Returning from inside the try still runs the finally block, so access is
                    // released.
                    if (hostInfo._strSessionKey==null)
                        return null;
                    String camInstance = this.getCamInstance();
                    // The channel is switched only when it differs from the last one selected on
                    // this host. If the switch request gets no reply, no snapshot is fetched and the
                    // channel is not recorded as selected.
                    if (!StringUtils.equals(hostInfo._strLastChannel,camInstance)) {
                        // The cached UID fills %1$s and the channel fills %2$s in the CHSEL
                        // request.
                        String url = m_strUrlRoot + String.format("/cgi-bin/camctrl?UID=%1$s&CHSEL=%2$s", hostInfo._strSessionKey, camInstance);
                        String selResult = WebCamUtils.loadWebCamTextManual(url, this.getUsername(), this.getPassword(),15000);
                        if (selResult==null)
                            return null;
                        hostInfo._strLastChannel=camInstance;
                    }
                    String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, hostInfo._strSessionKey);
                    int nScale = this.getScaleState().getScaleDown(bForeground);
                    // The snapshot URL carries only the UID, so the channel comes from the
                    // recorder's current selection.
                    ret = WebCamUtils.loadWebCamBitmapManual(url, this.getUsername(), this.getPassword(),nScale);
                    if (ret==null) {
                        // Clearing both values forces a new UID and a fresh CHSEL on the next
                        // call.
                        hostInfo._strSessionKey=null;
                        hostInfo._strLastChannel=null;
                    }
                }
                return ret;
            }
            finally {
            	hostInfo.endSynchronizedAccessViaUrlRoot();
            }
        }

        @Override
        public boolean needsPossibleDeinterlace() {
            return true;
        }

        public static class CameraProvider extends CameraProviderInterface.ClassStub {
                
                public CameraProvider(String make, String makeModel) {
                super(make,makeModel,CAPABILITIES);
                }
                
        }
}
