/*
 * Maps media file names to the integer download types stored in the sermons table's filetype
 * column, and maps those types to one-letter codes. It also patches older databases that lack the
 * filetype column. getTypeForExt relies on getExtension to find the type, and getLetterForType
 * turns a type into its letter. fixOldTables opens and closes its own helper, so it needs only a
 * Context.
 */
package com.calverel.android.sermons.downloads.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import roboguice.util.Ln;

public class saDbCommon {
	
	public static final int DOWNLOAD_TYPE_UNKNOWN = 0;
	public static final int DOWNLOAD_TYPE_MP3     = 1;
	public static final int DOWNLOAD_TYPE_MP4     = 2;
	public static final int DOWNLOAD_TYPE_PDF     = 3;
	
	public static final String DOWNLOAD_LETTER_MP3 = "a";
	public static final String DOWNLOAD_LETTER_MP4 = "v";
	public static final String DOWNLOAD_LETTER_PDF = "p";
	
	public static final boolean DOWNLOADS_RAW     = false;
	public static final boolean DOWNLOADS_GROUPED = true;
	
	/**
	 * Returns the text after the last dot, but only when that dot comes after the last forward or
	 * back slash, so a dot in a folder name doesn't count. For example, "talks/Week1.MP3" gives
	 * "MP3". "a.b/file" gives "" because the dot at index 1 comes before the slash at index 3. A
	 * name with no dot gives "" because -1 is not greater than -1.
	 */
	private static final String getExtension(String fname) {
		
		String ext = "";
		
		int dot = fname.lastIndexOf('.');
		int sep = Math.max(fname.lastIndexOf('/'), fname.lastIndexOf('\\'));
	    if (dot > sep) {
	    	ext = fname.substring(dot + 1);
	    }
	    
	    return ext;
		
	}
	
	/**
	 * Case is ignored, so "Talk.PDF" maps to DOWNLOAD_TYPE_PDF (3). Any other extension, or none,
	 * yields DOWNLOAD_TYPE_UNKNOWN (0).
	 */
	public static int getTypeForExt(String fname) {
		
		int type = DOWNLOAD_TYPE_UNKNOWN;
		
		Ln.d("saDbCommon getTypeForExt called for " + fname);
		
		String extension = getExtension(fname);
		
		// ALWAYS doing this lower case :)
		extension = extension.toLowerCase();
		
		Ln.d("saDbCommon getTypeForExt extension is " + extension);
		
		if (extension.equals("mp3")) {
			Ln.d("saDbCommon getTypeForExt this is an MP3 file");
			type = DOWNLOAD_TYPE_MP3;
		} else if (extension.equals("mp4")) {
			Ln.d("saDbCommon getTypeForExt this is an MP4 file");
			type = DOWNLOAD_TYPE_MP4;
		} else if (extension.equals("pdf")) {
			Ln.d("saDbCommon getTypeForExt this is a PDF file");
			type = DOWNLOAD_TYPE_PDF;
		} else {
			Ln.d("saDbCommon getTypeForExt file type unknown!");
		}
		
		return type;
		
	}
	
	static public void fixOldTables(Context c) {
		
		Ln.d("fixOldTables() called");

		// After adding the filetype column, I need to fix up existing mp3 records so 
		// they display with an mp3 type
		saSQLiteOpenHelper dbHelper = null;
		SQLiteDatabase db = null;
		
		dbHelper = new saSQLiteOpenHelper(c);
		db = dbHelper.getWritableDatabase();
		
		// Querying the filetype column throws when that column doesn't exist, which is how an
		// older table is detected. The probe cursor is closed at once.
		try {
			Ln.d("Attempting to use filetype column");
			db.query("sermons", new String[] {"filetype"}, null, null, null, null, null).close();
		} catch (Exception e) {
			Ln.d("Exception using filetype column");
			// The added column defaults to 1, the MP3 type, and the UPDATE then marks every
			// existing row as MP3, since rows from before the column carried no type.
			db.execSQL("ALTER TABLE sermons ADD COLUMN filetype INTEGER not null DEFAULT 1");
			db.execSQL("UPDATE SERMONS set filetype = " + DOWNLOAD_TYPE_MP3);
		}
	
		db.close();
		dbHelper.close();

	}
	
	/**
	 * Types other than the three known ones, including DOWNLOAD_TYPE_UNKNOWN, give "!".
	 */
	static public String getLetterForType(int type) {
		
		String letter = "!";
		
		switch (type) {
		case DOWNLOAD_TYPE_MP3:
			letter = DOWNLOAD_LETTER_MP3;
			break;
		case DOWNLOAD_TYPE_MP4:
			letter = DOWNLOAD_LETTER_MP4;
			break;
		case DOWNLOAD_TYPE_PDF:
			letter = DOWNLOAD_LETTER_PDF;
			break;
		}
		
		return letter;
	}

}
