/*
 * For CUSTOM root entries, fetches an index page, takes the timestamp that follows the first
 * "_01_" marker, and builds the image URL from the camera's token and that timestamp. Every other
 * call type is handled by the generic traffic-camera code.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsBelgium extends CameraTrafficCamsGeneric {

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
			public CameraProvider(String strMake, String strModel) {
				super(strMake, strModel);
			}
	}
	
	public CameraTrafficCamsBelgium(Context context, CameraProviderInterface provider, String strCamInstance) {
		super(context, provider, strCamInstance);
	}

	@Override
	@SuppressWarnings("restriction")
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = null;
		
		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();
		
		if (rootInfo == null)
			return(bitmap);

		if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
			String strToken = rootInfo._camInstances.get(getCamInstance());
	
			int nScaleDown = getScaleState().getScaleDown(bForeground);
			byte[] htmlBytes = WebCamUtils.loadWebCamBinaryManual("http://www.verkeerscentrum.be/verkeersinfo/camerabeelden/antwerpen", null, null, null, null);
			try {
				String strHtml = new String(htmlBytes);
				String strDate = null;
				// A marker at index 0 is ignored because the test is > 0. For example, text
				// "…_01_X.jpg" gives strDate "X".
				int iSta = strHtml.indexOf("_01_");
				
				if (iSta > 0) {
					iSta += 4;
					int iEnd = strHtml.indexOf(".jpg", iSta);

					// A null page or a missing ".jpg" makes this code throw. The empty catch
					// swallows the exception and leaves the bitmap null.
					strDate = strHtml.substring(iSta, iEnd);
					String strImageUrl = String.format("http://www.verkeerscentrum.be/camera-images/Camera_%1$s_%2$s.jpg", strToken, strDate);
					bitmap = WebCamUtils.loadWebCamBitmapManual(strImageUrl, getUsername(), getPassword(), nScaleDown);
				}
			}
			catch(Exception e) {
			}
					
			delayIfNeeded(bitmap, bForeground);

			return(bitmap);
		}
		
		return(super.getBitmap(iWidth, iHeight, bForeground));
	}
}
