package com.ralnono.lbs.map;

/**
 * File to store all constants for the map
 */
public class MapConstants {
  /**
   * Virtual z in 2D
   */
  public static int MAP_2D_VIRTUAL_ZOOM = 2;
  /**
   * Virtual z in 3D
   */
  public static int MAP_3D_VIRTUAL_ZOOM = 0;
  /**
   * Define if show a progress bar during map loading
   */
  public static boolean SHOW_PROGRESS_ON_MAP_LOAD = false;
  /**
   * Define if enable map rotation
   */
  public static boolean ENABLE_ROTATION = true;
  /**
   * Define if enable map pinch to zoom
   */
  public static boolean ENABLE_SCALE = true;
  /**
   * Define default map background color
   */
  public static int DEFAULT_MAP_BACKGROUND_COLOR = 0xFFFFFFFF;

  /**
   * Define a default color for zone with no data and color
   */
  public static int DEFAULT_MAP_ZONE_COLOR = 0xFFFF0000;

  /**
   * Should we use 3D zone optimization
   */
  public static boolean USE_ZONE_3D_OPTIMIZATION = true;

  /**
   * Define d_JPCT_BOX_SIZE
   */
  public static int JPCT_BOX_SIZE = 512;
  /**
   * Define d_JPCT_FAR_PLANE
   */
  public static int JPCT_FAR_PLANE = 1024;
  /**
   * Define d_JPCT_MAX_PARENT
   */
  public static int JPCT_MAX_PARENT = 4;
  /**
   * Define d_JPCT_UNLOAD_IMMEDIATELY
   */
  public static boolean JPCT_UNLOAD_IMMEDIATELY = true;
  /**
   * Define d_JPCT_TRANSPARENCY_OFFSET
   */
  public static float JPCT_TRANSPARENCY_OFFSET = 0f;
  /**
   * Define d_JPCT_TRANSPARENCY_MULTIPLY
   */
  public static float JPCT_TRANSPARENCY_MULTIPLY = 1f;
  /**
   * minimum distance of camera altitude to the map
   */
  public static final float CAMERA_MIN_DISTANCE = 2f;
  /**
   * offset on z axis for camera position
   */
  public static final float CAMERA_Z_OFFSET = 2;
  /**
   * default camera angle
   */
  public static final float CAMERA_DEFAULT_ANGLE = 45;

  public static final String IMMERSION_FIELD = "immersion";

	/*
	 * Zone height
	 */

  public static final float DEFAULT_ZONE_HEIGHT = 3;
  public static final float DEFAULT_MIN_CAMERA_DISTANCE = 1.5f;
  public static final float DEFAULT_MIN_CAMERA_ALTITUDE = 3f;
  /**
   * Tile width for tile generation
   */
  public static final int TILE_WIDTH = 256;
  /**
   * Tile cache size
   */
  public static int TILE_CACHE_SIZE = 160;
  /**
   * Define the min move offset to define if a map move or not
   */
  public static int MAP_MIN_MOVE_OFFSET = 6;
  /**
   * Define the min move offset to define if a map move or not in 3D
   */
  public static float MAP_MIN_MOVE_OFFSET_3D = 0.1f;
  /**
   * Web service to get map
   */
  public static final String INIT_MAPS_SERVICE = "/rest/api/${siteId}/${appVers}/mapsinfos/${lang}?IdsM=${mapId}";
  /**
   * Zone file name
   */
  public static final String ZONES_FILE_NAME = "zones.bin";

  /**
   * Return the directory path to map tiles
   *
   * @param aMapID the map identifier
   * @return the directory where tiles are stored for the map identifier param
   */
  public static String getTilesDirPath(int aMapID) {
    String format = "low/${map}/"; //$NON-NLS-1$
    return format.replace("${map}", Integer.toString(aMapID)); //$NON-NLS-1$
  }

  /**
   * Return an image tile name
   *
   * @param aXCoord the image tile X coordinate
   * @param aYCoord the image tile Y coordinate
   * @param aZoomRatio the tile zoom ratio
   * @param aMapID the tile map id
   * @return the image tile name
   */
  public static String getImageTileName(int aXCoord, int aYCoord, int aZoomRatio, int aMapID) {
    String format = "map${map}_${zoom}_${x}_${y}.3cm"; //$NON-NLS-1$
    return format.replace("${x}", Integer.toString(aXCoord)) // $NON-NLS-1$
                 .replace("${y}", Integer.toString(aYCoord)) // $NON-NLS-1$
                 .replace("${zoom}", Integer.toString(aZoomRatio)) // $NON-NLS-1$
                 .replace("${map}", Integer.toString(aMapID)); // $NON-NLS-1$
  }

  /**
   * Return an image tile path
   *
   * @param aXCoord the image tile X coordinate
   * @param aYCoord the image tile Y coordinate
   * @param aZoomRatio the tile zoom ratio
   * @param aMapID the tile map id
   * @return the image tile path
   */
  public static String getImageTilePath(int aXCoord, int aYCoord, int aZoomRatio, int aMapID) {
    String format = "low/${map}/map${map}_${zoom}_${x}_${y}.3cm"; //$NON-NLS-1$
    return format.replace("${x}", Integer.toString(aXCoord)) // $NON-NLS-1$
                 .replace("${y}", Integer.toString(aYCoord)) // $NON-NLS-1$
                 .replace("${zoom}", Integer.toString(aZoomRatio)) // $NON-NLS-1$
                 .replace("${map}", Integer.toString(aMapID)); // $NON-NLS-1$
  }

  /**
   * Return an image tile resource
   *
   * @param aXCoord the image tile X coordinate
   * @param aYCoord the image tile Y coordinate
   * @param aZoomRatio the tile zoom ratio
   * @param aMapID the tile map id
   * @return the image tile resource
   */
  public static String getImageTileResource(int aXCoord, int aYCoord, int aZoomRatio, int aMapID) {
    String format = "map${map}_${zoom}_${x}_${y}.3cm"; //$NON-NLS-1$
    return format.replace("${x}", Integer.toString(aXCoord)) // $NON-NLS-1$
                 .replace("${y}", Integer.toString(aYCoord)) // $NON-NLS-1$
                 .replace("${zoom}", Integer.toString(aZoomRatio)) // $NON-NLS-1$
                 .replace("${map}", Integer.toString(aMapID)); // $NON-NLS-1$
  }
}
