/*
 * Snapshot driver for this model that reuses the CameraCompro base class for its URL root and
 * credentials. Each frame takes two requests: the ss.cgi page is fetched first, and a snapshot is
 * downloaded only if that page loads.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraCompro350 extends CameraCompro {
	public static final String CAMERA_IP350 = "Compro IP350";
	static final String URL_PATH_IMAGE = "/snapshot.jpg";
	
	public CameraCompro350(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		String strHtml;
		int iScaleDown;
		
		String strUrl = m_strUrlRoot + "/cgi-bin/view/ss.cgi";
		// A null page, meaning failure or timeout, ends the call with a null bitmap and no image
		// request.
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, getUsername(), getPassword(), 15000);
		
		if (strHtml == null)
			output = null;
		else {
			strUrl = m_strUrlRoot + URL_PATH_IMAGE;
			
			// The scale-down factor is chosen before the download, and the size is recorded
			// afterwards so the scale state can be adjusted for later frames.
			iScaleDown = getScaleState().getScaleDown(bIsVisible);
	        output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	
	        getScaleState().setLastSize(output, iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return output;
	}
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCategory, String strModel) {
			super(strCategory, strModel, 783);
		}
	}
}
