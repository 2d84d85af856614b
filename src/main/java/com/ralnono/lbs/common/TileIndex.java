package com.ralnono.lbs.common;

/**
 * Class used as a holder for tile's indexes.
 * 
 */
public class TileIndex {

	/** id of the map on which the tile the represents */
	public int mapID;
	
	/** x coordinate of the tile */ 
	public int x;
	
	/** y coordinate of the tile */
	public int y;
	
	/** zoom level of the tile */ 
	public int zoomLevel;
	
	/**
	 * Instantiates tile indexes
	 *  
	 * @param aMapID 
	 * 		id of the map on which the tile the represents
	 * @param aX 
	 * 		x coordinate of the tile
	 * @param aY
	 *      y coordinate of the tile
	 * @param aZoomLevel
	 * 		zoom level of the tile
	 */
	public TileIndex(int aMapID,int aX,int aY,int aZoomLevel)
	{
		mapID=aMapID;
		x=aX;
		y=aY;
		zoomLevel=aZoomLevel;
	}
}
