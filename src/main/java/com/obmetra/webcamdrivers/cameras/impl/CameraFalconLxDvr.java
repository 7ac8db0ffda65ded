/*
 * Fetches snapshots from a DVR whose wappaint CGI takes the camera number, username and password
 * as query parameters. The user's camera number is stored after CameraUtils.decrementInteger, and
 * the constructor sets camera "1" this way as the default. The credentials are also passed to the
 * loader along with the URL. Several other make/model names map onto the Aposonic entry.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraFalconLxDvr extends CameraInterface.Stub
{	
	/**
	 * These constants are the display names of the models this class serves;
	 * getCompatibleMakeModels points other names at CAMERA_APOSONIC_A_BR18B8.
	 */
	public static final String CAMERA_FALCON_LX = "Falcon LX Series DVR";
	public static final String CAMERA_TECHVISION_T8XX = "TechVision T-8xx DVR";
	public static final String CAMERA_SVAT_CLEARVU11 = "SVAT CLEARVU11";
	public static final String CAMERA_FALCO_CL_4PRO = "Falco CL-4PRO";
	public static final String CAMERA_APOSONIC_A_BR18B8
	= "Aposonic A-BR18B8-C500";
	
	static final int CAPABILITIES = 17;
		
	static final String URL_PATH_IMAGE = "/cgi-bin/wappaint?camera_no=%1$s&animation=0&name=%2$s&password=%3$s&pic_size=2";
	
    public static class CameraProvider extends com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub
    {      
    	public CameraProvider(String make, String model)
    	{
    		super(make, model, CAPABILITIES);
    	}
    }
    
	/**
	 * Maps five more make/model names onto the CAMERA_APOSONIC_A_BR18B8 entry.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[] {
			new CompatibleMakeModel("Aposonic", "Aposonic A-BR18B5-B1TB", CAMERA_APOSONIC_A_BR18B8),
			new CompatibleMakeModel("E-Line", "E-Line ELI-DVR-1641NV", CAMERA_APOSONIC_A_BR18B8),
			new CompatibleMakeModel("Aposonic", "Aposonic A-S1602R25", CAMERA_APOSONIC_A_BR18B8),
			new CompatibleMakeModel("Wirepath", "Wirepath WPS-100-DVR-8CH", CAMERA_APOSONIC_A_BR18B8),
			new CompatibleMakeModel("Videotrend", "Videotrend PR-V404L", CAMERA_APOSONIC_A_BR18B8),
		};
	}

	public CameraFalconLxDvr(CameraProviderInterface provider, String url, String username, String password)
	{
		super(provider, url, username, password);
		
		// User-facing camera numbers start at 1, the device's at 0
		setCamInstance("1");
	}	
	
	public void setCamInstance(String strCamInstance)
	{
		// Every caller goes through this, so the camera_no value is always the decremented form of
		// the number given.
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}

	@Override
	public Bitmap getBitmap(int imageWidth, int imageHeight, boolean bForeground)
	{
		// imageWidth and imageHeight are not used. bForeground only changes the scale-down.
		String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), getUsernameUrlEncoded(), getPasswordUrlEncoded());
		int nScaleDown = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), nScaleDown);
	}
}
