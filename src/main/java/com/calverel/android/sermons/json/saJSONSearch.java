/*
 * Downloads search suggestions for a piece of text and flattens them into one list of
 * saJSONSearchRow. The service returns an array of groups, each with a heading and an items array.
 * Each group becomes a heading row with a null url, followed by one row per item, and the null url
 * is how callers tell headings from entries.
 */
package com.calverel.android.sermons.json;

import android.content.Context;
import android.net.Uri;

import com.calverel.android.sermons.saCommon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.util.Ln;

import sa.android.R;

public class saJSONSearch {

  public static ArrayList<saJSONSearchRow> getSuggestions(Context context, String text) 
  {
    Ln.d("getSuggestions called");

    ArrayList<saJSONSearchRow> searchRows = new ArrayList<saJSONSearchRow>();
    
    // Get the URL.
    String request = 
      context.getResources().getText(R.string.suggestions_url)
      + Uri.encode(text);
    Ln.d("search URL is [" + request + "]");

    try 
    {
    	String json_string = saCommon.readURLIntoString(request);

        Ln.d("request=[" + request + "]");
        Ln.d("json=[" + json_string + "]");

        // For [{heading:"Speakers", items:[{title:"A", url:"u"}]}] the result is ("Speakers",
        // null) then ("A", "u"). A group with an empty items array still adds its heading row.
        JSONArray jsonarray = new JSONArray(json_string);

        for (int i=0; i<jsonarray.length(); i++) {

          Ln.d("processing record " + i + " of " + ((jsonarray.length() - 1)));
          saJSONSearchRow searchrow;

            JSONObject jsonrow = jsonarray.getJSONObject(i);
            String heading = jsonrow.getString("heading");

            Ln.d("  [" + heading + "]");

            // add in the heading
            searchrow = new saJSONSearchRow();
            searchrow.title = heading;
            searchrow.url = null;
            searchRows.add(searchrow);

            // for each of the individual rows of content
            JSONArray itemsjson = jsonrow.getJSONArray("items");

            for (int j=0; j<itemsjson.length(); j++) {
              JSONObject itemrow = itemsjson.getJSONObject(j);
              String url = itemrow.getString("url");
              String title = itemrow.getString("title");

              Ln.d("   => " + title + " = [" + url + "]");

              searchrow = new saJSONSearchRow();
              searchrow.title = title;
              searchrow.url = url;
              searchRows.add(searchrow);
            }

        } // end for
    }
    catch (Exception e) {
      Ln.d(e, "getSuggestions failed");
      // Rows already collected are discarded, so any failure, including a group that lacks heading
      // or items, returns null.
      return null;
    }

    Ln.d("getSuggestions ended");
    return searchRows;
  }
}
