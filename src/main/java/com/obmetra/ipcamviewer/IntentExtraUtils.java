/*
 * Holds a process-wide map of named objects, reached through a lazily created singleton; putting a
 * null value removes that key instead of storing it.
 */
package com.obmetra.ipcamviewer;

import java.io.Serializable;
import java.util.HashMap;

public class IntentExtraUtils implements Serializable {
	HashMap<String, Object>	_hashmap = new HashMap<String, Object>();
	
	IntentExtraUtils() {
	}
	
	public void putExtra(String key, Object object) {
		if (object == null) {
			_hashmap.remove(key);
		} else {
			_hashmap.put(key, object);
		}
	}
	
	public void removeExtra(String key) {
		_hashmap.remove(key);
	}
	
	public Object getExtra(String key) {
		return _hashmap.get(key);
	}
	
	static volatile IntentExtraUtils g_singleton;
	
	/**
	 * Double-checked creation on the volatile field, so concurrent first calls all get the same
	 * instance.
	 */
	public static final IntentExtraUtils getSingleton() {
		if (g_singleton == null) {
			synchronized(IntentExtraUtils.class) {
				if (g_singleton == null) {
					g_singleton = new IntentExtraUtils();
				}
			}
		}
		return g_singleton;
	}
}
