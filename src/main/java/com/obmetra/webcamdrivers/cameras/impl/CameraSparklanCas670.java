/*
 * Fetches snapshots by first loading an HTML page from the camera and taking its first src="..."
 * attribute as the image path. It then loads that image relative to the URL root. Each successful
 * fetch is followed by a 500 ms pause unless the thread was cancelled. A static list maps two
 * other make and model names onto this driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraSparklanCas670 extends CameraSparklanCas670Mpeg4 
{		
	public final static String CAMERA_CAS_670 = "SparkLan CAS-670";
	public final static String CAMERA_UNKNOWN_IPCAM1W = "IP-CAM1W";
	static final int CAPABILITIES = 15;
	
	/**
	 * Each entry pairs another make and model name with CAMERA_CAS_670.
	 */
	public static CameraProviderInterface.CompatibleMakeModel [] getCompatibleMakeModels()
	{
		return new CameraProviderInterface.CompatibleMakeModel [] { new CameraProviderInterface.CompatibleMakeModel("Aragorn", "Aragorn Server", CAMERA_CAS_670),
				 new CameraProviderInterface.CompatibleMakeModel("SparkLan", "SparkLan CAS-630 (i)", CAMERA_CAS_670)};
	}

	public CameraSparklanCas670(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground)
	{
		// the iMode page links to the current image
		String camPage = WebCamUtils.loadWebCamTextManual(m_strUrlRoot + "/iMode.asp", getUsername(), getPassword(), 15000);
		
		if(camPage == null)
		{
			return null;
		}
		
		String strUrlSearch = "src=\"";
		int iStart = camPage.indexOf(strUrlSearch);
		if(iStart < 0)
		{
			return null;
		}
		
		iStart += strUrlSearch.length();
		int iEnd = camPage.indexOf("\"", iStart);
		String strImageUrl = camPage.substring(iStart, iEnd);
		
		// For example, src="img/snap.jpg" gives strImageUrl "img/snap.jpg" and the path root +
		// "/img/snap.jpg".
		String strUrlPath = m_strUrlRoot + "/" + strImageUrl;

		int downScaleState = getScaleState().getScaleDown(bForeground);
		Bitmap bitmap = WebCamUtils.loadWebCamBitmapManual(strUrlPath, getUsername(), getPassword(), downScaleState);		
		
		// The pause applies to foreground and background calls alike, after each successful fetch.
		if(bitmap != null && !WebCamUtils.isThreadCancelled())
		{
			ThreadUtils.sleep(500);
		}
		
		return bitmap;
	}
	
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make_, String model_)
		{
			super(make_, model_, CAPABILITIES);
		}

		@Override
		public String getComment()
		{
			return "Set resolution in camera's iMode setting.";
		}
	}
}
