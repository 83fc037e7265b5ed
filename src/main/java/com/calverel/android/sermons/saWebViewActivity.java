/*
 * The launcher screen hosts the site in a WebView. On create it reads the app version, which feeds
 * the user agent, and runs the old-table fix and the download cleanup before building the WebView.
 * Files the page offers become saDownloadAsyncTask requests, and the page to load is picked from
 * the launching intent. Search suggestions are fetched on ThreadPool as the user types and handed
 * back to the SearchView as a cursor. The menu opens the QR scanner and the downloads list.
 */
package com.calverel.android.sermons;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SearchView;

import com.calverel.android.sermons.Threads.ThreadPool;
import com.calverel.android.sermons.downloads.data.saDbCommon;
import com.calverel.android.sermons.downloads.saDownloadActivity;
import com.calverel.android.sermons.downloads.saDownloadAsyncTask;
import com.calverel.android.sermons.downloads.saDownloadCleanup;
import com.calverel.android.sermons.json.saJSONSearch;
import com.calverel.android.sermons.json.saJSONSearchRow;

import java.util.ArrayList;
import java.util.Hashtable;

import roboguice.util.Ln;

import sa.android.R;

/**
 * The launcher: shows the site in a WebView. An intent's "url" extra opens that URL, "gotosid"
 * opens that sermon's page, anything else the home page.
 */
public class saWebViewActivity extends Activity
{
  /**
   * saCommon uses this for both the connect and the read timeouts on its connections: 15 seconds.
   */
  public static int networkTimeoutMS = 15000;

  /**
   * The manifest's versionName, read again when the activity starts.
   */
  private static String version = "1.0";

  /**
   * A church build names its own source here; this build names none.
   */
  private static final String churchAppSource = null;

  /**
   * Set in onCreate; loadFromIntent and the suggestion click both load pages through it.
   */
  private WebView webView = null;
  private SearchView searchView = null;

  public static String getVersion()
  {
    return version;
  }

  public static String getUA()
  {
    // Shared by the WebView and saCommon's connections. Until onCreate has read the versionName,
    // it carries the default "1.0".
    return "Android CalveRel.com " + getVersion();
  }

  public static boolean isChurchApp()
  {
    // False in this build, since churchAppSource is null.
    return getChurchAppSource() != null;
  }

  public static String getChurchAppSource()
  {
    return churchAppSource;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    try
    {
      // On failure the previous value, at first "1.0", is kept.
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Ln.d(e, "No package info");
    }

    // Both must run before anything reads the downloads table or the staging directory.
    saDbCommon.fixOldTables(this);
    saDownloadCleanup.doCleanup(this);

    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setUserAgentString(getUA());
    // With a WebViewClient set, links open inside this WebView.
    webView.setWebViewClient(new WebViewClient());
    webView.setDownloadListener(new DownloadListener()
    {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        startDownload(url);
      }
    });
    setContentView(webView);

    loadFromIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // Saved so that a later getIntent returns this intent, not the one that first launched the
    // screen.
    setIntent(intent);
    loadFromIntent(intent);
  }

  private void loadFromIntent(Intent intent)
  {
    String url = getString(R.string.url_home);
    // "url" wins when both extras are present; with neither, the home page loads.
    if (intent.getStringExtra("url") != null)
    {
      url = intent.getStringExtra("url");
    }
    else if (intent.getStringExtra("gotosid") != null)
    {
      url = getString(R.string.qr_SIDPrefix) + intent.getStringExtra("gotosid");
    }
    Ln.d("Loading [" + url + "]");
    webView.loadUrl(url);
  }

  /**
   * A file the page offers: "…/123.mp4" starts a video download of sermon 123.
   */
  private void startDownload(String url)
  {
    // For ".../Talk.MP3", name is "Talk" and ext is ".mp3", so the mode is audio. A file with no
    // dot gets an empty ext and is also treated as audio.
    String file = Uri.parse(url).getLastPathSegment();
    int dot = file.lastIndexOf('.');
    String name = (dot < 0) ? file : file.substring(0, dot);
    String ext = (dot < 0) ? "" : file.substring(dot).toLowerCase();

    Hashtable<String, Object> request = new Hashtable<String, Object>();
    request.put("Context", getApplicationContext());
    request.put("URL", url);
    // The name without its extension serves as both the sermon id and the file name.
    request.put("SermonID", name);
    request.put("Filename", name);
    request.put("Mode", ext.equals(".mp4") ? "video" : ext.equals(".pdf") ? "pdf" : "audio");
    new saDownloadAsyncTask().execute(request);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview, menu);

    // Kept in a field so the suggestion listener and showSuggestions can reach it.
    searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
    {
      public boolean onQueryTextSubmit(String query)
      {
        // False leaves submit handling to the SearchView itself.
        return false;
      }

      public boolean onQueryTextChange(String text)
      {
        // Every change in the text starts a new fetch.
        showSuggestions(text);
        return true;
      }
    });
    searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener()
    {
      public boolean onSuggestionSelect(int position)
      {
        return false;
      }

      public boolean onSuggestionClick(int position)
      {
        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
        // Positions with no cursor row, or rows with a null url, are ignored; the click still
        // counts as handled.
        if (cursor.moveToPosition(position) && cursor.getString(cursor.getColumnIndex("url")) != null)
        {
          webView.loadUrl(cursor.getString(cursor.getColumnIndex("url")));
        }
        return true;
      }
    });
    return true;
  }

  /**
   * Fetches the suggestions off the main thread; each row's _id is its position.
   */
  private void showSuggestions(final String text)
  {
    ThreadPool.Enqueue(new Runnable()
    {
      public void run()
      {
        ArrayList<saJSONSearchRow> rows = saJSONSearch.getSuggestions(saWebViewActivity.this, text);
        // When the fetch fails, the previous suggestions stay in place.
        if (rows == null)
        {
          return;
        }
        // CursorAdapter requires the "_id" column.
        final MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title", "url" });
        for (int i = 0; i < rows.size(); i++)
        {
          cursor.addRow(new Object[] { i, rows.get(i).title, rows.get(i).url });
        }
        // The adapter is swapped on the UI thread, because the SearchView may only be touched
        // there.
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            searchView.setSuggestionsAdapter(new saSearchViewCursorAdapter(saWebViewActivity.this, cursor));
          }
        });
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.menu_qr)
    {
      startActivity(new Intent(this, saQRCaptureActivity.class));
      return true;
    }
    if (item.getItemId() == R.id.menu_downloads)
    {
      startActivity(new Intent(this, saDownloadActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
