/*
 * Polish cameras on the traxelektronik site with the CUSTOM call type read the camera's page to
 * find its JPEG link and load it. All other sites use the generic driver.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsPoland extends CameraTrafficCamsGeneric {
	public
	CameraTrafficCamsPoland(Context c, CameraProviderInterface provider, String strRootUrl) {
		super(c, provider, strRootUrl);
	}

	@Override
	public
	Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bmp = null;
		TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		if (rui == null)
			return null;
		if (rui._call == TrafficCamUtils.CALL.CUSTOM
			&& rui._strRootUrl.contains("www.traxelektronik.pl"))
		{
			// The instance's stored value is the pkamnum number in the page URL.
			String strCamId = rui._camInstances.get(m_strCamInstance);
			String strUrl = String.format("https://www.traxelektronik.pl/pogoda/kamery/kamera.php?pkamnum=%1$s&ver=0",strCamId);
			String html = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
			if (html != null) {
				// The link comes from the first img tag whose ID starts with kam, taken after
				// src=. The .jpg that the first search cut off is then appended again.
				String strLink = StringUtils.getValueBetween(html, "<img ID=\"kam", ".jpg");
				strLink = StringUtils.getValueBetween(strLink, "src=", null);
				if (strLink != null) {
					strLink += ".jpg";
					bmp = WebCamUtils.loadWebCamBitmapManual(
															strLink,
															null, null,
															getScaleState().getScaleDown(bForeground)
															);
				}
				// Runs only when the page loaded; a missing link leaves bmp null, which
				// delayIfNeeded ignores.
				delayIfNeeded(bmp, bForeground);
			}
			return bmp; 
		}
		return super.getBitmap(iWidth, iHeight, bForeground);
	}

	public static class
	CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public
		CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}
	}
}
