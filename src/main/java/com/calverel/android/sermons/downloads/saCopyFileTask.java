/*
 * Copies a downloaded sermon file from the app's internal files directory to external storage as a
 * background task, showing an ongoing notification with its progress. doInBackground reads its
 * inputs from the first Hashtable, posts the notification, checks that storage is mounted, picks
 * the target folder and copies the file. While copying it publishes a percentage that
 * onProgressUpdate shows on the same notification. onPostExecute then shows the finished or error
 * text and removes the notification on success. It may also add the copy to the media library. The
 * fields set in doInBackground, such as context, the builder, target and the error flag, are what
 * the later callbacks read.
 */
package com.calverel.android.sermons.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.calverel.android.sermons.downloads.data.saDbCommon;
import com.calverel.android.sermons.saCommon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import roboguice.util.Ln;

import sa.android.R;

public class saCopyFileTask extends
		AsyncTask<Hashtable, Integer, Long> {
	
	 final static String ACTION = "NotifyServiceAction";
	 private Notification myNotification;
	 private NotificationManager notificationManager;
	 private boolean error_found=false;
	 private String error_string="None";
	 private String notificationTitle;
	 Notification.Builder mBuilder = null;

	 /**
	  * Replaced by a number made from the sermon id. Together with the sid_disambig tag it names
	  * the notification, so every update for one sermon replaces the same notification.
	  */
	 private int MY_NOTIFICATION_ID = 1;
	 private Context context=null;
	 private String sermonid="None";
	 private String sid_disambig="None";
	 String filename=null;
	 String speaker=null;
	 String title=null;
	 String church=null;
	 String targetdir=null;
	 int filetype;
	 boolean metadata=false;
	 File target=null;


	/**
	 * Only params[0] is read. Context, SermonID, Filename, Speaker and Filetype must be present,
	 * since they are used without null checks. Returns 0 on success and 1 on any handled failure,
	 * and sets error_found with a message for onPostExecute.
	 */
	@Override
	protected Long doInBackground(Hashtable... params) {
		// Setup

		context = (Context) params[0].get("Context");
		sermonid = (String) params[0].get("SermonID");
		filename = (String) params[0].get("Filename");
		title = (String) params[0].get("Title");
		speaker = (String) params[0].get("Speaker");
		church = (String) params[0].get("Church");
		// Filetype arrives as a String, so a missing or non-numeric value throws here.
		filetype = Integer.valueOf((String) params[0].get("Filetype"));
		targetdir = (String) params[0].get("TargetDir");
		metadata = false;
		// Only the exact string "yes" turns on the media library step in onPostExecute.
		if ( params[0].get("Metadata") != null ){
			if ( ((String) params[0].get("Metadata")).equals("yes")){
				metadata = true;
			}
		}
		MY_NOTIFICATION_ID = saCommon.makeNumFromSID(sermonid);
		sid_disambig = sermonid;

		// Start notification
		notificationTitle = context.getResources().getText(R.string.copysd_TitlePrefix)+ sermonid + context.getResources().getText(R.string.copysd_TitleSuffix);
		notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		myNotification = new Notification(R.drawable.sa2014notification,
				notificationTitle, System.currentTimeMillis());
		String notificationText = (String) context.getResources().getText(R.string.copysd_Starting);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		mBuilder = new Notification.Builder(context)
		    .setSmallIcon(R.drawable.sa2014notification)
		    .setContentTitle(notificationTitle)
		    .setContentText(notificationText)
		    .setAutoCancel(false )
		    .setOngoing(true)
		    .setContentIntent(pendingIntent);
		
		// build() exists from Jelly Bean on, and older versions use getNotification(). The same
		// split repeats wherever the notification is reposted.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
		
			notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID,  mBuilder.build());

		}else{
			notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID,  mBuilder.getNotification());
		}

		File filesDir = context.getApplicationContext().getFilesDir();

		File sdcardTarget = Environment.getExternalStorageDirectory();
		// Checked before the target folder is chosen or created, so nothing is written to
		// unmounted storage.
		if ( ! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ){
			Ln.d("Environment.getExternalStorageState is not Environment.MEDIA_MOUNTED");
			error_found=true;
			error_string = (String) context.getResources().getText(R.string.copysd_ErrorMediaNotMounted);

			return new Long(1);
		}
		// Only a "public" target picks a folder by type: audio is music, video is movies, pdf is the
		// storage root. Other types, or any other targetdir, copy to the external storage root.
		// mkdirs runs only in this branch.
		if ( targetdir.equals("public") ){			
			if ( filetype == saDbCommon.DOWNLOAD_TYPE_MP3 ){
				 sdcardTarget = Environment.getExternalStoragePublicDirectory(
					    Environment.DIRECTORY_MUSIC);
			}else if  ( filetype == saDbCommon.DOWNLOAD_TYPE_MP4 ){
				 sdcardTarget = Environment.getExternalStoragePublicDirectory(
					    Environment.DIRECTORY_MOVIES);
			}else if  ( filetype == saDbCommon.DOWNLOAD_TYPE_PDF ){ // root dir
				 sdcardTarget = Environment.getExternalStorageDirectory();

			}

			sdcardTarget.mkdirs();
		}

		BufferedInputStream infile = null;
		BufferedOutputStream outfile = null;
		try {

			File sourceLocation = new File(filesDir.getAbsolutePath() + "/" + filename);
			// The copy is named after the speaker and the file. For example, speaker "S" and
			// filename "a.mp3" give "S a.mp3" in the chosen folder.
			target = new File(sdcardTarget.getAbsolutePath()
					+ "/" + speaker + " " + filename);
			// Read before the existence check. A missing file gives 0 here, but the check below
			// returns before any division by it happens.
			long sourceSize = sourceLocation.length();

			if ( !sourceLocation.exists() ){
				Ln.d("Source file does not exist ");
				Ln.d(sourceLocation.getAbsolutePath());
				error_found=true;
				error_string = (String) context.getResources().getText(R.string.copysd_ErrorSourceNotFound);
				return new Long(1);
			}
			
			// If the file already exists this does nothing. The FileOutputStream below then
			// truncates it, so an earlier copy is overwritten.
			target.createNewFile();
			Ln.d("Copying...");
			Ln.d(sourceLocation.getAbsolutePath());
			Ln.d(target.getAbsolutePath());
			
			infile = new BufferedInputStream(new FileInputStream(
					sourceLocation.getAbsolutePath()));
			outfile = new BufferedOutputStream(new FileOutputStream(target.getAbsolutePath()));
			int length;
			byte[] buffer = new byte[1024];
			long completed = 0;
			long chunks = 0;
			int percent_complete = 0;
			while ((length = infile.read(buffer)) != -1) {
				completed = completed + length;
				chunks = chunks + 1;
				outfile.write(buffer, 0, length);
				// The float cast keeps the ratio from truncating to 0. For example, after 300 full
				// reads (307200 bytes) of a 1228800-byte source, the result is 25.
				percent_complete = (int) (((float) completed / sourceSize) * 100);
				// Report progress every 300 chunks
				if (chunks % 300 == 0 ) {
					publishProgress(percent_complete);
				}

			}
			
			// Closing flushes the BufferedOutputStream. Without it the last buffered bytes would
			// not reach the target file, and a failing close lands in the catch below.
			infile.close();
			outfile.close();
			Ln.d("Finished copying");
		}catch (IOException e) {
			Ln.d("IOException: " + e.toString());
			Ln.d("IO  message: " + e.getMessage());
			error_found=true;
			error_string = context.getResources().getText(R.string.copysd_ErrorDuringCopy) + e.getMessage();
			// Closes whichever streams were opened before the failure. A failure while closing is
			// only logged, so the task still returns 1.
			try {
				if (infile != null) infile.close();
				if (outfile != null) outfile.close();
			} catch (IOException ce) {
				Ln.d("Closing the copy streams failed: " + ce.toString());
			}
			
			return new Long(1);

		}

		return new Long(0);
	}
	/**
	 * Runs on the UI thread with the percentage from publishProgress. setProgress(100, value,
	 * false) shows a determinate bar out of 100.
	 */
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// Progress
		
		String notificationText = (String) context.getResources().getText(R.string.copysd_ProgressTextPrefix) + progress[0] + context.getResources().getText(R.string.copysd_ProgressTextSuffix);
		mBuilder.setContentText(notificationText);
		mBuilder.setProgress(100,progress[0], false);
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
		
			notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID,  mBuilder.build());

		}else{
			notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID,  mBuilder.getNotification());
		}

		Ln.d("Progress?");

	} 
	protected void onPostExecute(Long result) {
		// Notify
		super.onPostExecute(result);
		Ln.d("Post-Execute fired");
		
		// Update notification
		String notificationText = (String) context.getResources().getText(R.string.copysd_FinishedText);
		// Success or failure is decided by error_found, not by the returned result.
		if ( error_found ){
			notificationText = error_string;
		}
	  	mBuilder.setContentText(notificationText);
	  	
	  	// Zero max and progress remove the progress bar from the notification.
	  	mBuilder.setProgress(0, 0, false);
	  	// On failure the notification stays, but the user can now swipe it away or tap to dismiss
	  	// it.
	  	if (error_found){
	  		mBuilder.setOngoing(false);
	  		mBuilder.setAutoCancel(true);
	  	}
	  	
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
		
			notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID,  mBuilder.build());

		}else{
			notificationManager.notify(sid_disambig, MY_NOTIFICATION_ID,  mBuilder.getNotification());
		}
		
		if (!error_found) {
			Ln.d("Post-Execute: No error, removing notification..." );
		   // The same tag and id as the posted notification, so a successful copy leaves no
		   // notification behind.
		   notificationManager.cancel(sid_disambig, MY_NOTIFICATION_ID);
		   if ( metadata ){
			   Ln.d("Post-Execute: ...adding to library: " + target.getAbsolutePath());
			   // Uses target, which is only set once the copy has started. Reaching here means
			   // error_found is false, so the copy completed.
			   saCommon.addToMediaStore(context, target.getAbsolutePath(), filetype, this.metadata, this.sid_disambig, this.title, this.speaker, this.church);
			   Ln.d("Post-Execute: done adding to library: " + target.getAbsolutePath());
		   }else{
			   Ln.d("Post-Execute: Not adding to library");
		   }
		}
		Ln.d("Post-Execute: ...finished.");


	}

}
