/*
 * Copies one download's percent into a ProgressBar every 300 ms until the key leaves the download
 * registry or the thread is interrupted. The key must be the sermon ID plus type letter that
 * saDownloadAsyncTask registers.
 */
package com.calverel.android.sermons.downloads;

import android.widget.ProgressBar;

public class saDownloadProgressRunnable implements Runnable {

	private ProgressBar p;
	private String sid;
	private final int wait = 300;

	saDownloadProgressRunnable(ProgressBar pb, String s ) {
		p = pb;
		sid = s;
	}

	@Override
	public void run() {

		try {
			// The loop ends once removeTask runs for the key; a key that was never registered ends
			// it at once.
			while (saDownloadAsyncTask.isSIDDownloading(sid)) {
				p.setProgress(saDownloadAsyncTask.getProgressForSID(sid));
				Thread.sleep(wait);	
			}
		} catch (InterruptedException e) {
			// do nothing if this happens.
		}				

	}
}
