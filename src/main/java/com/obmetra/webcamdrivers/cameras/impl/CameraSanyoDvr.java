/*
 * Fetches single still images from a Sanyo DVR's live-image CGI, choosing the channel by the
 * camera instance string. The nested provider registers the make and model with this class's fixed
 * CAPABILITIES value. getBitmap joins m_strUrlRoot with the formatted path and loads the image
 * with the stored credentials.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSanyoDvr extends CameraInterface.Stub {
    public static final String CAMERA_MAKE_MODEL = "Sanyo DVR";

    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String make, String model) {
            // Passes this class's own CAPABILITIES constant rather than taking a value from the
            // caller.
            super(make, model, CAPABILITIES);
        }
    }
    /**
     * %1$s inserts the instance text as it is, with no parsing or default.
     */
    static final String URL_PATH_IMAGE = "/liveimg.cgi?ch=%1$s";
    static final int CAPABILITIES = 17;

    public CameraSanyoDvr(CameraProviderInterface cameraProvider, String strIpAddress, String strLoginName, String strPassword) {
        super(cameraProvider, strIpAddress, strLoginName, strPassword);
    }

    public Bitmap getBitmap(int width, int height, boolean bForeground) {
        // The instance string goes into ch unparsed, e.g. instance "2" gives "/liveimg.cgi?ch=2".
        // The scale-down depends on whether the request is a foreground one.
        String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
        return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), getScaleState().getScaleDown(bForeground));
    }
}
