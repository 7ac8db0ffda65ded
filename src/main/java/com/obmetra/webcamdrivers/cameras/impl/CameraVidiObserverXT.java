/*
 * Fetches one still image per call from a fixed CGI path under the root URL, sending the stored
 * username and password and the scale-down factor for the current foreground state. No connection
 * or other state is kept between calls, and the provider tells users that guest access must be
 * enabled on the camera.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

//=============================================================================
// VidiObserverXT
//=============================================================================
public class CameraVidiObserverXT extends CameraInterface.Stub
{
	public static final String CAMERA_MAKE_MODEL = "Vidi Observer XT";

	static final int CAPABILITIES = 1;

	static final String URL_PATH_IMAGE = "/__/cgi/image";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment() {
			return "You must enable guest access in the camera settings.";
		}
	}


	public CameraVidiObserverXT(
			CameraProviderInterface provider,
			String _strUrlRoot,
			String strUsername,
			String strPassword)
	{
		super(provider, _strUrlRoot, strUsername, strPassword);
	}

	//-------------------------------------------------------------------------
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		// Each call fetches one still image with the stored credentials. The scale-down factor
		// follows the bForeground flag.
		String strUrl = m_strUrlRoot + URL_PATH_IMAGE;
		
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		// A null result from the loader is passed straight through to the caller.
		Bitmap bm = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		return bm;
	}


}
