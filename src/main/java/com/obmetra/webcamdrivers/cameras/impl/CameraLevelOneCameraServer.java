/*
 * Fetches one still frame per call from a multi-channel camera server over HTTP. The channel comes
 * from the camera instance, which setCamInstance shifts from the app's 1-based numbering to the
 * camera's 0-based numbering. The URL uses the root as given, with no redirect lookup.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraLevelOneCameraServer extends CameraInterface.Stub
{
    static final String TAG = "CameraLevelOneCameraServer";
    
	public static final String CAMERA_MAKE_MODEL = "LevelOne FCS-500x Camera Server";
	static final int CAPABILITIES = 17;
	
	static public class CameraProvider extends ClassStub
	{
		public CameraProvider(String strMake, String strModel)
		{
			super(strMake, strModel, CAPABILITIES);
		}
		
		public String getComment()
		{
			return "You need a recent version of EvoCam that supports iPhone.";
		}
	}

	static final String URL_PATH_IMAGE = "/IEIDVR?CH=%1$s&CARD=0";

	public CameraLevelOneCameraServer(CameraProviderInterface ccl, String strUrlRoot, String strUsername, String strPassword)
	{
		super(ccl, strUrlRoot, strUsername, strPassword);
	}

	public void setCamInstance(String strInstance)
	{
		// values start at 1 in app but 0 on camera
		strInstance = CameraUtils.decrementInteger(strInstance);
		super.setCamInstance(strInstance);
	}
	
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		// The URL is rebuilt on every call, and the card number is always 0. For example, a stored
		// instance of "0" gives /IEIDVR?CH=0&CARD=0.
		String strUrl = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		// Passes END_MARKER_BINARY from the base class to the loader, together with the scale-down
		// for a foreground or background request.
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), 
				iScaleDown, END_MARKER_BINARY, null, null);
	}

}
