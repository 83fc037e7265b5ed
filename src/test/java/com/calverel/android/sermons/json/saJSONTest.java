/*
 * Checks saJSON's lookups against saStubServer's replies: sermon info by id, source info by church
 * id, and map locations for every source or for one. setUp starts the server and takes the
 * Robolectric application as the Context each call needs. Unknown ids give null. Sermon info is
 * cached, so a repeat lookup returns the same object.
 */
package com.calverel.android.sermons.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.calverel.android.sermons.soap.saMapLocation;
import com.calverel.android.sermons.stubserver.saStubServer;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class saJSONTest {
    private Context c;

    @Before
    public void setUp() throws Exception {
        saStubServer.start();
        c = RuntimeEnvironment.getApplication();
    }

    @Test
    public void sermonInfoIsFetchedThenCached() {
        saJSONSermonInfo info = saJSON.getSermonInfo(c, "1012151234");
        assertEquals("The Good Shepherd", info.getTitle());
        assertEquals("Alan Moore", info.getSpeaker());
        assertEquals("Springfield, IL", info.getSourceLocation());
        // assertSame, not assertEquals: the second call must return the cached instance, not a
        // fresh parse of the same reply.
        assertSame(info, saJSON.getSermonInfo(c, "1012151234"));
    }

    @Test
    public void unknownIdsGiveNull() {
        assertNull(saJSON.getSermonInfo(c, "nosuchsermon"));
        assertNull(saJSON.getSourceInfo(c, "nosuchchurch"));
        assertNull(saJSON.getLocationforSource(c, "nosuchchurch"));
    }

    @Test
    public void sourceInfoGivesWebcastTitles() {
        saJSONSourceInfo info = saJSON.getSourceInfo(c, "hopebible");
        assertEquals("Hope Bible", info.getLiveWebcastTitle());
        assertEquals("Pastor Ruth Ellis | Peoria, IL", info.getLiveWebcastSubtitle());
    }

    @Test
    public void locations() {
        // Three locations, in the reply's order. Latitude is a double, so it is compared within
        // 1e-9.
        ArrayList<saMapLocation> all = saJSON.getAllMapLocations(c);
        assertEquals(3, all.size());
        assertEquals("gracechapel", all.get(0).SourceID);
        assertEquals("Illinois", all.get(0).State);
        assertEquals(39.7817, all.get(0).GetLatitude(), 1e-9);

        ArrayList<saMapLocation> one = saJSON.getLocationforSource(c, "firstreformed");
        assertEquals(1, one.size());
        // SourceLocation holds the place and the pastor joined by "|". The lookup does not split
        // them.
        assertEquals("Edinburgh, Scotland|Rev. Daniel Kerr", one.get(0).SourceLocation);
        assertEquals("First Reformed Church", one.get(0).SourceDesc);
    }
}
