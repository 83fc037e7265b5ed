/*
 * Tests the fling code. saFlingDiscoverService keeps the players that DiscoveryController reports,
 * saFlingUtil says whether that service is running, and saFlingAsyncTask sends sermons and
 * webcasts to a RemoteMediaPlayer. The fling helper builds the request table the task reads, runs
 * the task's work inline and drains the main looper. Each call therefore returns a player whose
 * media source and metadata are already set. Sermon titles and poster links come from the replies
 * of saStubServer, which fling starts.
 */
package com.calverel.android.sermons.fling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.calverel.android.sermons.stubserver.saStubServer;

import java.util.Collections;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class saFlingTest {

    @Test
    public void discoveryListsPlayersByName() {
        RemoteMediaPlayer den = new RemoteMediaPlayer("Den TV");
        RemoteMediaPlayer hall = new RemoteMediaPlayer("Hall TV");
        DiscoveryController.playerAppears(den);
        // No start flags and start id 1. The service is destroyed in finally, and both players are
        // removed there, so later tests do not see them.
        ServiceController<saFlingDiscoverService> controller = Robolectric.buildService(saFlingDiscoverService.class).create().startCommand(0, 1);
        saFlingDiscoverService service = controller.get();
        try {
            DiscoveryController.playerAppears(hall);
            DiscoveryController.playerAppears(den);   // rediscovered: listed once, now last
            assertEquals("[Hall TV, Den TV]", service.getFlingNames().toString());
            assertSame(den, service.getRemoteMediaPlayerByName("Den TV"));
            // An unknown name gives null rather than throwing.
            assertNull(service.getRemoteMediaPlayerByName("Attic TV"));

            // A departure removes only that player's name.
            DiscoveryController.playerLeaves(hall);
            assertEquals("[Den TV]", service.getFlingNames().toString());
        } finally {
            DiscoveryController.playerLeaves(den);
            controller.destroy();
        }
    }

    @Test
    public void runningCheck() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Robolectric reports no running services until the shadow ActivityManager is given a
        // list. The check then matches on the component of saFlingDiscoverService.
        assertFalse(saFlingUtil.isFlingDiscoverServiceRunning(app));
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, saFlingDiscoverService.class);
        shadowOf(am).setServices(Collections.singletonList(info));
        assertTrue(saFlingUtil.isFlingDiscoverServiceRunning(app));
    }

    private static RemoteMediaPlayer fling(String mediatype, String sid, String source) throws Exception {
        saStubServer.start();
        // AsyncTask work runs on the calling thread. After the main looper is idled, the task's
        // result handling, including the toast, has also run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RemoteMediaPlayer player = new RemoteMediaPlayer("Den TV");
        Hashtable<String, Object> request = new Hashtable<String, Object>();
        request.put("Context", activity);
        request.put("sid", sid);
        request.put("firetv", "Den TV");
        request.put("mediatype", mediatype);
        request.put("remotemediaplayer", player);
        // For webcasts this link is sent as given (see the webcast test). For sermons the media
        // source comes from the sermon lookup instead.
        request.put("webcast_link", "https://live.preaching.example/" + source + ".m3u8");
        request.put("source", source);
        new saFlingAsyncTask().execute(request);
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void sermonAudioAndVideo() throws Exception {
        // A sermon uses an empty source. Media type audio picks the .mp3 file link, and video
        // picks the .m3u8 one.
        RemoteMediaPlayer player = fling("audio", "1012151234", "");
        assertTrue(player.getMediaSource().endsWith("/files/1012151234.mp3"));
        assertTrue(player.getMetadata().startsWith("{\"type\" : \"audio\",\"title\" : \"The Good Shepherd\",\"poster\" : \"https://localhost"));
        assertEquals("Sent to Fire TV", ShadowToast.getTextOfLatestToast());

        assertTrue(fling("video", "1012151234", "").getMediaSource().endsWith("/files/1012151234.m3u8"));
        // An unknown sermon id leaves the player's media source unset.
        assertNull(fling("audio", "nosuchsermon", "").getMediaSource());
        // A title with quotes in it stays one JSON string.
        assertEquals("\"Be Still\" and Know", new JSONObject(fling("audio", "330418001", "").getMetadata()).getString("title"));
    }

    @Test
    public void webcast() throws Exception {
        // Media type webcast sends the webcast link itself, typed as video, with the title taken
        // from the source's info. An unknown source is still flung, with the title "Live webcast"
        // and no poster.
        RemoteMediaPlayer player = fling("webcast", "", "gracechapel");
        assertEquals("https://live.preaching.example/gracechapel.m3u8", player.getMediaSource());
        assertTrue(player.getMetadata().startsWith("{\"type\" : \"video\",\"title\" : \"Grace Chapel\",\"poster\" : \"https://localhost"));
        assertEquals("{\"type\" : \"video\",\"title\" : \"Live webcast\"}", fling("webcast", "", "nosuchchurch").getMetadata());
    }
}
