/*
 * Traffic camera driver that behaves like CameraTrafficCamsGeneric, except for root entries whose
 * call type is CUSTOM. For those it loads the page at the URL root and takes the src of the img
 * element named "Image". That src is joined to a fixed site prefix and downloaded as a bitmap. The
 * nested provider builds instances of this class instead of the generic one.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsAustralia extends CameraTrafficCamsGeneric {

	public CameraTrafficCamsAustralia(Context context, CameraProviderInterface provider, String strUrlRoot, String filenameCameras) {
		super(context, provider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		Bitmap output = null;
		String strUrl;
		TrafficCamUtils.RootUrlInfo rootInfo;
		int iScaleDown;
		
		rootInfo = getRootInfo();
		// No root info means no frame, so null is returned without any request.
		if (rootInfo == null)
			output = null;
		else {
			if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
				iScaleDown = getScaleState().getScaleDown(bIsVisible);
				
				// Fetched without credentials and with a 15-second timeout. A null page leaves
				// output null.
				String strHtml = WebCamUtils.loadWebCamTextManual(getUrlRoot(), null, null, 15000);
				
				if (strHtml != null) {
					int iStart = strHtml.indexOf("<img name=\"Image\" src=\"");
					// A match is used only when it is found after the first character of the page.
					// The src runs from just after the opening quote up to the next double quote.
					if (iStart > 0) {
						iStart += "<img name=\"Image\" src=\"".length();
						int iEnd = strHtml.indexOf('"', iStart);
						strUrl = strHtml.substring(iStart, iEnd);
						// An empty src is ignored, so no download is made and null is returned.
						if (strUrl.length() > 0) {
							strUrl = "http://map.mainroads.wa.gov.au/trafficam/" + strUrl;
							output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
							getScaleState().setLastSize(output, iScreenWidth, iScreenHeight, bIsVisible);
						}
					}
				}
			} else
				output = super.getBitmap(iScreenWidth, iScreenHeight, bIsVisible);
		}
		
		return output;
	}
	
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}
		
		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot,
				String strUsername, String strPassword, String strCamInstance) {
			// Checked only when assertions are enabled. The username, password and instance
			// arguments are not passed to the camera.
			assert(supportsCamera(strCameraMakeModel));
			CameraInterface output = new CameraTrafficCamsAustralia(context, this, strUrlRoot, _filenameCameras);

			return output;
		}
	}
}
