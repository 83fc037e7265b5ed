/*
 * Drives saDownloadActivity over a database seeded with three sermons and checks the list it
 * shows. The tests cover the section headers for each saved grouping choice, the grouping dialog,
 * and the progress bar and cancel entry for a download registered as running. They also cover the
 * copy and delete entries of a row's context menu. Context-menu actions are fired with menu items
 * that carry the row position, so no real long press is needed.
 */
package com.calverel.android.sermons.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.calverel.android.sermons.downloads.data.saSermonDatabaseAdapter;
import com.calverel.android.sermons.stubserver.saStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sa.android.R;

@RunWith(RobolectricTestRunner.class)
public class saDownloadActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Two sermons share the speaker Bob Archer and two share Abbey Church, so grouping by
        // speaker or by church each yields one section holding two items.
        saSermonDatabaseAdapter db = new saSermonDatabaseAdapter(app).open();
        db.createSermon("1", "Faith", "Bob Archer", "Zion Church", "1.png", "1.mp3", 10);
        db.createSermon("2", "Hope", "Carl Dunn", "Abbey Church", "2.png", "2.mp3", 20);
        db.createSermon("3", "Love", "Bob Archer", "Abbey Church", "3.png", "3.mp4", 30);
        db.close();
    }

    /**
     * The list follows this preference, so it is set before each activity is built.
     */
    private static void chooseGrouping(Application app, int grouping) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("download_last_grouping_choice", grouping).commit();
    }

    /** Each row as "# header" or the title. */
    private static List<String> rows(saDownloadActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.downloads_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DownloadRowInfo row = (DownloadRowInfo) list.getAdapter().getItem(i);
            rows.add(row.getHeader() ? "# " + row.getHeaderText() : row.getTitle());
        }
        return rows;
    }

    /**
     * The activity reads the adapter position from the item's menu info, as a long press would set
     * it; the id picks the action, which the tests below use as 1 cancel, 2 copy and 3 delete.
     */
    private static MenuItem longPressItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void headersFollowTheChosenGrouping() {
        // Grouping 0 makes one section per speaker.
        chooseGrouping(app, 0);
        assertEquals("[# Bob Archer, Faith, Love, # Carl Dunn, Hope]",
                rows(Robolectric.buildActivity(saDownloadActivity.class).setup().get()).toString());
        // Grouping 3 makes one section per church, with Zion before Abbey.
        chooseGrouping(app, 3);
        assertEquals("[# Zion Church, Faith, # Abbey Church, Hope, Love]",
                rows(Robolectric.buildActivity(saDownloadActivity.class).setup().get()).toString());
        chooseGrouping(app, 4);
        // Grouping 4 shows no headers, only the three titles.
        assertEquals(3, rows(Robolectric.buildActivity(saDownloadActivity.class).setup().get()).size());
    }

    @Test
    public void groupingDialogReordersTheList() {
        chooseGrouping(app, 0);
        saDownloadActivity activity = Robolectric.buildActivity(saDownloadActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_grouping);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing the second option and confirming regroups by church with Abbey first, the
        // reverse of grouping 3.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets pending main-thread work finish before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[# Abbey Church, Hope, Love, # Zion Church, Faith]", rows(activity).toString());
    }

    @Test
    public void runningDownloadShowsProgressAndCanBeCancelled() throws Exception {
        chooseGrouping(app, 4);
        saDownloadAsyncTask running = new saDownloadAsyncTask();
        // Registers the task under sermon 2 plus the audio letter a, the key that marks the Hope
        // row as downloading; it is removed in finally so later tests see no leftover entry.
        saDownloadAsyncTask.addTask("2a", running);
        try {
            saDownloadActivity activity = Robolectric.buildActivity(saDownloadActivity.class).setup().get();
            ListView list = (ListView) activity.findViewById(R.id.downloads_list);
            // Indices from rows() equal adapter positions, since rows() walks the adapter in
            // order, headers included.
            int hope = rows(activity).indexOf("Hope");
            View row = list.getAdapter().getView(hope, null, list);
            assertEquals(View.VISIBLE, row.findViewById(R.id.download_progress).getVisibility());
            View done = list.getAdapter().getView(rows(activity).indexOf("Faith"), null, list);
            assertEquals(View.GONE, done.findViewById(R.id.download_progress).getVisibility());

            // Cancel is offered only while downloading.
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, hope, hope));
            assertEquals(3, menu.size());
            menu = new ContextMenuBuilder(activity);
            activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
            assertEquals(2, menu.size());

            // Item 1 on the downloading row cancels the registered task, which has not run yet.
            activity.onContextItemSelected(longPressItem(1, hope));
        } finally {
            saDownloadAsyncTask.removeTask("2a");
        }
        // The flag the cancel set stops the task at its first read.
        saStubServer.start();
        // Executes the cancelled task against saStubServer; it reports a cancel instead of
        // downloading.
        saDownloadAsyncTaskTest.download(app, running, "220316987", "audio", "https://calverel.com/media/220316987.mp3");
        assertEquals("Download cancelled", saDownloadAsyncTaskTest.notificationText(app));
    }

    @Test
    public void copyAndDelete() throws Exception {
        chooseGrouping(app, 4);
        // The copy goes to external storage, which must report mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The copy reads the row's file, 2.mp3, from the app's files directory.
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "2.mp3"));
        out.write(new byte[1234]);
        out.close();
        saDownloadActivity activity = Robolectric.buildActivity(saDownloadActivity.class).setup().get();
        int hope = rows(activity).indexOf("Hope");

        activity.onContextItemSelected(longPressItem(2, hope));
        shadowOf(Looper.getMainLooper()).idle();
        // Audio copies land in the public Music folder, named from the speaker and the file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Carl Dunn 2.mp3");
        assertEquals(1234, copy.length());

        // Item 3 deletes: the row leaves the list, the file is removed, and one of the three
        // sermons leaves the database.
        activity.onContextItemSelected(longPressItem(3, hope));
        assertFalse(rows(activity).contains("Hope"));
        assertFalse(new File(app.getFilesDir(), "2.mp3").exists());
        assertEquals(2, new saSermonDatabaseAdapter(app).open().countSermons());
    }
}
