/*
 * Keeps per-sermon play counts, last playback positions and a cache of map locations in a local
 * SQLite database opened through saSettingsOpenHelper. The constructor hands the context to
 * setContext, which builds the helper through createHelper, so the helper exists before any data
 * method asks it for a database. Writes run inside a transaction that is committed only when
 * setTransactionSuccessful is reached. If the database is locked, the read methods return a
 * default instead: 0 for counts and positions, false from mapcacheIsReady, null from
 * mapcacheGetEntries. mapcachePopulate fills the cache from saJSON, and mapcacheGetEntries reads
 * it back as saMapLocation objects.
 */
package com.calverel.android.sermons.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;

import com.calverel.android.sermons.json.saJSON;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.saWebViewActivity;
import com.calverel.android.sermons.soap.saMapLocation;

import java.util.ArrayList;

import roboguice.util.Ln;

public class saSettings {

	/**
	 * Table and column names here must match the literal names in saSettingsOpenHelper's create
	 * statements, because every query builds its SQL from these constants.
	 */
	public static final String DB_PLAYCOUNT_TABLE = "user_playcount";
	public static final String DB_PLAYCOUNT_COUNT = "playcount";

	public static final String DB_LASTPOS_TABLE = "user_lastpos";
	public static final String DB_LASTPOS_LASTPOS = "lastpos";

	public static final String DB_KEY_SID = "sermonid"; // used in both tables

	/**
	 * Mapcache columns are all stored as text; SourceID is the table's primary key, so inserting a
	 * location with an existing SourceID replaces that row.
	 */
	public static final String DB_MAPCACHE_TABLE = "mapcache";
	public static final String DB_MAPCACHE_SOURCEID = "SourceID";
	public static final String DB_MAPCACHE_SOURCEGEOLAT = "SourceGeoLat";
	public static final String DB_MAPCACHE_SOURCEGEOLONG = "SourceGeoLong";
	public static final String DB_MAPCACHE_SOURCELOCATION = "SourceLocation";
	public static final String DB_MAPCACHE_SOURCEDESC = "SourceDesc";
	public static final String DB_MAPCACHE_IMAGE = "Image";
	public static final String DB_MAPCACHE_STATE = "State";
	public static final String DB_MAPCACHE_STATECODE = "StateCode";
	public static final String DB_MAPCACHE_ZIP = "Zip";
	public static final String DB_MAPCACHE_CITY = "City";
	public static final String DB_MAPCACHE_COUNTY = "County";
	public static final String DB_MAPCACHE_COUNTRY = "Country";

	/**
	 * Stays null until createHelper runs with a non-null context.
	 */
	private SQLiteOpenHelper _openHelper = null;
	/**
	 * Static, so setContext on any instance changes the context seen by every instance, while each
	 * instance keeps its own helper.
	 */
	private static Context _context;

	// ---------------------------------------
	// constructor - initializes context and
	// creates helper
	// ---------------------------------------
	public saSettings(Context ctx) {
		// Stores the context and builds the helper at once, so the object is ready for database
		// calls as soon as it is constructed with a non-null context.
		setContext(ctx);
	}

	// ---------------------------------------
	// creates the helper
	// ---------------------------------------
	public void createHelper() {

		// With no context no helper can be built, so the method returns and _openHelper keeps its
		// current value.
		if (null == _context) {
			Ln.d("createHelper: context is null, can't create Helper");
			return;
		}

		// A later call reuses the existing helper, which keeps the context it was first built with
		// even if setContext has since been given another one.
		if (null == _openHelper) {
			Ln.d("createHelper: creating helper for first time");
			_openHelper = new saSettingsOpenHelper(_context);
		}

		else {
			Ln.d("createHelper: helper already exists");
		}
	}

	// ---------------------------------------
	// destroys the database helper
	// ---------------------------------------
	public void destroyHelper() {
		// Closes any database the helper holds open; the helper object is kept, so the next get
		// call opens the database again.
		if (null != _openHelper) {
			_openHelper.close();
		}
	}

    /**
     * Unlike the readable variant, a failure to open the database is not caught here and reaches
     * the caller.
     */
    private SQLiteDatabase myWriteableDatabase() {
		return _openHelper.getWritableDatabase();
	}

	/**
	 * Returns null instead of throwing when the database is locked, so each reader checks for null
	 * and returns its default.
	 */
	private SQLiteDatabase myReadableDatabase() {
		SQLiteDatabase _db;
		try {
			_db = _openHelper.getReadableDatabase();
		} catch (SQLiteDatabaseLockedException e) {
			Ln.d(e, "Helper can't get readable database!");
			_db = null;
		}
		return _db;

	}

	// ---------------------------------------
	// sets the context and initializes
	// the helper
	// ---------------------------------------
	public void setContext(Context ctx) {
		// The context must be set before createHelper runs, because createHelper reads _context.
		_context = ctx;
		createHelper();
	}

	// ---------------------------------------
	// Increments the playcount
	// ---------------------------------------
	public void incrementPlayCount(String sid) {
		// The read of the existing row and the insert or update happen in one transaction, so the
		// choice and the write are committed together.
		SQLiteDatabase _db = myWriteableDatabase();
		_db.beginTransaction();
		try {
			String[] cols = new String[] { DB_KEY_SID, DB_PLAYCOUNT_COUNT };

			Cursor c = _db.query(DB_PLAYCOUNT_TABLE, cols, DB_KEY_SID + " = ?",
					new String[] { String.valueOf(sid) }, null, null, null);

			// No row yet means the first play: the row is inserted with 1; a sermon already at 3
			// instead takes the UPDATE branch and becomes 4.
			if (0 == c.getCount()) {
				Ln.d("incrementPlayCount: count is zero, initializing");
				ContentValues initialValues = new ContentValues();
				initialValues.put(DB_KEY_SID, sid);
				initialValues.put(DB_PLAYCOUNT_COUNT, 1);
				_db.insert(DB_PLAYCOUNT_TABLE, null, initialValues);
			} else {
				Ln.d("incrementPlayCount: incrementing");
				// The increment is done inside SQL, so the stored count is added to without being
				// read into Java first.
				_db.execSQL("UPDATE " + DB_PLAYCOUNT_TABLE + " SET "
						+ DB_PLAYCOUNT_COUNT + " = " + DB_PLAYCOUNT_COUNT
						+ " + 1 WHERE " + DB_KEY_SID + " = ?",
						new Object[] { String.valueOf(sid) });
			}

			// The cursor is closed before commit; if any step throws, setTransactionSuccessful is
			// skipped and endTransaction rolls the changes back.
			c.close();
			_db.setTransactionSuccessful();

		} finally {
			_db.endTransaction();
		}

		_db.close();
	}

	// ---------------------------------------
	// Gets the playcount
	// ---------------------------------------
	public int getPlayCount(String sid) {
		// 0 is returned both when the database is locked and when the sermon has no row.
		int displayCount = 0;

		SQLiteDatabase _db = myReadableDatabase();

		if (null == _db) {
			return displayCount;
		}

		String[] cols = new String[] { DB_KEY_SID, DB_PLAYCOUNT_COUNT };

		Cursor c = _db.query(DB_PLAYCOUNT_TABLE, cols, DB_KEY_SID + " = ?",
				new String[] { String.valueOf(sid) }, null, null, null);

		// sermonid is the table's primary key, so at most one row matches and the loop reads it at
		// most once.
		if (0 != c.getCount()) {
			while (c.moveToNext()) {
				displayCount = c.getInt(c.getColumnIndex(DB_PLAYCOUNT_COUNT));
			}
		}

		Ln.d("getPlayCount got:" + displayCount);

		c.close();

		_db.close();

		return displayCount;
	}

	// ---------------------------------------
	// Set the lastpos
	// ---------------------------------------
	public void setLastPos(String sid, int pos) {
		Ln.d("setLastPos saving sermon " + sid + " as pos=" + pos);
		Ln.d("setLastPos ms=" + pos + " is "
				+ saCommon.ms2hhmmss(pos));
		
		// The position is written as an int in the same units it is logged in, milliseconds as
		// passed to ms2hhmmss.
		SQLiteDatabase _db = myWriteableDatabase();

		_db.beginTransaction();
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(DB_KEY_SID, sid);
			initialValues.put(DB_LASTPOS_LASTPOS, pos);
			// CONFLICT_REPLACE on the sermonid primary key overwrites any saved position for this
			// sermon, so only the newest one is kept; the returned row ID, or -1 on error, is only
			// logged.
			long r = _db.insertWithOnConflict(DB_LASTPOS_TABLE, null,
					initialValues, SQLiteDatabase.CONFLICT_REPLACE);
			Ln.d("insertWithOnConflict returned = " + r);

			_db.setTransactionSuccessful();
		} finally {
			_db.endTransaction();
		}

		_db.close();

		// check the insert
		int check = getLastPos(sid);
		Ln.d("get of what I just set = " + check);

	}

	// ---------------------------------------
	// Gets the last saved position for sid
	// ---------------------------------------
	public int getLastPos(String sid) {
		// 0 is the result both for a locked database and for a sermon with no saved position, so
		// callers cannot tell the two apart.
		int displayPos = 0;

		SQLiteDatabase _db = myReadableDatabase();

		if (null == _db) {
			return displayPos;
		}
		String[] cols = new String[] { DB_KEY_SID, DB_LASTPOS_LASTPOS };

		Cursor c = _db.query(DB_LASTPOS_TABLE, cols, DB_KEY_SID + " = ?",
				new String[] { String.valueOf(sid) }, null, null, null);

		// Both branches only log; the value itself comes from the loop or stays 0.
		if (0 != c.getCount()) {
			Ln.d("getLastPos: c.getCount is" + c.getCount());
			while (c.moveToNext()) {
				Ln.d("getLastPos: moved to next record");
				displayPos = c.getInt(c.getColumnIndex(DB_LASTPOS_LASTPOS));
			}
		} else {
			Ln.d("getLastPos: c.getCount is 0");
		}

		Ln.d("getLastPos for sid=" + sid + " got:" + displayPos);

		c.close();

		_db.close();

		return displayPos;
	}

	// ---------------------------------------
	// Clears mapcache table
	// ---------------------------------------
	public void mapcacheClear() {
		// Deletes every row but keeps the table, so mapcacheIsReady returns false until the cache
		// is filled again.
		SQLiteDatabase _db = myWriteableDatabase();
		Ln.d("mapcacheClear: called");

		_db.beginTransaction();
		try {

			Ln.d("mapcacheClear: deleting all data");
			_db.execSQL("delete from " + DB_MAPCACHE_TABLE);
			_db.setTransactionSuccessful();
		} finally {
			_db.endTransaction();
		}

		_db.close();
		Ln.d("mapcacheClear: done");
	}

	// ---------------------------------------
	// Quick check to see if map cache table
	// has data. Doesn't check quality or
	// relevance of the data cached.
	// ---------------------------------------
	public boolean mapcacheIsReady() {
		boolean bReady = false;
		Ln.d("mapcacheIsReady: called");

		SQLiteDatabase _db = myReadableDatabase();

		if (null == _db) {
			return false;
		}
		// Only SourceID is fetched, because only the row count is used.
		String[] cols = new String[] { DB_MAPCACHE_SOURCEID };
		Cursor c = _db.query(DB_MAPCACHE_TABLE, cols, null, null, null, null,
				null);
		int cnt;
		cnt = c.getCount();
		Ln.d("mapcacheIsReady: there are " + cnt + " rows in the cache table");
		c.close();
		_db.close();
		// Any row at all counts as ready; the contents of the rows are not checked.
		if (cnt > 0) {
			bReady = true;
		} else {
			bReady = false;
		}
		Ln.d("mapcacheIsReady: done");
		return bReady;
	}

	// ---------------------------------------
	// retrieves array of locations from cache
	// ---------------------------------------
	public ArrayList<saMapLocation> mapcacheGetEntries() {
		Ln.d("mapcacheGetEntries: called");
		ArrayList<saMapLocation> items = new ArrayList<saMapLocation>();

		SQLiteDatabase _db = myReadableDatabase();

		// null here means the database could not be opened, while an empty list below means the
		// cache table has no rows.
		if (null == _db) {
			return null;
		}
		String[] cols = new String[] { DB_MAPCACHE_SOURCEID,
				DB_MAPCACHE_SOURCEGEOLAT, DB_MAPCACHE_SOURCEGEOLONG,
				DB_MAPCACHE_SOURCELOCATION, DB_MAPCACHE_SOURCEDESC,
				DB_MAPCACHE_IMAGE, DB_MAPCACHE_STATE, DB_MAPCACHE_STATECODE,
				DB_MAPCACHE_ZIP, DB_MAPCACHE_CITY, DB_MAPCACHE_COUNTY,
				DB_MAPCACHE_COUNTRY };

		Cursor c = _db.query(DB_MAPCACHE_TABLE, cols, null, null, null, null,
				null);

		int cnt;
		cnt = c.getCount();

		Ln.d("mapcacheGetEntries: got " + cnt + " rows");
		// Each row becomes a new saMapLocation with all twelve columns copied as strings, added in
		// the order the cursor returns them.
		while (c.moveToNext()) {
			saMapLocation aLocation = new saMapLocation();
			aLocation.SourceID = c.getString(c
					.getColumnIndex(DB_MAPCACHE_SOURCEID));
			aLocation.SourceGeoLat = c.getString(c
					.getColumnIndex(DB_MAPCACHE_SOURCEGEOLAT));
			aLocation.SourceGeoLong = c.getString(c
					.getColumnIndex(DB_MAPCACHE_SOURCEGEOLONG));
			aLocation.SourceLocation = c.getString(c
					.getColumnIndex(DB_MAPCACHE_SOURCELOCATION));
			aLocation.SourceDesc = c.getString(c
					.getColumnIndex(DB_MAPCACHE_SOURCEDESC));
			aLocation.Image = c.getString(c.getColumnIndex(DB_MAPCACHE_IMAGE));
			aLocation.State = c.getString(c.getColumnIndex(DB_MAPCACHE_STATE));
			aLocation.StateCode = c.getString(c
					.getColumnIndex(DB_MAPCACHE_STATECODE));
			aLocation.Zip = c.getString(c.getColumnIndex(DB_MAPCACHE_ZIP));
			aLocation.City = c.getString(c.getColumnIndex(DB_MAPCACHE_CITY));
			aLocation.County = c
					.getString(c.getColumnIndex(DB_MAPCACHE_COUNTY));
			aLocation.Country = c.getString(c
					.getColumnIndex(DB_MAPCACHE_COUNTRY));
			items.add(aLocation);
		}

		c.close();
		_db.close();
		Ln.d("mapcacheGetEntries: done");
		return items;
	}

	// ---------------------------------------
	// Fetches map locations and stores them
	// in the mapcache table
	// ---------------------------------------
	public void mapcachePopulate() {
		Ln.d("mapcachePopulate: called");
		ArrayList<saMapLocation> items = null;

		// Church-app builds fetch locations only for the source returned by getChurchAppSource;
		// other builds fetch every map location.
		if (saWebViewActivity.isChurchApp()) {
			Ln.d("mapcachePopulate: churchapp, using source="
					+ saWebViewActivity.getChurchAppSource());
			items = saJSON.getLocationforSource(_context, saWebViewActivity
					.getChurchAppSource());
		} else {
			Ln.d("mapcachePopulate: regular app, getting all locations");
			items = saJSON.getAllMapLocations(_context);
		}

		// When the fetch returns null, the cache is left as it was and no database is opened.
		if (null == items) {
			Ln.d("getAllMapLocations returned null, can't do anything");
			return;
		} else {
			Ln.d("mapcachePopulate: SOAP call got " + items.size() + " items");
		}

		// Rows whose SourceID is not among the fetched items stay in the table, since nothing is
		// deleted here; mapcacheClear removes them.
		SQLiteDatabase _db = myWriteableDatabase();

		_db.beginTransaction();
		try {
			// All items are written in one transaction, so either all of them are committed or, if
			// an insert throws, none are.
			for (saMapLocation aMapLocation : items) {
				ContentValues initialValues = new ContentValues();
				initialValues.put(DB_MAPCACHE_SOURCEID, aMapLocation.SourceID);
				initialValues.put(DB_MAPCACHE_SOURCEGEOLAT,
						aMapLocation.SourceGeoLat);
				initialValues.put(DB_MAPCACHE_SOURCEGEOLONG,
						aMapLocation.SourceGeoLong);
				initialValues.put(DB_MAPCACHE_SOURCELOCATION,
						aMapLocation.SourceLocation);
				initialValues.put(DB_MAPCACHE_SOURCEDESC,
						aMapLocation.SourceDesc);
				initialValues.put(DB_MAPCACHE_IMAGE, aMapLocation.Image);
				initialValues.put(DB_MAPCACHE_STATE, aMapLocation.State);
				initialValues.put(DB_MAPCACHE_STATECODE,
						aMapLocation.StateCode);
				initialValues.put(DB_MAPCACHE_ZIP, aMapLocation.Zip);
				initialValues.put(DB_MAPCACHE_CITY, aMapLocation.City);
				initialValues.put(DB_MAPCACHE_COUNTY, aMapLocation.County);
				initialValues.put(DB_MAPCACHE_COUNTRY, aMapLocation.Country);
				// insert it or replace it if it exists
				_db.insertWithOnConflict(DB_MAPCACHE_TABLE, null,
						initialValues, SQLiteDatabase.CONFLICT_REPLACE);
			}

			_db.setTransactionSuccessful();

		} finally {
			_db.endTransaction();
		}

		Ln.d("mapcachePopulate: done");
	}

	// ---------------------------------------
	// Adds a location to the mapcache table,
	// replacing any existing entry
	// ---------------------------------------
	public void mapcacheAddItem(saMapLocation aMapLocation) {

		// Uses the same column mapping as mapcachePopulate for a single location; a location whose
		// SourceID is already stored replaces that row.
		SQLiteDatabase _db = myWriteableDatabase();

		_db.beginTransaction();
		try {

			ContentValues initialValues = new ContentValues();
			initialValues.put(DB_MAPCACHE_SOURCEID, aMapLocation.SourceID);
			initialValues.put(DB_MAPCACHE_SOURCEGEOLAT,
					aMapLocation.SourceGeoLat);
			initialValues.put(DB_MAPCACHE_SOURCEGEOLONG,
					aMapLocation.SourceGeoLong);
			initialValues.put(DB_MAPCACHE_SOURCELOCATION,
					aMapLocation.SourceLocation);
			initialValues.put(DB_MAPCACHE_SOURCEDESC, aMapLocation.SourceDesc);
			initialValues.put(DB_MAPCACHE_IMAGE, aMapLocation.Image);
			initialValues.put(DB_MAPCACHE_STATE, aMapLocation.State);
			initialValues.put(DB_MAPCACHE_STATECODE, aMapLocation.StateCode);
			initialValues.put(DB_MAPCACHE_ZIP, aMapLocation.Zip);
			initialValues.put(DB_MAPCACHE_CITY, aMapLocation.City);
			initialValues.put(DB_MAPCACHE_COUNTY, aMapLocation.County);
			initialValues.put(DB_MAPCACHE_COUNTRY, aMapLocation.Country);
			// insert it or replace it if it exists
			_db.insertWithOnConflict(DB_MAPCACHE_TABLE, null, initialValues,
					SQLiteDatabase.CONFLICT_REPLACE);

			_db.setTransactionSuccessful();

		} finally {
			_db.endTransaction();
		}

		_db.close();

	}

}
