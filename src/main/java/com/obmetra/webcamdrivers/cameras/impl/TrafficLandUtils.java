/*
 * Fetches TrafficLand publication tokens per feed id and caches them in static maps shared by all
 * callers. One timestamp covers the whole cache, so expiry clears every token at once.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrafficLandUtils
{
	static final long TOKEN_LIMIT_MILLIS = 10 * 60 * 1000;	// 10 minutes
	static List<Header> g_refererHeaders;
	static Map<Integer, String> g_mapPubToken = new HashMap<Integer, String>();
	static long g_lastPubTokenUpdated;
	
	/**
	 * Builds the User-Agent header list once, and every token request reuses it.
	 */
	static List<Header> getRefererHeaders()
	{
		if (g_refererHeaders == null)
		{
			g_refererHeaders = new ArrayList<Header>();
			g_refererHeaders.add(new Header("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.2.1; en-us; Nexus One Build/FRG83) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1"));			
		}
		
		return g_refererHeaders;
	}
	
	public static String getPubToken(Integer nFeedId)
	{
		if (nFeedId == null)
			return null;
		
		String strPubToken = g_mapPubToken.get(nFeedId);
		
		if (strPubToken != null)
		{
			long currentMillis = System.currentTimeMillis();
			
			// The age is measured from the newest stored token. If feed 1 was stored at minute 0
			// and feed 2 at minute 9, feed 1 is still served at minute 12.
			if (currentMillis - g_lastPubTokenUpdated > TOKEN_LIMIT_MILLIS)
			{
				g_mapPubToken.clear();
				strPubToken = null;
			}
		}
		
		if (strPubToken == null)
		{
			String strResponse = WebCamUtils.loadWebCamTextManual("http://www.trafficland.com/video_feeds/url/" + nFeedId, null, null, getRefererHeaders(), 15000, null);
			String strSearch = "pubtoken=";
			// The token is the text after "pubtoken=", with no end marker given.
			strPubToken = StringUtils.getValueBetween(strResponse, strSearch, null);
			// A failed fetch is not cached, so the next call retries.
			if (strPubToken != null)
			{
				g_mapPubToken.put(nFeedId, strPubToken);
				g_lastPubTokenUpdated = System.currentTimeMillis();
			}
		}
		
		return strPubToken;
	}
}
