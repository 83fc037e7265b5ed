/*
 * Exercises saSermonDatabaseAdapter and saDbCommon against a real SQLite file under Robolectric.
 * The tests cover rows keyed by sermon id and media type, counts, updates and deletes, ordering by
 * the saved grouping preference, the upgrade of a version-1 table, and the mapping from file
 * extensions to types and type letters. Each test opens the adapter on the application context in
 * setUp.
 */
package com.calverel.android.sermons.downloads.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class saSermonDatabaseAdapterTest {
    private Application app;
    private saSermonDatabaseAdapter db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new saSermonDatabaseAdapter(app).open();
    }

    /**
     * Joins the speaker column of every remaining row with semicolons and closes the cursor, so
     * each caller passes a fresh cursor.
     */
    private String speakers(Cursor c) {
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(c.getString(c.getColumnIndex(saSermonDatabaseAdapter.KEY_SPEAKER))).append(';');
        }
        c.close();
        return s.toString();
    }

    @Test
    public void createUpdateDeleteAndCounts() {
        assertEquals("1", db.createSermon("1", "Faith", "Bob", "Zion", "1.png", "1.mp3", 10));
        // The type comes from the file extension regardless of case, so 1.MP4 makes a second row
        // for sermon 1 rather than a duplicate.
        assertEquals("1", db.createSermon("1", "Faith", "Bob", "Zion", "1.png", "1.MP4", 20));
        // Same id and same type as the first insert, so the adapter reports FAILED instead of the
        // id.
        assertEquals("FAILED", db.createSermon("1", "Faith", "Bob", "Zion", "1.png", "1.mp3", 10));
        assertEquals("2", db.createSermon("2", "Hope", "Ann", "Abbey", "2.png", "2.pdf", 30));

        assertTrue(db.isSermonInDB("1", saDbCommon.DOWNLOAD_TYPE_MP4));
        assertFalse(db.isSermonInDB("2", saDbCommon.DOWNLOAD_TYPE_MP3));
        // Three rows over two sermon ids count as 2.
        assertEquals(2, db.countSermons());
        assertEquals(1, db.countSermonsWithType(saDbCommon.DOWNLOAD_TYPE_PDF));

        // updateSermon returns true when a row matched, and the fetched title shows that the new
        // values were written.
        assertTrue(db.updateSermon("2", "Hope Renewed", "Ann", "Abbey", "2.png", "2.pdf", 31));
        Cursor c = db.fetchSermon("2");
        assertEquals("Hope Renewed", c.getString(c.getColumnIndex(saSermonDatabaseAdapter.KEY_TITLE)));
        c.close();
        // Sermon 1 is stored as audio and video: updating the audio leaves the video row be.
        assertTrue(db.updateSermon("1", "Faith Again", "Bob", "Zion", "1.png", "1.mp3", 11));
        assertEquals(1, db.countSermonsWithType(saDbCommon.DOWNLOAD_TYPE_MP4));

        assertTrue(db.deleteSermon("1", saDbCommon.DOWNLOAD_TYPE_MP3));
        // Deleting a row that is already gone returns false.
        assertFalse(db.deleteSermon("1", saDbCommon.DOWNLOAD_TYPE_MP3));
        assertEquals(1, db.countSermonsWithType(saDbCommon.DOWNLOAD_TYPE_MP4));
        // The video row of sermon 1 survives the deletion of its audio row.
        assertEquals(1, db.fetchSermonsWithType(saDbCommon.DOWNLOAD_TYPE_MP4).getCount());
    }

    @Test
    public void orderFollowsTheGrouping() {
        db.createSermon("1", "Faith", "Bob", "Zion", "1.png", "1.mp3", 10);
        db.createSermon("2", "Hope", "Ann", "Abbey", "2.png", "2.mp3", 20);
        db.createSermon("3", "Love", "Cid", "Mill", "3.png", "3.mp3", 30);
        // The adapter takes the grouping choice from the default shared preferences, so committing
        // a new value changes the order of the next query.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("download_last_grouping_choice", 0).commit();
        assertEquals("Ann;Bob;Cid;", speakers(db.fetchAllSermons(saDbCommon.DOWNLOADS_GROUPED)));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("download_last_grouping_choice", 3).commit();
        // Grouping 3 sorts by church name in descending order: the churches Zion, Mill and Abbey
        // give the speakers Bob, Cid and Ann.
        assertEquals("Bob;Cid;Ann;", speakers(db.fetchAllSermons(saDbCommon.DOWNLOADS_GROUPED)));
    }

    @Test
    public void fixOldTablesAddsTheFiletypeColumnAsMp3() {
        db.close();
        // Removes the adapter's database file so that a version-1 table without the filetype
        // column can be built in its place.
        app.deleteDatabase("sermondata");
        SQLiteDatabase old = app.openOrCreateDatabase("sermondata", 0, null);
        old.execSQL("create table sermons (sermonid text not null, title text not null, speaker text not null, church text not null, "
                + "imagefile text not null, mediafile text not null, filesize INTEGER not null, PRIMARY KEY (sermonid))");
        old.execSQL("insert into sermons values ('9', 'Old', 'Bob', 'Zion', '9.png', '9.mp3', 5)");
        old.setVersion(1);
        old.close();

        // fixOldTables upgrades the old table in place, and the row that was there before is then
        // found as an mp3 download.
        saDbCommon.fixOldTables(app);
        db = new saSermonDatabaseAdapter(app).open();
        assertTrue(db.isSermonInDB("9", saDbCommon.DOWNLOAD_TYPE_MP3));
        saDbCommon.fixOldTables(app);   // a second run leaves it be
        assertEquals(1, db.countSermonsWithType(saDbCommon.DOWNLOAD_TYPE_MP3));
    }

    @Test
    public void typesLettersAndExtensions() {
        assertEquals(saDbCommon.DOWNLOAD_TYPE_MP3, saDbCommon.getTypeForExt("a/b.MP3"));
        assertEquals(saDbCommon.DOWNLOAD_TYPE_PDF, saDbCommon.getTypeForExt("b.pdf"));
        // Only the part after the last slash is searched for an extension, so the dot in dir.v2
        // does not count; case is ignored, as a/b.MP3 shows.
        assertEquals(saDbCommon.DOWNLOAD_TYPE_UNKNOWN, saDbCommon.getTypeForExt("dir.v2/file"));
        assertEquals(saDbCommon.DOWNLOAD_TYPE_UNKNOWN, saDbCommon.getTypeForExt("b.wav"));
        assertEquals("v", saDbCommon.getLetterForType(saDbCommon.DOWNLOAD_TYPE_MP4));
        // Unknown types get the letter !.
        assertEquals("!", saDbCommon.getLetterForType(saDbCommon.DOWNLOAD_TYPE_UNKNOWN));
    }
}
