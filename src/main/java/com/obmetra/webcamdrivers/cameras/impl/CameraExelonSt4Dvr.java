/*
 * Fetches JPEG snapshots for one DVR camera after a form login that is refreshed on a timer.
 * loginIfNeeded posts the credentials and the camera number, trying a second login path if the
 * first reply is missing or a 501 page. getBitmap logs in when needed and then loads
 * "/image/<instance>.jpg".
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;

// Exelon ST-4 DVR
public class CameraExelonSt4Dvr extends CameraInterface.Stub
{		
	public static final String CAMERA_MAKE_MODEL = "Exelon ST-4 DVR";
	public static final String CAMERA_3R_PRESTIGE = "3R Prestige DVR";
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/image/%1$s.jpg";
	
	/**
	 * Time of the last login that got any reply, in milliseconds; 0 means a login is due on the
	 * next call.
	 */
	long m_lastLogin;
	
    public static class CameraProvider extends com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub
    {      
    	public CameraProvider(String make, String model)
    	{
    		super(make, model, CAPABILITIES);
    	}
    }
	
	/**
	 * Maps two other make/model names onto the CAMERA_3R_PRESTIGE entry handled by this class.
	 */
	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("3R", "3R PRT04", CAMERA_3R_PRESTIGE),
				new CompatibleMakeModel("Neotech", "Neotech Photoelectric HT-04", CAMERA_3R_PRESTIGE),
		};
	}

	public CameraExelonSt4Dvr(CameraProviderInterface provider, String url, String username, String password)
	{
		super(provider, url, username, password);
	}
	
	void loginIfNeeded()
	{
		// Logs in again once more than 5 minutes (300000 ms) have passed. A starting value of 0
		// makes the first call always log in.
		if (System.currentTimeMillis() - m_lastLogin > (5 * 1000 * 60))
		{			
			String url = m_strUrlRoot + "/login.cgi";			
			String postData = "id="+ getUsernameUrlEncoded() +"&passwd="+ getPasswordUrlEncoded() +"&camera="+ getCamInstance();
			
			String strResponse = WebCamUtils.postWebCamTextManual(url, null, null, 15000, postData);
			// A null reply or a reply containing "<TITLE>501" sends the same post data to
			// "/cgi-bin/login.cgi".
			if (strResponse == null || strResponse != null && strResponse.contains("<TITLE>501"))
			{
				//3R Prestige?
				strResponse = WebCamUtils.postWebCamTextManual(m_strUrlRoot + "/cgi-bin/login.cgi", null, null, 15000, postData);
			}
			
			// Only a non-null reply records the time, so a failed login is retried on the next
			// call.
			if (strResponse != null)
				m_lastLogin = System.currentTimeMillis();
		}
	}

	@Override
	public Bitmap getBitmap(int imageWidth, int imageHeight, boolean bForeground)
	{
		loginIfNeeded();
		
		// For camera instance "2" the URL ends in "/image/2.jpg".
		String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance());
		int nScaleDown = getScaleState().getScaleDown(bForeground);
		Bitmap lastBitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), nScaleDown);
		// A failed image load resets the timer, so the next getBitmap logs in before it fetches.
		if (lastBitmap == null)
			m_lastLogin = 0;
		return lastBitmap;
	}
}
