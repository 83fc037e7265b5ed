/*
 * Checks that saDownloadCleanup.doCleanup deletes staged MP3 files last modified before the device
 * booted, and keeps newer MP3s and files of other types. The test first calls it with no staging
 * directory. It then creates that directory under the app's files dir and stages three empty files
 * with chosen timestamps.
 */
package com.calverel.android.sermons.downloads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class saDownloadCleanupTest {

    private static File staged(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void removesOnlyMp3sFromBeforeTheBoot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        saDownloadCleanup.doCleanup(app);   // no staging directory yet: nothing to do

        File dir = new File(app.getFilesDir(), saDownloadAsyncTask.stagedir);
        dir.mkdirs();
        // Boot time in wall-clock milliseconds is the current time minus the time since boot. The
        // staged files are stamped one hour (3600000 ms) before or after it.
        long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        File old = staged(dir, "1.mp3", boot - 3600000);
        File fresh = staged(dir, "2.mp3", boot + 3600000);
        File oldVideo = staged(dir, "3.mp4", boot - 3600000);

        saDownloadCleanup.doCleanup(app);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue(oldVideo.exists());
    }
}
