/*
 * Loads single snapshots over HTTP from a jstream.cgi path, sending the username and password
 * through loadWebCamBitmapManual. The channel index is stored 0-based, and the foreground flag
 * picks both the requested image size and the scale-down factor.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraHr04Dvr extends CameraInterface.Stub {

    static final String URL_PATH_IMAGE = "/jstream.cgi?chid=%1$s&size=%2$s&cnt=0";
    
    public static final String CAMERA_IMOTION_DVR = "imotion DVR";
    public static final String CAMERA_EYEMAX_9000 = "EYEMAX 9000 Series";

    public static final String CAMERA_UNKNOWN_DVR = "HR04 DVR";
    
    static final int CAPABILITIES = 17;
    
    public CameraHr04Dvr(CameraProviderInterface provider, String strUrl, String strUsername, String strPassword) {
        super(provider, strUrl, strUsername, strPassword);
        getScaleState().setInitialScaleDown(1, 1);
    }
    
    /**
     * User numbering starts at 1 and is converted once here, so getBitmap can format
     * getCamInstance directly.
     */
    public void setCamInstance(String strCamInstance) {
        // is base 0
        super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
    }
    
    public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String brand,String model) {
            super(brand,model,CAPABILITIES);
        }
    }

    @Override
    public Bitmap getBitmap(int width,int height,boolean bForeground) {
        // The instance is already 0-based from setCamInstance, and foreground requests ask for size 640
        // instead of CIF. For example, instance "2" in the foreground gives
        // /jstream.cgi?chid=1&size=640&cnt=0.
        String strPath = String.format(URL_PATH_IMAGE,getCamInstance(),bForeground ? "640" : "CIF");
        String strUrl = this.m_strUrlRoot + strPath;
        // The scale-down factor depends on the foreground flag and is applied by the loader while
        // decoding.
        int nScaleDown = this.getScaleState().getScaleDown(bForeground);
        Bitmap ret = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(),nScaleDown);
        return ret;
    }

}
