/*
 * Shows the downloads as a list. Each sermon row comes from the downloads database in the grouped
 * query's order, with a header row inserted wherever the speaker or church changes. loadRows
 * builds a fresh list and swaps it into the shared rows field. It runs on create, after a delete,
 * and whenever a download event or a grouping choice is broadcast. RowAdapter draws from that
 * field by position, and the context menu looks rows up by the same position. Rows still
 * downloading get a visible progress bar, which a runnable on ThreadPool feeds by download key.
 */
package com.calverel.android.sermons.downloads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calverel.android.sermons.Threads.ThreadPool;
import com.calverel.android.sermons.downloads.data.saDbCommon;
import com.calverel.android.sermons.downloads.data.saSermonDatabaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import roboguice.util.Ln;

import sa.android.R;

/**
 * The downloads list. Rows come from the downloads database in the chosen grouping's order, with
 * a header row wherever the grouping's speaker or church changes. A long press offers cancel,
 * copy to SD card and delete.
 */
public class saDownloadActivity extends Activity {

    /**
     * Ids of the long-press menu items; onContextItemSelected switches on these same values.
     */
    private static final int MENU_CANCEL = 1;
    private static final int MENU_COPY   = 2;
    private static final int MENU_DELETE = 3;

    /**
     * Headers and sermons in display order. List positions index straight into it, so it is only
     * ever replaced whole, in loadRows.
     */
    private ArrayList<DownloadRowInfo> rows = new ArrayList<DownloadRowInfo>();
    private RowAdapter adapter = new RowAdapter();

    /**
     * Rebuilds the list on download-task events and on grouping choices; registered in onCreate
     * and unregistered in onDestroy.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Ln.d("Downloads: reload on " + intent.getAction());
            loadRows();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads);

        ListView list = (ListView) findViewById(R.id.downloads_list);
        list.setAdapter(adapter);
        // Lets a long press on a row open the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        IntentFilter filter = new IntentFilter(saDownloadAsyncTask.broadcast_ASYNC_EVENT);
        filter.addAction(saDownloadGroupingBroadcast.GROUP_CHOSEN);
        registerReceiver(reloadReceiver, filter);

        loadRows();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    /**
     * The key a running download is known by: the sermon id and its type letter, e.g. "123v".
     */
    private static String downloadKey(DownloadRowInfo info) {
        // isSIDDownloading, cancelDownload and the progress runnable all receive this key, so they
        // must agree on how it is built.
        return info.getSermonid() + saDbCommon.getLetterForType(saDbCommon.getTypeForExt(info.getFile()));
    }

    private void loadRows() {
        int grouping = saDownloadGrouping.getChosenGrouping(this);
        ArrayList<DownloadRowInfo> newRows = new ArrayList<DownloadRowInfo>();
        // Starts null so the first sermon's group never equals it, which gives the list a leading
        // header.
        String lastGroup = null;

        saSermonDatabaseAdapter db = new saSermonDatabaseAdapter(this);
        db.open();
        // Headers are only inserted where adjacent rows differ, so they rely on this query
        // returning each group's rows together; a group split across the order would get two
        // headers.
        Cursor c = db.fetchAllSermons(saDbCommon.DOWNLOADS_GROUPED);
        while (c.moveToNext()) {
            DownloadRowInfo info = new DownloadRowInfo(null,
                    c.getString(c.getColumnIndex(saSermonDatabaseAdapter.KEY_TITLE)),
                    c.getString(c.getColumnIndex(saSermonDatabaseAdapter.KEY_SPEAKER)),
                    c.getString(c.getColumnIndex(saSermonDatabaseAdapter.KEY_CHURCH)));
            info.setSermonid(c.getString(c.getColumnIndex(saSermonDatabaseAdapter.KEY_SERMONID)));
            info.setFile(c.getString(c.getColumnIndex(saSermonDatabaseAdapter.KEY_MEDIAFILE)));
            info.setImageFile(c.getString(c.getColumnIndex(saSermonDatabaseAdapter.KEY_IMAGEFILE)));
            info.setFinalFileSize(c.getInt(c.getColumnIndex(saSermonDatabaseAdapter.KEY_FILESIZE)));
            // A row counts as finished unless its key is currently among the running downloads.
            info.setFinished(!saDownloadAsyncTask.isSIDDownloading(downloadKey(info)));

            // Speaker for groupings 0 and 2, church for 1 and 3; "None" (4) has no headers.
            if (grouping < 4) {
                String group = (grouping % 2 == 0) ? info.getSpeaker() : info.getChurch();
                // Rows A and B by Smith, then C by Jones, give header Smith, A, B, header Jones,
                // C.
                if (!group.equals(lastGroup)) {
                    DownloadRowInfo header = new DownloadRowInfo();
                    header.setHeader();
                    header.setHeaderText(group);
                    newRows.add(header);
                    lastGroup = group;
                }
            }
            newRows.add(info);
        }
        // Both the cursor and the database are closed before the rows are published.
        c.close();
        db.close();

        // The list is swapped in before the adapter is told, so the list never draws from a
        // half-built list.
        rows = newRows;
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.downloads, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_grouping) {
            // This only opens the chooser. The list is rebuilt by the receiver when a GROUP_CHOSEN
            // broadcast arrives.
            saDownloadGrouping.chooseGrouping(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Header rows get no menu. Cancel is offered only while the row is still downloading.
        DownloadRowInfo info = rows.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        if (info.getHeader()) {
            return;
        }
        menu.setHeaderTitle(info.getTitle());
        if (!info.getFinished()) {
            menu.add(Menu.NONE, MENU_CANCEL, Menu.NONE, R.string.download_cancel);
        }
        menu.add(Menu.NONE, MENU_COPY, Menu.NONE, R.string.download_copy);
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.download_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        DownloadRowInfo info = rows.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        // The type comes from the file's extension; copy sends it as the Filetype, and delete uses
        // it with the sermon id.
        int type = saDbCommon.getTypeForExt(info.getFile());

        switch (item.getItemId()) {
            case MENU_CANCEL:
                saDownloadAsyncTask.cancelDownload(downloadKey(info));
                return true;
            case MENU_COPY:
                // Copies the file to public storage with metadata, passing the row's details under
                // the keys saCopyFileTask reads.
                Hashtable<String, Object> request = new Hashtable<String, Object>();
                request.put("Context", getApplicationContext());
                request.put("SermonID", info.getSermonid());
                request.put("Filename", info.getFile());
                request.put("Title", info.getTitle());
                request.put("Speaker", info.getSpeaker());
                request.put("Church", info.getChurch());
                request.put("Filetype", String.valueOf(type));
                request.put("TargetDir", "public");
                request.put("Metadata", "yes");
                new saCopyFileTask().execute(request);
                return true;
            case MENU_DELETE:
                // Removes the database row, then the file in the app's files directory, then
                // reloads so the row disappears from the list.
                saSermonDatabaseAdapter db = new saSermonDatabaseAdapter(this);
                db.open();
                db.deleteSermon(info.getSermonid(), type);
                db.close();
                new File(getFilesDir(), info.getFile()).delete();
                loadRows();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    private class RowAdapter extends BaseAdapter {

        public int getCount() {
            return rows.size();
        }

        public Object getItem(int position) {
            return rows.get(position);
        }

        /**
         * Ids are simply positions, because rows is rebuilt whole on each reload.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Headers are type 0 and sermons type 1, so a recycled view handed to getView always
            // has the matching layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).getHeader() ? 0 : 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers can't be tapped or long-pressed.
            return !rows.get(position).getHeader();
        }

        public View getView(int position, View view, ViewGroup parent) {
            DownloadRowInfo info = rows.get(position);
            if (info.getHeader()) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.download_header, parent, false);
                }
                ((TextView) view).setText(info.getHeaderText());
                return view;
            }
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.download_row, parent, false);
            }
            ((TextView) view.findViewById(R.id.download_title)).setText(info.getTitle());
            ((TextView) view.findViewById(R.id.download_subtitle)).setText(info.getSpeaker() + " | " + info.getChurch());

            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
            progressBar.setVisibility(info.getFinished() ? View.GONE : View.VISIBLE);
            // A new runnable starts only when this bar is not already recorded for the row.
            // Rebinding the same recycled view therefore doesn't start a second feeder.
            if (!info.getFinished() && info.getProgressBar() != progressBar) {
                // A still running download feeds this bar until it leaves the in-progress map.
                info.setProgressBar(progressBar);
                ThreadPool.Enqueue(new saDownloadProgressRunnable(progressBar, downloadKey(info)));
            }
            return view;
        }
    }
}
