/*
 * Fetches one still image per call from a fixed path under the root URL. It offers no streaming
 * and no camera controls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraCreativeLiveWireless extends CameraInterface.Stub {

	public static final String CAMERA_CREATIVE_LIVE = "Creative Live Wireless";

	static final String URL_PATH_IMAGE = "/getcam";

	static final int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}
	
	public CameraCreativeLiveWireless(CameraProviderInterface cp, String strUrlBase, String strUsername, String strPassword) {
		super(cp, strUrlBase, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int availableWidth, int availableHeight,
			boolean bForeground) {
		// All requests use the same URL; only the scale-down applied while loading
		// differs with bForeground.
		String url = m_strUrlRoot + URL_PATH_IMAGE;
		int iScaleDownDuringLoad = getScaleState().getScaleDown(bForeground);
		// No connection is kept between calls, so each call makes a new request. Failure handling
		// is left to loadWebCamBitmapManual.
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), iScaleDownDuringLoad);
		return bitmap;
	}
	

}
