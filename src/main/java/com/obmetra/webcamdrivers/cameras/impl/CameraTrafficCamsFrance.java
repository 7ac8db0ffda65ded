package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.List;

public class CameraTrafficCamsFrance extends CameraTrafficCamsGeneric {

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
			public CameraProvider(String strMake, String strModel) {
				super(strMake, strModel);
			}
	}
	
	public CameraTrafficCamsFrance(Context context, CameraProviderInterface provider, String strCamInstance) {
		super(context, provider, strCamInstance);
	}

	/**
	 * Redirect target of the last successful load for this instance; used to skip reloading when
	 * it is unchanged.
	 */
	String _strLastVideoUrl;

	@Override
	@SuppressWarnings("restriction")
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = null;

		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();

		if (rootInfo == null)
			return(bitmap);

		if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM && rootInfo._strRootUrl.startsWith("http://filmsgieat.viewsurf.com")) {
			String strLocation = null;
			String valueSpecific = rootInfo._camInstances.get(m_strCamInstance);

			// The Location header of the redirect names the current video; a null header list
			// returns null without the delay.
			List<Header> headers = WebCamUtils.getHeaders(String.format("http://gieat.viewsurf.com?id=%1$s&action=mediaRedirect", valueSpecific), null, null, null, null);
			if (headers != null) {
				strLocation = WebCamUtils.getHeaderValue(headers, "Location");

				if (strLocation != null) {
					// If the cache no longer holds a bitmap for this root URL, fall through and
					// load again.
					if (StringUtils.equals(strLocation, _strLastVideoUrl)) {
						// location is same as last time, so images probably haven't updated so just return last bitmap
						// note this might very well be false because some of these sites just return the same urls
						bitmap = LastBitmapCache.getLastBitmap(getUrlRoot());
						if (bitmap != null)
							return(bitmap);	// ensure bitmap still in cache
					}
					
					// Only .mp4 targets are handled: ".../clip.mp4" tries ".../clip.jpg", then
					// ".../clip_tn.jpg"; other targets return null.
					if (strLocation.endsWith(".mp4")) {	// need to construct video url to image url, and check both variations
						String strJpg = strLocation.replace(".mp4", ".jpg");
						int nScaleDown = getScaleState().getScaleDown(bForeground);

						bitmap = WebCamUtils.loadWebCamBitmapManual(strJpg, null, null, nScaleDown);
						if (bitmap == null) {
							bitmap = WebCamUtils.loadWebCamBitmapManual(strJpg.replace(".jpg", "_tn.jpg"), null, null, nScaleDown);
						}

						// Remember the target only on success so a failed load is retried on the
						// next call.
						if (bitmap != null) {
							_strLastVideoUrl = strLocation;
						}
					}
				}

				delayIfNeeded(bitmap, bForeground);
			}

			return(bitmap);
		}
		
		return(super.getBitmap(iWidth, iHeight, bForeground));
	}
}
