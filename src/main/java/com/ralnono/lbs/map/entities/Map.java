package com.ralnono.lbs.map.entities;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

import com.ralnono.lbs.common.utils.geometry.GeoMatrix;
import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.map.MapConstants;
import com.ralnono.lbs.map.zoom.TileZone;

/**
 * It represents a single Map from the database, including its extra data.
 */
public class Map
{
	/**
	 * Map identifier
	 */
	private int id;

	/**
	 * Map name
	 */
	private String name;
	/**
	 * Determines whether it's a debug map
	 */
	private boolean debugMap;
	/**
	 * Sort index of the map
	 */
	private int sortIndex;
	/**
	 * Determines whether the map is oriented
	 */
	private boolean oriented;
	/**
	 * The azimuth command to rotate the map
	 */
	private float azimuth;
	/**
	 * Determines whether the map is georeferenced
	 */
	private boolean georeferenced;
	/**
	 * The conversion between coordinates system on map and coordinates system
	 * on globe
	 */
	private GeoMatrix geoMatrix;

	private Integer typeId;

	private Integer floor;

	private String floorName;

	/**
	 * First extra information
	 */
	private String extra1;
	/**
	 * Second extra information
	 */
	private String extra2;
	/**
	 * Third extra information
	 */
	private String extra3;
	/**
	 * Float extra information
	 */
	private Float fExtra1;

	/**
	 * Map scale
	 */
	private float scale;

	/**
	 * The background color of map as color int ARGB
	 */
	private Integer backgroundColor = MapConstants.DEFAULT_MAP_BACKGROUND_COLOR;

	/**
	 * The zone color of map as color int ARGB
	 */
	private Integer zoneColor = MapConstants.DEFAULT_MAP_ZONE_COLOR;

	private SparseArray<TileZone> zoomLevels;

	/**
	 * Minimum visible level
	 */
	private int zoomMin;
	/**
	 * Maximum visible level
	 */
	private int zoomMax;

	/**
	 * Slide state
	 */
	private boolean slideActive;
	/**
	 * Display background state
	 */
	private boolean backgroundTileDisplayed;

	/**
	 * Default zoom level value, if available
	 */
	private Integer defaultZoomLevel;

	/**
	 * Center position when opening the map, if available
	 */
	private PointD startCenterPosition;

	private ZoneFitMode startViewMode;

	/**
	 * Display Extra 1
	 */
	private String dispExtra1;
	/**
	 * Display Extra 2
	 */
	private String dispExtra2;
	/**
	 * Display Extra 3
	 */
	private String dispExtra3;
	/**
	 * Display Float Extra
	 */
	private Float dispFExtra1;

	/**
	 * Constructor of Map
	 * 
	 * @param id
	 *            the map identifier
	 * @param name
	 *            the map name
	 * @param isDebug
	 *            a boolean to know if it's a debug map
	 * @param sortIndex
	 *            a int for map sort index
	 * @param scale
	 *            a float who represents scale for this map
	 * @param zoomLevels
	 *            a SparseArray of tile zone
	 * @param displayBackgroundTile
	 *            to know if background tile must be display
	 * @param isSlideActive
	 *            to know if the slide is active
	 */
	public Map(int id, String name, boolean isDebug, int sortIndex, float scale, SparseArray<TileZone> zoomLevels, boolean displayBackgroundTile, boolean isSlideActive)
	{
		this.id = id;
		this.name = name;
		this.debugMap = isDebug;
		this.sortIndex = sortIndex;
		this.oriented = false;
		this.azimuth = 0;
		this.georeferenced = false;
		this.geoMatrix = null;
		this.typeId = null;
		this.floor = null;
		this.floorName = null;

		this.extra1 = null;
		this.extra2 = null;
		this.extra3 = null;
		this.fExtra1 = null;

		this.scale = scale;
		this.zoomLevels = zoomLevels;
		this.slideActive = isSlideActive;
		this.backgroundTileDisplayed = displayBackgroundTile;
		this.zoomMin = 3000;
		this.zoomMax = -1;

		if (zoomLevels != null)
		{
			for (int i = 0; i < zoomLevels.size(); i++)
			{
				int zoomKey = zoomLevels.keyAt(i);
				if (zoomMin > zoomKey)
				{
					zoomMin = zoomKey;
				}
				if (zoomMax < zoomKey)
				{
					zoomMax = zoomKey;
				}
			}
		}

		this.defaultZoomLevel = null;
		this.startCenterPosition = null;
		this.startViewMode = ZoneFitMode.FIT_TO_SCREEN;

		this.dispExtra1 = null;
		this.dispExtra2 = null;
		this.dispExtra3 = null;
		this.dispFExtra1 = null;
	}

	/**
	 * Get map identifier
	 * 
	 * @return the map identifier value
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Get map name
	 * 
	 * @return the map name value
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set map name
	 * 
	 * @param aName
	 *            the new map name
	 */
	public void setName(String aName)
	{
		this.name = aName;
	}

	/**
	 * Determine whether the map is a debug map
	 * 
	 * @return true if it's a debug map
	 */
	public boolean isDebugMap()
	{
		return debugMap;
	}

	/**
	 * Set whether it's a debug map
	 * 
	 * @param isDebugMap
	 *            determine if it's a debug map or not
	 */
	public void setDebugMap(boolean isDebugMap)
	{
		this.debugMap = isDebugMap;
	}

	/**
	 * Get the map's sort index
	 * 
	 * @return the map's sort index
	 */
	public int getSortIndex()
	{
		return sortIndex;
	}

	/**
	 * Set the map's sort index
	 * 
	 * @param sortIndex
	 *            the map's sort index
	 */
	public void setSortIndex(int sortIndex)
	{
		this.sortIndex = sortIndex;
	}

	/**
	 * Determine whether the map is oriented
	 * 
	 * @return true if the map is oriented
	 */
	public boolean isOriented()
	{
		return oriented;
	}

	/**
	 * Get azimuth
	 * 
	 * @return the map azimuth
	 */
	public float getAzimuth()
	{
		return azimuth;
	}

	/**
	 * Set map azimuth
	 * 
	 * @param azimuth
	 *            The new map azimuth
	 */
	public void setAzimuth(Float azimuth)
	{
		if (azimuth == null)
		{
			this.oriented = false;
		}
		else
		{
			this.oriented = true;
		}

		this.azimuth = azimuth != null ? azimuth : 0;
	}

	/**
	 * Determine whether the map is georeferenced
	 * 
	 * @return true if the map is georeferenced
	 */
	public boolean isGeoreferenced()
	{
		return georeferenced;
	}

	/**
	 * Get geo matrix
	 * 
	 * @return the map {@link GeoMatrix}
	 */
	public GeoMatrix getGeoMatrix()
	{
		return geoMatrix;
	}

	/**
	 * Set map geo matrix
	 * 
	 * @param h11
	 *            the h11 value
	 * @param h12
	 *            the h12 value
	 * @param h21
	 *            the h21 value
	 * @param h22
	 *            the h22 value
	 * @param off1
	 *            the off1 value
	 * @param off2
	 *            the off2 value
	 */
	public void setGeoMatrix(double h11, double h12, double h21, double h22, double off1, double off2)
	{
		GeoMatrix convertMatrix = new GeoMatrix(h11, h12, h21, h22, off1, off2);
		setGeotMatrix(convertMatrix);
	}

	/**
	 * Set map geo matrix
	 * 
	 * @param convertMatrix
	 *            The new {@link GeoMatrix} for map object
	 */
	public void setGeotMatrix(GeoMatrix convertMatrix)
	{
		if (convertMatrix == null)
		{
			this.georeferenced = false;
		}
		else
		{
			this.georeferenced = true;
		}

		this.geoMatrix = convertMatrix;
	}

	/**
	 * Get Type Id
	 * 
	 * @return typeId
	 */
	public Integer getTypeId()
	{
		return typeId;
	}

	/**
	 * Set Type Id
	 * 
	 * @param typeId
	 */
	public void setTypeId(Integer typeId)
	{
		this.typeId = typeId;
	}

	/**
	 * Get floor
	 * 
	 * @return floor
	 */
	public Integer getFloor()
	{
		return floor;
	}

	/**
	 * Set floor
	 * 
	 * @param floor
	 */
	public void setFloor(Integer floor)
	{
		this.floor = floor;
	}

	/**
	 * Get floor name
	 * 
	 * @return floorName
	 */
	public String getFloorName()
	{
		return floorName;
	}

	/**
	 * Set floor name
	 * 
	 * @param floorName
	 */
	public void setFloorName(String floorName)
	{
		this.floorName = floorName;
	}

	/**
	 * Get the first extra information
	 * 
	 * @return an extra information
	 */
	public String getExtra1()
	{
		return extra1;
	}

	/**
	 * Get the second extra information
	 * 
	 * @return an extra information
	 */
	public String getExtra2()
	{
		return extra2;
	}

	/**
	 * Get the third extra information
	 * 
	 * @return an extra information
	 */
	public String getExtra3()
	{
		return extra3;
	}

	/**
	 * Get the Float extra information
	 * 
	 * @return a Float extra information
	 */
	public Float getFExtra1()
	{
		return fExtra1;
	}

	/**
	 * Fill extra data
	 * 
	 * @param extra1
	 *            the first extra information
	 * @param extra2
	 *            the second extra information
	 * @param extra3
	 *            the third extra information
	 * @param fExtra1
	 *            the Float extra information
	 */
	public void setExtras(String extra1, String extra2, String extra3, Float fExtra1)
	{
		this.extra1 = extra1;
		this.extra2 = extra2;
		this.extra3 = extra3;
		this.fExtra1 = fExtra1;
	}

	/**
	 * Get map scale
	 * 
	 * @return the map scale
	 */
	public float getScale()
	{
		return scale;
	}

	/**
	 * Set map zoom level
	 * 
	 * @param zooms
	 *            SparseArray<TileZone> : one TileZone per zoom level
	 */

	public void setZoomLevels(SparseArray<TileZone> zooms)
	{
		this.zoomLevels = zooms;
		this.zoomMin = 3000;
		this.zoomMax = -1;
		if (zooms != null)
		{
			for (int i = 0; i < zooms.size(); i++)
			{
				int zoomKey = zooms.keyAt(i);
				if (zoomMin > zoomKey)
				{
					zoomMin = zoomKey;
				}
				if (zoomMax < zoomKey)
				{
					zoomMax = zoomKey;
				}
			}
		}
	}

	/**
	 * Check if ZoomLevels has been set
	 * 
	 * @return true if zoom level has been set
	 */
	public boolean isSetZoomLevels()
	{
		return (zoomLevels != null);
	}

	public SparseArray<TileZone> getZoomLevels()
	{
		return this.zoomLevels;
	}

	/**
	 * Get the tile zone of a zoom level
	 * 
	 * @return the TileZone of the given level
	 */
	public TileZone getZoomLevel(int level)
	{
		return this.zoomLevels.get(level);
	}

	/**
	 * Get map center
	 * 
	 * @return a PointD which represents map center or null if the level is
	 *         unknown
	 * @param level
	 *            the needed center at this level
	 */
	public PointD getMapCenter(int level)
	{
		if (this.zoomLevels.indexOfKey(level) >= 0)
			return this.zoomLevels.get(level).getCenter();
		else
			return null;
	}

	public Rect getTileBounds(int level)
	{
		if (this.zoomLevels.indexOfKey(level) >= 0)
			return this.zoomLevels.get(level).getBounds();
		else
			return null;
	}

	/**
	 * Get map bounds
	 * 
	 * @return a RectF which represents map bounds
	 * @param level
	 *            the needed bound
	 */
	public RectF getMapBounds(int level)
	{
		if (this.zoomLevels.indexOfKey(level) >= 0)
			return this.zoomLevels.get(level).getRect();
		else
			return null;
	}

	/**
	 * Get Minimum visible level
	 */
	public int getZoomMin()
	{
		return this.zoomMin;
	}

	/**
	 * Get Maximum visible level
	 */
	public int getZoomMax()
	{
		return this.zoomMax;
	}

	/**
	 * Get Slide state
	 */
	public boolean isSlideActive()
	{
		return this.slideActive;
	}

	/**
	 * Get Display background State
	 */
	public boolean isBackgroundTileDisplayed()
	{
		return this.backgroundTileDisplayed;
	}

	/**
	 * Set the background color of map as color int ARGB
	 */
	public void setBackgroundColor(Integer backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Get the background color of map as color int ARGB
	 */
	public Integer getBackgroundColor()
	{
		return this.backgroundColor;
	}

	/**
	 * Set the zone color of map as color int ARGB
	 */
	public void setZoneColor(Integer zoneColor)
	{
		this.zoneColor = zoneColor;
	}

	/**
	 * Get zone color of map as color int ARGB
	 */
	public Integer getZoneColor()
	{
		return this.zoneColor;
	}

	/**
	 * Set the default zoom level
	 * 
	 * @param defaultZoomLevel
	 *            the zoom value
	 */
	public void setDefaultZoomLevel(Integer defaultZoomLevel)
	{
		this.defaultZoomLevel = defaultZoomLevel;
	}

	/**
	 * Get the default zoom level
	 * 
	 * @return an Integer storing current map default zoom level
	 */
	public Integer getDefaultZoomLevel()
	{
		return this.defaultZoomLevel;
	}

	/**
	 * Get the start center position. Could be <code>null</code>
	 * 
	 * @return a PointD storing current map start center position
	 */
	public PointD getStartCenterPosition()
	{
		return this.startCenterPosition;
	}

	/**
	 * Set the start center position of a map
	 * 
	 * @param centerPosition
	 *            centerPosition point
	 */
	public void setStartCenterPosition(PointD centerPosition)
	{
		this.startCenterPosition = centerPosition;
	}

	public ZoneFitMode getStartViewMode()
	{
		return this.startViewMode;
	}

	public void setStartViewMode(ZoneFitMode aMode)
	{
		this.startViewMode = aMode;
	}
	
	/**
	 * Get the first display extra information
	 * 
	 * @return an extra information
	 * 
	 */
	public String getDispExtra1()
	{
		return dispExtra1;
	}

	/**
	 * Get the second display extra information
	 * 
	 * @return an extra information
	 */
	public String getDispExtra2()
	{
		return dispExtra2;
	}

	/**
	 * Get the third display extra information
	 * 
	 * @return an extra information
	 */
	public String getDispExtra3()
	{
		return dispExtra3;
	}

	/**
	 * Get the Float display extra information
	 * 
	 * @return a Float display extra information
	 */
	public Float getDispFExtra1()
	{
		return dispFExtra1;
	}
	
	public void setDispExtras(String dispExtra1,String dispExtra2,String dispExtra3, Float dispFExtra1)
	{
		this.dispExtra1 = dispExtra1;
		this.dispExtra2 = dispExtra2;
		this.dispExtra3 = dispExtra3;
		this.dispFExtra1 = dispFExtra1;
	}

	@Override
	public String toString()
	{
		// Return name of the map and the id
		String mapName = "";
		if (name != null)
			mapName +=  name + " - " + id;
		else
			mapName += id;

		return mapName;
	}

	public boolean isFitToScreenActivated()
	{
		if (this.startViewMode == ZoneFitMode.FIT_TO_SCREEN)
		{
			return true;
		}
		return false;
	}
	
}
