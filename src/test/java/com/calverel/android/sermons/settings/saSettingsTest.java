/*
 * Exercises the map-location cache in saSettings with the stub server running. The cache is
 * expected to start not ready, to be filled by mapcachePopulate, to gain a row for each new
 * SourceID from mapcacheAddItem, and to be emptied and marked not ready again by mapcacheClear.
 */
package com.calverel.android.sermons.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.calverel.android.sermons.soap.saMapLocation;
import com.calverel.android.sermons.stubserver.saStubServer;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class saSettingsTest {
    private saSettings settings;

    @Before
    public void setUp() throws Exception {
        // Started before saSettings is built. start() returns the recorded address at once when
        // the server is already up, so calling it in every setUp is harmless.
        saStubServer.start();
        settings = new saSettings(RuntimeEnvironment.getApplication());
    }

    @Test
    public void mapCache() {
        assertFalse(settings.mapcacheIsReady());
        settings.mapcachePopulate();
        assertTrue(settings.mapcacheIsReady());
        ArrayList<saMapLocation> entries = settings.mapcacheGetEntries();
        assertEquals(3, entries.size());
        // Index 1 ties the test to the order the entries come back in, not just to which entries
        // are present.
        assertEquals("Hope Bible Church", entries.get(1).SourceDesc);

        saMapLocation extra = new saMapLocation();
        extra.SourceID = "newchurch";
        extra.SourceDesc = "New Church";
        settings.mapcacheAddItem(extra);
        // A replacing insert: the same id again keeps one row.
        settings.mapcacheAddItem(extra);
        assertEquals(4, settings.mapcacheGetEntries().size());

        settings.mapcacheClear();
        assertFalse(settings.mapcacheIsReady());
        assertEquals(0, settings.mapcacheGetEntries().size());
    }
}
