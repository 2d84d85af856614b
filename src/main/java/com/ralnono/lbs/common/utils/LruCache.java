package com.ralnono.lbs.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple enough LRU cache implementation, basically a wrapper around LinkedHashMap, where
 * automatically eldest entries are evicted when the size hits a limit
 *
 * @param <K>   the type of objects used as cache keys
 * @param <V>   the type of objects used as cache values
 */
public class LruCache<K, V> {

	private int maxSize;

	protected LinkedHashMap<K, V> map;

	/**
	 * Constructor for the LRU cache
	 *
	 * @param maxSize   the maximum number of entries allowed in the cache at any time (ie. the total budget)
	 */
	public LruCache(int maxSize) {
		this.maxSize = maxSize;

		int computedCapacity = (int) Math.ceil(this.maxSize / 0.75f) + 1;

		this.map = new LinkedHashMap<K, V>(computedCapacity, 0.75f, true) {

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				boolean shouldRemove = (this.size() > LruCache.this.maxSize);
				if (shouldRemove) {
					onEntryEvicted(eldest);
				}
				return shouldRemove;
			}

		};
	}

	/**
	 * Subclasses can override this method to e.g. perform clean-up operations on the expected entries to be
	 * evicted
	 *
	 * @param entry 	the entry about to be evicted from the cache
	 */
	protected void onEntryEvicted(Map.Entry<K, V> entry) {
		// nop by default
	}

	/**
	 * Retrieves a cached entry, if there is one
	 *
	 * @param key   the key of the entry to retrieve
	 * @return      the corresponding cached entry, if present, null otherwise
	 */
	public synchronized V get(K key) {
		return map.get(key);
	}

	/**
	 * Puts an entry into the cache
	 *
	 * @param key   the key of the entry to cache
	 * @param value the value of the entry to cache
	 */
	public synchronized void put(K key, V value) {
		map.put(key, value);
	}

	/**
	 * Clears the cache
	 */
	public synchronized void clear() {
		map.clear();
	}

}
