/*
 * Loads a still JPEG from a Dico-800 over HTTP, picking the image path from the camera instance
 * and scaling it down by the factor that applies to foreground or background use.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraDico800 extends CameraInterface.Stub {
    public final static String CAMERA_DICO_800 = "Dico-800";

    static final int CAPABILITIES = 17;
    /**
     * Filled with the one-based camera number; for example, camera 2 gives "/cam2.jpg".
     */
    static final String URL_PATH_IMAGE = "/cam%1$d.jpg";
    
    /**
     * Remains 0 until setCamInstance is called, which would request "/cam0.jpg".
     */
    int m_iCamInstance;
    
    public CameraDico800(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
        super(provider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        // An empty or non-numeric instance falls back to camera 1.
        m_iCamInstance = StringUtils.toint(strCamInstance, 1);
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, m_iCamInstance);
        // The scale-down factor depends on bForeground and is passed to the loader to shrink the
        // decoded image.
        int iScale = getScaleState().getScaleDown(bForeground);
        // Credentials are passed with each request; the loader's result, null included, is
        // returned as is.
        return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScale);
    }

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCategory, String strModel) {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

}
