/*
 * Sends one sermon or live webcast to a remote Fling media player on a background thread, then
 * shows a toast. The caller passes a single Hashtable holding the Context, sermon id, media type,
 * RemoteMediaPlayer, webcast link and source. The task builds a JSON metadata string with a title
 * and poster, picks the stream link, and hands both to the player. The result is always 0.
 */
package com.calverel.android.sermons.fling;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.calverel.android.sermons.nodes.saNode;
import com.calverel.android.sermons.nodes.saNodeSermonInfo;
import com.calverel.android.sermons.nodes.saNodeSourceInfo;
import com.calverel.android.sermons.nodes.saNodeUtils;

import java.util.Hashtable;

import org.json.JSONObject;

import roboguice.util.Ln;

import sa.android.R;

public class saFlingAsyncTask extends AsyncTask<Hashtable, Integer, Long>  {
	
	/**
	 * The Context must be an Activity, because the toast is posted through runOnUiThread; this
	 * background thread can't touch the UI directly.
	 */
	protected Long doInBackground(Hashtable[] ht) {
		
		long result = 0;		
		
		final Context context = (Context)ht[0].get("Context");
		
		String sid                                   = (String)ht[0].get("sid");
		String firetv                                = (String)ht[0].get("firetv");
		String media_type                            = (String)ht[0].get("mediatype");
		RemoteMediaPlayer player                     = (RemoteMediaPlayer)ht[0].get("remotemediaplayer");
		String webcast_link                          = (String)ht[0].get("webcast_link");
		String source                                = (String)ht[0].get("source");
		
        Ln.d("FLING - *******************");
        Ln.d("FLING -          sid =" + sid);
        Ln.d("FLING -   media_type =" + media_type);
        Ln.d("FLING -  firetv_name =" + firetv);
        Ln.d("FLING -       handle =" + player.getName());
        Ln.d("FLING - webcast_link =" + webcast_link);
        Ln.d("FLING -       source =" + source);
        Ln.d("FLING - *******************");
        
		String metaData = null;
		String link = null;
		
		// A "webcast" media type takes its link from the caller and its title from the source
		// info. When the source lookup returns null, it falls back to a default title string with
		// no poster.
		if (media_type.equals("webcast")) {

			saNode<saNodeSourceInfo> sourceNode = saNodeUtils.getSourceInfo(source);

			if (sourceNode == null) {
				metaData = "{\"type\" : \"video\",\"title\" : \"" + context.getResources().getText(R.string.safling_default_title) + "\"}";

			} else {
				// Each node overwrites metaData, so when there are several nodes the last one
				// wins.
				for (saNodeSourceInfo node : sourceNode.getContentList()) {
					metaData = "{\"type\" : \"video\",\"title\" : " + JSONObject.quote(node.getTitle()) + ",\"poster\" : \"" + node.getAlbumArt() + "\"}";
				}
			}
			
			link = webcast_link;

		} else {

			saNode<saNodeSermonInfo> sermonNode = saNodeUtils.getSermonInfo(sid);

			// When the sermon lookup returns null, the task returns without sending anything or
			// showing the toast.
			if (sermonNode == null) {
				return new Long(result);
			}

			for (saNodeSermonInfo node : sermonNode.getContentList()) {
				node.dump();
				metaData = "{\"type\" : \"" + media_type + "\",\"title\" : " + JSONObject.quote(node.getID3Title()) + ",\"poster\" : \"" + node.getAlbumArt() + "\"}";
				Ln.d("JSON metadata:\n***\n" + metaData + "\n***\n");
				// Only "video" uses the HLS video link; every other media type, audio included,
				// gets the audio link.
				if (media_type.equals("video")) {
					link = node.getVideoLinkHLS();
				} else {
					link = node.getAudioLink();
				}
			}

		}
		
		// Configure media src metadata (title and poster) info.
		player.setMediaSource(link, metaData, true, false);

        // Notify user that title has been sent
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, context.getResources().getText(R.string.safling_sent), Toast.LENGTH_SHORT).show();
			}
		});
		
		return new Long(result);
		
	}

	protected void onProgressUpdate( Integer... progress ) {
		super.onProgressUpdate(progress);
	}
	
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
	}

}
