/*
 * Fetches JSON from URLs held in string resources and turns it into saMapLocation lists,
 * saJSONSermonInfo and saJSONSourceInfo objects. Each method reads a base URL through the given
 * Context and appends a key when it needs one. It then downloads the body with
 * saCommon.readURLIntoString and copies named fields out with org.json. Any exception while
 * downloading or parsing makes a method return null instead of throwing. The sermon and source
 * lookups keep successful results in two static maps that all callers share for the life of the
 * process, so a key is fetched only until one fetch succeeds.
 */
package com.calverel.android.sermons.json;

import android.content.Context;
import android.net.Uri;

import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.soap.saMapLocation;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.util.Ln;

import sa.android.R;

public class saJSON {

  // =========================================================
  //  C A C H E
  // =========================================================
  private static Map<String, saJSONSermonInfo> cacheSermonInfo = new ConcurrentHashMap<String, saJSONSermonInfo>();
  /**
   * Like cacheSermonInfo, this map is keyed by the exact string the caller passed. Entries are
   * only added, never removed or refreshed. A failed fetch stores nothing, so the next call tries
   * the network again.
   */
  private static Map<String, saJSONSourceInfo> cacheSourceInfo = new ConcurrentHashMap<String, saJSONSourceInfo>();
  


  // =========================================================
  //  ALL  M A P  L O C A T I O N S
  // =========================================================
  public static ArrayList<saMapLocation> getAllMapLocations(Context c) 
  {
    // Expects a JSON array of objects, each with all nine keys read below. getString throws on a
    // missing key, so one bad row makes the whole call return null rather than a partial list. An
    // empty array gives an empty list.
    Ln.d("getAllMapLocations starts");

    ArrayList<saMapLocation> locations = new ArrayList<saMapLocation>();
    
    String request =
      (String)c.getResources().getText(R.string.jsonurl_alllocations);

    Ln.d("URL is [" + request + "]");

    try {
      String json_string = saCommon.readURLIntoString(request);

      // An absent body is reported as null, the same result an exception gives.
      if (json_string == null) {
        Ln.d("Got no JSON at all in json_string");
        return null;
      }

      Ln.d("request=[" + request + "]");
      Ln.d("json=[" + json_string + "]");

      JSONArray jsonarray = new JSONArray(json_string);

      for (int i=0; i<jsonarray.length(); i++) {
        JSONObject jsonrow = jsonarray.getJSONObject(i);

        saMapLocation location = new saMapLocation();

	    location.SourceID       = jsonrow.getString("sourceid");
	    location.SourceGeoLat   = jsonrow.getString("sourcegeolat");
	    location.SourceGeoLong  = jsonrow.getString("sourcegeolong");
	    location.SourceDesc     = jsonrow.getString("sourcedesc");
	    location.SourceLocation = jsonrow.getString("sourcelocation");
        location.Image          = jsonrow.getString("image");
        location.State          = jsonrow.getString("state");
        location.Zip            = jsonrow.getString("zip");
        location.Country        = jsonrow.getString("country");
        // These three stay null here, while getLocationforSource sets them to empty strings, so
        // readers of saMapLocation must allow for both.
        location.County         = null;
        location.City           = null;
        location.StateCode      = null;

        locations.add(location);
      }
    }
    catch (Exception e) {
      Ln.d(e, "getAllMapLocations failed");
      return null;
    }

    Ln.d("getAllMapLocations ended");
    return locations;
  }
  // =========================================================
  //  A L L     M A P     L O C A T I O N S     ( E N D )
  // =========================================================




  public static ArrayList<saMapLocation> getLocationforSource(Context c, String SourceID) 
  {
	  // On success, builds a list of exactly one location from the single JSON object that the
	  // location URL returns for SourceID; on any failure, returns null.
	  ArrayList<saMapLocation> locations = new ArrayList<saMapLocation>();
	  
	  // SourceID is appended without Uri.encode, unlike the keys in getSermonInfo and
	  // getSourceInfo, so it goes into the URL exactly as given.
	  String request = c.getResources().getText(R.string.jsonurl_location) + SourceID;

	  try {
	  	String json_string = saCommon.readURLIntoString(request);
	  
	  	Ln.d("request=[" + request + "]");
        Ln.d("json=[" + json_string + "]");

        JSONObject jsonrow = new JSONObject(json_string);
	  
  	    saMapLocation location = new saMapLocation();
  	 
	    location.SourceID       = jsonrow.getString("id");
	    location.SourceGeoLat   = jsonrow.getString("geolat");
	    location.SourceGeoLong  = jsonrow.getString("geolong");
	    location.SourceLocation = jsonrow.getString("location");
	    // SourceLocation carries two values joined by a bare "|": location "Main St" and minister
	    // "Pastor" give "Main St|Pastor".
	    location.SourceLocation+= "|" + jsonrow.getString("minister");
	    location.SourceDesc     = jsonrow.getString("name");
        location.Image          = jsonrow.getString("image");
        location.State          = "";
        location.StateCode      = "";
        location.Zip            = "";
        location.City           = "";
        location.County         = "";
        location.Country        = "";
              
        locations.add(location);

	  }
	  catch(Exception e){
		// Failures here go to printStackTrace rather than Ln.d, but the result is still null.
		e.printStackTrace();
		return null;
	  }
	  
	  return locations ;
  }

  public static saJSONSermonInfo getSermonInfo(Context c, String sid) 
  {
    // Returns the cached object when this sid was fetched successfully before; otherwise it
    // downloads, parses and caches it. A null sid makes the containsKey check throw
    // NullPointerException, because ConcurrentHashMap rejects null keys, and that check sits
    // outside the try.
    Ln.d("getSermonInfo called");


    //-----------------------------------------------------
    //  C H E C K    C A C H E
    //-----------------------------------------------------
    if (cacheSermonInfo.containsKey(sid)) {
      Ln.d("Cache hit for sid=[" + sid + "]");
      return cacheSermonInfo.get(sid);
    }
    Ln.d("Cache miss for sid=[" + sid + "]");


    // Uri.encode keeps spaces, slashes and other reserved characters in sid from altering the
    // request URL.
    String request = c.getResources().getText(R.string.jsonurl_sermoninfo)
                     + Uri.encode(sid);
    Ln.d("URL is [" + request + "]");

    saJSONSermonInfo sermoninfo = new saJSONSermonInfo();

    try {
      String json_string = saCommon.readURLIntoString(request);

      Ln.d("request=[" + request + "]");
      Ln.d("json=[" + json_string + "]");

      // All sixteen keys below must be present; one missing key throws, so the method returns null
      // and caches nothing.
      JSONObject jsonrow = new JSONObject(json_string);

      sermoninfo.putSermonID(jsonrow.getString("sermonid"));
      sermoninfo.putTitle(jsonrow.getString("title"));
      sermoninfo.putShortTitle(jsonrow.getString("shorttitle"));
      sermoninfo.putSubTitle(jsonrow.getString("subtitle"));
      sermoninfo.putSpeaker(jsonrow.getString("speaker"));
      sermoninfo.putEventType(jsonrow.getString("eventtype"));
      sermoninfo.putBibleText(jsonrow.getString("bibletext"));
      sermoninfo.putDate(jsonrow.getString("date"));
      sermoninfo.putCreateDate(jsonrow.getString("createdate"));
      sermoninfo.putDownloadCount(jsonrow.getString("downloadcount"));
      sermoninfo.putSourceDesc(jsonrow.getString("sourcedesc"));
      sermoninfo.putShortSourceDesc(jsonrow.getString("shortsourcedesc"));
      sermoninfo.putAlbumArtURL(jsonrow.getString("albumArtURL"));
      sermoninfo.putSourceLocation(jsonrow.getString("sourcelocation"));
      sermoninfo.putSpeakerArtURL(jsonrow.getString("speakerArtURL"));
      sermoninfo.putSpeakerThumbURL(jsonrow.getString("speakerThumbURL"));

      sermoninfo.dump();
    }
    catch (Exception e) {
          Ln.d(e, "getSermonInfo failed");
      return null;
    }


    //-----------------------------------------------------
    //  A D D    T O    C A C H E
    //-----------------------------------------------------
    Ln.d("Adding to cache");
    // This line is reached only after a full parse, so the cache holds only complete objects. If
    // two callers miss at the same time, both fetch, and the later put replaces the earlier entry.
    cacheSermonInfo.put(sid,sermoninfo);


    Ln.d("getSermonInfo ended");
    return sermoninfo;
  }


  //=========================================================
  //   S O U R C E    I N F O
  //=========================================================
  public static saJSONSourceInfo getSourceInfo(Context c, String source) 
  {
        // Follows the same check, fetch, parse and cache sequence as getSermonInfo, keyed by the
        // source string and reading the nine keys of a source record; the same null-key rule
        // applies.
        Ln.d("getSourceInfo called");

        //-----------------------------------------------------
        //  C H E C K    C A C H E
        //-----------------------------------------------------
        if (cacheSourceInfo.containsKey(source)) {
          Ln.d("Cache hit for source=[" + source + "]");
          return cacheSourceInfo.get(source);
        }
        Ln.d("Cache miss for source=[" + source + "]");

        String request = c.getResources().getText(R.string.jsonurl_sourceinfo)
                         + Uri.encode(source);
        Ln.d("URL is [" + request + "]");
        
        saJSONSourceInfo sourceinfo = new saJSONSourceInfo();

        try {
          String json_string = saCommon.readURLIntoString(request);

          Ln.d("request=[" + request + "]");
          Ln.d("json=[" + json_string + "]");

          JSONObject jsonrow = new JSONObject(json_string);
          
                sourceinfo.putSourceId(jsonrow.getString("id"));
                sourceinfo.putName(jsonrow.getString("name"));
                sourceinfo.putShortName(jsonrow.getString("shortname"));
                sourceinfo.putLocation(jsonrow.getString("location"));
                sourceinfo.putMinister(jsonrow.getString("minister"));
                sourceinfo.putAlbumArtURL(jsonrow.getString("albumArtURL"));
                sourceinfo.putImage(jsonrow.getString("image"));
                sourceinfo.putGeolat(jsonrow.getString("geolat"));
                sourceinfo.putGeolong(jsonrow.getString("geolong"));

          sourceinfo.dump();
        }
        catch (Exception e) {
          Ln.d(e, "getSourceInfo failed");
          return null;
        }

        //-----------------------------------------------------
        //  A D D    T O    C A C H E
        //-----------------------------------------------------
        Ln.d("Adding to cache");
        cacheSourceInfo.put(source,sourceinfo);

        Ln.d("getSourceInfo ended");
        return sourceinfo;
   }

} // saJSON.java
