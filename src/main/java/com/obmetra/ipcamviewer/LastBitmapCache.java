/*
 * Keeps the most recent frame for each camera URL root in a shared concurrent map, plus two
 * placeholder bitmaps for the loading and not-available states that are decoded only when first
 * asked for. setBitmap stores a frame or, given null, drops it; getLastBitmap reads it back; prune
 * trims the map once it reaches twice the preferred size.
 */
package com.obmetra.ipcamviewer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LastBitmapCache
{
	static final int PREFERRED_CACHE_SIZE = 6;
	
	static ConcurrentHashMap<String, Bitmap> g_cache = new ConcurrentHashMap<String, Bitmap>();
	static volatile Bitmap g_bitmapLoading;
	static volatile Bitmap g_bitmapNotAvailable;
	
	/**
	 * The volatile field checked again under the class lock means the resource is decoded at most
	 * once; with null resources and nothing loaded yet, it returns null.
	 */
	public static Bitmap getBitmapLoading(Resources resources)
	{
		if (g_bitmapLoading == null && resources != null)
		{
			synchronized(LastBitmapCache.class)
			{
				if (g_bitmapLoading == null)
				{
					g_bitmapLoading = BitmapFactory.decodeResource(resources, 
							R.drawable.loading);					
				}
			}
		}		
		return g_bitmapLoading;
	}
	
	public static Bitmap getBitmapNotAvailable(Resources resources)
	{
		if (g_bitmapNotAvailable == null && resources != null)
		{
			synchronized(LastBitmapCache.class)
			{
				if (g_bitmapNotAvailable == null)
				{
					g_bitmapNotAvailable = BitmapFactory.decodeResource(resources, 
							R.drawable.not_available);					
				}
			}
		}		
		return g_bitmapNotAvailable;
	}
	
	/**
	 * Returns whatever was stored under the key before, or null; a null image removes the entry
	 * instead of storing it.
	 */
	public static Bitmap setBitmap(String strUrlRoot, Bitmap image)
	{
		Bitmap output;
		
		if (image != null)
		{
			output = g_cache.put(strUrlRoot, image);
		}
		else
		{
			output = g_cache.remove(strUrlRoot);
		}		
		return output;
	}
	
	public static Bitmap getLastBitmap(String strUrlRoot)
	{
		Bitmap output = null;
		
		// The null check matters because ConcurrentHashMap rejects null keys.
		if (strUrlRoot != null)
		{		
			output = g_cache.get(strUrlRoot);
		}		
		return output;
	}
	
	public static Bitmap removeLastBitmap(String strUrl)
	{
		return g_cache.remove(strUrl);
	}

	public static void clearCache()
	{
		g_cache.clear();
	}

	/**
	 * Example: with 13 entries, 13 - 6 = 7 are removed and 6 remain; with 11 entries nothing is
	 * removed. Which keys go depends on the map's iteration order, not on their age.
	 */
	public static void prune()
	{
		// cleans up in batches of PREFERRED_CACHE_SIZE to try to avoid doing this very often
		if (g_cache.size() >= PREFERRED_CACHE_SIZE*2)
		{
			int iRemove = g_cache.size()-PREFERRED_CACHE_SIZE;
			Set<String> keys = g_cache.keySet();
			for (String key: keys)
			{
				if (iRemove <= 0)
				{
					break;
				}
				g_cache.remove(key);
				iRemove--;
			}
		}
	}
}
