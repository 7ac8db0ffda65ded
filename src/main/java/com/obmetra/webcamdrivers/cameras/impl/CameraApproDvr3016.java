/*
 * Loads a live snapshot from api.htm?op.liveimage=1 on each call, choosing the camera by appending
 * one zero per camera index to the URL. setCamInstance stores the user's 1-based instance as
 * 0-based, and getBitmap reads it back to build the URL. It then downloads the image with the
 * foreground or background scale-down factor.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraApproDvr3016 extends CameraInterface.Stub {
    public static final String CAMERA_SENSORMATIC_EDVR = "Sensormatic EDVR";
    public static final String CAMERA_VANTAGE_VDR009TC = "Vantage VDR009TC";
    public static final String CAMERA_MAKE_MODEL = "Appro DVR-3016";
    static final int CAPABILITIES = 17;
    static final String URL_PATH_IMAGE  = "/api.htm?op.liveimage=1";
    // first is standard name
    // second is model name to find
    public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels() {
        // Lists the American Dynamics EDVR as compatible; it is handled through the Vantage
        // VDR009TC entry.
        return new CameraProviderInterface.CompatibleMakeModel[] {
                new CameraProviderInterface.CompatibleMakeModel("American Dynamics","American Dynamics EDVR",CAMERA_VANTAGE_VDR009TC)
        };
    }
    public CameraApproDvr3016(CameraProviderInterface cp, String strUrl,
                                   String strUsername, String strPassword) {
        super(cp,strUrl,strUsername,strPassword);
    }

    @Override
    public void setCamInstance(String strCamInstance) {
        // passed in as 1 based, stored 0 based
        super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
    }
    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
        String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
        // one "0" appended per camera index
        int iCamInstance = Integer.valueOf(getCamInstance());
        for (int i = 0; i < iCamInstance; i++) {
            strUrl += "0";
        }

        // Scale-down factor from the scale state, chosen by whether the request is foreground.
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
