/*
 * Turns rows of an Android database Cursor into map entities: points of interest, zone categories,
 * per-level tile zones and Map objects. Every method reads from the cursor's current row, so the
 * caller must first move the cursor onto a row. The list parsers use do/while loops, which read
 * the current row before advancing, so reading an empty or unpositioned cursor fails, and they
 * leave the cursor past its last row. parseMaps hands each row to parseMap, while parseZoomLevels
 * reads a single row into a caller-owned SparseArray and leaves iteration to the caller. Only
 * parseZoomLevels and parseMaps catch the IllegalArgumentException that getColumnIndexOrThrow
 * raises for a missing column.
 */
package com.ralnono.lbs.map.database;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.geometry.PointD;
import com.ralnono.lbs.map.MapConstants;
import com.ralnono.lbs.map.zoom.TileZone;
import com.ralnono.lbs.map.entities.Map;
import com.ralnono.lbs.map.entities.ZoneCategory;
import com.ralnono.lbs.map.entities.ZoneFitMode;
import com.ralnono.lbs.map.entities.ZonePoi;
import com.threed.jpct.SimpleVector;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds map entities from database cursors.
 */
class MapCursorReader
{
	/**
	 * Parse pois from cursor
	 * @param cursor
	 * 		Cursor to read
	 * @param isExternalID
	 * 		true if external ids (as String) are stored, else false (as Int)
	 * @return
	 * 		Parsed pois
	 */
	public static List<ZonePoi> parsePois(Cursor cursor, boolean isExternalID)
	{
		// Sized from getCount so the list needs no regrowth for one entry per row.
		List<ZonePoi> result = new ArrayList<ZonePoi>(cursor.getCount());

		// Column indexes are resolved once before the loop and reused for every row; a missing
		// column throws IllegalArgumentException out of this method to the caller.
		int idPoiColumn = cursor.getColumnIndexOrThrow("idPoi");
		int idZoneColumn = cursor.getColumnIndexOrThrow("idZone");
		int mapIdColumn = cursor.getColumnIndexOrThrow("mapId");
		int dispLabelColumn = cursor.getColumnIndexOrThrow("dispLabel");
		int offsetXColumn = cursor.getColumnIndexOrThrow("offsetX");
		int offsetYColumn = cursor.getColumnIndexOrThrow("offsetY");
		int posXColumn = cursor.getColumnIndexOrThrow("posX");
		int posYColumn = cursor.getColumnIndexOrThrow("posY");
		int extra1Column = cursor.getColumnIndexOrThrow("extra1");
		int extra2Column = cursor.getColumnIndexOrThrow("extra2");
		int extra3Column = cursor.getColumnIndexOrThrow("extra3");
		int fextra1Column = cursor.getColumnIndexOrThrow("fExtra1");

		// The first row is read before moveToNext is called, and the loop stops when moveToNext
		// returns false after the last row.
		do
		{
			// Exactly one identifier is filled, chosen by isExternalID: either the int stays -1
			// and the string is read, or the string stays null and the int is read.
			int idPoi = -1;
			String idPoiExternal = null;
			if (isExternalID)
			{
				idPoiExternal = cursor.getString(idPoiColumn);
			}
			else
			{
				idPoi = cursor.getInt(idPoiColumn);
			}
			PointD position = new PointD(cursor.getDouble(posXColumn), cursor.getDouble(posYColumn));
			// POI offsets are stored as a 3D vector whose z is fixed at 0.
			SimpleVector offset = new SimpleVector(cursor.getFloat(offsetXColumn), cursor.getFloat(offsetYColumn), 0);
			ZonePoi poi = new ZonePoi(cursor.getInt(idZoneColumn), cursor.getString(dispLabelColumn), idPoi, idPoiExternal, cursor.getInt(mapIdColumn), position, offset);
			Float fextra1 = null;

			String extra1 = cursor.getString(extra1Column);
			String extra2 = cursor.getString(extra2Column);
			String extra3 = cursor.getString(extra3Column);

			// The isNull check keeps a stored NULL as a Java null Float instead of reading it as a
			// number.
			if (!cursor.isNull(fextra1Column))
			{
				fextra1 = cursor.getFloat(fextra1Column);
			}
			poi.setExtras(extra1, extra2, extra3, fextra1);

			result.add(poi);
		} while (cursor.moveToNext());

		return result;
	}

	/**
	 * Parse zone categories from cursor
	 * @param cursor
	 * 		Cursor to read
	 * @return
	 * 		Parsed categories
	 */
	public static List<ZoneCategory> parseCategories(Cursor cursor)
	{
		List<ZoneCategory> categories = new ArrayList<ZoneCategory>(cursor.getCount());

		int idCategoryColumn = cursor.getColumnIndexOrThrow("idCategory");
		int idZoneColumn = cursor.getColumnIndexOrThrow("idZone");
		int mapIdColumn = cursor.getColumnIndexOrThrow("mapId");
		int dispLabelColumn = cursor.getColumnIndexOrThrow("dispLabel");
		int offsetXColumn = cursor.getColumnIndexOrThrow("offsetX");
		int offsetYColumn = cursor.getColumnIndexOrThrow("offsetY");
		int posXColumn = cursor.getColumnIndexOrThrow("posX");
		int posYColumn = cursor.getColumnIndexOrThrow("posY");
		int extra1Column = cursor.getColumnIndexOrThrow("extra1");
		int extra2Column = cursor.getColumnIndexOrThrow("extra2");
		int extra3Column = cursor.getColumnIndexOrThrow("extra3");
		int fextra1Column = cursor.getColumnIndexOrThrow("fExtra1");

		do
		{
			// Categories are always read with an integer identifier, and the external identifier
			// below stays null.
			int idCat = cursor.getInt(idCategoryColumn);

			String idCatExt = null;

			PointD position = new PointD(cursor.getDouble(posXColumn), cursor.getDouble(posYColumn));
			// Unlike POIs, category offsets are kept as a 2D PointF.
			PointF offset = new PointF(cursor.getFloat(offsetXColumn), cursor.getFloat(offsetYColumn));

			Float fextra1 = null;
			ZoneCategory category = new ZoneCategory(cursor.getInt(idZoneColumn), cursor.getString(dispLabelColumn), idCat, idCatExt, cursor.getInt(mapIdColumn), position, offset);

			String extra1 = cursor.getString(extra1Column);
			String extra2 = cursor.getString(extra2Column);
			String extra3 = cursor.getString(extra3Column);

			// Same NULL handling as for POIs, so an absent float extra reaches setExtras as null.
			if (!cursor.isNull(fextra1Column))
			{
				fextra1 = cursor.getFloat(fextra1Column);
			}
			category.setExtras(extra1, extra2, extra3, fextra1);
			categories.add(category);

		} while (cursor.moveToNext());

		return categories;
	}

	/**
	 * Read the zoom level of the current row and append it to the given array
	 * @param cursor
	 * 		Cursor to read
	 * @param zoomLevels
	 * 		Array receiving the zoom level
	 * @return
	 * 		The given array
	 */
	public static SparseArray<TileZone> parseZoomLevels(Cursor cursor, SparseArray<TileZone> zoomLevels)
	{
		// A missing column is caught here: the stack trace is printed and the array is returned
		// unchanged, so one bad row does not abort the caller's iteration.
		try
		{
			int level = cursor.getInt(cursor.getColumnIndexOrThrow("level"));
			int left = cursor.getInt(cursor.getColumnIndexOrThrow("left"));
			int top = cursor.getInt(cursor.getColumnIndexOrThrow("top"));
			int right = cursor.getInt(cursor.getColumnIndexOrThrow("right"));
			int bottom = cursor.getInt(cursor.getColumnIndexOrThrow("bottom"));

			TileZone zone = new TileZone(level, new Rect(left, top, right, bottom));
			// Entries are keyed by level, so a later row with the same level replaces the earlier
			// TileZone.
			zoomLevels.append(level, zone);

		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		return zoomLevels;
	}

	/**
	 * Parse the map of the current row
	 * @param cursor
	 * 		Cursor to read
	 * @return
	 * 		Parsed map
	 */
	public static Map parseMap(Cursor cursor)
	{

		// Boolean flags are stored as integers, and only exactly 1 counts as true; for example, 2
		// gives false.
		int mapId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
		String mapDispName = cursor.getString(cursor.getColumnIndexOrThrow("dispName"));
		int isDebugInt = cursor.getInt(cursor.getColumnIndexOrThrow("isDebugMap"));

		boolean isDebug = (isDebugInt == 1);

		int sortIndex = cursor.getInt(cursor.getColumnIndexOrThrow("sortIndex"));
		float scale = cursor.getFloat(cursor.getColumnIndexOrThrow("scale"));

		int iDisplayBackgroundTile = cursor.getInt(cursor.getColumnIndexOrThrow("displayBackgroundTile"));
		boolean displayBackgroundTile = (iDisplayBackgroundTile == 1);

		int is_slide = cursor.getInt(cursor.getColumnIndexOrThrow("isMapSlideActive"));
		boolean isSlideActive = (is_slide == 1);

		// Zoom levels are passed as null, so the Map keeps zoomMin 3000 and zoomMax -1 until
		// setZoomLevels is called.
		Map map = new Map(mapId, mapDispName, isDebug, sortIndex, scale, null, displayBackgroundTile, isSlideActive);

		// Azimuth is read only when isOriented is 1; setAzimuth also marks the map oriented,
		// otherwise it stays unoriented from the constructor.
		boolean isOriented = (cursor.getInt(cursor.getColumnIndexOrThrow("isOriented")) == 1);
		if (isOriented)
		{
			map.setAzimuth(cursor.getFloat(cursor.getColumnIndexOrThrow("azimuth")));
		}
		// The six matrix terms are read only for georeferenced rows; setGeoMatrix builds the
		// GeoMatrix and sets the georeferenced flag.
		boolean isGeorefered = (cursor.getInt(cursor.getColumnIndexOrThrow("isGeoref")) == 1);
		if (isGeorefered)
		{
			map.setGeoMatrix(cursor.getDouble(cursor.getColumnIndexOrThrow("h11")), cursor.getDouble(cursor.getColumnIndexOrThrow("h12")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("h21")), cursor.getDouble(cursor.getColumnIndexOrThrow("h22")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("off1")), cursor.getDouble(cursor.getColumnIndexOrThrow("off2")));
		}

		// A NULL type id or floor leaves the Map field null instead of storing 0.
		int mapTypeIdColumn = cursor.getColumnIndexOrThrow("mapTypeId");
		if (!cursor.isNull(mapTypeIdColumn))
		{
			map.setTypeId(cursor.getInt(mapTypeIdColumn));
		}

		int floorColumn = cursor.getColumnIndexOrThrow("floor");
		if (!cursor.isNull(floorColumn))
		{
			map.setFloor(cursor.getInt(floorColumn));
		}

		map.setFloorName(cursor.getString(cursor.getColumnIndexOrThrow("floorName")));
		String extra1 = cursor.getString(cursor.getColumnIndexOrThrow("extra1"));
		String extra2 = cursor.getString(cursor.getColumnIndexOrThrow("extra2"));
		String extra3 = cursor.getString(cursor.getColumnIndexOrThrow("extra3"));
		Float fextra1 = null;
		int f1Index = cursor.getColumnIndexOrThrow("fExtra1");
		if (!cursor.isNull(f1Index))
		{
			fextra1 = cursor.getFloat(f1Index);
		}

		map.setExtras(extra1, extra2, extra3, fextra1);

		// A null column leaves the Map's default background color; an empty string selects the
		// default explicitly; an unparsable value is logged and the default is kept.
		String backgroundColor = cursor.getString(cursor.getColumnIndexOrThrow("backgroundColor"));
		if (backgroundColor != null)
		{
			try
			{
				String backgroundColorParse = backgroundColor;
				// for rgba colors, ignoring the alpha channel and display the
				// map with a background color

				if (backgroundColor.length() == 9)
					backgroundColorParse = backgroundColor.substring(0, 7);

				// A 9-character value keeps only its first 7 characters, e.g. "#336699FF" becomes
				// "#336699", which Color.parseColor turns into a fully opaque color.
				map.setBackgroundColor(backgroundColorParse.length() > 0 ? Color.parseColor(backgroundColorParse) : MapConstants.DEFAULT_MAP_BACKGROUND_COLOR);
			}
			catch (IllegalArgumentException e)
			{
				Log.d("database", "Unable to parse map background color", e);
			}
		}

		// Zone Color
		String zoneColor = cursor.getString(cursor.getColumnIndexOrThrow("zoneBorderColor"));
		// A null or empty zone color skips parsing entirely, so the Map keeps its default zone
		// color.
		if (zoneColor != null && zoneColor.length() > 0)
		{
			try
			{
				String zoneColorParse = zoneColor;
				// for rgba colors, ignoring the alpha channel

				if (zoneColor.length() == 9)
					zoneColorParse = zoneColor.substring(0, 7);

				map.setZoneColor(zoneColorParse.length() > 0 ? Color.parseColor(zoneColorParse) : MapConstants.DEFAULT_MAP_ZONE_COLOR);
			}
			catch (IllegalArgumentException e)
			{
				Log.d("database", "Unable to parse zone color", e);
			}
		}

		// A NULL default zoom leaves getDefaultZoomLevel returning null.
		int defaultZoomLevelIndex = cursor.getColumnIndexOrThrow("defaultZoomLevel");
		if (!cursor.isNull(defaultZoomLevelIndex))
		{
			map.setDefaultZoomLevel(cursor.getInt(defaultZoomLevelIndex));
		}

		// getColumnIndex returns -1 instead of throwing, so this column is optional; when it is
		// absent the Map keeps FIT_TO_SCREEN from its constructor.
		int startViewModeColumn = cursor.getColumnIndex("startViewMode");
		if (startViewModeColumn != -1)
		{
			map.setStartViewMode(ZoneFitMode.fromValue(cursor.getInt(startViewModeColumn)));
		}

		Double startPositionX = null;
		Double startPositionY = null;

		int startViewPositionXColumn = cursor.getColumnIndexOrThrow("startViewPositionX");
		if (!cursor.isNull(startViewPositionXColumn))
		{
			startPositionX = cursor.getDouble(startViewPositionXColumn);
		}

		int startViewPositionYColumn = cursor.getColumnIndexOrThrow("startViewPositionY");
		if (!cursor.isNull(startViewPositionYColumn))
		{
			startPositionY = cursor.getDouble(startViewPositionYColumn);
		}

		// The start center is set only when both coordinates are present; a single coordinate is
		// ignored.
		if (startPositionX != null && startPositionY != null)
		{
			map.setStartCenterPosition(new PointD(startPositionX, startPositionY));
		}

		// Display extras follow the same NULL handling as the plain extras, with the float read
		// only when not NULL.
		String dispExtra1 = cursor.getString(cursor.getColumnIndexOrThrow("dispExtra1"));
		String dispExtra2 = cursor.getString(cursor.getColumnIndexOrThrow("dispExtra2"));
		String dispExtra3 = cursor.getString(cursor.getColumnIndexOrThrow("dispExtra3"));
		Float fdispExtra1 = null;
		int fdispExtra1Index = cursor.getColumnIndexOrThrow("dispFExtra1");
		if (!cursor.isNull(fdispExtra1Index))
		{
			fdispExtra1 = cursor.getFloat(fdispExtra1Index);
		}

		map.setDispExtras(dispExtra1, dispExtra2, dispExtra3, fdispExtra1);

		return map;
	}

	/**
	 * Parse all maps from cursor
	 * @param cursor
	 * 		Cursor to read
	 * @return
	 * 		Parsed maps
	 */
	public static ArrayList<Map> parseMaps(Cursor cursor)
	{
		// A missing column in any row stops the loop, and the catch below returns the maps
		// collected before the failing row.
		ArrayList<Map> result = new ArrayList<Map>(cursor.getCount());
		try
		{
			do
			{
				Map map = parseMap(cursor);

				if (map != null)
				{
					result.add(map);
				}
			} while (cursor.moveToNext());

		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}

		return result;
	}
}
