/*
 * Drives saLoader's raw network calls against the local stub server: SOAP posts to saSOAP.URL,
 * binary downloads and redirect resolution. Known actions are expected to give the reply text. An
 * unknown action or a wrong address gives null, and each resolveUrl call is expected to follow
 * just one hop.
 */
package com.calverel.android.sermons.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calverel.android.sermons.stubserver.saStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class saLoaderTest {
    private String base;

    @Before
    public void setUp() throws Exception {
        base = saStubServer.start();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    @Test
    public void loadSoapPlainAndGzipReplies() {
        String plain = saLoader.loadSOAP(saSOAP.URL, "http://www.calverel.com/mobile/GetWebcastCount", envelope("<GetWebcastCount/>"));
        assertTrue(plain.contains("<Count>2</Count>"));
        // The stub ends its envelope lines with a bare \n, so a \r\n here means the loader itself
        // rewrites line ends.
        assertTrue(plain.contains("\r\n"));

        // A long reply comes gzipped.
        String zipped = saLoader.loadSOAP(saSOAP.URL, "http://www.calverel.com/mobile/GetMapLocationsMinimal",
                envelope("<Latitude>0</Latitude><Longitude>0</Longitude><Miles>20000</Miles>"));
        // Splitting on the row tag gives one piece more than there are rows, hence the - 1. A
        // 20000-mile radius exceeds any distance on Earth, so every church in the stub data
        // qualifies.
        assertEquals(3, zipped.split("<saMapLocationsMinimalML").length - 1);

        assertNull(saLoader.loadSOAP(saSOAP.URL, "http://www.calverel.com/mobile/NoSuchAction", envelope("")));
        // A plain http address is not routed to the stub, whose stream handler takes only https.
        // The stub would accept the bare action name, so null here comes from the address alone.
        assertNull(saLoader.loadSOAP("http://calverel.com/SAMobile/mobile.asmx", "GetWebcastCount", envelope("")));
    }

    @Test
    public void loadContent() {
        byte[] png = saLoader.loadContent(base + "/images/album-1012151234.png");
        // 0x89 followed by 'P' opens the PNG signature, showing the image bytes arrive unaltered.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        assertEquals(40000, saLoader.loadContent(base + "/files/1012151234.mp3", true).length);
        assertNull(saLoader.loadContent(base + "/files/nosuchsermon.mp3"));
    }

    @Test
    public void resolveUrlReadsOneRedirect() {
        // Each call reads one Location header only. /mp3 leads to /media (301), and /media leads
        // to /cdn (302). A /files URL, which the stub serves directly, resolves to itself.
        assertEquals(base + "/media/1012151234.mp3", saLoader.resolveUrl(base + "/mp3/1012151234"));
        assertEquals(base + "/cdn/1012151234.mp3", saLoader.resolveUrl(base + "/media/1012151234.mp3"));
        assertEquals(base + "/files/1012151234.mp3", saLoader.resolveUrl(base + "/files/1012151234.mp3"));
    }
}
