/*
 * Loads still images for one channel of a camera appliance. The first getBitmap call scrapes the
 * tiled pictures page for the channel's image path and caches it. Every call then downloads a
 * bitmap from that path, and foreground requests ask for the smaller size.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

public class CameraApcNetbotz extends CameraInterface.Stub
{
	public final static String CAMERA_MAKE_MODEL = "APC Netbotz";

	public static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider(String make, String model)
		{
			super(make, model, CAPABILITIES);
		}
	}

	public CameraApcNetbotz(CameraProviderInterface provider, String strUrlRoot, String strUsername, String strPassword)
	{
		super(provider, strUrlRoot, strUsername, strPassword);
	}

	

	@Override public void setCamInstance(String strCamInstance)
	{
		// NetBotz channel indexes are zero-based.
		strCamInstance = CameraUtils.decrementInteger(strCamInstance);
		super.setCamInstance(strCamInstance);
	}
	
	@Override public Bitmap getBitmap(int defaultWidth, int defaultHeight, boolean bForeground)
	{
		if (m_strImagePath == null)
		{
			// The tiled pictures page lists the image url of each channel.
			final String URL_VIDEO = m_strUrlRoot + "/pages/pictures.html?camid=TILED&cammodeid=VGA&camrate=1000";

			final String strHtml = WebCamUtils.loadWebCamTextManual(URL_VIDEO, getUsername(), getPassword(), 15000);
			if (strHtml == null) return null;
			// The channel is matched literally after the decrement in setCamInstance, so Ch.# "1"
			// looks for imageurl[0] = " and takes the text up to the next quote.
			final String strImageUrlPref = "imageurl[" + getCamInstance() + "] = \"";
			int iIdx = strHtml.indexOf(strImageUrlPref);
			// If the page has no such entry, null is returned and the lookup runs again on the
			// next call.
			if (iIdx < 0) return null;
			final int iIdx2 = iIdx + strImageUrlPref.length();
			iIdx = strHtml.indexOf('\"', iIdx2);
			m_strImagePath = strHtml.substring(iIdx2, iIdx);
		}

		String strUrl = m_strUrlRoot + m_strImagePath;
		if (bForeground)
		{
			// String.replace changes every "VGA" in the path to "QVGA".
			strUrl = strUrl.replace("VGA", "QVGA");
		}
		return WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), this.getScaleState().getScaleDown(bForeground));
	}
	
	/**
	 * Channel image path relative to m_strUrlRoot; getBitmap fills it once and reuses it for the
	 * life of the object.
	 */
	String m_strImagePath;
	
	static final int CAPABILITIES = 17;
	
}
