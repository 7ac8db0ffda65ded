package com.obmetra.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K,V> extends LinkedHashMap<K,V> {
	private final int _maxSize;

	public LRUCache(int maxSize) {
		// Access order is true, so get() also makes an entry most recent. The capacity maxSize+1
		// at load factor 1.0 holds the full cache plus the entry being inserted without a rehash.
		super(maxSize+1, 1.0f, true);
		_maxSize=maxSize;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		// After a put pushes size past _maxSize, the least recently accessed entry is evicted.
		return size() > _maxSize; // now if we exceed, removeEldest will return true and it'll be popped
	}

	

}
