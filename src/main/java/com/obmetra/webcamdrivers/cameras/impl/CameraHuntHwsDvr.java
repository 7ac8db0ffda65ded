/*
 * Fetches one JPEG snapshot per call from /GetImage.cgi for a single DVR channel. setCamInstance
 * stores the configured channel after passing it through CameraUtils.decrementInteger, and
 * getBitmap formats that stored value into the CH parameter.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraHuntHwsDvr extends CameraInterface.Stub
{
	public static final String CAMERA_MAKE_MODEL = "Hunt HWS-04HD";
	
	public static class CameraProvider
	extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
	}
	static final int CAPABILITIES = 17;
	static final String URL_PATH_IMAGE = "/GetImage.cgi?CH=%1$s";
	
	public CameraHuntHwsDvr(CameraProviderInterface cpi, String strRoot, String strUsername, String strPassword)
	{
		super(cpi, strRoot, strUsername, strPassword);
	}
	
	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}

    @Override
    public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
    {
		// The stored instance is already the value returned by decrementInteger in setCamInstance,
		// so it is inserted as it is.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		int iId = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iId);
    }
    
    
    
}
