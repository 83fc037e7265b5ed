/*
 * Checks that saSOAP turns the stub server's SOAP replies into typed results: a webcast count, a
 * SermonInfoResponse, and lists of saMapLocation and GalleryItem. It also checks the XMLIze
 * escaper. Each test starts the stub first, and the expected values come from the stub's data
 * file.
 */
package com.calverel.android.sermons.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calverel.android.sermons.stubserver.saStubServer;
import com.calverel.android.sermons.utils.GalleryItem;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class saSOAPTest {

    @Before
    public void setUp() throws Exception {
        saStubServer.start();
    }

    @Test
    public void liveWebcastCount() {
        // The stub counts the churches whose webcast flag is set.
        assertEquals(2, saSOAP.GetLiveWebcastCount());
    }

    @Test
    public void sermonInfo() {
        SermonInfoResponse r = saSOAP.GetSermonInfo("1012151234");
        assertEquals("The Good Shepherd", r.Title);
        assertEquals("Grace Chapel of Springfield", r.ChurchName);
        assertEquals(3, r.CommentCount);
        assertTrue(r.Picks);
        assertEquals("1012151234.mp4", r.VideoFileName);

        // No subtitle: the fill-in. No video: VideoFileName has none and stays "".
        r = saSOAP.GetSermonInfo("51417555");
        assertFalse(r.Picks);
        assertEquals("Unknown", r.SubTitle);
        assertEquals("", saSOAP.GetSermonInfo("220316987").VideoFileName);

        // For an unknown id the stub sends an empty GetSermonInfoResult with no SermonInfo row.
        // saSOAP is expected to turn that into null.
        assertNull(saSOAP.GetSermonInfo("nosuchsermon"));
    }

    @Test
    public void mapLocationsWithinMiles() {
        ArrayList<saMapLocation> near = saSOAP.GetAllMapLocations("39.78", "-89.65", "100");
        assertEquals(2, near.size());
        assertEquals("gracechapel", near.get(0).SourceID);
        assertEquals("Peoria", near.get(1).City);
        // The stub filters churches by great-circle distance, so a 10-mile radius keeps only one
        // of the two churches found within 100 miles.
        assertEquals(1, saSOAP.GetAllMapLocations("39.78", "-89.65", "10").size());

        ArrayList<saMapLocation> one = saSOAP.GetAllMapLocationsSource("39.78", "-89.65", "100", "hopebible");
        assertEquals(1, one.size());
        assertEquals("Hope Bible Church", one.get(0).SourceDesc);
    }

    @Test
    public void searchMapLocations() {
        ArrayList<saMapLocation> found = saSOAP.SearchMapLocations("edinburgh", "10");
        assertEquals(1, found.size());
        assertEquals("firstreformed", found.get(0).SourceID);
        assertEquals("Scotland", found.get(0).State);
        // The stub matches the lowercased search text against each church's name, location and
        // zip. No match gives an empty list, not null.
        assertEquals(0, saSOAP.SearchMapLocations("atlantis", "10").size());
    }

    @Test
    public void gallery() {
        ArrayList<GalleryItem> items = saSOAP.GetGallery("churches");
        assertEquals(2, items.size());
        assertEquals("Grace Chapel at Easter", items.get(0).Description);
        assertTrue(items.get(0).PhotoURL.startsWith("https://"));
        assertTrue(items.get(1).ThumbnailURL.startsWith("https://"));
    }

    @Test
    public void xmlize() {
        // Only <, > and & are escaped, and an existing entity is escaped again, so &amp; becomes
        // &amp;amp;.
        assertEquals("a &lt;b&gt; &amp;amp;", saSOAP.XMLIze("a <b> &amp;"));
        assertNull(saSOAP.XMLIze(null));
    }
}
