/*
 * Holds the result of one tile query: map id, zoom level, inclusive tile-index rectangle and the
 * tiles found. TileManager compares id, zoom and rectangle to decide whether to reuse it.
 */
package com.ralnono.lbs.map.zoom;

import android.graphics.Rect;

import java.util.List;

public class TileLayer {
	private int mapId;
	private int zoomLevel;
	private Rect bounds;
	private List<TileRto> tiles;
	
	public TileLayer(int aMapId, int aZoomLevel, Rect aBounds, List<TileRto> aTiles)
	{
		this.mapId = aMapId;
		this.zoomLevel = aZoomLevel;
		this.bounds = aBounds;
		this.tiles = aTiles;
	}
	
	public int getMapId() {
		return this.mapId;
	}
	
	public int getZoomLevel()
	{
		return this.zoomLevel;
	}
	
	public Rect getBounds() {
		return this.bounds;
	}
	
	public List<TileRto> getTiles() {
		return this.tiles;
	}
}
