/*
 * For CUSTOM entries, loads the image from the root URL using a shared header list that carries a
 * session cookie. The cookie is captured once from a page request, and any failed image load
 * discards the headers so the next call captures a new cookie. Other call types go to the generic
 * code.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

public class CameraTrafficCamsCanada extends CameraTrafficCamsGeneric {

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
			public CameraProvider(String strMake, String strModel) {
				super(strMake, strModel);
			}
	}
	
	public CameraTrafficCamsCanada(Context context, CameraProviderInterface provider, String strCamInstance) {
		super(context, provider, strCamInstance);
		
		// Sets the starting scale-down for this camera before any frame is loaded.
		getScaleState().setInitialScaleDown(1, 1);
	}

	static List<Header> g_headers;

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = null;

		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();

		if (rootInfo == null)
			return(bitmap);

		int nScaleDown = getScaleState().getScaleDown(bForeground);

		if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
		// The class lock guards g_headers, so only one thread builds the header list while it is
		// null.
		synchronized(CameraTrafficCamsCanada.class) {
			if (g_headers == null) {
				String strUrl = "https://traffic.ottawa.ca/map/cameraWindow?id=229";
				List<Header> headers = WebCamUtils.getHeaders(strUrl, null, null, WebCamUtils.getFirefoxRequestHeader(), null);
				String strCookie = headers != null ? WebCamUtils.getCookie(headers) : null;
				// Without a cookie, g_headers stays null and the capture is retried on the next
				// call.
				if (strCookie != null) {
					List<Header> newHeaders = new ArrayList<Header>();
					newHeaders.add(new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.6) Gecko/20100625 Firefox/3.6.6"));
					newHeaders.add(new Header("Cookie", strCookie));
					g_headers = newHeaders;
					// Requests the map page with the new cookie. The response text is not kept.
					WebCamUtils.loadWebCamTextManual("https://traffic.ottawa.ca/map/", null, null, g_headers, 15000);
				}
			}
		}

		String url = getUrlRoot();
		if (url != null) {
			List<Header> currentHeaders;
			// Reads the headers under the lock, then loads the image outside it.
			synchronized(CameraTrafficCamsCanada.class) {
				currentHeaders = g_headers;
			}
			bitmap = WebCamUtils.loadWebCamBitmapManual(url, getUsername(), getPassword(), nScaleDown, null, currentHeaders, null);
			// A failed load clears the shared headers so the next call fetches a new cookie.
			if (bitmap == null)
			synchronized(CameraTrafficCamsCanada.class) {
				g_headers = null;
			}
		}

	    delayIfNeeded(bitmap, bForeground);

		return(bitmap);
		}

		return(super.getBitmap(iWidth, iHeight, bForeground));
	}
}
