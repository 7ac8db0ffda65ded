/*
 * Fetches single jpeg snapshots from an iDVR4000 card. The URL carries the channel, the
 * URL-encoded user and password, and the requested size. The image is decoded with the current
 * scale-down factor for the view.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraIDvr4000 extends CameraInterface.Stub
{
	/**
	 * For channel 1, user admin and size 640x480 this gives
	 * "/open?chn=1+usr=admin+key=<password>+width=640+height=480", with fields joined by "+".
	 */
	static final String URL_PATH_IMAGE = "/open?chn=%1$s+usr=%2$s+key=%3$s+width=%4$d+height=%5$d";
	
	public static final String CAMERA_IDVR4000 = "iDVR4000 PC Card";
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{

		public CameraProvider(String strMake, String strModel) 
		{
			super(strMake, strModel, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Some models may not have jpeg feed enabled.";
		}
	}

	final static int CAPABILITIES = 17;

	public static CameraProviderInterface.CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel[] {
				new CameraProviderInterface.CompatibleMakeModel(" Unknown Brand", "iDVR8000", CAMERA_IDVR4000),	};
	}

	public CameraIDvr4000(CameraProviderInterface cpi, String strUrlRoot, String strUsername, String strPassword) 
	{
		super(cpi, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		// credentials travel in the url, so no http auth is sent
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded(), iWidth, iHeight);
		// The scale-down depends on whether the view is in the foreground and is passed to the
		// bitmap decoder.
		int iScaleDown = getScaleState().getScaleDown(bForeground);		
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrl, null, null, iScaleDown);
		return bitmap;
	}

}
