/*
 * Fetches one JPEG per call from the camera's /jpeg endpoint, choosing the stream with the id
 * query parameter. The stream number comes from the camera instance, which defaults to "2" when it
 * is empty, and downsampling follows the shared scale state.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraPelcoSarixIMS0 extends CameraInterface.Stub
{
	static final String TAG = "CameraPelcoSarixIMS0";
	public static final String CAMERA_PELCO_SARIX_IMS0 = "Pelco Sarix IMS0";
	/**
	 * The %1$s placeholder receives getCamInstance(), e.g. an empty instance yields "/jpeg?id=2".
	 */
	static final String URL_PATH_JPEG = "/jpeg?id=%1$s";
	static final int CAPABILITIES = 17;


	public CameraPelcoSarixIMS0(CameraProviderInterface cp, String strUrlRoot, String strUserName, String strPassword)
	{
		super(cp, strUrlRoot, strUserName, strPassword);
	}
	
	@Override
	public String	getCamInstance()
	{
		// Both null and empty fall back to "2", which is the value the provider's hint tells users
		// to enter when unsure.
		String strCamInstance = m_strCamInstance;
		if(strCamInstance==null || strCamInstance.length()==0){
			strCamInstance = "2";
		}
		
		return strCamInstance;
	}

	@Override
	public Bitmap getBitmap(int nMinWidth, int nMinHeight, boolean bForeground)
	{
		String strUrl = m_strUrlRoot + String.format(URL_PATH_JPEG, getCamInstance());
		int scaleDown = getScaleState().getScaleDown(bForeground);
		// scaleDown comes from the shared scale state, so bForeground decides the downsampling.
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), scaleDown);
	}


	static public class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		@Override
		public boolean isDvr()
		{
			return false;
		}
		
		@Override
		public String getComment()
		{
			// Shown to users when they configure the camera; it names the same default stream that
			// getCamInstance uses.
			return "Enter stream number in Ch.# field (use \"2\" if unknown)";
		}

	}
}
