/*
 * Fetches every frame as a single JPEG snapshot from an NVR, selecting the channel by placing the
 * camera instance in the URL's camera parameter and scaling down per the foreground or background
 * scale state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraXtsNvr16 extends CameraInterface.Stub {

	public static final String CAMERA_XTS_NVR16 = "XTS XTS-NVR16";
	final static int CAPABILITIES = 17;

		
	static final String URL_PATH_IMAGE = "/snapshot.cgi?camera=%1$s";

	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel)	{ super(strMake, strModel, CAPABILITIES);				}
	}
	
	public CameraXtsNvr16(CameraProviderInterface provider, String strUrl, String strUsername, String strPassword) {
		super(provider, strUrl, strUsername, strPassword);
	}
	
	/**
	 * Only delegates; the instance value is read back by getBitmap through getCamInstance.
	 */
	@Override
	public void setCamInstance(String strInstance) {
		super.setCamInstance(strInstance);
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// For example, instance "3" requests /snapshot.cgi?camera=3.
		String strUrlImage = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		return WebCamUtils.loadWebCamBitmapManual(strUrlImage, getUsername(), getPassword(), getScaleState().getScaleDown(bForeground));
	}

}
