/*
 * Fetches single JPEG snapshots from an Argus Surveillance DVR over HTTP, one image per getBitmap
 * call. The camera is chosen by its instance string, and the scale-down by whether the request is
 * for the foreground or the background.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraArgusSurveillanceDvr extends CameraInterface.Stub {
	
	final static String URL_PATH_MJPEG = "/?&AUDIO=YES&CHOPIMAGE=YES&STREAM=YES&WANTIMAGE=%1$s.JPG&SENDEMPTYIMAGES=NO";
	final static String URL_PATH_JPEG = "/%1$s.jpg";
	final static int CAPABILITIES = 17;
	public final static String CAMERA_ARGUS_DVR = "Argus Surveillance DVR";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strMake, String strModel) {super(strMake,strModel,CAPABILITIES);}
	}
	
	public CameraArgusSurveillanceDvr(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iImageWidth,int iImageHeight, boolean bForeground) {
		// The instance string becomes the file name, so an instance of CAM1 yields the root
		// followed by /CAM1.jpg.
		String strUrl = m_strUrlRoot+String.format(URL_PATH_JPEG,getCamInstance());
		// The scale-down is looked up for the foreground or background state and handed to the
		// loader along with the URL.
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl,getUsername(),getPassword(),iScaleDown);
		return bm;
	}

	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent() {
		return true;
	}

}
