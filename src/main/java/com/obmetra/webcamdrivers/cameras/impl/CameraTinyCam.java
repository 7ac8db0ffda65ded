/*
 * Loads a JPEG snapshot over HTTP from a fixed path under the URL root, passing the credentials
 * and the foreground-dependent scale-down to WebCamUtils.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTinyCam extends CameraInterface.Stub
{

    static final int CAPABILITIES = 1;

    public static final String CAMERA_TINYCAM = "TinyCAM for PDA";

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        String _strCategory;
        String _strModel;

        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    /**
     * The path is fixed, so the camera instance has no effect on the request; the path is appended
     * to the URL root unchanged, with no slash added or removed.
     */
    static final String URL_PATH_IMAGE = "/cam_1.jpg";

    public Bitmap getBitmap(int w, int h, boolean bForeground)
    {
        String strUrl = m_strUrlRoot + URL_PATH_IMAGE;

        // Only the scale-down factor changes with bForeground. The w and h arguments are not used.
        int scaledown = getScaleState().getScaleDown(bForeground);

        return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaledown);
    }

    public CameraTinyCam(CameraProviderInterface cpi, String strUrl, String strUsername, String strPassword)
    {
        super(cpi, strUrl, strUsername, strPassword);
    }
}
