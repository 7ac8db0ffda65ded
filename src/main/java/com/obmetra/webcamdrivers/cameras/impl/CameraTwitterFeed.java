/*
 * Shows the newest photo scraped from a public photo-sharing page and ignores the host and login
 * fields. Every instance shares one static cache of bitmap, image URL and fetch time, guarded by a
 * lock on the class. While a bitmap is cached, the page is read again only after the refresh
 * period.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraTwitterFeed extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Photo Feed: Twitter.com";
	
	static final String ROOT_URL = "http://twitpic.com/";
	/**
	 * Milliseconds before the cached page scrape is considered stale.
	 */
	static final int REFRESH_PERIOD = 4000;
	
	final static int CAPABILITIES = 129;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
		public CameraProvider(String strCameraMake, String strCameraMakeModel) {
			super(strCameraMake, strCameraMakeModel, CAPABILITIES);
		}
		
		@Override
		public String getComment() {
			return "NOTE: Host/IP fields are ignored.";
		}
	}
	
	static Bitmap g_lastBitmap;
	static long g_lastUpdate;
	static String g_lastUrl;
	
	public CameraTwitterFeed(CameraProviderInterface objProvider, String strIp, String strUsername, String strPassword) {
		super(objProvider, null, null, null);
		super.setCamInstance("");
	}
	
	@Override
	public void setCamInstance(String strCamInstance) {
		// Channel 1 is treated as no channel; other values lose all spaces, and null passes
		// through unchanged.
		if("1".equals(strCamInstance)) {
			strCamInstance = "";
		} else if(strCamInstance != null) {
			strCamInstance = strCamInstance.replaceAll(" ", "");
		}
		super.setCamInstance(strCamInstance);
	}
	
	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		synchronized(CameraTwitterFeed.class) {
			// A missing bitmap forces a page read whatever its age. A failed read returns null
			// without touching the timestamp, so the next call tries again.
			if(g_lastBitmap == null || System.currentTimeMillis() - g_lastUpdate > REFRESH_PERIOD) {
				String strPage = WebCamUtils.loadWebCamTextManual(ROOT_URL, null, null, 15000);
				if(strPage == null) {
					return null;
				}
				// class="photo-mini" ><img src="http://twitpic.com/show/thumb/..."
				int idx = strPage.indexOf("\"photo-mini\"", 0);
				// A match at index 0 is treated like no match. Either way the timestamp is
				// refreshed below, so the old image is kept for another period.
				if(idx > 0) {
					idx = strPage.indexOf("src=\"", idx) + "src=\"".length();
					int iEnd = strPage.indexOf("\"", idx);
					String url = strPage.substring(idx, iEnd);
					// Foreground calls ask for the full-size image instead of the thumbnail.
					// Switching between foreground and background therefore changes the URL and
					// drops the cached bitmap.
					if(bForeground) {
						url = url.replace("thumb", "full");
					}
					if(!url.equals(g_lastUrl)) {
						g_lastUrl = url;
						g_lastBitmap = null;
					}
				}
				
				g_lastUpdate = System.currentTimeMillis();
			}
			
			// A bitmap is loaded only after the URL changes or after a previous load gave null.
			if(g_lastBitmap == null && g_lastUrl != null) {
				g_lastBitmap = WebCamUtils.loadWebCamBitmapManual(g_lastUrl, null, null, 1);
			}
		}
		
		return g_lastBitmap;
	}

	@Override
	public String getUrlWebAdmin() {
		return getUrlRoot();
	}

	@Override
	public String getUrlRoot() {
		return "http://www.twitter.com";
	}
}
