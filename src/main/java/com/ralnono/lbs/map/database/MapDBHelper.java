package com.ralnono.lbs.map.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.ralnono.lbs.common.database.BaseDatabase;
import com.ralnono.lbs.common.init.EPackageType;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.map.entities.Map;
import com.ralnono.lbs.map.entities.ZoneCategory;
import com.ralnono.lbs.map.entities.ZonePoi;
import com.ralnono.lbs.map.zoom.TileZone;

import java.util.ArrayList;
import java.util.List;

public class MapDBHelper extends BaseDatabase {

    /* singleton */
    private static MapDBHelper instance = null;

    public static MapDBHelper getInstance() {
        if (instance == null) {
            instance = new MapDBHelper();
            InitProvider.getInstance().registerDBHelper(instance, EPackageType.MAPDATA.getDirName());
        }
        return instance;
    }

    private MapDBHelper() {
        super();
        setDBPath();
    }

    @Override
    public void setDBPath() {
        mDBPath = InitProvider.getInstance().getDataDirPath() + "/"
                + EPackageType.MAPDATA.getDirName() + "/" + "ralnono.db";
    }

    /**
     * Get the map root id value
     *
     * @return -1 if fail
     */
    public static synchronized int getMapRootId() {
        final String TABLE_NAME = "Site";

        Cursor cursor = null;
        int mapRootId = -1;

        final BaseDatabase dbHelper = getInstance();
        boolean acquired = false;
        try {
            dbHelper.lock();
            acquired = true;
            SQLiteDatabase db = dbHelper.getDB();
            if (db != null && db.isOpen()) {
                cursor = db.query(TABLE_NAME, new String[]{"mapRootId"}, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    mapRootId = cursor.getInt(cursor.getColumnIndexOrThrow("mapRootId"));
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) dbHelper.unlock();
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return mapRootId;
    }

    /**
     * Get a map object according map id
     *
     * @param aMapId map id
     * @return map object or null
     */
    public static Map getMap(int aMapId) {
        final String TABLE_NAME = "Map";

        final Map ret;
        Cursor cursor = null;

        final BaseDatabase dbHelper = getInstance();
        final String query = "SELECT * FROM " + TABLE_NAME + " " +
                "WHERE " + "id" + " = " + aMapId;
        boolean acquired = false;
        try {
            dbHelper.lock();
            acquired = true;
            final SQLiteDatabase db = dbHelper.getDB();
            if (db != null && db.isOpen()) {
                cursor = db.rawQuery(query, null);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) dbHelper.unlock();
        }
        if (cursor != null && cursor.moveToFirst()) {
            ret = MapCursorReader.parseMap(cursor);
        } else {
            ret = null;
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return ret;
    }

    /**
     * Get a map list from database
     *
     * @return an empty list if fail
     */
    public static ArrayList<Map> getMaps(boolean debug) {
        final String TABLE_NAME = "Map";

        ArrayList<Map> maps = new ArrayList<Map>(0);
        Cursor c = null;

        final BaseDatabase dbHelper = getInstance();
        String strCondition = "";
        if (!debug) {
            strCondition = "WHERE " + "isDebugMap" + " = 0 ";
        }
        final String query = "SELECT * FROM " + TABLE_NAME + " " +
                strCondition +
                "ORDER BY " + "sortIndex" + " ASC, " + "dispName" + " ASC";
        boolean acquired = false;
        try {
            dbHelper.lock();
            acquired = true;
            final SQLiteDatabase db = dbHelper.getDB();
            if (db != null && db.isOpen()) {
                c = db.rawQuery(query, null);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) dbHelper.unlock();
        }
        if (c != null && c.moveToFirst()) {
            maps = MapCursorReader.parseMaps(c);
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return maps;
    }

    /**
     * Get a map list from database in indexed form to optimise search
     *
     * @return an empty list if fail
     */
    public static SparseArray<Map> getMapsIndexed(boolean debug) {
        final ArrayList<Map> maps = getMaps(debug);
        final SparseArray<Map> indexedMap = new SparseArray<Map>(maps.size());
        for (Map map : maps) {
            indexedMap.put(map.getId(), map);
        }
        return indexedMap;
    }

    /**
     * Get the zoom levels of a map
     *
     * @param mapId map id
     * @return the zoom levels or null
     */
    public static SparseArray<TileZone> getZoomLevels(int mapId) {
        final String TABLE_NAME = "Zoom";

        SparseArray<TileZone> ret = null;
        Cursor cursor = null;

        final BaseDatabase dbHelper = getInstance();
        boolean acquired = false;
        try {
            dbHelper.lock();
            acquired = true;
            final SQLiteDatabase db = dbHelper.getDB();
            if (db != null && db.isOpen()) {
                cursor = db.query(TABLE_NAME, null, "mapId" + "=" + mapId, null, null, null, null);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) dbHelper.unlock();
        }
        if (cursor != null && cursor.moveToFirst()) {
            ret = new SparseArray<TileZone>(cursor.getColumnCount());
            do {
                ret = MapCursorReader.parseZoomLevels(cursor, ret);
            } while (cursor.moveToNext());

        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return ret;
    }

    /**
     * Get an association list of a zone (: POI ID <-> ZONE ID)
     * From POI to ZONE
     *
     * @param aZoneId   zone id
     * @param aExternal true if the external POI table has to be used
     * @return an empty list if fail
     */
    public static List<ZonePoi> getPoiAssocFromZone(int aZoneId, boolean aExternal) {
        String TABLE_NAME = "ZonePoi";
        if (aExternal) {
            TABLE_NAME = "ExternalZonePoi";
        }

        List<ZonePoi> assocs = new ArrayList<ZonePoi>(0);
        Cursor cursor = null;

        final BaseDatabase dbHelper = getInstance();
        boolean acquired = false;
        try {
            dbHelper.lock();
            acquired = true;
            final SQLiteDatabase db = dbHelper.getDB();
            if (db != null && db.isOpen()) {
                cursor = db.query(TABLE_NAME, null, "idZone" + "=" + aZoneId, null, null, null, null);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) dbHelper.unlock();
        }
        if (cursor != null && cursor.moveToFirst()) {
            assocs = MapCursorReader.parsePois(cursor, aExternal);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return assocs;
    }

    /**
     * Get a association list of a poi (: POI ID <-> ZONE ID)
     * From ZONE to POI
     *
     * @param aPoiId internal POI id
     * @return an empty list if fail
     */
    public static List<ZonePoi> getZoneAssocFromPoi(int aPoiId) {
        return queryPoiAssoc(aPoiId, null, false);
    }

    /**
     * Get a association list of a poi (: POI ID <-> ZONE ID)
     * From ZONE to POI
     *
     * @param aPoiExtId external POI id
     * @return an empty list if fail
     */
    public static List<ZonePoi> getZoneAssocFromExtPoi(String aPoiExtId) {
        return queryPoiAssoc(-1, aPoiExtId, true);
    }

    private static List<ZonePoi> queryPoiAssoc(int aIntPoiId, String aExtPoiId, boolean aIsExtPoi) {
        String TABLE_NAME = "ZonePoi";
        if (aIsExtPoi) {
            TABLE_NAME = "ExternalZonePoi";
        }
        String id;
        if (aIsExtPoi) {
            id = String.valueOf(aExtPoiId);
        } else {
            id = String.valueOf(aIntPoiId);
        }

        List<ZonePoi> assocs = new ArrayList<ZonePoi>(0);
        Cursor cursor = null;

        final MapDBHelper dbHelper = MapDBHelper.getInstance();
        boolean acquired = false;
        try {
            dbHelper.lock();
            acquired = true;
            final SQLiteDatabase db = dbHelper.getDB();
            if (db != null && db.isOpen()) {
                // the id is bound as a text argument
                cursor = db.query(TABLE_NAME, null, "idPoi" + "=?", new String[]{id}, null, null, null);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) dbHelper.unlock();
        }
        if (cursor != null && cursor.moveToFirst()) {
            assocs = MapCursorReader.parsePois(cursor, aIsExtPoi);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return assocs;
    }

    /**
     * Get an association list of a zone (: Category ID <-> ZONE ID)
     * From Category to ZONE
     *
     * @param aZoneId   zone id
     * @param aExternal not used
     * @return an empty list if fail
     */
    public static List<ZoneCategory> getCategoryAssocFromZone(int aZoneId, boolean aExternal) {
        List<ZoneCategory> assocs = new ArrayList<ZoneCategory>(0);
        Cursor cursor = null;

        final BaseDatabase dbHelper = getInstance();
        boolean acquired = false;
        try {
            dbHelper.lock();
            acquired = true;
            final SQLiteDatabase db = dbHelper.getDB();
            if (db != null && db.isOpen()) {
                cursor = db.query("ZoneCategory", null, "idZone" + "=" + aZoneId, null, null, null, null);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) dbHelper.unlock();
        }
        if (cursor != null && cursor.moveToFirst()) {
            assocs = MapCursorReader.parseCategories(cursor);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return assocs;
    }

    /**
     * Get an association list of a category (: Category ID <-> ZONE ID)
     * From ZONE to Category
     *
     * @param aCategoryId category id
     * @return an empty list if fail
     */
    public static List<ZoneCategory> getZoneAssocFromCategory(int aCategoryId) {
        return queryCategoryAssoc(aCategoryId, null);
    }

    private static List<ZoneCategory> queryCategoryAssoc(int aCatId, String aCatCode) {
        String TABLE_NAME = "ZoneCategory";
        String id = "'" + aCatId + "'";

        List<ZoneCategory> assocs = new ArrayList<ZoneCategory>(0);
        Cursor cursor = null;

        final MapDBHelper dbHelper = MapDBHelper.getInstance();
        boolean acquired = false;
        try {
            dbHelper.lock();
            acquired = true;
            final SQLiteDatabase db = dbHelper.getDB();
            if (db != null && db.isOpen()) {
                cursor = db.query(TABLE_NAME, null, "idCategory" + "=" + id, null, null, null, null);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) dbHelper.unlock();
        }
        if (cursor != null && cursor.moveToFirst()) {
            assocs = MapCursorReader.parseCategories(cursor);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return assocs;
    }
}
