/*
 * Fetches single JPEG snapshots from a fixed HTTP path with the stored credentials, scaled down
 * according to the scale state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraProTalkPTDoor01Cav extends CameraInterface.Stub
{
	public static final String CAMERA_PROTALK_PTDOOR01CAV = "ProTalk PT-Door01CAV";
	final static String URL_PATH_IMAGE = "/video.jpg";
	final static int CAPABILITIES = 1;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}

	public CameraProTalkPTDoor01Cav(CameraProviderInterface providerInterface, String strHost, String strUsername, String strPassword)
	{
		super(providerInterface, strHost, strUsername, strPassword);
		// Sets both initial scale-down values to 1 before the first image is loaded.
		getScaleState().setInitialScaleDown(1, 1);
	}
	
	@Override
	public Bitmap getBitmap(int surfaceWidth, int surfaceHeight, boolean bForeground)
	{
		// URL_PATH_IMAGE contains no format placeholders, so the surface-size arguments leave the
		// path unchanged.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, surfaceWidth, surfaceHeight);
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
	}
}
