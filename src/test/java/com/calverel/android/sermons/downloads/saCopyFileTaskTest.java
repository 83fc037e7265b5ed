/*
 * Runs saCopyFileTask on a source file in the app's files directory. It checks the copy in public
 * storage, its media-library entry, and the single notification left when the copy cannot be made.
 * setUp makes AsyncTask work run inline and marks external storage as mounted. copy() then
 * executes one request and drains the main looper, so the post-execute step has run before any
 * assertion.
 */
package com.calverel.android.sermons.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class saCopyFileTaskTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The background step runs on the calling thread, so the copy happens inside execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds the request that the task reads by key; only the file name and the type change
     * between tests.
     */
    private void copy(String file, String type) {
        Hashtable<String, Object> request = new Hashtable<String, Object>();
        request.put("Context", app);
        request.put("SermonID", "42");
        request.put("Filename", file);
        request.put("Title", "Grace Abounding");
        request.put("Speaker", "Ruth Ellis");
        request.put("Church", "Hope Bible Church");
        request.put("Filetype", type);
        request.put("TargetDir", "public");
        request.put("Metadata", "yes");
        new saCopyFileTask().execute(request);
        // Flushes the results that the task posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesIntoMoviesAndAddsToTheLibrary() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "42.mp4"));
        out.write(new byte[700000]);
        out.close();
        copy("42.mp4", "2");

        // Type 2 sends the copy to the public Movies folder, named from the speaker and the file
        // name: Ruth Ellis followed by 42.mp4.
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Ruth Ellis 42.mp4");
        assertEquals(700000, target.length());
        // Because Metadata is set, the video also appears in MediaStore with the title, the
        // speaker as artist and the church as album.
        Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media.TITLE, MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.ALBUM }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Grace Abounding", c.getString(0));
        assertEquals("Ruth Ellis", c.getString(1));
        assertEquals("Hope Bible Church", c.getString(2));
        c.close();
    }

    @Test
    public void storageNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        copy("42.mp3", "1");
        assertEquals("The SD card is not mounted", saDownloadAsyncTaskTest.notificationText(app));
        assertEquals("Copy of 42", saDownloadAsyncTaskTest.notificationExtra(app, Notification.EXTRA_TITLE));
    }

    @Test
    public void sourceMissing() {
        // 43.mp3 was never written to the files directory.
        copy("43.mp3", "1");
        assertEquals("The downloaded file is missing", saDownloadAsyncTaskTest.notificationText(app));
    }
}
