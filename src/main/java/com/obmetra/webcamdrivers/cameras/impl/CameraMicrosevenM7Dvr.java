/*
 * Fetches single JPEG snapshots from a DVR, one channel at a time, with no streaming.
 * setCamInstance turns the channel into two digits, and getBitmap puts that value into the
 * snapshot path and loads the image, scaled down according to the foreground or background scale
 * state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraMicrosevenM7Dvr extends CameraInterface.Stub {
    public static final String CAMERA_MAKE_MODEL = "Microseven M7 DVR";

	static final String URL_PATH_IMAGE = "/snapshot_ch%1$s.jpg";
	static final int CAPABILITIES = 17;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, CAPABILITIES);
		}		
		
		@Override
		public String getComment() {
			return "You must enable Camera Snapshot in DVR settings.";
		}
	}	
	
	public CameraMicrosevenM7Dvr(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) {
		super(cpi, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		// No instance becomes channel "01", and one character is zero-padded, e.g. "3" becomes
		// "03"; longer values pass through unchanged.
		if (strCamInstance == null) {
			strCamInstance = "01";
		} else if (strCamInstance != null && strCamInstance.length() == 1) {
			strCamInstance = "0" + strCamInstance;
		}
		super.setCamInstance(strCamInstance);
	}
	
	@Override
	public Bitmap getBitmap(int iDesiredWidth, int iDesiredHeight, boolean bForeground) {
		// For example, instance "03" gives /snapshot_ch03.jpg under the URL root.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		int iInSampleSize = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iInSampleSize);
	}
}
