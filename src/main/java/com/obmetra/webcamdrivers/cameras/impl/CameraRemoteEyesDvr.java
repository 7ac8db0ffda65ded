/*
 * Fetches a single JPEG per call from a per-camera image path on a DVR. The camera instance goes
 * through CameraUtils.decrementInteger before it is stored. getBitmap then formats the stored
 * value into the path and loads the image with the login credentials and a sample size taken from
 * the scale state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraRemoteEyesDvr extends CameraInterface.Stub {
	public static final String CAMERA_REMOTE_EYES_DVR = "Remote Eyes DVR";
	
	static final int CAPABILITIES = 17;
    /**
     * %1$s is replaced by the stored camera instance string, so an instance of "2" gives
     * "/image2.jpg".
     */
    static final String URL_PATH_IMAGE = "/image%1$s.jpg";


    public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "Every Remote Eyes Server is pre-configured to be a WebCam Server. You need to enable this feature on the DVR.";
		}
    }
	
    public CameraRemoteEyesDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword
    ) {
        super(cameraProvider, strUrlRoot, strUsername, strPassword);
    }

    @Override
    public void setCamInstance(String strCamInstance) {
        // The stored value, not the value the user entered, is what later fills the image path in
        // getBitmap.
        super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
    }
    
    @Override
    public Bitmap getBitmap(int width, int height, boolean bForeground) {
    	String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
        // The downscale factor depends on whether the request is for foreground or background
        // display.
        int nSampleSize = getScaleState().getScaleDown(bForeground);
        return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), nSampleSize, null, null, null);
    }
}
