/*
 * Holds the schema of the sermons table and the create and upgrade steps that the open helper
 * runs.
 */
package com.calverel.android.sermons.downloads.data;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class saSermonTable {

    /**
     * The composite key lets one sermon id have one row per file type but refuses a second row
     * with the same id and type.
     */
    private static final String DATABASE_CREATE =
        "create table sermons " +
        "(sermonid text not null, " +
        "title text not null, " +
        "speaker text not null, " +
        "church text not null, " +
        "imagefile text not null, " +
        "mediafile text not null, " +
        "filesize INTEGER not null, " +
        "filetype INTEGER not null, " +
        "PRIMARY KEY (sermonid, filetype));";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Any version change discards every stored row by dropping the table and building it again
     * from DATABASE_CREATE.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        Log.w(saSermonTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS sermons");
        onCreate(database);
    }
}
