package com.ralnono.lbs.map.zoom;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.map.MapConstants;
import com.ralnono.lbs.map.render.GfxZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TileZone {
	/** The level of zoom for this zone. */
	private int level;
	private Rect bounds;
	
	/** The rectangle of this zone. */
	private RectF rect;
	private PointD center;
	/** The scale factor to specify the level of zoom of this zone. */
	private float scale;
	/** Zones map by x/y. Lots of zones can be located to a single zone. */
	private HashMap<Point, List<GfxZone>> zonesByPosition;
	private SparseArray<GfxZone> zonesById;
		
	/**
	 * @brief Constructor of the tile zone manager.
	 * @param aLevel The level of zoom for this tile zone manager.
	 * @param aBounds The tile bounds for this tile zone manager.
	 */
	public TileZone(int aLevel, Rect aBounds) {
		// Init level
		this.level = aLevel;
		
		// Init bounds
		this.bounds = aBounds;
		
		// Init scale
		this.scale = (float)(MapConstants.TILE_WIDTH / Math.pow(2.0, this.level));
		
		// Init rect
		this.rect = new RectF(this.bounds.left * this.scale, this.bounds.top * this.scale,
				(this.bounds.right + 1) * this.scale, (this.bounds.bottom + 1) * this.scale);
		
		// Init center
		this.center = new PointD(rect.centerX(), rect.centerY());
		
		// Init map of Zones
		this.zonesByPosition = new HashMap<Point, List<GfxZone>>(1);
		this.zonesById = new SparseArray<GfxZone>();
	}
	
	/**
	 * @brief Get the level of the tile zone manager.
	 * @return the zoom level.
	 */
	public int getLevel() {
		return level;
	}
	
	/**
	 * @brief Get the bounds of the tile zone manager.
	 * @return the tile bounds.
	 */
	public Rect getBounds() {
		return bounds;
	}
	
	/**
	 * @brief Get the rectangle of this zone.
	 * @return The rectangle of this zone.
	 */
	public RectF getRect() {
		return rect;
	}
	
	/**
	 * @brief Get the center of this zone.
	 * @return The center of this zone.
	 */
	public PointD getCenter() {
		return center;
	}
	
	/**
	 * @brief Add safely and easily a zone in this Layer grid.
	 * @param aPosition The position in the grid where the zone must be added.
	 * @param aZone The zone data that is added.
	 */
	public void addZone(Point aPosition, GfxZone aZone) {
		List<GfxZone> list;
		if (zonesByPosition.containsKey(aPosition)) {
			list = zonesByPosition.get(aPosition);
		} else {
			list = new ArrayList<GfxZone>(1);
			zonesByPosition.put(aPosition, list);
		}
		list.add(aZone);

		zonesById.put(aZone.getRtoID(), aZone);
	}
	
	/**
	 * @brief Get the list of zones added at the given grid position.
	 * @param aX The position X of the requested zones.
	 * @param aY The position Y of the requested zones.
	 * @return The list of zones at this grid position.
	 */
	public List<GfxZone> getZones(int aX, int aY) {
		return zonesByPosition.get(new Point(aX, aY));
	}
	
	public SparseArray<GfxZone> getZonesById() {
		return zonesById;
	}
	
	/**
	 * @brief Clear all zones in this Layer
	 */
	public void clear() {
		if(zonesByPosition != null) {
			zonesByPosition.clear();
		}
		if (zonesById != null) {
			zonesById.clear();
		}
	}
}
