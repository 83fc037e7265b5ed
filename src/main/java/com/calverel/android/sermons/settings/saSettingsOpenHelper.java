/*
 * Creates and versions the usersettings SQLite database that saSettings reads and writes, defining
 * the play-count, last-position and map-cache tables. SQLiteOpenHelper calls onCreate when the
 * database file does not exist yet and onUpgrade when the stored version is lower than
 * DATABASE_VERSION.
 */
package com.calverel.android.sermons.settings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import roboguice.util.Ln;

public class saSettingsOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "usersettings";
	/**
	 * Raising this number makes onUpgrade drop all three tables, losing saved play counts,
	 * positions and cached locations.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * The primary keys on sermonid and SourceID are what let saSettings replace existing rows with
	 * CONFLICT_REPLACE.
	 */
	private static final String DB_PLAYCOUNT_CREATE_TABLE = "create table user_playcount(sermonid text primary key , playcount INTEGER not null);";
	private static final String DB_LASTPOS_CREATE_TABLE = "create table user_lastpos(sermonid text primary key , lastpos INTEGER not null);";
	private static final String DB_MAPCACHE_CREATE_TABLE = "create table mapcache(SourceID text primary key, SourceGeoLat text , SourceGeoLong text , SourceLocation text , SourceDesc text , Image text , State text , StateCode text , Zip text , City text , County text , Country text );";

	public saSettingsOpenHelper(Context c) {
		super(c, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Ln.d("create table: " + DB_PLAYCOUNT_CREATE_TABLE);
		db.execSQL(DB_PLAYCOUNT_CREATE_TABLE);
		Ln.d("create table: " + DB_LASTPOS_CREATE_TABLE);
		db.execSQL(DB_LASTPOS_CREATE_TABLE);
		Ln.d("create table: " + DB_MAPCACHE_CREATE_TABLE);
		db.execSQL(DB_MAPCACHE_CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Ln.w("Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS user_playcount");
		db.execSQL("DROP TABLE IF EXISTS user_lastpos");
		db.execSQL("DROP TABLE IF EXISTS mapcache");
		// Recreates all three tables empty after they are dropped.
		onCreate(db);
	}
}
