/*
 * Fetches JPEG frames from a DVR that reads the login from a cookie rather than from a form. The
 * constructor encodes the username and password once and builds the Cookie header. getBitmap sends
 * that header with every jstream.cgi request. The stored camera number passes through
 * CameraUtils.decrementInteger when it is set, and frames are flagged as possibly needing
 * deinterlacing.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.util.ArrayList;

public class CameraEyemaxHx08Dvr extends CameraInterface.Stub
{
	public static final String CAMERA_EYEMAX_HX08 = "EYEMAX HX-08 DVR";
	
	static final int CAPABILITIES = 17;
	
	static final String URL_PATH_IMAGE = "/jstream.cgi?chid=%1$s&size=%2$s&cnt=0";

	/**
	 * Holds the single Cookie header that is built once in the constructor and reused on every
	 * request.
	 */
	ArrayList<Header> m_headers;
	
    public static class CameraProvider extends com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub
    {      
    	public CameraProvider(String make, String model)
    	{
    		super(make, model, CAPABILITIES);
    	}
    }
	
	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{
		return new CompatibleMakeModel[] {
				new CompatibleMakeModel("Swann", "Swann DVR8-8900", CAMERA_EYEMAX_HX08),
		};
	}

	public CameraEyemaxHx08Dvr(CameraProviderInterface provider, String url, String username, String password)
	{
		super(provider, url, username, password);
						
		// Both initial scale-down values are set to 1.
		getScaleState().setInitialScaleDown(1, 1);

		// Credentials are sent as an obfuscated cookie
		String authCookie = "USER="+ encodeString(username)+ "; PASSWORD="+ encodeString(password);
		m_headers = new ArrayList<Header>();		
		m_headers.add(new Header("Cookie", authCookie));
	}
	
	public void setCamInstance(String strCamInstance)
	{
		// The camera number is stored after CameraUtils.decrementInteger, so the chid query value
		// is the decremented number.
		super.setCamInstance(CameraUtils.decrementInteger(strCamInstance));
	}
	
	/**
	 * Moves each character's code down by 15 and then URL-encodes the result. For example, 'a'
	 * (97) becomes 'R' (82).
	 */
	public static String encodeString(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < s.length(); k++)
		{
			char c = s.charAt(k);
			sb.append((char)(c - 0xF));
		}
		
		return EncodingUtils.urlEncode(sb.toString());
	}
	
	@Override
	public Bitmap getBitmap(int imageWidth, int imageHeight, boolean bForeground)
	{
		// bForeground requests size=640, otherwise CIF. imageWidth and imageHeight are not used.
		String url = m_strUrlRoot + String.format(URL_PATH_IMAGE, getCamInstance(), (bForeground ? "640" : "CIF"));
		// For stored instance "0" in the foreground, the URL is
		// "/jstream.cgi?chid=0&size=640&cnt=0".
		int nScaleDown = getScaleState().getScaleDown(bForeground);
		return WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), nScaleDown, null, m_headers);
	}
	
	@Override
	public boolean needsPossibleDeinterlace()
	{
		// Always true, so every frame from this camera is offered for deinterlacing.
		return true;
	}
}
