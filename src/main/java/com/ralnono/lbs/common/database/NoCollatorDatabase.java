package com.ralnono.lbs.common.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Database opened with the CREATE_IF_NECESSARY mode.
 *
 */
public abstract class NoCollatorDatabase extends BaseDatabase
{
	/**
	 * Instantiates a new NoCollatorDatabase.
	 */
	protected NoCollatorDatabase() 
	{
		super();
		mOpeningMode = SQLiteDatabase.CREATE_IF_NECESSARY;
	}

}
