/*
 * Fetches one still image per call from a fixed CGI path under the camera's root URL, keeping no
 * connection or state between calls, so every getBitmap is a full HTTP request.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraGenius300R extends CameraInterface.Stub
{
	public static final String CAMERA_MAKE_MODEL = "Genius 300R";
	
	final static int CAPABILITIES = 1; 
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}
	
	final static String URL_PATH_IMAGE = "/cgi-bin/getimage?java=0";

	public CameraGenius300R(CameraProviderInterface cameraProvider, String urlRoot, String username, String password)
	{
		super(cameraProvider, urlRoot, username, password);
	}

	@Override
	public Bitmap getBitmap(int iScaledWidth, int iScaledHeight, boolean bForeground)
	{
		String url = m_strUrlRoot + URL_PATH_IMAGE;
		
		// The scale-down factor comes from the shared scale state and can differ between
		// foreground and background requests; the requested width and height are not used.
		int iScaleDownForThisBitmap = getScaleState().getScaleDown( bForeground );
	    
	     return WebCamUtils.loadWebCamBitmapManual(url,getUsername(), getPassword(),iScaleDownForThisBitmap);
	}

}
