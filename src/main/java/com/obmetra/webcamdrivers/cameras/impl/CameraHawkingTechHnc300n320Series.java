/*
 * Fetches one JPEG snapshot per call from /IMAGE.JPG on Hawking HNC300/HNC320 and Planet ICA-100C
 * cameras, holding no connection between calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHawkingTechHnc300n320Series extends CameraInterface.Stub {

	public static final String CAMERA_HNC320 = "Hawking Tech HNC320 Series";
	public static final String CAMERA_HNC300 = "Hawking Tech HNC300 Series";
	public static final String CAMERA_PLANET_ICA100C = "Planet ICA-100C";

	static final String URL_PATH_IMAGE = "/IMAGE.JPG";
	static final int CAPABILITIES = 1;

	public CameraHawkingTechHnc300n320Series(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		// The path is upper case, unlike the NC200/NC220 driver's /image.jpg. The scale-down
		// depends on whether the view is in the foreground, and the loaded bitmap is returned as
		// the loader gives it.
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
    	int scaleDown = getScaleState().getScaleDown(bForeground);			
		Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(),
				scaleDown);
		return bm;
	}

	 public static class CameraProvider extends CameraProviderInterface.ClassStub {
			public CameraProvider(String make, String model) {
				super(make, model, CAPABILITIES);
			}
	 }		

}
