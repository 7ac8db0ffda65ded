/*
 * Presents a public photo feed as a camera: it collects image links from the feed and shows them
 * one after another. All instances share one static cache, guarded by the class lock. The feed is
 * parsed again every 12 minutes, and every 4 seconds the next image is loaded in round-robin
 * order. The host, username and password given to the constructor are ignored.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;

import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.List;

public class CameraFixThatFeed extends CameraInterface.Stub
{
	public static final String CAMERA_MAKE_MODEL = "Photo Feed: There, I Fixed It";
	
	static final int CAPABILITIES = 129;
	
	static final String ROOT_URL = "http://feeds.feedburner.com/thereifixedit";
	/**
	 * 12 * 1000 * 60 = 720000 ms between feed polls.
	 */
	static final int POLL_PERIOD = 12 * 1000 * 60;
	/**
	 * Milliseconds that each image is shown before the next one is loaded.
	 */
	static final int REFRESH_PERIOD = 4000;

    public static class CameraProvider extends com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub
    {      
    	public CameraProvider(String make, String model)
    	{
    		super(make, model, CAPABILITIES);
    	}
    	
    	@Override
    	public String getComment() { return "NOTE: Host/IP fields are ignored."; }
    }
    
    /**
     * These static fields are shared by all instances, and they are read and written only inside
     * getBitmap's class lock.
     */
    static Bitmap g_lastBitmap;
    static long g_lastPoll;
    static long g_lastUpdate;
    static List<String> g_lastUrls;
    static int g_lastIndex;
	
	public CameraFixThatFeed(CameraProviderInterface provider, String url, String username, String password)
	{
		// The host and credentials are dropped; getUrlRoot below returns a fixed address instead.
		super(provider, null, null, null);
		
		super.setCamInstance("");
	}
	
	public void setCamInstance(String strCamInstance)
	{
		// "1" is treated the same as no instance; any other non-null value has its spaces removed,
		// and null is passed through unchanged.
		if ("1".equals(strCamInstance))
			strCamInstance = "";
		else if (strCamInstance != null)
			strCamInstance = strCamInstance.replaceAll(" ", "");
		
		super.setCamInstance(strCamInstance);
	}

	@Override
	public Bitmap getBitmap(int imageWidth, int imageHeight, boolean bForeground)
	{
		synchronized(CameraFixThatFeed.class)
		{
			// A null g_lastBitmap also forces a poll, so a failed image load makes the next call
			// re-read the feed.
			if (g_lastBitmap == null || System.currentTimeMillis() - g_lastPoll > POLL_PERIOD)
			{
				// The list is emptied before the fetch. If the fetch fails, null is returned and
				// g_lastPoll is not updated, so the next call polls again.
				g_lastUrls = new ArrayList<String>();
				g_lastIndex = 0;
				
				String url = ROOT_URL;
				
				String str = WebCamUtils.loadWebCamTextManual(url, null, null, 15000);
				if (str == null)
					return null;

				int i = 0, i2;
				while ((i=str.indexOf("src=\"http://thereifixedit.files", i)) > 0)
				{
					// 5 skips `src="`, so i points at the start of the link.
					i += 5;
					i2 = str.indexOf("\"", i);
					
					String url_ = str.substring(i, i2);
					i2 = url_.indexOf('?');
					// Links without a '?' query are skipped. A link ending in "/12/345.jpg?w=500"
					// is cut to end in "/12/345.jpg" and is kept, because it matches
					// digits/digits.lowercase-extension.
					if (i2 > 0)
					{
						url_ = url_.substring(0, i2);
						if (url_.matches(".+/[0-9]+/[0-9]+\\.[a-z]+"))
							g_lastUrls.add(url_);
					}
				}
				
				g_lastPoll = System.currentTimeMillis();
			}
			
			// Cycle through the collected images
			if (g_lastBitmap == null || System.currentTimeMillis() - g_lastUpdate > REFRESH_PERIOD)
			{
				if (g_lastUrls != null && g_lastUrls.size() > 0)
				{
					// The index wraps to 0 after the last URL. When the list is empty, the
					// previous bitmap, or null, is returned unchanged.
					g_lastBitmap = WebCamUtils.loadWebCamBitmapManual(g_lastUrls.get(g_lastIndex++), null, null, 1);
					if (g_lastIndex >= g_lastUrls.size())
						g_lastIndex = 0;
					
					g_lastUpdate = System.currentTimeMillis();
				}
			}
			
			return g_lastBitmap;
		}
	}
	
	@Override
	public String getUrlWebAdmin() { return getUrlRoot(); }
	
	@Override
	public String getUrlRoot() { return "http://thereifixedit.com/"; }
}
