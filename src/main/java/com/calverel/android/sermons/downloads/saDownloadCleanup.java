/*
 * Deletes staged .mp3 files that were last changed before the device last booted, leaving newer
 * ones for downloads that may still be running.
 */
package com.calverel.android.sermons.downloads;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileFilter;

import roboguice.util.Ln;

public class saDownloadCleanup {

    public saDownloadCleanup() {
    }

    // Deletes staged .mp3 files last modified before the device booted
    public static void doCleanup(Context c) {

        Ln.d("Cleanup: checking for abandoned downloads");
        File fd = new File(c.getApplicationContext().getFilesDir() + "/" + saDownloadAsyncTask.stagedir);
        FileFilter filter = new FileFilter() {
            public boolean accept(File f) {
                // Only .mp3 files are considered; staged .mp4 and .pdf files are kept.
                if (f.getName().endsWith(".mp3"))
                    return true;
                return false;
            }
        };

        File[] files = fd.listFiles(filter);
        // listFiles returns null when the staging directory does not exist.
        if (files == null) {
            return;
        }
        if (files.length == 0) {
            return;
        }

        // Wall-clock time of the last boot: with now at 1,000,000 ms and uptime 400,000 ms the
        // threshold is 600,000, so a file last changed at 500,000 is deleted.
        long threshold = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        for (int i = 0; i < files.length; ++i) {
            Ln.d("Cleanup: found [" + files[i].getAbsolutePath() + "]");
            if (files[i].lastModified() < threshold) {
                Ln.d("Cleanup: deletion candidate [" + files[i].getAbsolutePath() + "]");
                files[i].delete();
            } else {
                Ln.d("Cleanup: keeping [" + files[i].getAbsolutePath() + "]");
            }
        }
    }
}
