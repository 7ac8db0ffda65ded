/*
 * Loads a roadside weather camera image in two steps. It fetches the station's HTML page, built
 * from the URL root used as the camera id, and finds the image tag in that page. It then downloads
 * the picture at the scale-down chosen by the scale state. The provider only creates instances of
 * this class.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsFinland extends CameraTrafficCamsGeneric {
	
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}

		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername,
				String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel));
			CameraInterface output = new CameraTrafficCamsFinland(context, this, strUrlRoot);
			return output;
		}
	}

	public CameraTrafficCamsFinland(Context context, 
							CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output;

		String strUrl = "http://www2.liikennevirasto.fi/alk/kelikamerat/kamera-C"+
						getUrlRoot()+".html";
		// The page load uses a 15000 ms timeout and sends no credentials; a failed load returns
		// null.
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
		if (strHtml == null)
			return null;
		int iStart = StringUtils.indexOf(strHtml, "<IMG SRC=\"/alk/kelikamerat/C", 0, true);
		// When no image tag is found the method returns null without calling delayIfNeeded; only a
		// found image goes through the delay step.
		if (iStart < 0)
			output = null;
		else {
			int iEnd = strHtml.indexOf('"', iStart);

			strUrl = "http://www2.liikennevirasto.fi/alk/kelikamerat/C" + strHtml.substring(iStart, iEnd);

			// The scale-down depends on whether the view is visible and is passed to the bitmap
			// loader.
			int iScaleDown = getScaleState().getScaleDown(bIsVisible);
			output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
			delayIfNeeded(output, bIsVisible);
		}

		return output;
	}

}
