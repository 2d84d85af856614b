/*
 * Caches tiles by string key in an LRU cache, plus one extra tile held outside the LRU under its
 * own key. Lookups check that extra tile first and then fall back to the LRU. Bitmaps are recycled
 * when entries are evicted or the cache is cleared.
 */
package com.ralnono.lbs.map.zoom;

import android.graphics.Bitmap;

import com.ralnono.lbs.common.utils.LruCache;
import com.ralnono.lbs.map.MapConstants;

import java.util.Map;

public class TileCache extends LruCache<String, TileRto> {
	/** The tag for logging. */
	public static final String TAG = TileCache.class.getSimpleName();
	/**
	 * Created lazily on first getInstance call, so every caller shares one cache and its size
	 * limit.
	 */
	private static TileCache instance = null;
	private String currentKey = null;
	private TileRto currentTile = null;
	
	public static TileCache getInstance() {
		if (instance == null) {
			instance = new TileCache(MapConstants.TILE_CACHE_SIZE);
		}
		return instance;
	}
	
	private TileCache(int aMaxSize) {
		super(aMaxSize);
	}
	
	public void setCurrentTile(String aKey, TileRto aZone) {
		this.currentKey = aKey;
		this.currentTile = aZone;
	}

	@Override
	public synchronized TileRto get(String aKey) {
		// The extra tile is never stored in the LRU map, so it is never evicted and is only
		// released by clear.
		if (aKey.equals(currentKey)) {
			return currentTile;
		} else {
			return super.get(aKey);
		}
	}

	@Override
	public synchronized void clear() {
		// Recycles the bitmaps before super.clear drops the entries, because afterwards the tiles
		// are no longer reachable from here.
		for (TileRto tile : map.values()) {
			if (tile.getBitmap() != null) {
				tile.getBitmap().recycle();
				tile.setBitmap(null);
			}
		}
		super.clear();
		
		currentKey = null;
		if (currentTile != null) {
			if (currentTile.getBitmap() != null) {
				currentTile.getBitmap().recycle();
			}
			currentTile.setBitmap(null);
			currentTile = null;
		}
	}

	@Override
	protected void onEntryEvicted(Map.Entry<String, TileRto> aEntry) {
		Bitmap bmp = aEntry.getValue().getBitmap();
		if (bmp != null) {
			bmp.recycle();
		}
	}
}
