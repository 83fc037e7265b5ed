/*
 * Downloads one sermon file, audio, video or PDF, on a background thread while keeping a
 * status-bar notification, a database row and a shared registry of running downloads in step.
 * doInBackground reads the request Hashtable, checks connectivity and duplicates, fetches sermon
 * details over SOAP, adds the database row, registers the task, streams the body into a staging
 * directory and then renames it into the app's files directory. The static inprogress map is
 * shared by every task and by pollers such as saDownloadProgressRunnable, which read a task's
 * progress field and can set its cancel flag through cancelDownload. The outcome reaches
 * onPostExecute through the error, duplicate and cancel flags; the returned Long is 1 on early
 * exits and caught exceptions and 0 otherwise, and onPostExecute does not read it.
 */
package com.calverel.android.sermons.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.calverel.android.sermons.downloads.data.saDbCommon;
import com.calverel.android.sermons.downloads.data.saSermonDatabaseAdapter;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.soap.SermonInfoResponse;
import com.calverel.android.sermons.soap.saSOAP;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.util.Ln;

import sa.android.R;

public class saDownloadAsyncTask extends AsyncTask<Hashtable,Integer,Long> {

    // For doing the Event model with broadcasts
    public static final String broadcast_ASYNC_EVENT = "com.calverel.android.sermons.downloads.ASYNC_EVENT";
    private static final String broadcast_START = "START";
    private static final String broadcast_STOP  = "STOP";
    private static final String broadcast_ERROR = "ERROR";
    static final String ACTION = "NotifyServiceAction";


    // For book keeping in progress downloads
    private static Map<String,saDownloadAsyncTask> inprogress = new ConcurrentHashMap<String,saDownloadAsyncTask>();
    /**
     * Subdirectory of the internal files directory that holds partial files; saDownloadCleanup
     * scans the same directory.
     */
    public static String stagedir = "dlpending";

    /**
     * Percent done, 0 to 100, written by the download loop and read from other threads through
     * getProgressForSID.
     */
    private int progress = 0;
    private HttpURLConnection conn = null;

    /**
     * Content length of the response; HttpURLConnection reports -1 when the server sends none, and
     * that value is also stored in the database row.
     */
    private int filesize = 0;

    // cancel flag
    private boolean cancelFlag = false;
    /**
     * Set on any failure, with error_string holding the text that onPostExecute shows in place of
     * the finished message.
     */
    private boolean error_found = false;
    private String error_string = "None";
    /**
     * Set when the sermon is already in the database, so onPostExecute leaves the duplicate notice
     * as it is.
     */
    private boolean dupe_found = false;

    // Notification stuff
    Notification.Builder mBuilder = null;
    private NotificationManager notificationManager;
    private Notification myNotification;
    private String notificationTitle;

    // Needed for file download
    private InputStream stream;
    private FileOutputStream fos;
    private int downloaded;

    /**
     * Replaced in doInBackground by a number made from the sermon ID; together with the
     * sid_disambig tag it names the one notification that every update replaces.
     */
    private int MY_NOTIFICATION_ID = 1;
    private String sermonid = "None";
    /**
     * Sermon ID followed by the type letter; used as the registry key, the notification tag and
     * the "sid" broadcast extra.
     */
    private String sid_disambig = "None";
    private DownloadRowInfo info;

    /**
     * Type letter of the most recent download to start, shared by every task and starting as the
     * MP3 letter.
     */
    private static String lasttype = saDbCommon.DOWNLOAD_LETTER_MP3;

    private String notification_speaker = null;
    private String notification_title = null;

    private Context c = null;
    // #######################################
    // ########## Static Methods #############
    // #######################################

    public static void addTask(String sid, saDownloadAsyncTask t) {

        // The first task registered under a key wins; a later one is only logged and is not
        // tracked.
        if (inprogress.containsKey(sid)) {
            Ln.e("saDownloadAsyncTask***ERROR***addTask: Key already exists " + sid);
            return;
        }
        inprogress.put(sid,t);
    }

    public static void removeTask(String sid) {
        if (inprogress.containsKey(sid)) {
            inprogress.remove(sid);
        } else {
            Ln.e("saDownloadAsyncTask***ERROR***removeTask: Key does not exist " + sid);
        }
    }

    /**
     * Counts running downloads of one file type, relying on every key ending with its type letter.
     */
    public static int getCountForLetter(String suffix) {
        int count = 0;
        Ln.e("saDownloadAsyncTask get count for letter " + suffix);
        Set<String> keys = inprogress.keySet();
        for (String k : keys) {
            Ln.e("saDownloadAsyncTask examining key " + k);
            if (k.endsWith(suffix)) {
                ++count;
            }
        }
        Ln.e("saDownloadAsyncTask count is " + count);
        return count;
    }

    public static int getDownloadInProgressCount() {
        return inprogress.size();
    }

    public static boolean isSIDDownloading(String sid) {
        return inprogress.containsKey(sid);
    }

    public static int getProgressForSID(String sid) {
        // Returns 0 for an unknown key as well, which a caller cannot tell apart from a download
        // at 0 percent.
        if (inprogress.containsKey(sid)) {
            saDownloadAsyncTask t = inprogress.get(sid);
            return t.progress;
        } else {
            Ln.e("saDownloadAsyncTask***ERROR***getProgressForSID: Key does not exist " + sid);
            return 0;
        }
    }

    /**
     * Only raises the task's flag; the download loop acts on it before writing the next buffer, so
     * a read that is blocked delays the cancel.
     */
    public static void cancelDownload(String sid) {
        if (inprogress.containsKey(sid)) {
            saDownloadAsyncTask t = inprogress.get(sid);
            t.cancelThisDownload();
        } else {
            Ln.e("saDownloadAsyncTask***ERROR***cancelDownload: Key does not exist " + sid);
        }
    }

    public static String getLastType() {
        return lasttype;
    }

    private synchronized void setLastType(String s) {
        lasttype = s;
    }

    /**
     * Needs the context c, which is set at the start of doInBackground; until then c is null.
     */
    public void broadcast(String onoff, String sid) {
        Intent bcastIntent = new Intent(broadcast_ASYNC_EVENT);
        bcastIntent.putExtra("event", onoff);
        bcastIntent.putExtra("sid", sid);
        Ln.d("Download - broadcasting event =" + onoff);
        Ln.d("Download -       for sermonid =" + sid);
        c.sendBroadcast(bcastIntent);
    }

    // #################################################
    // ########## Public Instance Methods  #############
    // #################################################


    public void cancelThisDownload() {
        cancelFlag = true;
    }

    /**
     * Counts a network that is still connecting as online; returns false when there is no context
     * or when the connectivity lookup throws.
     */
    public boolean isOnline() {
        boolean status = false;
        if (c == null) {
            return status;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                status = true;
            }
        } catch (Exception e) {

        }
        return status;
    }

    protected Long doInBackground(Hashtable... req_hash) {

        // Only the first Hashtable is read; it must supply Context, URL, Filename, SermonID and
        // Mode.
        c = (Context) req_hash[0].get("Context");
        String url_str = (String) req_hash[0].get("URL");

        final String finished_filename = (String) req_hash[0].get("Filename");
        this.sermonid = (String) req_hash[0].get("SermonID");
        final String mode = (String) req_hash[0].get("Mode");

        Ln.d("Download - url=" + url_str);
        // Silently switch plain http to https
        if (url_str.startsWith("http:")) {
            url_str = "https:" + url_str.substring("http:".length());
            Ln.d("Download - override to=" + url_str);
        }

        Ln.d("Download - filename=" + finished_filename);
        Ln.d("Download - sermonid=" + this.sermonid);
        Ln.d("Download - mode=" + mode);

        // "video" maps to .mp4, "pdf" to .pdf, and any other mode to .mp3, each with its database
        // type letter.
        String extension = ".mp3";
        String file_type = saDbCommon.DOWNLOAD_LETTER_MP3;
        if (mode.equals("video")) {
            extension = ".mp4";
            file_type = saDbCommon.DOWNLOAD_LETTER_MP4;
        } else if (mode.equals("pdf")) {
            extension = ".pdf";
            file_type = saDbCommon.DOWNLOAD_LETTER_PDF;
        }
        MY_NOTIFICATION_ID = saCommon.makeNumFromSID(this.sermonid);

        sid_disambig = this.sermonid + file_type;

        // The title is prefix, sid_disambig and suffix, so each file type of a sermon gets its own
        // title.
        notificationTitle = c.getResources().getText(R.string.download_TitlePrefix) + sid_disambig + c.getResources().getText(R.string.download_TitleSuffix);
        notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        myNotification = new Notification(R.drawable.sa2014notification, notificationTitle, System.currentTimeMillis());
        final String notificationText = (String) c.getResources().getText(R.string.download_Starting);

        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent = new Intent(c, saDownloadActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, 0);

        // In Oreo and above we need to provide a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = c.getResources().getString(R.string.channel_name);
            String channelDescription = c.getResources().getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The same channel id is set on the builder below; creating a channel whose id already
            // exists does not add a second one.
            NotificationChannel mChannel = new NotificationChannel("com_calverel_channel", channelName, importance);
            mChannel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Ongoing keeps the user from swiping the notice away while the download runs; the
        // duplicate, cancel and error paths later clear it.
        mBuilder = new Notification.Builder(c)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(contentIntent);

        //In Oreo and above we need to set a channel on the builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId("com_calverel_channel");
        }

        //Version 21 of Android has added material theme, changing icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.sa2014notification_material);
            mBuilder.setColor(c.getResources().getColor(R.color.sa_notification_material_bkg));
        } else {
            mBuilder.setSmallIcon(R.drawable.sa2014notification);
        }

        // build() exists from Jelly Bean on and older releases use getNotification(); every later
        // notify repeats this choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.build());
        } else {
            notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.getNotification());
        }
        // Offline exits before any database row or registry entry is made, so onPostExecute only
        // swaps in the no-connection text.
        if (! isOnline()) {
            final String noconnectionText = (String) c.getResources().getText(R.string.download_NoConnection);
            error_found = true;
            error_string = noconnectionText;
            mBuilder.setContentText(noconnectionText);
            mBuilder.setProgress(0, 0, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.build());
            } else {
                notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.getNotification());
            }
            return new Long(1);
        } else {

            try {

                // Resolve any redirects to get the connection for the final url
                conn = saCommon.getConnectionAfterRedirects(url_str);

                filesize = conn.getContentLength();
                conn.connect();

                // mkdir creates only the last level, which is enough because the files directory
                // itself already exists.
                File stagingdir = new File(c.getApplicationContext().getFilesDir() + "/" + stagedir);

                if (!stagingdir.exists()) {
                    if (stagingdir.mkdir()) {
                        Ln.d("Created directory: " + stagingdir.getAbsolutePath());
                    }
                }

                // The staged file sits one level below the final path built after the loop, so
                // both are on one filesystem for the rename.
                File staged_file = new File(stagingdir.getAbsolutePath() + "/" + finished_filename + extension);
                Ln.d("Download: Target=[" + staged_file.getAbsolutePath() + "]");

                stream = new BufferedInputStream(conn.getInputStream());
                downloaded = 0;

                // Counts loop passes, not bytes, and paces the progress updates.
                long reads = 0;
                byte[] buf = new byte[1024];
                int byteRead = 0;

                // make some database calls

                saSermonDatabaseAdapter db = new saSermonDatabaseAdapter(c);
                db.open();

                // **NOTE: This may throw  a SQLiteException if schema version of old downloads database conflicts.
                // This is why it is wrapped in a try-catch.

                boolean in_db;
                try {
                    // The type is worked out from the staged file's extension, so the duplicate
                    // check is per file type.
                    in_db = db.isSermonInDB(this.sermonid, saDbCommon.getTypeForExt(staged_file.getAbsolutePath()));
                } catch (SQLiteException sql) {
                    db.close();
                    error_found = true;
                    error_string = "Found old downloads database: Please uninstall and reinstall the app.";
                    return new Long(1);
                }
                // A duplicate returns before addTask, so this task never enters the registry and
                // no START or STOP is sent; the notice stops being ongoing and can be swiped away.
                if (in_db) {
                    Ln.d("SermonID " + this.sermonid + " is already in database");
                    db.close();

                    final String dupeText = (String) c.getResources().getText(R.string.download_Dupe);
                    mBuilder.setOngoing(false);
                    mBuilder.setContentText(dupeText);
                    mBuilder.setProgress(0, 0, false);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.build());
                    } else {
                        notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.getNotification());
                    }
                    dupe_found = true;
                    return new Long(1);   // NOTE - onPostExecute still runs.
                }

                Ln.d("Open - database has " + db.countSermons() + " entries");

                // Blocking network call on this background thread; a null reply ends the task
                // before any row exists.
                SermonInfoResponse sir = saSOAP.GetSermonInfo(this.sermonid);
                if (sir == null) {
                    db.close();
                    error_found = true;
                    error_string = (String) c.getResources().getText(R.string.download_ErrorGettingSOAPInfo);
                    return new Long(1);
                }
                info = new DownloadRowInfo();
                info.setInfoFromSermonInfo(sir);
                info.setUrl(url_str);
                // The row's file and image names come from the SermonID returned by the service,
                // while the file on disk is named from the Filename request value.
                info.setFile(sir.SermonID + extension);
                info.setImageFile(sir.SermonID + ".png");
                info.setFinalFileSize(filesize);
                info.setImageURL(sir.SpeakerImageURL);

                // The returned row id is kept on info so the cancel and IOException paths can
                // delete this exact row.
                String rowId = db.createSermon(sir.SermonID, sir.Title, sir.Speaker, sir.ChurchName, info.getImageFile(), sir.SermonID + extension, filesize);
                info.setSermonid(rowId);
                Ln.d("New row - database has " + db.countSermons() + " entries");
                db.close();

                // Once these are set, onProgressUpdate shows "speaker | title" instead of the
                // percentage text.
                notification_speaker = sir.Speaker;
                notification_title = sir.Title;

                // Register as in progress and announce the start
                saDownloadAsyncTask.addTask(sid_disambig, this);
                this.broadcast(broadcast_START, sid_disambig);

                setLastType(file_type);

                Ln.d("AsyncTask caching speaker image and album art...");
                // Only OutOfMemoryError is caught here, so running out of memory while caching
                // images does not stop the download.
                try {
                    saCommon.getSpeakerImage(sir.Speaker + ".png", sir.SermonID, c, true);
                    saCommon.getSpeakerImage(sir.SermonID + ".png", sir.SermonID, c, true);
                    saCommon.getAlbumArt(sir.SermonID, c, true);
                } catch (OutOfMemoryError oome) {
                    Ln.d(oome, "OOME");
                }

                Ln.d("AsyncTask ...done caching");

                // Opening the stream truncates any staged file left from an earlier attempt. It
                // comes after the duplicate check, so a second request for a running download
                // leaves that download's staged file alone.
                fos = new FileOutputStream(staged_file);
                BufferedOutputStream bfos = new BufferedOutputStream(fos);

                // Each pass reads up to 1024 bytes; -1 marks the end of the body.
                while ((byteRead = stream.read(buf)) != -1) {

                    // THIS CODE SNIPPET IS WHERE WE IMPLEMENT STOP THE IN_PROGRES DOWNLOAD
                    if (cancelFlag) {
                        Ln.d("In-progress download canceled");
                        break;  // exit the while loop; the cancel is handled below.
                    }

                    downloaded += byteRead;
                    reads++;
                    bfos.write(buf, 0, byteRead);
                    // E.g. 512000 of 1024000 bytes gives 50. With no known size it stays 0.
                    if (filesize > 0) {
                        progress = (int) (((float) downloaded / filesize) * 100);
                    }

                    // With 1024-byte reads, 300 passes is at most 307,200 bytes between updates,
                    // and a download that takes fewer than 300 reads posts no update at all.
                    if ((reads % 300) == 0) {
                        publishProgress(progress);
                    }
                }
                // Closing the buffered stream flushes its last bytes and closes fos too, before
                // the file is renamed.
                stream.close();
                bfos.close();

                // The staged file and the database row are deleted and the notification is made
                // dismissable. cancelFlag makes onPostExecute skip its own update.
                if (cancelFlag) {
                    Ln.d("Cancel! Handling cancel from outside this task.");
                    staged_file.delete();
                    db.open();
                    db.deleteSermon(rowId, saDbCommon.getTypeForExt(staged_file.getAbsolutePath()));
                    db.close();
                    final String canceledText = (String) c.getResources().getText(R.string.download_Canceled);
                    mBuilder.setContentText(canceledText);
                    mBuilder.setProgress(0, 0, false);
                    mBuilder.setOngoing(false);
                    mBuilder.setAutoCancel(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.build());
                    } else {
                        notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.getNotification());
                    }
                }

                // Change file name
                File final_file = new File(c.getApplicationContext().getFilesDir() + "/" + finished_filename + extension);
                staged_file.renameTo(final_file);

                // false as the second argument makes the file readable by every user, not only the
                // owner.
                final_file.setReadable(true, false);

                // Remove entry from download array
                saDownloadAsyncTask.removeTask(sid_disambig);
                this.broadcast(broadcast_STOP, sid_disambig);
                Ln.d("Finished download");


            } catch (MalformedURLException e) {
                // Raised before any row or registry entry exists, so there is nothing to undo.
                Ln.d("MalformedURLException: " + e.toString());
                Ln.d("          MUE message: " + e.getMessage());
                error_found = true;
                error_string = c.getResources().getText(R.string.download_ErrorPrefix) + " " + e.getMessage();
                return new Long(1);
            } catch (IOException e) {
                Ln.d("IOException: " + e.toString());
                Ln.d("IO  message: " + e.getMessage());
                error_found = true;
                error_string = c.getResources().getText(R.string.download_ErrorPrefix) + " " + e.getMessage();
                // info is set just before the row is made and the task registered: undo both, so
                // a retry is not taken for a duplicate.
                if (info != null) {
                    saSermonDatabaseAdapter db = new saSermonDatabaseAdapter(c).open();
                    db.deleteSermon(info.getSermonid(), saDbCommon.getTypeForExt(info.getFile()));
                    db.close();
                    saDownloadAsyncTask.removeTask(sid_disambig);
                    this.broadcast(broadcast_STOP, sid_disambig);
                }
                return new Long(1);
            } finally {
                // Every way out releases the streams and the connection.
                try {
                    if (stream != null) stream.close();
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    Ln.d(e, "Closing the download streams failed");
                }
                if (conn != null) conn.disconnect();
            }
        }
        return new Long(0);
    }


    // called by system, once in a while
    protected void onProgressUpdate(Integer... progress_array) {
        // Runs on the UI thread with the value passed to publishProgress, using the builder set up
        // in doInBackground.
        super.onProgressUpdate(progress_array);

        String notificationText;

        if (notification_speaker != null && notification_title != null) {
            notificationText = notification_speaker + " | " + notification_title;
        } else {
            notificationText = c.getResources().getText(R.string.download_ProgressTextPrefix) + " " + progress_array[0] + c.getResources().getText(R.string.download_ProgressTextSuffix);
        }
        mBuilder.setContentText(notificationText);
        // Determinate bar out of 100, matching the percentage computed in the loop.
        mBuilder.setProgress(100, progress_array[0], false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.build());
        } else {
            notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.getNotification());
        }
    }

    /**
     * Runs on the UI thread after doInBackground. The duplicate and cancel paths have already
     * posted their final notice, so only success and error are handled here: success posts the
     * finished text and then removes the notice, while an error leaves a dismissable notice
     * showing error_string.
     */
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);

        if ((!dupe_found) && (!cancelFlag)) {
            String notificationText = (String) c.getResources().getText(R.string.download_FinishedText);
            if (error_found) {
                notificationText = error_string;
                Ln.d("Download error: [" + error_string + "]");
            }
            mBuilder.setContentText(notificationText);
            mBuilder.setProgress(0, 0, false);

            if (error_found) {
                mBuilder.setOngoing(false);
                mBuilder.setAutoCancel(true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.build());
            } else {
                notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID, mBuilder.getNotification());
            }

            if (!error_found) {
                notificationManager.cancel(sid_disambig, MY_NOTIFICATION_ID); // This will remove notification
            }
        }
    }
}
