/*
 * Stores analytics events in a local SQLite database and later reads them back in batches and
 * deletes them. The working database starts as a copy of a template database kept in the package
 * data folder. Each insert writes a row into the table for its kind (GenericEvent, UserEvent or
 * LocationEvent), then adds an AbstractEvent index row that pairs the new row id with the event
 * type; generic events also get Position rows. getEvents reads the index, groups ids by type and
 * loads each group from its own table; deleteEvents removes rows by type and then the index rows.
 * Every database access takes the inherited lock and releases it in a finally block only if it was
 * acquired, and insert paths first pass an integrity check whose positive result is cached.
 */
package com.ralnono.lbs.analytics.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ralnono.lbs.analytics.entities.AnalyticsDeviceEvent;
import com.ralnono.lbs.analytics.entities.AnalyticsEvent;
import com.ralnono.lbs.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.lbs.analytics.entities.AnalyticsLocationEvent;
import com.ralnono.lbs.analytics.entities.EventBatch;
import com.ralnono.lbs.common.database.NoCollatorDatabase;
import com.ralnono.lbs.common.init.EPackageType;
import com.ralnono.lbs.common.init.InitProvider;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.common.utils.FileUtils;
import com.ralnono.lbs.common.utils.geometry.Position;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance: the static delete helpers reach the database through getInstance rather
 * than through a receiver, so all paths use the same connection and lock.
 */
public class AnalyticsDatabase extends NoCollatorDatabase
{

  // Singleton
  private static AnalyticsDatabase instance = null;
  /**
   * Source file for both copy routines, set in setDBPath; the working copy at mDBPath is created
   * from it.
   */
  private String templateDbPath;
  /**
   * Set to true only after the integrity check passes or the template is recopied, and no shown
   * code sets it back to false, so the check costs one query per instance lifetime.
   */
  private boolean databaseReady = false;

  /**
   * The first call builds the instance and registers it with InitProvider under the analytics
   * package folder name; later calls return that same object without registering again.
   */
  public static AnalyticsDatabase getInstance()
  {
    if (instance == null)
    {
      instance = new AnalyticsDatabase();
      InitProvider.getInstance().registerDBHelper(instance, EPackageType.ANALYTICS.getDirName());
    }
    return instance;
  }

  /**
   * Only the two file paths are computed here; the database itself is opened later through open or
   * the integrity check.
   */
  private AnalyticsDatabase()
  {
    this.setDBPath();
  }

  @Override
  public void setDBPath()
  {

    // Ensure that the folder exists
    try
    {
      // Creates the parent folder of the working copy so the template can be copied into it; a
      // failure is only logged and the path is still assigned below.
      new File(InitProvider.getInstance().getDataDirRootPath() + "/" + "analytics").mkdirs();
    }
    catch (Exception e)
    {
      Log.d("RALNONO_ANALYTICS_DB", "Unable to create analytics RW database", e);
    }

    // The working copy lives under the data root, while the template sits under the data folder
    // plus the analytics package folder; both files have the same name.
    mDBPath = InitProvider.getInstance().getDataDirRootPath() + "/" + "analytics" + "/" + "analytics.db";
    templateDbPath = InitProvider.getInstance().getDataDirPath() + "/" + EPackageType.ANALYTICS.getDirName() + "/" + "analytics.db";

    Log.d("RALNONO_ANALYTICS_DB", "Analytics DB path set to :" + mDBPath + " from template : " + templateDbPath);
  }

  /**
   * Opening depends on a working copy being present, so a failed first copy makes open return
   * false without calling the parent open.
   */
  @Override
  public boolean open()
  {
    if (!copyDatabaseIfMissing())
    {
      return false;
    }

    return super.open();
  }

  /**
   * Returns true when the working file already exists or the copy succeeds, and never overwrites
   * an existing file; copyTemplateDatabase below is the routine that replaces one.
   */
  public boolean copyDatabaseIfMissing()
  {
    // Copy the template database if the working copy doesn't exist yet
    File dbFile = new File(mDBPath);
    boolean success = true;

    // File doesn't exist
    if (!dbFile.exists())
    {

      File templateDb = new File(templateDbPath);
      success = FileUtils.copyRecursive(templateDb, dbFile);

      if (success)
      {
        Log.d("RALNONO_ANALYTICS_DB", "The database was successfully copied");
      }
      else
      {
        Log.d("RALNONO_ANALYTICS_DB", "An error occured while copying the database");
      }

    }
    else
    {
      Log.d("RALNONO_ANALYTICS_DB", "The database was already copied");
    }
    return success;
  }

  /**
   * Reports only whether the template file exists on disk; the message is logged whatever the
   * result.
   */
  public boolean isTemplateInPackage()
  {
    File dbFile = new File(templateDbPath);
    boolean success = dbFile.exists();

    Log.d("RALNONO_ANALYTICS_DB", "The database exist in the package");
    return success;
  }

  /**
   * Decides whether inserts may run. Returns the cached true at once; otherwise opens the database
   * and looks for the AbstractEvent table in sqlite_master. If opening fails, the query yields no
   * cursor or the table is absent, the database is closed, overwritten with the template and
   * registered again with InitProvider.
   */
  private boolean checkDatabaseIntegrity()
  {

    if (databaseReady)
    {
      return true;
    }

    Log.d("RALNONO_ANALYTICS_DB", "checking database integrity");
    boolean copyNeeded = false;

    // open also copies the template when the working file is missing, so a false here means the
    // file could not be copied or opened.
    if (!this.open())
    {
      copyNeeded = true;
    }
    else
    {
      // We'll do a simple query to check if the database is ready and not corrupted
      String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='AbstractEvent';";
      Cursor cursor = null;

      // A cursor positioned on a row means the AbstractEvent table exists; the check does not look
      // at any other table or at the row data.
      boolean acquired = false;
      try
      {
        // The lock covers only the query; the cursor is read and closed after unlock.
        this.lock();
        acquired = true;
        SQLiteDatabase database = this.getDB();

        if (database != null && database.isOpen())
        {
          cursor = database.rawQuery(query, null);
        }
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
        Log.d("RALNONO_ANALYTICS_DB", "Failure: inserting new poi");
        // An interrupted lock wait returns false without touching databaseReady, so the next
        // insert runs the whole check again.
        return false;
      }
      finally
      {
        if (acquired)
        {
          this.unlock();
        }
      }

      // A null cursor covers a null or closed database and an SQLException from the query; both
      // count as corruption, as does an empty result.
      if ((cursor == null) || !cursor.moveToFirst())
      {
        copyNeeded = true;
      }

      if ((cursor != null) && !cursor.isClosed())
      {
        cursor.close();
      }

    }

    if (copyNeeded)
    {
      Log.d("RALNONO_ANALYTICS_DB", "Database needs to be copied again");
      // The connection is closed before the file under it is replaced.
      this.close();

      // When the copy fails, databaseReady stays false and the method returns false, so every
      // insert that calls it writes nothing.
      if (this.copyTemplateDatabase())
      {
        InitProvider.getInstance().registerDBHelper(instance,
                                                    EPackageType.ANALYTICS.getDirName());
        databaseReady = true;
      }

    }
    else
    {
      databaseReady = true;
    }

    Log.d("RALNONO_ANALYTICS_DB", "" + ((databaseReady) ? "Database is ready to be used" : "database is corrupted"));

    return databaseReady;
  }

  /**
   * Streams the template over the working path whether or not a file is already there; a missing
   * template gives FileNotFoundException, which leaves the result false.
   */
  private boolean copyTemplateDatabase()
  {
    boolean success = false;

    File templateDb = new File(templateDbPath);
    File realDb = new File(mDBPath);

    try
    {
      success = FileUtils.copyStream(new BufferedInputStream(new FileInputStream(templateDb)), realDb);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();

    }

    return success;
  }

  // ====================================================================================
  // ABSTRACT EVENTS
  // ====================================================================================

  public boolean insertAbstractEvent(AnalyticsEvent event)
  {
    // Adds the index row that getEvents reads. It runs no integrity check of its own and relies on
    // the typed insert that calls it, which must have set the event id from the new typed row
    // first.
    boolean success = false;
    ContentValues initValues = new ContentValues();

    boolean acquired = false;
    try
    {
      this.lock();
      acquired = true;
      SQLiteDatabase database = this.getDB();
      if (database != null && database.isOpen())
      {
        initValues.put("eventId", event.getEventId());
        initValues.put("eventType", event.getEventType());
        initValues.put("requestId", event.getRequestId());

        long result = database.insert("AbstractEvent", null, initValues);
        // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise.
        if (result != -1)
        {
          success = true;
        }
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
      Log.d("RALNONO_ANALYTICS_DB", "");
    }
    finally
    {
      if (acquired)
      {
        this.unlock();
      }
    }
    return success;
  }

  /**
   * Removes index rows by matching the text eventId || '_' || eventType against a built list. For
   * illustration, events with id 5 and type 2 and with id 7 and type 1 give " eventId|| '_'
   * ||eventType IN ('5_2', '7_1')". Returns true only when the deleted row count equals the list
   * size.
   */
  private static boolean deleteAbstractEvents(List<AnalyticsEvent> events)
  {
    int result = -1;
    boolean acquired = false;
    try
    {
      AnalyticsDatabase.getInstance().lock();
      acquired = true;
      SQLiteDatabase database = AnalyticsDatabase.getInstance().getDB();

      if (database != null && database.isOpen())
      {

        String condition = " eventId|| '_' ||eventType IN (";
        for (int i = 0; i < events.size(); i++)
        {
          condition += "'" + events.get(i).getEventId() + "_" + events.get(i).getEventType() + "'";
          condition += (i < events.size() - 1) ? ", " : ")";

        }
        result = database.delete("AbstractEvent", condition, null);

      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (acquired)
      {
        AnalyticsDatabase.getInstance().unlock();
      }
    }

    // result stays -1 when the lock wait is interrupted or no open database is available, so those
    // cases return false.
    if (result == events.size())
    {
      return true;
    }
    else
    {
      return false;
    }

  }

  // ====================================================================================
  // GENERIC EVENTS
  // ====================================================================================

  public boolean insertGenericEvent(AnalyticsGenericEvent genericEvent)
  {
    // Runs the integrity check, inserts the GenericEvent row and stores its row id as the event
    // id, then writes the index row and the positions. It returns true only when all three writes
    // succeed; they run as separate statements, so rows written by an earlier step stay if a later
    // one fails.
    boolean success = false;
    if (checkDatabaseIntegrity())
    {
      ContentValues initValues = new ContentValues();

      boolean acquired = false;
      try
      {
        this.lock();
        acquired = true;
        SQLiteDatabase database = this.getDB();
        if (database != null && database.isOpen())
        {
          initValues.put("timestamp", genericEvent.getTimestamp());
          initValues.put("guid", genericEvent.getGuid());
          initValues.put("type", genericEvent.getType());
          // A null type is only logged; the row is still inserted with the value as given.
          if (genericEvent.getType() == null)
          {
            Log.d("RALNONO_ANALYTICS_DB", "type is null");
          }
          initValues.put("string1", genericEvent.getString1());
          initValues.put("string2", genericEvent.getString2());
          initValues.put("double1", genericEvent.getDouble1());
          initValues.put("double2", genericEvent.getDouble2());
          initValues.put("int1", genericEvent.getInt1());
          initValues.put("int2", genericEvent.getInt2());

          long result = database.insert("GenericEvent", null, initValues);
          if (result != -1)
          {
            success = true;
            // The index row and the Position rows read this id, so it must be set before those
            // inserts run; the long row id is narrowed to int here.
            genericEvent.setEventId((int) result);
          }

        }
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
        Log.d("RALNONO_ANALYTICS_DB", "Failure: inserting new poi");
      }
      finally
      {
        if (acquired)
        {
          this.unlock();
        }
      }

      // The follow-up writes run after the finally block has released the lock, since each of them
      // takes the lock on its own.
      if (success)
      {
        // With the short-circuit &&, positions are not written when the index insert fails.
        success = this.insertAbstractEvent(genericEvent) && this.insertPositions(genericEvent);
      }

    }

    return success;
  }

  // ====================================================================================
  // POSITION
  // ====================================================================================

  public boolean insertPositions(AnalyticsGenericEvent genericEvent)
  {

    // Writes all positions of the event with one multi-row INSERT tagged with the event id. Two
    // positions (1.5, 2.0, map 3) and (4.0, 5.0, map 3) on event 12 give "VALUES  (1.5, 2.0, 3,
    // 12),(4.0, 5.0, 3, 12)". success starts true, so an event with no positions counts as
    // written, and an SQLException turns it false.
    boolean success = true;
    boolean acquired = false;
    try
    {
      this.lock();
      acquired = true;
      SQLiteDatabase database = this.getDB();

      if (database != null && database.isOpen())
      {

        String posQuery = "INSERT INTO Position (x, y, mapId, genericEventID) VALUES  ";
        for (int i = 0; i < genericEvent.getPositions().size(); i++)
        {
          Position pos = genericEvent.getPositions().get(i);
          posQuery += "(" + pos.getX() + ", " + pos.getY() + ", " + pos.getMapID() + ", " + genericEvent.getEventId() + ")";
          if (i < genericEvent.getPositions().size() - 1)
          {
            posQuery += ",";
          }
        }

        // The statement is executed only when at least one value tuple was appended, because the
        // bare prefix ending in VALUES is not a complete INSERT.
        if (genericEvent.getPositions().size() > 0)
        {
          database.execSQL(posQuery);
        }
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      success = false;
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (acquired)
      {
        this.unlock();
      }
    }

    return success;
  }

  /**
   * Deletes GenericEvent rows by id, for example ids 4 and 9 give " id IN (4, 9)". The Position
   * rows of those events are removed only when every requested row was deleted.
   */
  private static boolean deleteGenericEvents(List<AnalyticsEvent> events)
  {
    int result = -1;
    boolean acquired = false;
    try
    {
      AnalyticsDatabase.getInstance().lock();
      acquired = true;
      SQLiteDatabase database = AnalyticsDatabase.getInstance().getDB();

      if (database != null && database.isOpen())
      {

        String condition = " id IN (";
        for (int i = 0; i < events.size(); i++)
        {
          condition += (i < events.size() - 1) ? events.get(i).getEventId() + ", " : events.get(i).getEventId() + ")";

        }
        result = database.delete("GenericEvent", condition, null);

      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (acquired)
      {
        AnalyticsDatabase.getInstance().unlock();
      }
    }

    if (result == events.size())
    {
      // Called after the lock is released, because deletePositions takes it again; its result does
      // not change the value returned here.
      deletePositions(events);
      return true;
    }
    else
    {
      return false;
    }

  }

  /**
   * Maps the cursor's current row without moving it. The two position arguments are passed as null
   * and filled in later by readGenericEvents from the Position table, and the event type is set
   * here because the GenericEvent row does not hold it.
   */
  private AnalyticsGenericEvent readGenericEvent(Cursor cursor)
  {
    long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
    String guid = cursor.getString(cursor.getColumnIndexOrThrow("guid"));
    long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
    String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));

    String string1 = cursor.getString(cursor.getColumnIndexOrThrow("string1"));
    String string2 = cursor.getString(cursor.getColumnIndexOrThrow("string2"));
    double double1 = cursor.getDouble(cursor.getColumnIndexOrThrow("double1"));
    double double2 = cursor.getDouble(cursor.getColumnIndexOrThrow("double2"));
    int int1 = cursor.getInt(cursor.getColumnIndexOrThrow("int1"));
    int int2 = cursor.getInt(cursor.getColumnIndexOrThrow("int2"));

    AnalyticsGenericEvent genericEvent = new AnalyticsGenericEvent(id,
                                                                   timestamp,
                                                                   guid,
                                                                   type,
                                                                   null,
                                                                   null,
                                                                   string1,
                                                                   string2,
                                                                   double1,
                                                                   double2,
                                                                   int1,
                                                                   int2);
    genericEvent.setEventType(AnalyticsEvent.GENERIC_EVENT_TYPE);
    return genericEvent;
  }

  /**
   * Loads the positions stored for one generic event using a bound parameter for the id. The lock
   * covers only the query, and rows become Position(mapId, x, y) in cursor order. The list is
   * empty when there are no rows, no open database or the lock wait is interrupted.
   */
  private static List<Position> readPositions(AnalyticsGenericEvent analyticsEvent)
  {

    Cursor cursor = null;
    List<Position> positions = new ArrayList<Position>();

    boolean acquired = false;
    try
    {

      AnalyticsDatabase.getInstance().lock();
      acquired = true;
      SQLiteDatabase database = AnalyticsDatabase.getInstance().getDB();

      if (database != null && database.isOpen())
      {

        // SELECTION QUERY
        String condition = " WHERE genericEventId = ? ";
        String[] params = new String[] { analyticsEvent.getEventId() + "" };
        cursor = database.rawQuery("SELECT * FROM Position" + condition, params);
      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (acquired)
      {
        AnalyticsDatabase.getInstance().unlock();
      }
    }

    if (cursor != null && cursor.moveToFirst())
    {
      do
      {
        double x = cursor.getDouble(cursor.getColumnIndexOrThrow("x"));
        double y = cursor.getDouble(cursor.getColumnIndexOrThrow("y"));
        int mapId = cursor.getInt(cursor.getColumnIndexOrThrow("mapId"));

        positions.add(new Position(mapId, x, y));
      }
      while (cursor.moveToNext());
    }

    if ((cursor != null) && !cursor.isClosed())
    {
      cursor.close();
    }

    return positions;

  }

  /**
   * Removes the Position rows of the given events with a " genericEventId IN (...)" list built
   * like the other deletes. It returns true when the number of deleted rows equals the number of
   * events passed in.
   */
  private static boolean deletePositions(List<AnalyticsEvent> events)
  {
    int result = -1;
    boolean acquired = false;
    try
    {
      AnalyticsDatabase.getInstance().lock();
      acquired = true;
      SQLiteDatabase database = AnalyticsDatabase.getInstance().getDB();

      if (database != null && database.isOpen())
      {

        String condition = " genericEventId IN (";
        for (int i = 0; i < events.size(); i++)
        {
          condition += (i < events.size() - 1) ? events.get(i).getEventId() + ", " : events.get(i).getEventId() + ")";
        }
        result = database.delete("Position", condition, null);

      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (acquired)
      {
        AnalyticsDatabase.getInstance().unlock();
      }
    }

    if (result == events.size())
    {
      return true;
    }
    else
    {
      return false;
    }

  }

  // ====================================================================================
  // USER EVENTS
  // ====================================================================================

  public boolean insertUserEvent(AnalyticsDeviceEvent deviceEvent)
  {

    // Follows the same steps as the generic insert: integrity check, UserEvent row, event id from
    // the row id, then the index row, with no positions. The extra catch of Exception means any
    // runtime error from the getters or the insert leaves the result false.
    boolean success = false;
    if (checkDatabaseIntegrity())
    {
      ContentValues initValues = new ContentValues();

      boolean acquired = false;
      try
      {
        this.lock();
        acquired = true;
        SQLiteDatabase database = this.getDB();
        if (database != null && database.isOpen())
        {

          // Several columns take values from differently named getters: version from getAppId,
          // apiVersion from getSdkVersion, applicationVersion from getAppVersion, resolution from
          // getScreenSize, deviceName from getDeviceModel and modelName from getDeviceType.
          // readUserEvent must read them back into the matching constructor slots.
          initValues.put("timestamp", deviceEvent.getTimestamp());
          initValues.put("guid", deviceEvent.getGuid());
          initValues.put("version", deviceEvent.getAppId());
          initValues.put("apiVersion", deviceEvent.getSdkVersion());
          initValues.put("siteId", deviceEvent.getSiteId());
          initValues.put("applicationVersion", deviceEvent.getAppVersion());
          initValues.put("language", deviceEvent.getLanguage());
          initValues.put("platform", deviceEvent.getPlatform());
          initValues.put("osVersion", deviceEvent.getOsVersion());
          initValues.put("resolution", deviceEvent.getScreenSize());
          initValues.put("carrier", deviceEvent.getCarrier());
          initValues.put("network", deviceEvent.getNetworkType());
          initValues.put("deviceName", deviceEvent.getDeviceModel());
          initValues.put("modelName", deviceEvent.getDeviceType());

          long result = database.insert("UserEvent", null, initValues);
          if (result != -1)
          {
            success = true;
            deviceEvent.setEventId((int) result);
          }

        }
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      finally
      {
        if (acquired)
        {
          this.unlock();
        }
      }

      if (success)
      {
        success = this.insertAbstractEvent(deviceEvent);
      }
    }

    return success;
  }

  /**
   * Deletes UserEvent rows by id with the same " id IN (...)" list, returning true only when the
   * deleted count equals the number of events.
   */
  private static boolean deleteUserEvents(List<AnalyticsEvent> events)
  {
    int result = -1;
    boolean acquired = false;
    try
    {
      AnalyticsDatabase.getInstance().lock();
      acquired = true;
      SQLiteDatabase database = AnalyticsDatabase.getInstance().getDB();

      if (database != null && database.isOpen())
      {

        String condition = " id IN (";
        for (int i = 0; i < events.size(); i++)
        {
          condition += (i < events.size() - 1) ? events.get(i).getEventId() + ", " : events.get(i).getEventId() + ")";
        }
        result = database.delete("UserEvent", condition, null);

      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (acquired)
      {
        AnalyticsDatabase.getInstance().unlock();
      }
    }

    if (result == events.size())
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Rebuilds a device event from the current cursor row. The constructor takes its arguments in an
   * order that differs from the column order (applicationVersion, apiVersion, siteId, then
   * version), so any change to a column or to the constructor has to keep these pairings in line
   * with insertUserEvent. The type is set here because UserEvent rows do not store it.
   */
  private AnalyticsDeviceEvent readUserEvent(Cursor cursor)
  {
    long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
    String guid = cursor.getString(cursor.getColumnIndexOrThrow("guid"));
    long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
    String version = cursor.getString(cursor.getColumnIndexOrThrow("version"));
    String apiVersion = cursor.getString(cursor.getColumnIndexOrThrow("apiVersion"));
    int siteId = cursor.getInt(cursor.getColumnIndexOrThrow("siteId"));
    int applicationVersion = cursor.getInt(cursor.getColumnIndexOrThrow("applicationVersion"));
    String language = cursor.getString(cursor.getColumnIndexOrThrow("language"));
    String platform = cursor.getString(cursor.getColumnIndexOrThrow("platform"));
    String osVersion = cursor.getString(cursor.getColumnIndexOrThrow("osVersion"));
    String resolution = cursor.getString(cursor.getColumnIndexOrThrow("resolution"));
    String carrier = cursor.getString(cursor.getColumnIndexOrThrow("carrier"));
    String network = cursor.getString(cursor.getColumnIndexOrThrow("network"));
    String deviceName = cursor.getString(cursor.getColumnIndexOrThrow("deviceName"));
    String modelName = cursor.getString(cursor.getColumnIndexOrThrow("modelName"));

    AnalyticsDeviceEvent analyticsUserEvent = new AnalyticsDeviceEvent(id,
                                                                       timestamp,
                                                                       guid,
                                                                       applicationVersion,
                                                                       apiVersion,
                                                                       siteId,
                                                                       version,
                                                                       language,
                                                                       platform,
                                                                       osVersion,
                                                                       resolution,
                                                                       carrier,
                                                                       network,
                                                                       deviceName,
                                                                       modelName);

    analyticsUserEvent.setEventType(AnalyticsEvent.DEVICE_EVENT_TYPE);
    return analyticsUserEvent;
  }

  // ====================================================================================
  // LOCATION EVENTS
  // ====================================================================================

  public boolean insertLocationEvent(AnalyticsLocationEvent locationEvent)
  {
    // Same steps as the other inserts. The event's Position is split into x, y and mapId columns,
    // and readLocationEvent joins them back into one Position.
    boolean success = false;
    if (checkDatabaseIntegrity())
    {
      ContentValues initValues = new ContentValues();

      boolean acquired = false;
      try
      {
        this.lock();
        acquired = true;
        SQLiteDatabase database = this.getDB();
        if (database != null && database.isOpen())
        {
          initValues.put("timestamp", locationEvent.getTimestamp());
          initValues.put("guid", locationEvent.getGuid());
          initValues.put("x", locationEvent.getPosition().getX());
          initValues.put("y", locationEvent.getPosition().getY());
          initValues.put("mapId", locationEvent.getPosition().getMapID());
          initValues.put("accuracy", locationEvent.getAccuracy());
          initValues.put("azimuth", locationEvent.getAzimuth());
          initValues.put("flags", locationEvent.getFlags());

          long result = database.insert("LocationEvent", null, initValues);
          if (result != -1)
          {
            success = true;
            locationEvent.setEventId((int) result);
          }

        }
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      finally
      {
        if (acquired)
        {
          this.unlock();
        }
      }

      if (success)
      {
        success = this.insertAbstractEvent(locationEvent);
      }
    }
    return success;
  }

  /**
   * Deletes LocationEvent rows by id, returning true only when the deleted count equals the number
   * of events.
   */
  private static boolean deleteLocationEvents(List<AnalyticsEvent> events)
  {
    int result = -1;
    boolean acquired = false;
    try
    {
      AnalyticsDatabase.getInstance().lock();
      acquired = true;
      SQLiteDatabase database = AnalyticsDatabase.getInstance().getDB();

      if (database != null && database.isOpen())
      {

        String condition = " id IN (";
        for (int i = 0; i < events.size(); i++)
        {
          condition += (i < events.size() - 1) ? events.get(i).getEventId() + ", " : events.get(i).getEventId() + ")";
        }
        result = database.delete("LocationEvent", condition, null);

      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (acquired)
      {
        AnalyticsDatabase.getInstance().unlock();
      }
    }

    if (result == events.size())
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Rebuilds a location event from the current cursor row. accuracy and azimuth are read as float
   * and flags as int, matching the values written by insertLocationEvent, and the event type is
   * set here because it is not a column.
   */
  private AnalyticsLocationEvent readLocationEvent(Cursor cursor)
  {
    long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
    String guid = cursor.getString(cursor.getColumnIndexOrThrow("guid"));
    long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
    double x = cursor.getDouble(cursor.getColumnIndexOrThrow("x"));
    double y = cursor.getDouble(cursor.getColumnIndexOrThrow("y"));
    int mapId = cursor.getInt(cursor.getColumnIndexOrThrow("mapId"));
    float accuracy = cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy"));
    float azimuth = cursor.getFloat(cursor.getColumnIndexOrThrow("azimuth"));
    int flags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"));

    Position position = new Position(mapId, x, y);

    AnalyticsLocationEvent analyticsLocacationEvent = new AnalyticsLocationEvent(id,
                                                                                 timestamp,
                                                                                 guid,
                                                                                 accuracy,
                                                                                 azimuth,
                                                                                 flags,
                                                                                 position);
    analyticsLocacationEvent.setEventType(AnalyticsEvent.LOCATION_EVENT_TYPE);

    return analyticsLocacationEvent;
  }

  // ====================================================================================
  // EVENTS
  // ====================================================================================

  public List<AnalyticsEvent> getEvents(int limit)
  {
    // Reads up to limit index rows, for example limit 50 gives "SELECT * FROM AbstractEvent LIMIT
    // 50"; the query has no ORDER BY, so SQLite chooses which rows come back. The ids are split by
    // event type and each group is loaded from its own table, so the result lists device events,
    // then generic events, then location events, whatever order the index rows had.
    Cursor abstractEventCursor = null;
    List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>();

    boolean acquired = false;
    try
    {
      this.lock();
      acquired = true;
      SQLiteDatabase database = this.getDB();
      if (database != null && database.isOpen())
      {
        abstractEventCursor = database.rawQuery("SELECT * FROM AbstractEvent LIMIT " + limit, null);
      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (acquired)
      {
        this.unlock();
      }
    }

    List<Integer> userIds = new ArrayList<Integer>();
    List<Integer> genericIds = new ArrayList<Integer>();
    List<Integer> locationIds = new ArrayList<Integer>();

    if (abstractEventCursor != null && abstractEventCursor.moveToFirst())
    {
      do
      {
        int eventType = abstractEventCursor.getInt(abstractEventCursor.getColumnIndexOrThrow("eventType"));
        int eventId = abstractEventCursor.getInt(abstractEventCursor.getColumnIndexOrThrow("eventId"));

        // Index rows with an unknown type are skipped, so the result can be shorter than the
        // number of index rows read.
        switch (eventType)
        {
          case AnalyticsEvent.DEVICE_EVENT_TYPE:
            userIds.add(eventId);
            break;
          case AnalyticsEvent.GENERIC_EVENT_TYPE:
            genericIds.add(eventId);
            break;
          case AnalyticsEvent.LOCATION_EVENT_TYPE:
            locationIds.add(eventId);
            break;
          default:
            break;
        }
      }
      while (abstractEventCursor.moveToNext());
    }

    if ((abstractEventCursor != null) && !abstractEventCursor.isClosed())
    {
      abstractEventCursor.close();
    }

    // Each typed read runs only when it has ids, so the IN list it builds never starts empty.
    if (userIds.size() != 0)
    {
      events.addAll(this.readUserEvents(userIds));
    }

    if (genericIds.size() != 0)
    {
      events.addAll(this.readGenericEvents(genericIds));
    }

    if (locationIds.size() != 0)
    {
      events.addAll(this.readLocationEvents(locationIds));
    }

    return events;
  }

  /**
   * Loads UserEvent rows for the given ids, for example ids 3 and 8 give " WHERE id IN (3, 8)".
   * The lock covers only the query; the rows are read and the cursor closed after unlock.
   */
  private List<AnalyticsDeviceEvent> readUserEvents(List<Integer> ids)
  {
    Cursor cursor = null;
    List<AnalyticsDeviceEvent> events = new ArrayList<AnalyticsDeviceEvent>();

    boolean acquired = false;
    try
    {
      this.lock();
      acquired = true;
      SQLiteDatabase database = this.getDB();
      if (database != null && database.isOpen())
      {

        String condition = " WHERE id IN (";
        for (int i = 0; i < ids.size(); i++)
        {
          condition += (i < ids.size() - 1) ? ids.get(i) + ", " : ids.get(i) + ")";
        }
        cursor = database.rawQuery("SELECT * FROM UserEvent" + condition, null);
      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (acquired)
      {
        this.unlock();
      }
    }

    if (cursor != null && cursor.moveToFirst())
    {
      do
      {
        events.add(this.readUserEvent(cursor));
      }
      while (cursor.moveToNext());
    }

    if ((cursor != null) && !cursor.isClosed())
    {
      cursor.close();
    }

    return events;
  }

  /**
   * Loads GenericEvent rows by id in the same way, then runs a separate Position query for each
   * row to attach its positions.
   */
  private List<AnalyticsGenericEvent> readGenericEvents(List<Integer> ids)
  {
    Cursor cursor = null;
    List<AnalyticsGenericEvent> events = new ArrayList<AnalyticsGenericEvent>();

    boolean acquired = false;
    try
    {
      this.lock();
      acquired = true;
      SQLiteDatabase database = this.getDB();
      if (database != null && database.isOpen())
      {

        String condition = " WHERE id IN (";
        for (int i = 0; i < ids.size(); i++)
        {
          condition += (i < ids.size() - 1) ? ids.get(i) + ", " : ids.get(i) + ")";
        }
        cursor = database.rawQuery("SELECT * FROM " + "GenericEvent" + condition, null);
      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (acquired)
      {
        this.unlock();
      }
    }

    if (cursor != null && cursor.moveToFirst())
    {
      do
      {
        AnalyticsGenericEvent genericEvent = this.readGenericEvent(cursor);
        List<Position> positions = readPositions(genericEvent);
        // Only the first two positions are kept, as pos1 and pos2; any further rows returned by
        // readPositions are ignored.
        for (int i = 0; i < positions.size(); i++)
        {
          if (i == 0)
          {
            genericEvent.setPos1(positions.get(0));
          }

          if (i == 1)
          {
            genericEvent.setPos2(positions.get(1));
          }
        }
        events.add(genericEvent);
      }
      while (cursor.moveToNext());
    }

    if ((cursor != null) && !cursor.isClosed())
    {
      cursor.close();
    }

    return events;
  }

  /**
   * Loads LocationEvent rows by id in the same way and maps each row with readLocationEvent.
   */
  private List<AnalyticsLocationEvent> readLocationEvents(List<Integer> ids)
  {
    Cursor cursor = null;
    List<AnalyticsLocationEvent> events = new ArrayList<AnalyticsLocationEvent>();

    boolean acquired = false;
    try
    {
      this.lock();
      acquired = true;
      SQLiteDatabase database = this.getDB();
      if (database != null && database.isOpen())
      {

        String condition = " WHERE id IN (";
        for (int i = 0; i < ids.size(); i++)
        {
          condition += (i < ids.size() - 1) ? ids.get(i) + ", " : ids.get(i) + ")";
        }
        cursor = database.rawQuery("SELECT * FROM " + "LocationEvent" + condition, null);
      }
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (acquired)
      {
        this.unlock();
      }
    }

    if (cursor != null && cursor.moveToFirst())
    {
      do
      {
        events.add(this.readLocationEvent(cursor));
      }
      while (cursor.moveToNext());
    }

    if ((cursor != null) && !cursor.isClosed())
    {
      cursor.close();
    }

    return events;
  }

  /**
   * Deletes a batch that was read earlier. Each typed delete runs only when the batch holds events
   * of that type, the generic delete also removes their positions, and the individual results are
   * not returned.
   */
  public static void deleteEvents(EventBatch batch)
  {
    List<AnalyticsEvent> userEvents = batch.getEventsOfType(AnalyticsEvent.DEVICE_EVENT_TYPE);
    if (userEvents.size() > 0)
    {
      AnalyticsDatabase.deleteUserEvents(userEvents);
    }

    List<AnalyticsEvent> genericEvents = batch.getEventsOfType(AnalyticsEvent.GENERIC_EVENT_TYPE);
    if (genericEvents.size() > 0)
    {
      AnalyticsDatabase.deleteGenericEvents(genericEvents);
    }

    List<AnalyticsEvent> locationEvents = batch.getEventsOfType(AnalyticsEvent.LOCATION_EVENT_TYPE);
    if (locationEvents.size() > 0)
    {
      AnalyticsDatabase.deleteLocationEvents(locationEvents);
    }

    // The index rows of the whole batch are removed last, and this step runs whatever the typed
    // deletes returned.
    AnalyticsDatabase.deleteAbstractEvents(batch.getEvents());
  }
}
