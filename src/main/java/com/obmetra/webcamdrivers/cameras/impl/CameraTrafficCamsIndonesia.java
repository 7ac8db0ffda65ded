/*
 * Indonesian cameras download a listing page, find the camera's image name in it and load that
 * image. Background requests load the thumbnail and foreground requests the full image. The
 * provider reuses the generic one unchanged.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsIndonesia extends CameraTrafficCamsGeneric {
	public
	CameraTrafficCamsIndonesia(Context c, CameraProviderInterface provider, String strRootUrl) {
		super(c, provider, strRootUrl);
	}

	@Override
	public
	Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		TrafficCamUtils.RootUrlInfo rui = getRootInfo();
		if (rui == null)
			return null;
		// A stored value such as 123?x=1 splits into the id 123 and the query ?x=1, which is
		// appended to the site's root URL. Without a ?, or with ? as the first character, the
		// whole value is the id and no query is added.
		String strCamId = rui._camInstances.get(getCamInstance());
		int tok = StringUtils.indexOf(strCamId, "?", 0, false);
		String strCall;
		if (tok > 0) {
			strCall = strCamId.substring(tok);
			strCamId = strCamId.substring(0, tok);
		} else {
			strCall = "";
		}
		String strUrl = rui._strRootUrl + strCall;
		String strText = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
		if (strText == null)	return null;
		// The first place the id occurs in the page starts the image name. A page lacking the id,
		// or lacking a later -thumb, gives null.
		int iStart = strText.indexOf(strCamId);
		if (iStart < 0)
			return null;
		// The image name runs from the camera id up to "-thumb". The suffix is re-added only for
		// background requests.
		int iEnd = strText.indexOf("-thumb", iStart);
		if (iEnd < 0)
			return null;
		strText = strText.substring(iStart, iEnd);
		strText = "http://media.lewatmana.com/cam/"+ strText;
		if (!bForeground)
			strText += "-thumb";
		strText += ".jpg";
		// The scale-down follows the same foreground flag that chose between thumbnail and full
		// image.
		int iScaleDown = getScaleState().getScaleDown(bForeground);
		Bitmap bmp = WebCamUtils.loadWebCamBitmapManual(strText, getUsername(), getPassword(), iScaleDown);
		delayIfNeeded(bmp, bForeground);
		return bmp; 
	}

	public static class
	CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public
		CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}
	}
}
