/*
 * Fetches one JPEG snapshot per call from /image.jpg on Hawking NC200/NC220 and SparkLan CAS-330
 * cameras, holding no connection that outlives the request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraHawkingTechNc200n220Series extends CameraInterface.Stub {

	public static final String CAMERA_NC220 = "Hawking Tech NC220 Series";
	public static final String CAMERA_NC200 = "Hawking Tech NC200 Series";
	public static final String CAMERA_SPARKLAN_330 = "SparkLan CAS-330";

	static final String URL_PATH_IMAGE = "/image.jpg";	
	static final int CAPABILITIES = 1;

	public CameraHawkingTechNc200n220Series(CameraProviderInterface provider, String urlRoot,
			String username, String password) {
		super(provider, urlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int nWidth, int nHeight, boolean bForeground) {
		
		// Each call builds the URL anew and asks the scale state for the foreground or background
		// scale-down before loading, then returns whatever the loader gives.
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
