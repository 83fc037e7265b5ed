/*
 * Checks saWebViewActivity: which page its WebView loads from the launching or new intent, the
 * search box's suggestions, and the menu items that start the scanner and the downloads screen.
 * webView takes the WebView as the first child of the content view. loaded reads the last URL
 * Robolectric recorded for it. With no extras the home page loads, a "url" extra is loaded as
 * given, and a "gotosid" extra opens that sermon's page.
 */
package com.calverel.android.sermons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.calverel.android.sermons.downloads.saDownloadActivity;
import com.calverel.android.sermons.stubserver.saStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sa.android.R;

@RunWith(RobolectricTestRunner.class)
public class saWebViewActivityTest {

    public static WebView webView(saWebViewActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String loaded(Intent intent) {
        saWebViewActivity activity = Robolectric.buildActivity(saWebViewActivity.class, intent).setup().get();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void loadsHomeUrlOrSermonPage() {
        assertEquals("https://www.preaching.example/", loaded(new Intent()));
        assertEquals("https://www.preaching.example/bible/John3",
                loaded(new Intent().putExtra("url", "https://www.preaching.example/bible/John3")));
        assertEquals("https://www.preaching.example/sermon/12345", loaded(new Intent().putExtra("gotosid", "12345")));
    }

    @Test
    public void newIntentLoadsItsPage() {
        ActivityController<saWebViewActivity> controller = Robolectric.buildActivity(saWebViewActivity.class).setup();
        // onNewIntent must load the new intent's sermon, not keep the page from the creating
        // intent.
        controller.newIntent(new Intent().putExtra("gotosid", "777"));
        assertEquals("https://www.preaching.example/sermon/777", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void searchBoxShowsSuggestionsAndOpensThePickedOne() throws Exception {
        saStubServer.start();
        saWebViewActivity activity = Robolectric.buildActivity(saWebViewActivity.class).setup().get();
        // A PopupMenu only supplies a real Menu to inflate the options into, so the SearchView can
        // be reached without showing an action bar.
        Menu menu = new PopupMenu(activity, webView(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // false means the query is typed but not submitted, so only the suggestion lookup runs.
        search.setQuery("grace", false);
        // Suggestions arrive asynchronously from saStubServer. The loop polls up to 100 times at
        // 50 ms (5 s in all) until the adapter is set, idling the main looper each time so its
        // callback can run.
        for (int i = 0; i < 100 && search.getSuggestionsAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Rows: the heading "Sermons", "Grace Abounding", the heading "Churches", "Grace Chapel...".
        CursorAdapter adapter = search.getSuggestionsAdapter();
        assertEquals(4, adapter.getCount());
        // Heading rows are disabled, so they cannot be picked.
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        TextView heading = (TextView) adapter.getView(2, null, new FrameLayout(activity)).findViewById(R.id.searchViewTitle);
        // The heading "Churches" is shown in upper case.
        assertEquals("CHURCHES", heading.getText().toString());

        AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(
                activity.getResources().getIdentifier("android:id/search_src_text", null, null));
        // Picking row 3, the Grace Chapel suggestion, opens the church page by its source id.
        box.getOnItemClickListener().onItemClick(null, null, 3, 3);
        assertEquals("https://www.preaching.example/church/gracechapel", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void menuOpensScannerAndDownloads() {
        // visible() makes sure the options menu exists before clickMenuItem is used.
        saWebViewActivity activity = Robolectric.buildActivity(saWebViewActivity.class).setup().visible().get();
        shadowOf(activity).clickMenuItem(R.id.menu_qr);
        assertEquals(saQRCaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_downloads);
        assertEquals(saDownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
