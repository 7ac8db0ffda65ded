/*
 * Fetches one snapshot per getBitmap call, using the camera instance string as the URL path after
 * the root. For example, instance "img.jpg" gives root + "/img.jpg". The image is downscaled by
 * the factor that the scale state gives for foreground or background use.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraAirshipDvr extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Airship DVR";
	static final int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String cameraMake, String cameraModel) {
			super(cameraMake, cameraModel, CAPABILITIES);
		}
	}

	static final String URL_PATH_IMAGE = "/%1$s";
	
    public CameraAirshipDvr(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
 	}
	@Override
	public Bitmap getBitmap(int width, int height,boolean bForeground) 
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE,getCamInstance());
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl, this.getUsername(), this.getPassword(), iScaleDown); 
		return bm;
	}
	
}
