/*
 * Runs saDownloadAsyncTask end to end against saStubServer, which answers the sermon, image and
 * media URLs the task fetches. setUp starts the server and makes AsyncTask work run inline.
 * download() builds a request, executes it and drains the main looper, so every assertion sees the
 * finished task. Failures are checked through the single notification the task leaves, and
 * successes through the files directory, the sermon database, the broadcast events and the static
 * register of running downloads.
 */
package com.calverel.android.sermons.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.calverel.android.sermons.downloads.data.saDbCommon;
import com.calverel.android.sermons.downloads.data.saSermonDatabaseAdapter;
import com.calverel.android.sermons.saWebViewActivity;
import com.calverel.android.sermons.saWebViewActivityTest;
import com.calverel.android.sermons.stubserver.saStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class saDownloadAsyncTaskTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        saStubServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The one notification left, as the task's last word. */
    static String notificationText(Context c) {
        return notificationExtra(c, Notification.EXTRA_TEXT);
    }

    static String notificationExtra(Context c, String extra) {
        // Fails unless exactly one notification exists, so each check also proves that no other
        // notification was left.
        List<Notification> all = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0).extras.getCharSequence(extra).toString();
    }

    static void download(Context c, saDownloadAsyncTask task, String sid, String mode, String url) {
        Hashtable<String, Object> request = new Hashtable<String, Object>();
        request.put("Context", c);
        request.put("URL", url);
        request.put("SermonID", sid);
        request.put("Filename", sid);
        request.put("Mode", mode);
        task.execute(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileOfferedByThePageIsDownloaded() {
        saWebViewActivity activity = Robolectric.buildActivity(saWebViewActivity.class).setup().get();
        // The page's download listener hands the offered mp4 link to the download task.
        shadowOf(saWebViewActivityTest.webView(activity)).getDownloadListener()
                .onDownloadStart("http://calverel.com/media/1012151234.mp4", "", "", "video/mp4", 90000);
        shadowOf(Looper.getMainLooper()).idle();

        File files = app.getFilesDir();
        // The finished file sits in the files directory under the id and extension, and the
        // staging copy under dlpending is gone.
        assertEquals(90000, new File(files, "1012151234.mp4").length());
        assertFalse(new File(files, "dlpending/1012151234.mp4").exists());
        // Besides the media, the speaker's image, the sermon image and an album image are saved.
        assertTrue(new File(files, "Alan Moore.png").exists());
        assertTrue(new File(files, "1012151234.png").exists());
        assertTrue(new File(files, "1012151234_album.png").exists());

        saSermonDatabaseAdapter db = new saSermonDatabaseAdapter(app).open();
        Cursor c = db.fetchSermon("1012151234");
        assertEquals(1, c.getCount());
        assertEquals("The Good Shepherd", c.getString(c.getColumnIndex(saSermonDatabaseAdapter.KEY_TITLE)));
        // The stored file size is the downloaded length.
        assertEquals(90000, c.getInt(c.getColumnIndex(saSermonDatabaseAdapter.KEY_FILESIZE)));
        c.close();
        db.close();

        List<String> events = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (saDownloadAsyncTask.broadcast_ASYNC_EVENT.equals(i.getAction())) {
                events.add(i.getStringExtra("event") + " " + i.getStringExtra("sid"));
            }
        }
        // Events carry the sermon id plus the type letter, v for video, so there is one START and
        // one STOP for 1012151234v.
        assertEquals("[START 1012151234v, STOP 1012151234v]", events.toString());
        assertFalse(saDownloadAsyncTask.isSIDDownloading("1012151234v"));
        assertEquals("v", saDownloadAsyncTask.getLastType());
        // A successful download leaves no notification.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void secondDownloadOfTheSameFileIsADuplicate() throws Exception {
        download(app, new saDownloadAsyncTask(), "220316987", "audio", "https://calverel.com/media/220316987.mp3");
        // The part of a download still under way stays as it is.
        File staged = new File(app.getFilesDir(), "dlpending/220316987.mp3");
        FileOutputStream part = new FileOutputStream(staged);
        part.write(new byte[5000]);
        part.close();
        // The second request for the same id and type ends at the duplicate check, so the
        // 5000-byte staged part is neither overwritten nor deleted.
        download(app, new saDownloadAsyncTask(), "220316987", "audio", "https://calverel.com/media/220316987.mp3");
        assertEquals("Already downloaded", notificationText(app));
        assertEquals(5000, staged.length());
    }

    @Test
    public void droppedConnectionCanBeRetried() {
        // saStubServer drops the next file transfer after 10000 bytes.
        saStubServer.breakNextFileAfter = 10000;
        download(app, new saDownloadAsyncTask(), "1012151234", "audio", "https://calverel.com/media/1012151234.mp3");
        assertTrue(notificationText(app).startsWith("Download failed:"));
        // The failed download is unregistered, which lets the same sermon be requested again.
        assertFalse(saDownloadAsyncTask.isSIDDownloading("1012151234a"));

        download(app, new saDownloadAsyncTask(), "1012151234", "audio", "https://calverel.com/media/1012151234.mp3");
        // The retry delivers the whole 40000-byte file.
        assertEquals(40000, new File(app.getFilesDir(), "1012151234.mp3").length());
    }

    @Test
    public void offline() {
        // With no active network info, the task reports that it is offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        download(app, new saDownloadAsyncTask(), "220316987", "audio", "https://calverel.com/media/220316987.mp3");
        assertEquals("No network connection", notificationText(app));
        // The notification title names the sermon id with the audio letter a.
        assertEquals("Download of 220316987a", notificationExtra(app, Notification.EXTRA_TITLE));
        assertFalse(new File(app.getFilesDir(), "220316987.mp3").exists());
    }

    @Test
    public void noSermonInfoStopsBeforeTheDatabase() {
        // An id the server has no details for stops the task before any database row is written.
        download(app, new saDownloadAsyncTask(), "nosuchsermon", "audio", "https://calverel.com/media/220316987.mp3");
        assertEquals("Could not get the sermon's details", notificationText(app));
        assertEquals(0, new saSermonDatabaseAdapter(app).open().countSermons());
    }

    @Test
    public void missingFileFails() {
        // The server has no pdf for this sermon, so the transfer fails.
        download(app, new saDownloadAsyncTask(), "220316987", "pdf", "https://calverel.com/media/220316987.pdf");
        assertTrue(notificationText(app).startsWith("Download failed:"));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        saDownloadAsyncTask task = new saDownloadAsyncTask();
        // A cancel made before execute is honoured once the task runs.
        task.cancelThisDownload();
        download(app, task, "51417555", "audio", "https://calverel.com/media/51417555.mp3");
        assertEquals("Download cancelled", notificationText(app));
        assertFalse(new File(app.getFilesDir(), "51417555.mp3").exists());
        // Neither the final file nor the staged part is left behind.
        assertFalse(new File(app.getFilesDir(), "dlpending/51417555.mp3").exists());
        assertFalse(saDownloadAsyncTask.isSIDDownloading("51417555a"));
        assertFalse(new saSermonDatabaseAdapter(app).open().isSermonInDB("51417555", saDbCommon.DOWNLOAD_TYPE_MP3));
    }
}
