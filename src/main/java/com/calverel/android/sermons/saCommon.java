package com.calverel.android.sermons;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.calverel.android.sermons.downloads.data.saDbCommon;
import com.calverel.android.sermons.json.saJSON;
import com.calverel.android.sermons.json.saJSONSermonInfo;
import com.calverel.android.sermons.soap.saLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import roboguice.util.Ln;

/**
 * Static helpers shared by the screens, the tasks and the service clients.
 */
public class saCommon {

    /**
     * GET of url, body as UTF-8 text; null on any failure.
     */
    public static String readURLIntoString(String url) {
        try {
            HttpURLConnection conn = openConnection(url);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Ln.d(e, "readURLIntoString failed for " + url);
            return null;
        }
    }

    /**
     * Follows 301, 302, 303, 307 and 308 by hand, since Java does not follow a redirect from
     * http to https, and returns the connection of the final URL.
     */
    public static HttpURLConnection getConnectionAfterRedirects(String url) throws IOException {
        HttpURLConnection conn = openConnection(url);
        conn.setInstanceFollowRedirects(false);
        int code = conn.getResponseCode();
        while (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
            URL next = new URL(conn.getURL(), conn.getHeaderField("Location"));
            Ln.d("Redirect to [" + next + "]");
            conn.disconnect();
            conn = openConnection(next.toString());
            conn.setInstanceFollowRedirects(false);
            code = conn.getResponseCode();
        }
        return conn;
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(saWebViewActivity.networkTimeoutMS);
        conn.setReadTimeout(saWebViewActivity.networkTimeoutMS);
        conn.setRequestProperty("User-Agent", saWebViewActivity.getUA());
        return conn;
    }

    /**
     * A number for notification ids: the same sid always gives the same number.
     */
    public static int makeNumFromSID(String sid) {
        return sid.hashCode();
    }

    /**
     * Records a copied file in the media library as audio, video or, for other types, a plain
     * file. Speaker goes in as the artist and church as the album.
     */
    public static void addToMediaStore(Context c, String path, int filetype, boolean metadata, String sid, String title, String speaker, String church) {
        if (!metadata) {
            return;
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the library takes the folder below the storage root, e.g. "Music/".
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, file.getParent().substring(root.length()).replaceFirst("^/", "") + "/");
        } else {
            values.put(MediaStore.MediaColumns.DATA, path);
        }
        if (filetype == saDbCommon.DOWNLOAD_TYPE_MP3) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            values.put(MediaStore.Audio.Media.ARTIST, speaker);
            values.put(MediaStore.Audio.Media.ALBUM, church);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        } else if (filetype == saDbCommon.DOWNLOAD_TYPE_MP4) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            values.put(MediaStore.Video.Media.ARTIST, speaker);
            values.put(MediaStore.Video.Media.ALBUM, church);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        }
        Ln.d("addToMediaStore: " + path + " into " + uri);
        c.getContentResolver().insert(uri, values);
    }

    public static void setupActionBar(ActionBar actionBar, Activity activity, int titleRes, boolean homeAsUp, boolean showTitle) {
        if (actionBar == null) {
            Ln.d("setupActionBar: " + activity + " has no action bar");
            return;
        }
        actionBar.setTitle(titleRes);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    /**
     * 3723000 gives "01:02:03".
     */
    public static String ms2hhmmss(int ms) {
        int seconds = ms / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Text longer than max is cut to its first keep characters and "..." is added.
     */
    public static String shortenLongText(String text, int max, int keep) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, keep) + "...";
    }

    /**
     * The speaker's art of sermon sid, kept in the files dir under filename when save is true and
     * read from there next time. Null when it can't be had.
     */
    public static Bitmap getSpeakerImage(String filename, String sid, Context c, boolean save) {
        return getSermonImage(filename, sid, c, save, false);
    }

    /**
     * The album art of sermon sid, kept in the files dir as sid + "_album.png".
     */
    public static Bitmap getAlbumArt(String sid, Context c, boolean save) {
        return getSermonImage(sid + "_album.png", sid, c, save, true);
    }

    private static Bitmap getSermonImage(String filename, String sid, Context c, boolean save, boolean album) {
        File file = new File(c.getFilesDir(), filename);
        if (file.exists()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        saJSONSermonInfo info = saJSON.getSermonInfo(c, sid);
        if (info == null) {
            return null;
        }
        byte[] data = saLoader.loadContent(album ? info.getAlbumArtURL() : info.getSpeakerArtURL());
        if (data == null) {
            return null;
        }
        if (save) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(data);
                out.close();
            } catch (IOException e) {
                Ln.d(e, "Could not keep " + filename);
            }
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
