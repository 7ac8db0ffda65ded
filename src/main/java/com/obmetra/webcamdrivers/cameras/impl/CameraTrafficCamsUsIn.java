/*
 * Resolves traffic camera images for two regions through two static caches. The caches map camera
 * keys to image paths parsed from each region's index page. getBitmap reads the value stored for
 * the camera instance in the root info and sends it to one of the caches by its prefix. It appends
 * the result to the root URL and loads the bitmap. Both cache methods are static synchronized, so
 * all instances share the maps under the class lock.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.HashMap;

public class CameraTrafficCamsUsIn extends CameraTrafficCamsGeneric {
	
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strMake, String strModel) {
			super(strMake, strModel);
		}

		@Override
		public CameraInterface createCamera(Context context, String strCameraMakeModel, String strUrlRoot, String strUsername,
				String strPassword, String strCamInstance) {
			assert(supportsCamera(strCameraMakeModel));
			CameraInterface output = new CameraTrafficCamsUsIn(context, this, strUrlRoot);
			return output;
		}
	}

	/**
	 * Holds "cam…" keys mapped to image paths. The timestamp starts at 0, so the first lookup
	 * always parses the page.
	 */
	static HashMap<String, String> g_mapCamsNw;
	static long g_lastMapUpdateNw;

	static HashMap<String, String> g_mapCamsIn;
	static long g_lastMapUpdateIn;

	static synchronized String getCamUrlNw(String strKey) {
		if (g_mapCamsNw == null)
			g_mapCamsNw = new HashMap<String, String>();
		
		int iStart;
		// 2*60*1000 = 120000 ms. A failed page load returns null without touching the timestamp,
		// so the next call retries. Entries are only added or overwritten, so a key missing from a
		// fresh page keeps its old path.
		if (System.currentTimeMillis() - g_lastMapUpdateNw > 2*60*1000) { //only update every two min
		String strUrl = "http://pws.trafficwise.org/ipws/nw/index.html";
		String strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
		if (strHtml == null)
			return null;

		iStart = 0;
		while (true) {
			// On this page the image path comes before the name attribute, so each loop reads the
			// path first. The pair is stored only when the name starts with "cam".
			iStart = strHtml.indexOf("openPictureWindow('jpg','images/", iStart);
			if (iStart <= 0)
				break;
			iStart += "openPictureWindow('jpg','images/".length();
			int iEnd = strHtml.indexOf("'", iStart);
			strUrl = strHtml.substring(iStart, iEnd);

			iStart = iEnd;
			iStart = strHtml.indexOf("larger image\" name=\"", iStart);
			if (iStart < 0)
				break;
			iStart += "larger image\" name=\"".length();
			iEnd = strHtml.indexOf("\"", iStart);
			String key = strHtml.substring(iStart, iEnd);

			iStart = iEnd;
			if (key.startsWith("cam"))
				g_mapCamsNw.put(key, strUrl);
		}
		g_lastMapUpdateNw = System.currentTimeMillis();
		}
		
		// Returns null for a key that is not in the map.
		String output = g_mapCamsNw.get(strKey);
		return output;
	}
	
	static synchronized String getCamUrlIn(String strKey) {
		if (g_mapCamsIn == null)
			g_mapCamsIn = new HashMap<String, String>();
		
		int iStart, iEnd;
		String strUrl;
		String strHtml;

		if (System.currentTimeMillis() - g_lastMapUpdateIn > 2*60*1000) { //only update every two min
		strUrl = "http://pws.trafficwise.org/ipws/ci/index.html";
		strHtml = WebCamUtils.loadWebCamTextManual(strUrl, null, null, 15000);
		if (strHtml == null)
			return null;
		String startPrefix = "border=\"0\" id=\"";
		
		iStart = 0;
		while (true) {
			// Searches for the prefix followed by "Image" but skips only the prefix, so the key
			// keeps its "Image" part. For example, id="Image12" is stored as "Image12", which
			// matches the startsWith("Image") dispatch in getBitmap.
			iStart = strHtml.indexOf(startPrefix + "Image", iStart);
			if (iStart <= 0)
				break;
			
			iStart += startPrefix.length();
			iEnd = strHtml.indexOf("\"", iStart);
			String key = strHtml.substring(iStart, iEnd);

			iStart = iEnd;
			// On this page the id comes before the image path, the reverse of the other region's
			// order.
			iStart = strHtml.indexOf("','images/", iStart);
			if (iStart < 0)
				break;
			iStart += "','images/".length();
			iEnd = strHtml.indexOf("'", iStart);
			strUrl = strHtml.substring(iStart, iEnd);

			iStart = iEnd;
			g_mapCamsIn.put(key, strUrl);
		}
		g_lastMapUpdateIn = System.currentTimeMillis();
		}
		
		String output = g_mapCamsIn.get(strKey);
		return output;
	}
	
	public CameraTrafficCamsUsIn(Context context, 
							CameraProviderInterface provider, String strUrlRoot) {
		super(context, provider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int iScreenWidth, int iScreenHeight, boolean bIsVisible) {
		String strUrl;
		Bitmap output;

		TrafficCamUtils.RootUrlInfo urlInfo = getRootInfo();
		if (urlInfo == null) {
			output = null;
		} else {
		// A value that starts with neither prefix is used as the path unchanged. Either cache
		// lookup can return null, which ends in a null bitmap.
		strUrl = urlInfo._camInstances.get(getCamInstance());

		if (strUrl != null && strUrl.startsWith("cam")) {
			strUrl = getCamUrlNw(strUrl);
		} else if (strUrl != null && strUrl.startsWith("Image")) {
			strUrl = getCamUrlIn(strUrl);
		}
		
		if (strUrl == null) {
			output = null;
		} else {
		strUrl = urlInfo._strRootUrl + strUrl;

		int iScaleDown = getScaleState().getScaleDown(bIsVisible);
		output = WebCamUtils.loadWebCamBitmapManual(strUrl, getUsername(), getPassword(), iScaleDown);
		}
		// Called whenever root info exists, even when no bitmap was loaded.
		delayIfNeeded(output, bIsVisible);
		}

		return output;
	}

}
