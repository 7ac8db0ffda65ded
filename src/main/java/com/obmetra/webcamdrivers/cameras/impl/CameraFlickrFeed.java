/*
 * Shows the latest public photo from Flickr's CSV feed, filtered by the tags typed in Ch.#.
 * getBitmap fetches the feed again only after REFRESH_PERIOD has passed and takes the first
 * src=\"...\" URL from its text. The image is downloaded only when that URL differs from the
 * previous one; otherwise the cached bitmap is returned. The host and credentials passed to the
 * constructor are discarded.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

public class CameraFlickrFeed extends CameraInterface.Stub {
	public static final String CAMERA_MAKE_MODEL = "Photo Feed: Flickr.com";
	
	static final int CAPABILITIES = 145;
	
	public static class CameraProvider extends CameraProviderInterface.ClassStub {
        public CameraProvider(String strCameraMake, String strCameraModel) {
        	super(strCameraMake, strCameraModel, CAPABILITIES);
        }
        
        @Override
        public String getComment() {
        	return "Host/IP fields are ignored (defaults to flickr.com). Enter optional tags in the Ch.# field, separate tags with commas.";
        }      
    };
    
    public CameraFlickrFeed(CameraProviderInterface cameraProviderInterface, String strUrlRoot,
			String strUsername, String strPassword) {
		// A null root lets getUrlRoot build a tags URL on its first call, and calling
		// super.setCamInstance("") bypasses this class's override.
		super(cameraProviderInterface, null, null, null);		
	
		super.setCamInstance("");
	}
	
	static final int REFRESH_PERIOD = 1000 * 4; // reload new feed morethan X sec since last pull
        
    long g_lastUpdate;
    
	static final String ROOT_URL = "http://api.flickr.com/services/feeds/photos_public.gne?format=csv&tagmode=any&tags="; 
    String g_lastUrl;
    Bitmap g_lastBitmap;	

	@Override
	public void setCamInstance(String strCamInstance) {
		// "1" is treated as no tags, and spaces are removed, so "cats, dogs" becomes "cats,dogs".
		if ("1".equals(strCamInstance))
			strCamInstance = "";
		else if (strCamInstance != null)
			strCamInstance = strCamInstance.replaceAll(" ", "");
		
		super.setCamInstance(strCamInstance);
	}
	
	@Override
	public String getUrlRoot() {
		if (m_strUrlRoot == null)
			m_strUrlRoot = "http://www.flickr.com/tags=" + getCamInstance();
		
		return m_strUrlRoot;
	}

	@Override
	public Bitmap getBitmap(int iWidth, int iHeight, boolean bForeground) {
		// The feed is fetched when no bitmap is cached or more than 4000 ms have passed; a failed
		// fetch returns null without updating g_lastUpdate, so the next call tries again.
		if (g_lastBitmap == null || System.currentTimeMillis() - g_lastUpdate > REFRESH_PERIOD) {	
			final String url = ROOT_URL + getCamInstance();
			
			String s = WebCamUtils.loadWebCamTextManual(url, null, null, 15000);
			
			if (s == null)
				return null;
			
			// The CSV text escapes quotes, so the search is for src=\" and the 6 added next skips
			// those six characters; a match at index 0 is not accepted.
			int iIndex = s.indexOf("src=\\\"", 0);
			if (iIndex > 0) {
				iIndex += 6;
				
				String newUrl = s.substring(iIndex, s.indexOf("\\\"", iIndex));
				
				if (newUrl.equals(g_lastUrl) == false) {
					g_lastUrl = newUrl;
					
					g_lastBitmap = null; // new url so just force reload
				}
			}
			
			g_lastUpdate = System.currentTimeMillis();
		}
		
		// When the feed has never produced a URL, g_lastUrl stays null and null is returned.
		if (g_lastBitmap == null)
			if (g_lastUrl != null)
				g_lastBitmap = WebCamUtils.loadWebCamBitmapManual(g_lastUrl, null, null, 1);
		
		return g_lastBitmap;
	}
	
	@Override
	public String getUrlWebAdmin() {
		return "http://www.flickr.com";
	}
	
}
