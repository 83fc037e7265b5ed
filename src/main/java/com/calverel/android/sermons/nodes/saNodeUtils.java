/*
 * Fetches sermon and source details from the remote node API as JSON and turns each response into
 * a saNode holding a list of typed content items. The results are stored in static maps. Each
 * public method first checks its map for the requested key. On a miss it builds the request URL,
 * reads the body through saCommon.readURLIntoString, parses the header and every content item, and
 * only then stores the finished node. A parse failure or an error response returns null and stores
 * nothing, so the next call for that key goes to the network again.
 */
package com.calverel.android.sermons.nodes;

import com.calverel.android.sermons.saCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.util.Ln;

public class saNodeUtils
{
    /**
     * Base URL shared by both lookups; the node query parameter selects sermon_info or
     * source_info.
     */
    private static String endpoint = "https://calverel.com/api/saweb_get_node.aspx";

    /**
     * Nothing in the class removes entries, so a key that was fetched once is served from memory
     * for the life of the process. ConcurrentHashMap rejects null keys, so a null sid or source
     * throws NullPointerException at the containsKey check, before any request is made.
     */
    private static Map<String, saNode<saNodeSermonInfo>> cacheNodeSermonInfo = new ConcurrentHashMap<String, saNode<saNodeSermonInfo>>();
    private static Map<String, saNode<saNodeSourceInfo>> cacheNodeSourceInfo = new ConcurrentHashMap<String, saNode<saNodeSourceInfo>>();

    /**
     * Returns the same stored instance on repeated calls, so any change a caller makes to it is
     * seen by later callers.
     */
    public static saNode<saNodeSermonInfo> getSermonInfo(String sid)
    {
        if (cacheNodeSermonInfo.containsKey(sid)) {
            Ln.d("Cache hit for sid=[" + sid + "]");
            return cacheNodeSermonInfo.get(sid);
        }
        Ln.d("Cache miss for sid=[" + sid + "]");

        saNode<saNodeSermonInfo> node = new saNode<saNodeSermonInfo>();
        List<saNodeSermonInfo> content_list = new ArrayList<saNodeSermonInfo>();

        // The id is concatenated without URL encoding; for sid 123 the request is the endpoint
        // followed by ?node=sermon_info&sid=123.
        String request = endpoint + "?node=sermon_info&sid=" + sid;
        String json = saCommon.readURLIntoString(request);

        Ln.d("request=[" + request + "]");
        Ln.d("json=[" + json + "]");

        try {
            JSONObject saNodeSermonInfoObj = new JSONObject(json);

            // Any response carrying an error key counts as a failure. Its node value is logged,
            // and returning here skips the cache.
            if (saNodeSermonInfoObj.has("error")) {
                Ln.d("ERROR: " + saNodeSermonInfoObj.getString("node"));
                return null;
            }

            node.setNodeType(saNodeSermonInfoObj.getString("node"));
            node.setNodeDesc(saNodeSermonInfoObj.getString("nodeDesc"));

            // getJSONArray and every getString or getBoolean below throw JSONException when a key
            // is absent. The catch turns that into null for the whole call, so one incomplete item
            // discards every item.
            JSONArray contentArray = saNodeSermonInfoObj.getJSONArray("content");
            for (int i = 0; i < contentArray.length(); i++) {

                JSONObject contentObj = contentArray.getJSONObject(i);

                // Link and title go into the fields inherited from saNodeContent; getID3Title
                // later reads that title.
                saNodeSermonInfo content = new saNodeSermonInfo();
                content.setSermonID(    contentObj.getString("sermonID"));
                content.setLink(        contentObj.getString("link"));
                content.setTitle(       contentObj.getString("title"));
                content.setSource(      contentObj.getString("source"));
                content.setSpeaker(     contentObj.getString("speaker"));
                content.setSermonTitle( contentObj.getString("sermonTitle"));
                content.setSubTitle(    contentObj.getString("subTitle"));
                content.setDate(        contentObj.getString("date"));
                content.setCreateDate(  contentObj.getString("createDate"));
                content.setEventType(   contentObj.getString("eventType"));
                content.setBibleText(   contentObj.getString("bibleText"));
                content.setMoreInfoText(contentObj.getString("moreInfoText"));
                content.setMediaPresent(contentObj.getBoolean("mediaPresent"));
                content.setVideoPresent(contentObj.getBoolean("videoPresent"));
                content.setAudioLink(   contentObj.getString("audioLink"));
                content.setVideoLink(   contentObj.getString("videoLink"));
                content.setKeywords(    contentObj.getString("keywords"));
                content.setSpeakerImage(contentObj.getString("speakerImage"));
                content.setSpeakerAlbum(contentObj.getString("speakerAlbum"));
                content.setSpeakerThumb(contentObj.getString("speakerThumb"));
                content.setSpeakerBio(  contentObj.getString("speakerBio"));
                content.setMemberName(  contentObj.getString("memberName"));
                content.setMemberLocation(contentObj.getString("memberLocation"));
                content.setMemberPhone( contentObj.getString("memberPhone"));
                content.setMemberFacebookUser(contentObj.getString("memberFacebookUser"));
                content.setMemberTwitterUser(contentObj.getString("memberTwitterUser"));
                content.setMemberHomePage(contentObj.getString("memberHomePage"));
                content.setMemberBibleVersion(contentObj.getString("memberBibleVersion"));
                content.setAlbumArt(    contentObj.getString("albumArt"));
                content.setLanguage(    contentObj.getString("language"));

                content.setDownloadCount(contentObj.getString("downloadCount"));
                content.setTextPresent( contentObj.getBoolean("textPresent"));
                content.setTextType(    contentObj.getString("textType"));
                content.setTextLink(    contentObj.getString("textLink"));
                content.setVideoLinkHLS(contentObj.getString("videoLinkHLS"));
                content.setBitrate(     contentObj.getString("bitrate"));

                content_list.add(content);
            }
        }
        catch (Exception e)
        {
            // Any exception is logged together with the exception and reported to the caller only
            // as a null return.
            Ln.d(e, "getSermonInfo failed");
            return null;
        }

        // Attached after the loop, so a partly filled list never reaches the cache. An empty
        // content array still gives a stored node with an empty list.
        node.setContentList(content_list);

        Ln.d("Adding to cache");
        cacheNodeSermonInfo.put(sid, node);

        return node;
    }

    /**
     * Follows the same flow and failure rules as getSermonInfo, but uses the source_info node,
     * keys the cache by the source string and fills saNodeSourceInfo items.
     */
    public static saNode<saNodeSourceInfo> getSourceInfo(String source)
    {
        if (cacheNodeSourceInfo.containsKey(source)) {
            Ln.d("Cache hit for source=[" + source + "]");
            return cacheNodeSourceInfo.get(source);
        }
        Ln.d("Cache miss for source=[" + source + "]");

        saNode<saNodeSourceInfo> node = new saNode<saNodeSourceInfo>();
        List<saNodeSourceInfo> content_list = new ArrayList<saNodeSourceInfo>();

        // The source is appended raw, so for source abc the query is ?node=source_info&source=abc.
        String request = endpoint + "?node=source_info&source=" + source;
        String json = saCommon.readURLIntoString(request);

        Ln.d("request=[" + request + "]");
        Ln.d("json=[" + json + "]");

        try {
            JSONObject saNodeSourceInfoObj = new JSONObject(json);

            if (saNodeSourceInfoObj.has("error")) {
                Ln.d("ERROR: " + saNodeSourceInfoObj.getString("node"));
                return null;
            }

            node.setNodeType(saNodeSourceInfoObj.getString("node"));
            node.setNodeDesc(saNodeSourceInfoObj.getString("nodeDesc"));

            JSONArray contentArray = saNodeSourceInfoObj.getJSONArray("content");
            for (int i = 0; i < contentArray.length(); i++) {

                JSONObject contentObj = contentArray.getJSONObject(i);

                // geoLat and geoLong are stored as strings, so coordinates are not checked as
                // numbers here.
                saNodeSourceInfo content = new saNodeSourceInfo();
                content.setLink(contentObj.getString("link"));
                content.setTitle(contentObj.getString("title"));
                content.setName(contentObj.getString("name"));
                content.setSourceID(contentObj.getString("sourceID"));
                content.setMinister(contentObj.getString("minister"));
                content.setLocation(contentObj.getString("location"));
                content.setPhone(contentObj.getString("phone"));
                content.setFacebookUser(contentObj.getString("facebookUser"));
                content.setTwitterUser(contentObj.getString("twitterUser"));
                content.setHomePage(contentObj.getString("homePage"));
                content.setGeoLat(contentObj.getString("geoLat"));
                content.setGeoLong(contentObj.getString("geoLong"));
                content.setMemberBibleVersion(contentObj.getString("memberBibleVersion"));
                content.setAlbumArt(contentObj.getString("albumArt"));
                content.setMemberThumbnail(contentObj.getString("memberThumbnail"));

                content_list.add(content);
            }
        }
        catch (Exception e)
        {
            Ln.d(e, "getSermonInfo failed");
            return null;
        }

        node.setContentList(content_list);

        Ln.d("Adding to cache");
        // Stored under the requested source string, not under the sourceID values inside the
        // items.
        cacheNodeSourceInfo.put(source, node);

        return node;
    }
}
