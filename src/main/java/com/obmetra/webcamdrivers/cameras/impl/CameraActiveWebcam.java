/*
 * Fetches single JPEG snapshots from an Active WebCam server: each getBitmap call builds the
 * capture URL for the camera instance and loads it with the stored credentials, scaled down by the
 * setting chosen for foreground or background requests.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraActiveWebcam extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Active WebCam";

	static final int CAPABILITIES = 17;
	static final String URL_PATH_IMAGE = "/capture%1$s.jpg";
	
	public CameraActiveWebcam(CameraProviderInterface cameraProvider, String strUrlRoot, String strUsername, String strPassword) {
		super(cameraProvider, strUrlRoot, strUsername, strPassword);
	}

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String make, String model) {
			super(make, model, CAPABILITIES);
		}
	}
	
	@Override
	public Bitmap getBitmap(int nMaxWidth, int nMaxHeight, boolean bForeground) {
		// No connection state is kept, so each call is an independent request; an instance of "2"
		// gives "/capture2.jpg".
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), getScaleState().getScaleDown(bForeground));
		return bitmap;
	}
}
