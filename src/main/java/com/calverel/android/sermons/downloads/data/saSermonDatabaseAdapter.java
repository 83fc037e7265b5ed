/*
 * Wraps the sermons table for inserting, updating, deleting, counting and listing downloaded
 * sermon records. Callers must call open() first, which creates the helper and the writable
 * database that the other methods use through the db field, and call close() when finished. Each
 * row is keyed by sermon id plus filetype. The filetype is derived from the media file name
 * through saDbCommon.getTypeForExt rather than passed in by create and update callers. List
 * queries sort by the grouping chosen in saDownloadGrouping.
 */
package com.calverel.android.sermons.downloads.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.calverel.android.sermons.downloads.saDownloadGrouping;

import roboguice.util.Ln;

public class saSermonDatabaseAdapter {
	
	public static final String KEY_SERMONID  = "sermonid";
	public static final String KEY_TITLE     = "title";
	public static final String KEY_SPEAKER   = "speaker";
	public static final String KEY_CHURCH    = "church";
	public static final String KEY_IMAGEFILE = "imagefile";
	public static final String KEY_MEDIAFILE = "mediafile";
	public static final String KEY_FILESIZE  = "filesize";
	public static final String KEY_FILETYPE  = "filetype";
	
	private static final String DB_TABLE = "sermons";
	private Context context = null;
	private SQLiteDatabase db = null;
	private saSQLiteOpenHelper dbHelper = null;
	
	public saSermonDatabaseAdapter(Context context) {
		this.context = context;
	}
	
	public saSermonDatabaseAdapter open() throws SQLException {
		
		dbHelper = new saSQLiteOpenHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
		
	}

	public void close() {
		
		dbHelper.close();
		
	}
	
	/**
	 * insert returns the new row id, or -1 on failure, such as a second row for the same sermon id
	 * and type breaking the primary key. The method returns the id on success and the string
	 * "FAILED" otherwise.
	 */
	public String createSermon(String sermonid, String title, String speaker, String church, String imageFile, String mediaFile, int filesize) {
		
		int type = saDbCommon.getTypeForExt(mediaFile);
        ContentValues initialValues = createContentValues(sermonid, title, speaker, church, imageFile, mediaFile, filesize, type);
        return (db.insert(DB_TABLE, null, initialValues) > 0) ? sermonid : "FAILED";
        
	}
	
	/**
	 * Rows are matched by sermonid and by the filetype computed from mediaFile, so a sermon's
	 * other types keep their rows.
	 */
	public boolean updateSermon(String sermonid, String title, String speaker, String church, String imageFile, String mediaFile, int filesize) {
		
		int type = saDbCommon.getTypeForExt(mediaFile);
        ContentValues updateValues = createContentValues(sermonid, title, speaker, church, imageFile, mediaFile, filesize, type);
        return db.update(DB_TABLE, updateValues, KEY_SERMONID + "= ? AND " + KEY_FILETYPE + " = ?", new String[] { sermonid, String.valueOf(type) }) > 0;
        
	}
	
	/**
	 * Removes the row for this sermon id and type, and returns true when at least one row was
	 * deleted.
	 */
	public boolean deleteSermon(String sermonid, int filetype) {
		
		return db.delete(DB_TABLE, KEY_SERMONID + "= ? AND " + KEY_FILETYPE + " = " + filetype, new String[] { sermonid }) > 0;
		
	}
	
	/**
	 * Maps the saved grouping choice to an ORDER BY clause: 0 and 2 sort by speaker ascending and
	 * descending, and 1 and 3 sort by church ascending and descending. Any other value leaves the
	 * clause null, so SQLite returns rows in no set order.
	 */
	private String getOrderBy() {
		
		String orderBy = null;
		
		switch (saDownloadGrouping.getChosenGrouping(context)) {
		
		case 0:
			orderBy = KEY_SPEAKER + " ASC";
			break;
			
		case 2:
			orderBy = KEY_SPEAKER + " DESC";
			break;
			
		case 1:
			orderBy = KEY_CHURCH + " ASC";
			break;
			
		case 3:
			orderBy = KEY_CHURCH + " DESC";
			break;
		}
		
		return orderBy;
		
	}
	
	/**
	 * Returns the rows of one type, without the filetype column. The caller owns the cursor and
	 * must close it.
	 */
	public Cursor fetchSermonsWithType(int type) {
		
		return db.query(DB_TABLE, new String[] { KEY_SERMONID, KEY_TITLE, KEY_SPEAKER, KEY_CHURCH, KEY_IMAGEFILE, KEY_MEDIAFILE, KEY_FILESIZE }, KEY_FILETYPE + " = " + type, null, null, null, getOrderBy());
		
	}

	/**
	 * Returns rows of every type, so a sermon saved as both MP3 and PDF appears twice. The caller
	 * must close the cursor.
	 */
	public Cursor fetchAllSermons(boolean mode) {
		
		return db.query(DB_TABLE, new String[] { KEY_SERMONID, KEY_TITLE, KEY_SPEAKER, KEY_CHURCH, KEY_IMAGEFILE, KEY_MEDIAFILE, KEY_FILESIZE }, null, null, null, null, getOrderBy());

	}
	
	/**
	 * Rows of every filetype for this id come back, and the cursor is already moved to the first
	 * row; that move just returns false when there are no rows. The caller must close the cursor.
	 */
	public Cursor fetchSermon(String sermonid) throws SQLException {

		Cursor mCursor = db.query(true, DB_TABLE, new String[] { KEY_SERMONID, KEY_TITLE, KEY_SPEAKER, KEY_CHURCH, KEY_IMAGEFILE, KEY_MEDIAFILE, KEY_FILESIZE, KEY_FILETYPE }, KEY_SERMONID + "= ?", new String[] { sermonid }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}
	
	/**
	 * Answers whether a row exists for this exact id and type. The cursor is closed before the
	 * method returns.
	 */
	public boolean isSermonInDB(String sermonid, int type) throws SQLException {

		Cursor c = db.query(true, DB_TABLE, new String[] { KEY_SERMONID, KEY_TITLE, KEY_SPEAKER, KEY_CHURCH, KEY_IMAGEFILE, KEY_MEDIAFILE, KEY_FILESIZE, KEY_FILETYPE }, KEY_SERMONID + "= ? AND " + KEY_FILETYPE + " = " + type, new String[] { sermonid }, null, null, null, null);

		Ln.d("isSermonInDB: looking for " + sermonid);
		
		if (c != null) {
			Ln.d("isSermonInDB: count is " + c.getCount());
			
			int count = c.getCount();
			
			c.close();
			
			if (count > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			Ln.d("isSermonInDB: No rows returned");
			return false;
		}
		
	}

	/**
	 * Any failure, such as db still being null before open(), is logged, and the method returns 0
	 * instead of throwing.
	 */
	public int countSermonsWithType(int type) {
		
		int count = 0;
		
		try {
		
			Cursor c = db.query(DB_TABLE, new String[] { KEY_SERMONID, KEY_TITLE, KEY_SPEAKER, KEY_CHURCH, KEY_IMAGEFILE, KEY_MEDIAFILE, KEY_FILESIZE }, KEY_FILETYPE + " = " + type, null, null, null, null);
			
			count = c.getCount();
			c.close();
		
		} catch (Exception e) {

			Ln.d(e, "countSermonsWithType failed - no context, no nothing, no way to report error");
			
		}
		
		return count;
	}
	
	/**
	 * Uses a distinct query on sermonid, so a sermon stored in several types counts once; for
	 * example, one MP3 row and one PDF row for the same id give 1.
	 */
	public int countSermons() throws SQLException {
		
		Cursor c = db.query(true, DB_TABLE, new String[] { KEY_SERMONID }, null, null, null, null, null, null);

		if (c != null) {
			Ln.d("countSermons(): count is " + c.getCount());
			int count = c.getCount();
			c.close();
			return count;
		} else {
			Ln.d("countSermons(): No rows returned");
			return 0;
		}
		
	}

	/**
	 * Builds the full column set for both insert and update, so an update rewrites every column,
	 * including sermonid and filetype, with the same values used to find the row.
	 */
	private ContentValues createContentValues(String sermonid, String title, String speaker, String church, String imageFile, String mediaFile, int filesize, int filetype) {
		
		ContentValues values = new ContentValues();
		
		values.put(KEY_SERMONID, sermonid);
		values.put(KEY_TITLE, title);
		values.put(KEY_SPEAKER, speaker);
		values.put(KEY_CHURCH, church);
		values.put(KEY_IMAGEFILE, imageFile);
		values.put(KEY_MEDIAFILE, mediaFile);
		values.put(KEY_FILESIZE, filesize);
		values.put(KEY_FILETYPE, filetype);
		
		return values;
	}
}
