/*
 * For CUSTOM entries on one specific host, reads a listing page shared by all instances and
 * reloads it at most once a day. It then finds the option element containing this camera's token,
 * Base64-encodes that option's value and loads the image from a URL built with it. Other hosts and
 * call types go to the generic code.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTrafficCamsBrazil extends CameraTrafficCamsGeneric {

	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
			public CameraProvider(String strMake, String strModel) {
				super(strMake, strModel);
			}
	}
	
	public CameraTrafficCamsBrazil(Context context, CameraProviderInterface provider, String strCamInstance) {
		super(context, provider, strCamInstance);
	}

	static long g_lLastLoad;
	static String g_htmlLast;

	@Override
	@SuppressWarnings("restriction")
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		Bitmap bitmap = null;

		TrafficCamUtils.RootUrlInfo rootInfo = getRootInfo();

		if (rootInfo == null)
			return(bitmap);

		if (rootInfo._call == TrafficCamUtils.CALL.CUSTOM) {
			if (rootInfo._strRootUrl.contains("www.mogidascruzes.sp.gov.br")) {
				// The check runs once outside the lock and again inside, so only one thread
				// reloads the page. The age limit is 24*60*60*1000 = 86,400,000 ms, which is one
				// day.
				if (g_htmlLast == null || System.currentTimeMillis() - g_lLastLoad > 24*60*60*1000) {
					synchronized(CameraTrafficCamsBrazil.class) {
						if (g_htmlLast == null || System.currentTimeMillis() - g_lLastLoad > 24*60*60*1000) {
							g_htmlLast = WebCamUtils.loadWebCamTextManual("http://www.mogidascruzes.sp.gov.br/camera-ao-vivo", null, null, 15000);
							g_lLastLoad = System.currentTimeMillis();
						}
					}
				}
				
				// A local copy keeps the text fixed while parsing. A failed load leaves null, and
				// the next call retries because the null test forces a reload.
				String html = g_htmlLast;
				if (html == null)
					return(null);
					
				String strToken = rootInfo._camInstances.get(m_strCamInstance);
				String strValue = null;
				
				int iSta = 0;
				// Scanning stops on thread cancellation, on a missing opening or closing tag, or
				// at the first option that contains the token.
				while (!WebCamUtils.isThreadCancelled()) {
					iSta = StringUtils.indexOf(html, "<option value=\"", iSta, true);
					if (iSta < 0)
						break;
					
					int iEnd = StringUtils.indexOf(html, "</option>", iSta, false);
					if (iEnd < 0)
						break;
						
					String subStr = html.substring(iSta, iEnd);
					
					if (StringUtils.contains(subStr, strToken)) {
						strValue = StringUtils.getValueBetween(subStr, null, "\"");
						if (strValue != null) {
							// The value's bytes are taken in the platform default charset before
							// Base64 encoding.
							strValue = EncodingUtils.base64Encode(strValue.getBytes());
						}
						break;
					}
				}
				
				if (strValue != null) {
					String url = String.format("http://www.mogidascruzes.sp.gov.br/camera-ao-vivo/imagem/%1$s/t", strValue);
					bitmap = WebCamUtils.loadWebCamBitmapManual(url, null, null, getScaleState().getScaleDown(bForeground));

			    	delayIfNeeded(bitmap, bForeground);
				}

				// When no option matches, this returns null without calling delayIfNeeded.
				return(bitmap);
			}
		}

		return(super.getBitmap(iWidth, iHeight, bForeground));
	}
}
