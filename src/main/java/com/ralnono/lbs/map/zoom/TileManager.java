/*
 * Turns a pixel-space view rectangle into a grid of tiles for one map and zoom level. Tiles are
 * looked up in the shared TileCache and, once activate has run, missing ones are requested from a
 * TileRequestQueue. An unchanged query returns the previous layer instead of building a new one.
 * On out-of-memory the cache is cleared.
 */
package com.ralnono.lbs.map.zoom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.ralnono.lbs.common.init.EPackageType;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.map.MapConstants;
import com.ralnono.lbs.map.entities.Map;
import com.ralnono.lbs.map.render.ERenderMode;
import com.ralnono.lbs.map.tile.loader.TileListener;
import com.ralnono.lbs.map.tile.loader.TileQueue;
import com.ralnono.lbs.map.tile.loader.TileRequestQueue;
import com.ralnono.lbs.map.tile.loader.TileSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TileManager implements TileListener {
	/** The tag for logging. */
	public static final String TAG = TileManager.class.getSimpleName();
	private TileCache tileCache;
	private TileQueue loader;
	/**
	 * Volatile so that activate's write is seen by threads calling getTile.
	 */
	private volatile boolean ready = false;

	public TileManager(TileSource aSource) {
		loader = new TileRequestQueue(aSource, this);
		tileCache = TileCache.getInstance();
	}
	
	public TileLayer getTileLayer(Map aMap, int aZoomLevel, Rect aBounds, boolean aRequest, TileLayer aPrevious) {
		TileLayer layer = null;

		if (aMap != null && aMap.getZoomLevel(aZoomLevel) != null) {
			Rect bounds = aMap.getTileBounds(aZoomLevel);
			if (bounds != null) {
				int size = MapConstants.TILE_WIDTH;
				Rect rect = new Rect();

				int startX, startY, endX, endY;
				// Integer division turns pixels into tile indices, clamped to the map's tile
				// bounds; for example, with a width of 256, left 600 gives column 2.
				startX = Math.max(bounds.left, (int)Math.floor( (aBounds.left / size) ));
				startY = Math.max(bounds.top, (int)Math.floor( (aBounds.top / size)  ));
				endX = Math.min(bounds.right, (int)Math.floor( (aBounds.right / size) ));
				endY = Math.min(bounds.bottom, (int)Math.floor( (aBounds.bottom / size) ));

				rect.set(startX, startY, endX, endY);
				Log.d(TAG, "Getting TileLayer with values (" + startX + ", " + startY + ", "
						+ endX + ", " + endY + ") for zoomLevel = " + aZoomLevel);
				
				// Rebuilds only if map, zoom or tile rectangle differ; otherwise the previous
				// layer and its tile list are returned unchanged.
				if (aPrevious == null || aMap.getId() != aPrevious.getMapId() || aZoomLevel != aPrevious.getZoomLevel() || !(rect.equals(aPrevious.getBounds()))) {
					List<TileRto> tiles = new ArrayList<TileRto>();
					
					// Both ends are inclusive, so rect (2,1,3,1) visits tiles (2,1) and (3,1).
					for (int y=startY; y<=endY; y++) {
						for (int x=startX; x<=endX; x++) {
							TileRto tile = getTile(aMap.getId(), aZoomLevel, x, y, aRequest);
							if (tile != null) {
								tiles.add(tile);
							}
						}
					}
					
					layer = new TileLayer(aMap.getId(), aZoomLevel, rect, tiles);
				} else {
					layer = aPrevious;
				}
			}
		}
		
		// Map null, zoom level unknown or no tile bounds all give an empty layer with map id -1,
		// so callers never get null.
		if (layer == null) {
			List<TileRto> tiles = new ArrayList<TileRto>();
			Rect rect = new Rect();
			layer = new TileLayer(-1, aZoomLevel, rect, tiles);
		}
		
		return layer;
	}

	public TileRto getTile(int aMapId, int aZoomLevel, int aX, int aY, boolean aRequest) {
		TileRto tile;
		
		// The key has the form mapId_zoom_x_y, the same text TileRto.toString produces.
		String key = aMapId + "_" + aZoomLevel + "_" + aX + "_" + aY;
		tile = tileCache.get(key);

		// A new request is made only when a tile is missing, or is loaded but its bitmap is gone.
		// Before activate, only cached tiles or null are returned.
		if (ready && (tile == null || (tile.isLoaded() && !tile.hasBitmap())) && aRequest) {
			// Load tile
			tile = loader.request(aMapId, aZoomLevel, aX, aY);
			// Zoom 0 tiles go into the cache's separate slot rather than the LRU, so they cannot
			// be evicted.
			if (aZoomLevel == 0) {
				tileCache.setCurrentTile(key, tile);
			} else {
				tileCache.put(key, tile);
			}
		}
		return tile;
	}
	
	/**
	 * Load the map background image in a Tile.
	 * @param aMapId the map identifier
	 * @param aImageSize the image size. It is 1024 or 2048 only supported.
	 * @return the tile.
	 */
	public TileRto loadMapImage(int aMapId, int aImageSize) {
        // Create tile
        TileRto tile = new TileRto(aMapId, 0, 0, 0);
        // The tile is built at zoom 0, position (0,0). A missing file or a failed decode leaves it
        // with no bitmap.
        tile.setRenderMode(ERenderMode.RENDER_MODE_3D);
        
        // create map path
        String filePath = String.valueOf(aMapId) + ((aImageSize == 1024) ? "_2_1024.jpg" : "_3_2048.jpg");
        // Size 1024 picks the 1024 image file; any other value falls through to the 2048 file.
        filePath = InitProvider.getInstance().getDataDirPath() + "/" + EPackageType.MAP3DPACKAGE.getDirName() +
        		   "/" + aMapId + "/" + filePath;
        
        // load map image
        File file = new File(filePath);
        if (file.exists()) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4, at the cost of losing alpha.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			tile.setBitmap(BitmapFactory.decodeFile(filePath, opt));
        }
        
		return tile;
	}
	
	public void clearCache() {
		if (tileCache != null) {
			tileCache.clear();
		}
	}
	
	public void activate() {
		// The loader is resumed before ready is set, so getTile cannot start requests while the
		// queue is still paused.
		loader.resume();
		ready = true;
	}

	@Override
	public void onTileLoaded(TileRto aTile) {
		
	}
	
	public boolean isReady() {
		return ready;
	}

	@Override
	public void onOutOfMemory() {
		// Clearing recycles every cached bitmap, including the zoom 0 tile.
		clearCache();
	}
}
