/*
 * Answers whether the device reports a named system feature, caching each answer in a static map
 * shared by all callers. The two-argument lookup fills the cache through a reflective
 * PackageManager.hasSystemFeature call. The cache-only lookup needs no Context and answers false
 * for names not yet looked up. The three-argument form skips the cache and returns the caller's
 * default when the call throws.
 */
package com.obmetra.androidutils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class SystemFeatureUtils {
	
	/**
	 * Null until the two-argument hasSystemFeature first runs; the cache-only lookup treats null
	 * as an empty cache.
	 */
	static ConcurrentHashMap<String, Boolean> g_mapSystemFeatures;
		
	public static boolean hasSystemFeature(Context context, String strFeatureName) {
		Boolean output = null;

		// Created under the class lock with a second null check, so concurrent first calls end up
		// sharing one map.
		if(g_mapSystemFeatures == null) {
			synchronized (SystemFeatureUtils.class) {
				if(g_mapSystemFeatures == null) {
					g_mapSystemFeatures = new ConcurrentHashMap<String, Boolean>();
				}
			}
		}
		
		output = g_mapSystemFeatures.get(strFeatureName);
		
		if(output == null) {
			// A failed or unavailable reflective call leaves false, and that false is cached too,
			// so later calls for the same name never retry.
			output = false;
			
			try {
				
				Method hasSystemFeature = PackageManager.class.getMethod(
						"hasSystemFeature", 
						new Class[] { String.class });
				if(hasSystemFeature != null) {
					output = (Boolean) hasSystemFeature.invoke(
							context.getPackageManager(),
							strFeatureName);
				}

			} catch(Exception ex) {
				
			}

			g_mapSystemFeatures.put(strFeatureName, output);
		}
		
		return output;
	}	
	
	/**
	 * As above, with bDefault as the answer when the system can't be asked.
	 */
	public static boolean hasSystemFeature(Context context, String strFeatureName, boolean bDefault) {
		try {
			return context.getPackageManager().hasSystemFeature(strFeatureName);
		} catch(Exception ex) {
			return bDefault;
		}
	}

	public static boolean hasSystemFeatureUsingCache(String strFeatureName) {
		
		boolean output = false;
		
		if(g_mapSystemFeatures != null) {
			Boolean cached = g_mapSystemFeatures.get(strFeatureName);
			if(cached != null) {
				output = cached;
			}
		}
		
		return output;
	}
}
