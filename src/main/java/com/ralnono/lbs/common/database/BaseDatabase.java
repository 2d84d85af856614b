/*
 * Wraps one SQLiteDatabase handle behind a one-permit semaphore, so open, close and the column
 * check never run at the same time. Subclasses supply setDBPath and may change mOpeningMode, as
 * NoCollatorDatabase does. open uses whatever mDBPath holds when it is called. lock and unlock let
 * callers hold the same permit around their own work on getDB.
 */
package com.ralnono.lbs.common.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ralnono.lbs.common.utils.Log;

import java.util.concurrent.Semaphore;

public abstract class BaseDatabase
{
	/**
	 * A Semaphore is not reentrant, so calling open, close or hasColumn while holding lock blocks
	 * forever.
	 */
	protected Semaphore mDBMutex=new Semaphore(1);
	protected SQLiteDatabase mDB=null;
	protected int mOpeningMode;
	protected String mDBPath;
	private String name = "";

	protected BaseDatabase()
	{
		// Read-only by default; subclasses overwrite this before open.
		mOpeningMode=SQLiteDatabase.OPEN_READONLY;
		mDBPath="";
	}

	public void lock()throws InterruptedException
	{
		mDBMutex.acquire();
	}

	public void unlock()
	{
		mDBMutex.release();
	}

	abstract public void setDBPath(); 

	public String getName()
	{
		return name;
	}

	public void setName(String aName)
	{
		name = aName;
	}

	public SQLiteDatabase getDB()
	{
		return mDB;
	}

	public boolean open()
	{
		boolean acquired = false;
		try
		{
			mDBMutex.acquire();
			// Release only after a successful acquire; an unmatched release would add a second
			// permit and break the exclusion.
			acquired = true;
			if ((mDB == null) || (!mDB.isOpen()))
				mDB = SQLiteDatabase.openDatabase(mDBPath, null, mOpeningMode);
		}
		catch (SQLiteException e)
		{
			Log.d("database", "failed to open corvalo database", e);
		}
		catch (InterruptedException e)
		{
			Log.d("database", "failed to open corvalo database", e);
		}
		finally
		{
			if (acquired)
				mDBMutex.release();
		}

		// A failed open returns false, because the open branch only runs when mDB was null or
		// closed.
		if( (mDB != null) && mDB.isOpen())
			return true;
		else
			return false;
	}

	public void close()
	{
		boolean acquired = false;
		try
		{
			mDBMutex.acquire();
			acquired = true;
			
			if (mDB != null && mDB.isOpen())
				mDB.close();			
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (acquired)
				mDBMutex.release();
		}
	}

	public boolean hasColumn(String aTable, String aColumn) 
	{
		boolean result = false;
		boolean acquired = false;
	    try 
	    {
	    	lock();
	    	acquired = true;
	    	
	    	if(mDB != null & mDB.isOpen())
	    	{
	    		Cursor cursor = null;
			    String query = "SELECT * FROM " + aTable;
			    cursor = mDB.rawQuery(query, null);
			    
			    // If cursor is not null, we have a table
			    if (cursor != null)
			    {
			    	// And now we check if the target column exists
			    	result = cursor.getColumnIndexOrThrow(aColumn) != -1;
			    }

			    if (cursor != null && !cursor.isClosed())
			    {
			    	cursor.close();
			    }
	    	}
	    } 
	    catch (Exception Exp) 
	    {
	        // result keeps its current value
	    }
	    finally
	    {
			if (acquired)
				unlock();
		}
	    	
		// When the column is missing, getColumnIndexOrThrow throws and the catch absorbs it, so
		// the result stays false.
		return result;
	}
}
