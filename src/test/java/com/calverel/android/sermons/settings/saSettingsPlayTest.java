/*
 * Checks per-sermon play counts and last playback positions kept by saSettings. Both read 0 for an
 * id never touched, and three increments read back as 3. A second setLastPos replaces the first
 * rather than adding to it. The other id stays at 0 throughout, so values must be kept apart per
 * id.
 */
package com.calverel.android.sermons.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class saSettingsPlayTest {

    @Test
    public void playCountsAndLastPositions() {
        saSettings settings = new saSettings(RuntimeEnvironment.getApplication());
        assertEquals(0, settings.getPlayCount("1012151234"));
        assertEquals(0, settings.getLastPos("1012151234"));

        settings.incrementPlayCount("1012151234");
        assertEquals(1, settings.getPlayCount("1012151234"));
        settings.incrementPlayCount("1012151234");
        settings.incrementPlayCount("1012151234");
        assertEquals(3, settings.getPlayCount("1012151234"));
        assertEquals(0, settings.getPlayCount("220316987"));

        settings.setLastPos("1012151234", 90000);
        settings.setLastPos("1012151234", 120000);
        assertEquals(120000, settings.getLastPos("1012151234"));
        assertEquals(0, settings.getLastPos("220316987"));
    }
}
