/*
 * Opens the "sermondata" SQLite database at version 1 and hands table creation and version
 * upgrades to saSermonTable.
 */
package com.calverel.android.sermons.downloads.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class saSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "sermondata";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which drops
	 * and recreates the sermons table.
	 */
	private static final int DATABASE_VERSION = 1;

	public saSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		saSermonTable.onCreate(db);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		saSermonTable.onUpgrade(db, oldVersion, newVersion);

	}

}
