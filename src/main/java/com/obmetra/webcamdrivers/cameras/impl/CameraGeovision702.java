/*
 * Loads one JPEG snapshot of a DVR channel per call. setCamInstance turns the user's 1-based
 * channel number into the 0-based index used in the image path, and getBitmap requests that image
 * with a fixed User-Agent header.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

public class CameraGeovision702 extends CameraInterface.Stub
{
	public static final String CAMERA_GEOVISION_7 = "Geovision 7.02";
	public static final String CAMERA_GEOVISION_6 = "Geovision 6.0";
	
	final static int CAPABILITIES = 17;

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
		
		public String getComment()
		{
			return "You must enable Mobile Phone access and JPEG viewer (Create JPG pictures) in DVR setups.";
		}
		

	}
	
	final static String URL_PATH_IMAGE = "/cam%1$d.jpg";
	
	/**
	 * 0-based channel index; it stays 0 until setCamInstance runs, so getBitmap requests /cam0.jpg
	 * until then.
	 */
	int m_iCamInstance;

	public CameraGeovision702(CameraProviderInterface cameraProvider, String urlRoot, String username, String password)
	{
		super(cameraProvider, urlRoot, username, password);
	}

	@Override
	public void setCamInstance(String strCamInstance)
	{
		super.setCamInstance(strCamInstance);
		
		// Converts 1-based to 0-based: "3" gives 2 and the path /cam2.jpg; a value toint cannot
		// parse takes the fallback 1, giving 0.
		m_iCamInstance = StringUtils.toint(strCamInstance,1)-1;
	}

	@Override
	public Bitmap getBitmap(int iScaledWidth, int iScaledHeight, boolean bForeground)
	{
		// %1$d inserts the index as a plain decimal, so index 12 yields /cam12.jpg.
		String url = m_strUrlRoot + String.format(URL_PATH_IMAGE,m_iCamInstance);
	    
		int iScaleDownForThisBitmap = getScaleState().getScaleDown( bForeground );
	    
	    List<Header> listHeaders = new ArrayList<Header>();
	    // Each request carries this fixed User-Agent string; the header list is rebuilt on every
	    // call.
	    listHeaders.add(new Header("User-Agent","GeoVision (Compatible; MSIE 5.00; Windows 98)"));
	     
	    Bitmap b = WebCamUtils.loadWebCamBitmapManual(url,getUsername(), getPassword(),iScaleDownForThisBitmap, null, listHeaders, null);
	    
        return b;
	}
}
