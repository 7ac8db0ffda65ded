/*
 * Fetches snapshots from a Panasonic WJ-HD220 using a session UID read from a getuid page and
 * cached per URL root in a static map shared by all instances. getBitmap gets the UID from
 * getSessionId and builds the camera.cgi URL from the UID and the channel. On a null image it
 * calls logout, which removes the cached UID so that the next fetch requests a new one. Every
 * access to the map inside getSessionId and logout holds the class lock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraPanasonicWjHd220 extends CameraInterface.Stub {
    public static final String CAMERA_PANASONIC_WJ_HD220 = "Panasonic WJ-HD220";

    static final String URL_PATH_IMAGE="/view/camera.cgi?UID=%1$s&CH=%2$s";

    static final int CAPABILITIES = 17;

    /**
     * Keyed by m_strUrlRoot, so every instance pointed at the same recorder shares one UID.
     */
    static HashMap<String,String> _hashSessionId;

    public CameraPanasonicWjHd220(CameraProviderInterface provider, String strUrlRoot, String username, String password) {
        super(provider, strUrlRoot, username, password);
        if (_hashSessionId==null)
            _hashSessionId=new HashMap<String,String>();
    }

    /**
     * The class lock is held across the HTTP request, so concurrent callers for any host wait for
     * it. If the request fails or the pattern is not found past position 0, null is returned and
     * nothing is cached, so the next call tries again.
     */
    String getSessionId() {
        synchronized (CameraPanasonicWjHd220.class) {
            String strSessionId = _hashSessionId.get(m_strUrlRoot);
            if (strSessionId==null) {
                String url = m_strUrlRoot + "/view/getuid.cgi?FILE=/index.html";
                String result = WebCamUtils.loadWebCamTextManual(url, this.getUsername(), this.getPassword(),15000);
                if (result!=null) {
                    final String PAT = "?UID=";
                    int iPos = StringUtils.indexOf(result, PAT, 0, true);
                    if (iPos>0) {
                        int iPosAmp=result.indexOf('&', iPos);
                        // The UID text is taken from iPos up to the next '&'.
                        strSessionId = result.substring(iPos,iPosAmp);
                        _hashSessionId.put(m_strUrlRoot, strSessionId);
                    }
                }
            }
            return strSessionId;
        }
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        String str = getSessionId();
        Bitmap ret=null;
        if (str!=null) {            // bitmap
            // The UID fills %1$s and the channel string fills %2$s.
            String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, str, this.getCamInstance());
            int nScale = this.getScaleState().getScaleDown(bForeground);
            ret = WebCamUtils.loadWebCamBitmapManual(url, this.getUsername(), this.getPassword(),nScale, END_MARKER_BINARY, null, null);
            if (ret==null)
                this.logout();
        }
        return ret;
    }

    @Override
    public void logout() {
        synchronized (CameraPanasonicWjHd220.class) {
        	// Removed under the same lock getSessionId uses, so a lookup never sees a half-updated
        	// map.
        	_hashSessionId.remove(m_strUrlRoot);
        }
        super.logout();
    }

    @Override
    public boolean needsPossibleDeinterlace() {
        return true;
    }

public static class CameraProvider extends CameraProviderInterface.ClassStub {
        
        public CameraProvider(String make, String makeModel) {
            super(make,makeModel, CAPABILITIES);
        }
}
}
