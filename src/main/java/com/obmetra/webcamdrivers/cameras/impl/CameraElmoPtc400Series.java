/*
 * Fetches one JPEG snapshot per getBitmap call from a fixed path under the root URL. The sample
 * size comes from the scale state for foreground or background use. No state is kept between
 * calls.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraElmoPtc400Series extends CameraInterface.Stub
{
	public final static String CAMERA_MAKE_MODEL = "Elmo PTC-400 Series";
	
	final static String URL_PATH_IMAGE = "/capture_normal.jpg";
	
	final static int CAPABILITIES = 1;


	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(final String strClassMake, final String strClassModel)
		{
			super(strClassMake, strClassModel, CAPABILITIES);
		}
	};
	
	public CameraElmoPtc400Series(CameraProviderInterface classObj, String url, String name, String pass)
	{
		super(classObj, url, name, pass);
	}
	
	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean bForeground)
	{
		// The requested screen size is ignored, and the image is reduced only by the sample size
		// from the scale state.
		String urlWebCam = m_strUrlRoot + URL_PATH_IMAGE;
		int iSampleSize = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(urlWebCam, getUsername(), getPassword(), iSampleSize);
	}
};
