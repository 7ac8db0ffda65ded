/*
 * Fetches a single still image from the server by building an image URL from the camera instance
 * and downloading it with the configured credentials. The image is decoded at a sample size taken
 * from the scale state, which the constructor starts at 1 for both foreground and background.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraVisionGs extends CameraInterface.Stub {

	public static final String CAMERA_VISIONGS = "VisionGS Server";
	static final int CAPABILITIES = 17;
	static final String URL_PATH_IMAGE = "/video/pull-%1$s";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}

	}

	public CameraVisionGs(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
		getScaleState().setInitialScaleDown(1, 1);
	}

	@Override
	public Bitmap getBitmap(int nMaxWidth, int nMaxHeight, boolean bForeground) {
		// Locking on the class object serializes image fetches across every instance of this
		// driver, not only this one.
		synchronized (CameraVisionGs.class) {	
			
			// The instance string fills the %1$s slot, so instance "2" gives the path
			// "/video/pull-2".
			String strUrlPath = String.format(URL_PATH_IMAGE, getCamInstance());

			String strUrl = m_strUrlRoot + strUrlPath;
			
			int nSampleSize = getScaleState().getScaleDown(bForeground);

			return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(),
					getPassword(), nSampleSize);
		}

	}
}
