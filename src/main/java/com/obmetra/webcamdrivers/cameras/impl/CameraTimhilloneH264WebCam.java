/*
 * Loads a JPEG snapshot over HTTP: getBitmap builds the URL from the URL root and camera instance
 * and passes it to WebCamUtils with the credentials and scale-down.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTimhilloneH264WebCam extends CameraInterface.Stub
{
    static final int CAPABILITIES = 17;

    public static final String CAMERA_TIMHILLONE_H264_WEBCAM = "Timhillone H264 WebCam";

    public static class CameraProvider extends CameraProviderInterface.ClassStub
    {
        public CameraProvider(String strCategory, String strModel)
        {
            super(strCategory, strModel, CAPABILITIES);
        }
    }

    /**
     * %1$s is replaced by getCamInstance(), so instance "2" gives the path /video.jpg?ch=2
     * appended directly to the URL root.
     */
    static final String URL_PATH_IMAGE = "/video.jpg?ch=%1$s";

    @Override
    public Bitmap getBitmap(int w, int h, boolean bForeground)
    {
        // Credentials and the scale-down factor are passed to the loader. The factor depends on
        // whether the request is a foreground one.
        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());

        // The w and h arguments are ignored; only the scale-down depends on bForeground.
        int scaledown = getScaleState().getScaleDown(bForeground);

        return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaledown);
    }

    public CameraTimhilloneH264WebCam(CameraProviderInterface cpi, String strUrl, String strUsername, String strPassword)
    {
        super(cpi, strUrl, strUsername, strPassword);
    }
}
