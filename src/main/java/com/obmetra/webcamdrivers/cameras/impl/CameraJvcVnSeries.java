/*
 * Adds MJPEG frame fetching to the JVC VN H.264 driver by delegating getBitmap to a
 * CameraStubMjpeg that asks this class for its JPEG and MJPEG URLs. Focus loss and logout go to
 * the stub first and then to the inherited handling.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraJvcVnSeries
    extends CameraJvcVnSeriesH264 implements CameraStubMjpeg.PathProvider {
    public static final String CAMERA_VN_SERIES = "JVC VN Series";
    public static final String CAMERA_JVC_VN_X235VPU = "JVC VN-X235VPU";
    /**
     * The MJPEG stream is requested at 2 frames per second with multipart boundaries turned on.
     */
    static final String URL_PATH_MJPEG = "/api/video?encode=jpeg&framerate=2&boundary=on";
    static final byte[] END_MARKER = "--fo".getBytes();  

    static final String URL_PATH_IMAGE = "/api/video?encode=jpeg";
    static final int CAPABILITIES = 271;
    CameraStubMjpeg _stubMjpeg;

    public CameraJvcVnSeries(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
        super(cpi, strUrlRoot, strUsername, strPassword);
        
        // Only the VN-X235VPU model key turns on the inherited PTZ prefix flag.
        _bHasPtzPrefix = CAMERA_JVC_VN_X235VPU.equals(cpi.getCameraMakeModel());

        _stubMjpeg = new CameraStubMjpeg(cpi, strUrlRoot, strUsername, strPassword);
        // Registering this object as the path provider makes the stub call getJpegUrl and
        // getMjpegUrl here.
        _stubMjpeg.setPathProvider(this);
    }
    
    public static class CameraProvider
    extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String cameraMakeModel) {
            super(make, cameraMakeModel, CAPABILITIES);
        }
        public String getComment() {
            return "Set JPEG mode in camera settings.";
        }
    }

    @Override
    public String getJpegUrl(int iWidth, int iHeight, boolean bForeground) {
        // URL_PATH_IMAGE has no format specifiers, so the width and height are ignored and every
        // channel uses the same URL.
        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, iWidth, iHeight);
        return strUrl;
    }
    @Override
    public String getMjpegUrl(int iWidth, int iHeight, boolean bForeground) {
        // Width, height and foreground are ignored; the stream URL is fixed.
        String strUrl = m_strUrlRoot + URL_PATH_MJPEG;
        return strUrl;
    }
    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        Bitmap bitmap = _stubMjpeg.getBitmap(iWidth, iHeight, bForeground);
        return bitmap;
    }
    
    @Override
    public void lostFocus() {
        _stubMjpeg.lostFocus();
        super.lostFocus();
    }

    @Override
    public void logout() {
        _stubMjpeg.logout();
        super.logout();
    }
}
