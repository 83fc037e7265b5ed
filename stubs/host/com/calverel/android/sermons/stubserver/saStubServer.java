/*
 * Stand-in for the app's two remote services, which can't be had here: the JSON/node API on
 * calverel.com and the SOAP service at saSOAP.URL, with the media and art they link to. A small
 * HTTPS server on this machine answers from its own data file (stubs/host-data/stub-data.json),
 * computing each reply from the request. The app's fixed https host names reach it through a URL
 * stream handler installed before first use; the URLs it hands out name its own address.
 */
package com.calverel.android.sermons.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class saStubServer {

    private static final String BASE_PROPERTY = "stub.server.base";
    /** Replies larger than this are gzipped for a client that accepts it. */
    private static final int GZIP_MIN = 512;

    /** A test plays a dropped network: the next file sent breaks off after this many bytes. */
    public static volatile int breakNextFileAfter = -1;

    private final JSONObject data;
    private final String base;

    private saStubServer(JSONObject data, String base) {
        this.data = data;
        this.base = base;
    }

    /**
     * Brings the server up once per process and points every https URL at it. Returns its
     * address, e.g. "https://localhost:40123".
     */
    public static synchronized String start() throws Exception {
        if (System.getProperty(BASE_PROPERTY) != null) {
            return System.getProperty(BASE_PROPERTY);
        }
        InputStream in = saStubServer.class.getResourceAsStream("/stub-data.json");
        JSONObject data = new JSONObject(new String(readAll(in), "UTF-8"));

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String base = "https://localhost:" + server.getAddress().getPort();
        final saStubServer stub = new saStubServer(data, base);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                stub.reply(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();

        // Made before the factory is set, so it keeps the JDK's own https handler.
        final URL baseUrl = new URL(base);
        final URLStreamHandler toStub = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // Only the path and query are kept, and they are joined to the local server's
                // address. Unlike the JDK's own https handler, this ignores the host and port the
                // URL names, so a call to any https host reaches this server.
                return new URL(baseUrl, u.getFile()).openConnection();
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                // The proxy argument is ignored, whereas the JDK's handler would connect through
                // it.
                return openConnection(u);
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? toStub : null);
        System.setProperty(BASE_PROPERTY, base);
        return base;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    // =========================================================
    //  R O U T E S
    // =========================================================

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Matcher m;

        if (path.equals("/SAMobile/mobile.asmx")) {
            soap(ex, new String(readAll(ex.getRequestBody()), "UTF-8"));
        } else if (path.equals("/api/saweb_get_node.aspx")) {
            json(ex, node(q.get("node"), q.get("node").equals("sermon_info") ? q.get("sid") : q.get("source")));
        } else if (path.equals("/api/json/sermoninfo")) {
            json(ex, sermonInfo(q.get("sid")));
        } else if (path.equals("/api/json/sourceinfo") || path.equals("/api/json/location")) {
            // A location is read from the same fields as the source's info.
            json(ex, sourceInfo(q.get("source")));
        } else if (path.equals("/api/json/alllocations")) {
            json(ex, allLocations());
        } else if (path.equals("/api/json/suggestions")) {
            json(ex, suggestions(q.get("q") == null ? "" : q.get("q")));
        } else if ((m = Pattern.compile("/mp3/([^/]+)").matcher(path)).matches()) {
            // An old link: moved for good to the media path.
            redirect(ex, 301, base + "/media/" + m.group(1) + ".mp3");
        } else if ((m = Pattern.compile("/(media|cdn)/([^/]+)\\.(mp3|mp4|pdf)").matcher(path)).matches()) {
            // Two hops before the file: the media path, then the delivery network.
            String next = m.group(1).equals("media") ? "/cdn/" : "/files/";
            if (mediaSize(m.group(2), m.group(3)) < 0) {
                reply(ex, 404, "text/plain", "no such media".getBytes("UTF-8"));
            } else {
                redirect(ex, 302, base + next + m.group(2) + "." + m.group(3));
            }
        } else if ((m = Pattern.compile("/files/([^/]+)\\.(mp3|mp4|pdf|m3u8)").matcher(path)).matches()) {
            int size = mediaSize(m.group(1), m.group(2));
            if (size < 0) {
                reply(ex, 404, "text/plain", "no such media".getBytes("UTF-8"));
            } else {
                byte[] body = new byte[size];
                for (int i = 0; i < size; i++) {
                    body[i] = (byte) (i * 31 + m.group(1).hashCode());
                }
                int cut = breakNextFileAfter;
                breakNextFileAfter = -1;
                if (cut >= 0) {
                    // Sent in chunks, so the client sees the break; the exception drops the connection.
                    ex.sendResponseHeaders(200, 0);
                    ex.getResponseBody().write(body, 0, cut);
                    ex.getResponseBody().flush();
                    throw new IOException("connection dropped after " + cut + " bytes");
                }
                reply(ex, 200, "application/octet-stream", body);
            }
        } else if (path.startsWith("/images/") && path.endsWith(".png")) {
            reply(ex, 200, "image/png", readAll(saStubServer.class.getResourceAsStream("/art.png")));
        } else {
            reply(ex, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
        }
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /** Bytes of a sermon's file of that type (m3u8 is its video's stream), or -1 if it has none. */
    private int mediaSize(String sid, String ext) throws Exception {
        JSONObject s = find("sermons", "sid", sid);
        String key = ext.equals("mp3") ? "audio" : ext.equals("pdf") ? "pdf" : "video";
        return (s == null || !s.has(key)) ? -1 : s.getInt(key);
    }

    // =========================================================
    //  J S O N
    // =========================================================

    private JSONObject find(String list, String key, String value) throws Exception {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private String image(String name) {
        return base + "/images/" + name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-") + ".png";
    }

    private Object sermonInfo(String sid) throws Exception {
        JSONObject s = find("sermons", "sid", sid);
        if (s == null) {
            return null;
        }
        JSONObject c = find("churches", "id", s.getString("source"));
        JSONObject o = new JSONObject();
        o.put("sermonid", sid);
        o.put("title", s.getString("title"));
        o.put("shorttitle", s.getString("title").length() > 12 ? s.getString("title").substring(0, 12) : s.getString("title"));
        o.put("subtitle", s.getString("subtitle"));
        o.put("speaker", s.getString("speaker"));
        o.put("eventtype", s.getString("eventtype"));
        o.put("bibletext", s.getString("bibletext"));
        o.put("date", s.getString("date"));
        o.put("createdate", s.getString("createdate"));
        o.put("downloadcount", String.valueOf(s.getInt("downloads")));
        o.put("sourcedesc", c.getString("name"));
        o.put("shortsourcedesc", c.getString("shortname"));
        o.put("albumArtURL", image("album " + sid));
        o.put("sourcelocation", c.getString("location"));
        o.put("speakerArtURL", image("speaker " + s.getString("speaker")));
        o.put("speakerThumbURL", image("thumb " + s.getString("speaker")));
        return o;
    }

    private Object sourceInfo(String source) throws Exception {
        JSONObject c = find("churches", "id", source);
        if (c == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        o.put("id", source);
        o.put("name", c.getString("name"));
        o.put("shortname", c.getString("shortname"));
        o.put("location", c.getString("location"));
        o.put("minister", c.getString("minister"));
        o.put("albumArtURL", image("album " + source));
        o.put("image", image("church " + source));
        o.put("geolat", c.getString("lat"));
        o.put("geolong", c.getString("long"));
        return o;
    }

    private Object allLocations() throws Exception {
        JSONArray churches = data.getJSONArray("churches");
        JSONArray a = new JSONArray();
        for (int i = 0; i < churches.length(); i++) {
            JSONObject c = churches.getJSONObject(i);
            JSONObject o = new JSONObject();
            o.put("sourceid", c.getString("id"));
            o.put("sourcegeolat", c.getString("lat"));
            o.put("sourcegeolong", c.getString("long"));
            o.put("sourcedesc", c.getString("name"));
            o.put("sourcelocation", c.getString("location"));
            o.put("image", image("church " + c.getString("id")));
            o.put("state", c.getString("state"));
            o.put("zip", c.getString("zip"));
            o.put("country", c.getString("country"));
            a.put(o);
        }
        return a;
    }

    /** Groups of sermons, speakers and churches whose names hold the text, empty groups left out. */
    private Object suggestions(String text) throws Exception {
        String t = text.toLowerCase(Locale.US);
        JSONArray sermons = new JSONArray(), speakers = new JSONArray(), churches = new JSONArray();
        JSONArray all = data.getJSONArray("sermons");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (s.getString("title").toLowerCase(Locale.US).contains(t)) {
                sermons.put(new JSONObject().put("title", s.getString("title"))
                        .put("url", "https://www.preaching.example/sermon/" + s.getString("sid")));
            }
            if (s.getString("speaker").toLowerCase(Locale.US).contains(t)) {
                speakers.put(new JSONObject().put("title", s.getString("speaker"))
                        .put("url", "https://www.preaching.example/speaker/" + s.getString("speaker").replace(' ', '_')));
            }
        }
        all = data.getJSONArray("churches");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.getString("name").toLowerCase(Locale.US).contains(t)) {
                churches.put(new JSONObject().put("title", c.getString("name"))
                        .put("url", "https://www.preaching.example/church/" + c.getString("id")));
            }
        }
        JSONArray groups = new JSONArray();
        String[] headings = {"Sermons", "Speakers", "Churches"};
        JSONArray[] items = {sermons, speakers, churches};
        for (int i = 0; i < headings.length; i++) {
            if (items[i].length() > 0) {
                groups.put(new JSONObject().put("heading", headings[i]).put("items", items[i]));
            }
        }
        return groups;
    }

    private Object node(String node, String id) throws Exception {
        JSONObject content = new JSONObject();
        JSONObject s = node.equals("sermon_info") ? find("sermons", "sid", id) : null;
        JSONObject c = node.equals("sermon_info") ? (s == null ? null : find("churches", "id", s.getString("source")))
                : find("churches", "id", id);
        if (c == null) {
            return new JSONObject().put("error", "no " + node + " for " + id).put("node", node);
        }
        if (s != null) {
            content.put("sermonID", id).put("link", "https://www.preaching.example/sermon/" + id)
                    .put("title", s.getString("title")).put("source", c.getString("id"))
                    .put("speaker", s.getString("speaker")).put("sermonTitle", s.getString("title"))
                    .put("subTitle", s.getString("subtitle")).put("date", s.getString("date"))
                    .put("createDate", s.getString("createdate")).put("eventType", s.getString("eventtype"))
                    .put("bibleText", s.getString("bibletext")).put("moreInfoText", "")
                    .put("mediaPresent", s.has("audio")).put("videoPresent", s.has("video"))
                    .put("audioLink", s.has("audio") ? base + "/files/" + id + ".mp3" : "")
                    .put("videoLink", s.has("video") ? base + "/files/" + id + ".mp4" : "")
                    .put("videoLinkHLS", s.has("video") ? base + "/files/" + id + ".m3u8" : "")
                    .put("keywords", s.getString("keywords"))
                    .put("speakerImage", image("speaker " + s.getString("speaker")))
                    .put("speakerAlbum", image("album " + s.getString("speaker")))
                    .put("speakerThumb", image("thumb " + s.getString("speaker")))
                    .put("speakerBio", s.getString("speaker") + " preaches at " + c.getString("name") + ".")
                    .put("memberName", c.getString("name")).put("memberLocation", c.getString("location"))
                    .put("memberPhone", c.getString("phone")).put("memberFacebookUser", "")
                    .put("memberTwitterUser", "").put("memberHomePage", "https://www.preaching.example/church/" + c.getString("id"))
                    .put("memberBibleVersion", "KJV").put("albumArt", image("album " + id))
                    .put("language", s.getString("language")).put("downloadCount", String.valueOf(s.getInt("downloads")))
                    .put("textPresent", s.has("pdf")).put("textType", s.has("pdf") ? "pdf" : "")
                    .put("textLink", s.has("pdf") ? base + "/files/" + id + ".pdf" : "")
                    .put("bitrate", "64");
        } else {
            content.put("link", "https://www.preaching.example/church/" + id).put("title", c.getString("shortname"))
                    .put("name", c.getString("name")).put("sourceID", id).put("minister", c.getString("minister"))
                    .put("location", c.getString("location")).put("phone", c.getString("phone"))
                    .put("facebookUser", "").put("twitterUser", "")
                    .put("homePage", "https://www.preaching.example/church/" + id)
                    .put("geoLat", c.getString("lat")).put("geoLong", c.getString("long"))
                    .put("memberBibleVersion", "KJV").put("albumArt", image("album " + id))
                    .put("memberThumbnail", image("church " + id));
        }
        return new JSONObject().put("node", node).put("nodeDesc", node.replace('_', ' '))
                .put("content", new JSONArray().put(content));
    }

    // =========================================================
    //  S O A P
    // =========================================================

    private static String element(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    private static String attr(String name, String value) {
        return " " + name + "=\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"";
    }

    private static String text(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void soap(HttpExchange ex, String body) throws Exception {
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        action = (action == null) ? "" : action.replace("\"", "");
        action = action.substring(action.lastIndexOf('/') + 1);
        StringBuilder r = new StringBuilder();
        JSONArray churches = data.getJSONArray("churches");

        if (action.equals("GetWebcastCount")) {
            int count = 0;
            for (int i = 0; i < churches.length(); i++) {
                if (churches.getJSONObject(i).getBoolean("webcast")) {
                    count++;
                }
            }
            r.append("<GetWebcastCountResult><Count>").append(count).append("</Count></GetWebcastCountResult>");
        } else if (action.equals("GetSermonInfo")) {
            JSONObject s = find("sermons", "sid", element(body, "SermonID"));
            r.append("<GetSermonInfoResult>");
            if (s != null) {
                JSONObject c = find("churches", "id", s.getString("source"));
                r.append("<SermonInfo").append(attr("SermonID", s.getString("sid")))
                        .append(attr("Title", s.getString("title"))).append(attr("Speaker", s.getString("speaker")))
                        .append(attr("Source", s.getString("source")))
                        .append(attr("CommentCount", String.valueOf(s.getInt("comments"))))
                        .append(attr("Picks", String.valueOf(s.getBoolean("picks"))))
                        .append(attr("EventType", s.getString("eventtype")))
                        .append(attr("BibleText", s.getString("bibletext")))
                        .append(attr("SermonDate", s.getString("date")))
                        .append(attr("ImageURL", image("album " + s.getString("sid"))))
                        .append(attr("SpeakerImageURL", image("speaker " + s.getString("speaker"))))
                        .append(attr("ChurchName", c.getString("name")))
                        .append(attr("ChurchLocation", c.getString("location")));
                if (!s.getString("subtitle").isEmpty()) {
                    r.append(attr("SubTitle", s.getString("subtitle")));
                }
                if (s.has("video")) {
                    r.append(attr("VideoFileName", s.getString("sid") + ".mp4"));
                }
                r.append("/>");
            }
            r.append("</GetSermonInfoResult>");
        } else if (action.equals("GetMapLocationsMinimal")) {
            double lat = Double.parseDouble(element(body, "Latitude"));
            double lon = Double.parseDouble(element(body, "Longitude"));
            double miles = Double.parseDouble(element(body, "Miles"));
            r.append("<GetMapLocationsMinimalResult>");
            for (int i = 0; i < churches.length(); i++) {
                JSONObject c = churches.getJSONObject(i);
                if (miles(lat, lon, Double.parseDouble(c.getString("lat")), Double.parseDouble(c.getString("long"))) <= miles) {
                    r.append(mapLocation("saMapLocationsMinimalML", new String[] {"f0", "f1", "f2", "f3", "f4", "f5", "f6",
                            "f7", "f8", "f9", "fa", "fb"}, c));
                }
            }
            r.append("</GetMapLocationsMinimalResult>");
        } else if (action.equals("SearchMapLocations")) {
            String search = element(body, "SearchString").toLowerCase(Locale.US);
            r.append("<SearchMapLocationsResult>");
            for (int i = 0; i < churches.length(); i++) {
                JSONObject c = churches.getJSONObject(i);
                String hay = (c.getString("name") + " " + c.getString("location") + " " + c.getString("zip")).toLowerCase(Locale.US);
                if (hay.contains(search)) {
                    r.append(mapLocation("saMapLocationsML", new String[] {"SourceID", "SourceGeoLat", "SourceGeoLong",
                            "SourceLocation", "SourceDesc", "Image", "State", "StateCode", "Zip", "City", "County", "Country"}, c));
                }
            }
            r.append("</SearchMapLocationsResult>");
        } else if (action.equals("LoadGallery")) {
            String category = element(body, "Category");
            JSONArray gallery = data.getJSONArray("gallery");
            r.append("<LoadGalleryResult>");
            for (int i = 0; i < gallery.length(); i++) {
                JSONObject g = gallery.getJSONObject(i);
                if (!g.getString("category").equals(category)) {
                    continue;
                }
                String d = g.getString("description");
                String photo = image("gallery " + g.getString("image")).replace("https://", "http://");
                r.append("\n  <GalleryML>")
                        .append("\n    <IsCreated>true</IsCreated><ID>").append(g.getString("id")).append("</ID>")
                        .append("<Category>").append(category).append("</Category><Volume>1</Volume>")
                        .append("<Image>").append(g.getString("image")).append(".png</Image>")
                        .append("<ImgWidth>").append(g.getString("width")).append("</ImgWidth>")
                        .append("<ImgHeight>").append(g.getString("height")).append("</ImgHeight>")
                        .append("<Seq>").append(g.getString("seq")).append("</Seq>")
                        .append("<Description>").append(text(d)).append("</Description>")
                        .append("<DescriptionTrunc>").append(text(d.length() > 15 ? d.substring(0, 15) + "..." : d)).append("</DescriptionTrunc>")
                        .append("<Enabled>true</Enabled><Source>").append(g.getString("source")).append("</Source>")
                        .append("<PageViewCount>").append(g.getString("views")).append("</PageViewCount>")
                        .append("<EmailCount>").append(g.getString("emails")).append("</EmailCount>")
                        .append("<RemovePicks>false</RemovePicks><CreateDate>").append(g.getString("created")).append("</CreateDate>")
                        .append("<PhotoURL>").append(photo).append("</PhotoURL>")
                        .append("<ThumbnailURL>").append(photo.replace(".png", "-thumb.png")).append("</ThumbnailURL>")
                        .append("\n  </GalleryML>");
            }
            r.append("</LoadGalleryResult>");
        } else {
            reply(ex, 500, "text/xml", ("<soap:Fault>unknown action " + text(action) + "</soap:Fault>").getBytes("UTF-8"));
            return;
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<soap:Body>\n<"
                + action + "Response xmlns=\"http://www.calverel.com/mobile\">" + r + "</" + action + "Response>\n"
                + "</soap:Body>\n</soap:Envelope>\n";
        reply(ex, 200, "text/xml; charset=utf-8", envelope.getBytes("UTF-8"));
    }

    /** A church as one map row: the same twelve values, in this order, under either call's attribute names. */
    private String mapLocation(String tag, String[] names, JSONObject c) throws Exception {
        String[] values = {c.getString("id"), c.getString("lat"), c.getString("long"), c.getString("location"),
                c.getString("name"), image("church " + c.getString("id")), c.getString("state"), c.getString("statecode"),
                c.getString("zip"), c.getString("city"), c.getString("county"), c.getString("country")};
        StringBuilder row = new StringBuilder("<").append(tag);
        for (int i = 0; i < names.length; i++) {
            row.append(attr(names[i], values[i]));
        }
        return row.append("/>").toString();
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // =========================================================
    //  R E P L I E S
    // =========================================================

    private void json(HttpExchange ex, Object body) throws Exception {
        if (body == null) {
            reply(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
        } else {
            reply(ex, 200, "application/json", body.toString().getBytes("UTF-8"));
        }
    }

    private void redirect(HttpExchange ex, int code, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        reply(ex, code, "text/plain", new byte[0]);
    }

    private void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip") && body.length > GZIP_MIN && type.startsWith("text/")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(zipped);
            gz.write(body);
            gz.close();
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
