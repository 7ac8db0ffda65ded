/*
 * Fetches one JPEG snapshot per call from /images/stream_N.jpg, where N is the 0-based index from
 * setCamInstance. getBitmap downloads it with a scale-down factor that depends on whether the
 * request is foreground or background. No connection is kept between calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAposonicAS0401R23 extends CameraInterface.Stub {
    public static final String CAMERA_APOSONIC_AS0401R23 = "Aposonic A-S0401R23";
    static final int CAPABILITIES = 17;
    static final String URL_PATH_IMAGE  = "/images/stream_%1$d.jpg";
    int _iCamInstance;
    public CameraAposonicAS0401R23(CameraProviderInterface cp, String strUrl,String sUsername, String sPassword) {
        super(cp,strUrl,sUsername,sPassword);
    }

    @Override
    public void setCamInstance(String strCamInstance) {
        super.setCamInstance(strCamInstance);
        // Example: instance "1" gives index 0, so the URL asks for stream_0.jpg.
        _iCamInstance = StringUtils.toint(strCamInstance,1) - 1;
    }

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, _iCamInstance);
        int scaleDown = getScaleState().getScaleDown(bForeground);
        return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
    }
    @SuppressWarnings("unused")
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strMake, String strModel) {
            super(strMake, strModel,CAPABILITIES);
        }
    }
}
