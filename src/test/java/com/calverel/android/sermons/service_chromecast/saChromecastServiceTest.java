/*
 * Runs saChromecastService against a cast route selected in MediaRouter. It checks what reaches
 * the receiver, which events are broadcast and how the service stops. setUp starts saStubServer,
 * selects the route and creates the service. Each test sends start intents through start, which
 * drains the service's worker looper and the main looper so the cast is loaded before the
 * assertions run. The CastDevice's fields expose the receiver's media, player state, position,
 * volume, session and running app. events collects the "code" extras of CHROMECAST_EVENT
 * broadcasts and then clears them.
 */
package com.calverel.android.sermons.service_chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calverel.android.sermons.service_controls.saControlsNaturalEndListener;
import com.calverel.android.sermons.stubserver.saStubServer;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sa.android.R;

@RunWith(RobolectricTestRunner.class)
public class saChromecastServiceTest {
    /**
     * This is the requested link. The service casts the file it resolves to, which is why content
     * ids are checked by their "/files/..." ending.
     */
    static final String SERMON = "https://calverel.com/media/1012151234.mp3";

    private Application app;
    private CastDevice device;
    private ServiceController<saChromecastService> controller;
    private saChromecastService service;

    /** A cast route to the virtual receiver, selected as the user would in the cast dialog. */
    static CastDevice selectCastRoute(Context app) {
        CastDevice device = new CastDevice("Living Room");
        Bundle extras = new Bundle();
        // The route's extras carry this device.
        device.putInBundle(extras);
        // The route is tagged with the cast control category built from the app's receiver id in
        // resources.
        String category = CastMediaControlIntent.categoryForCast(app.getString(R.string.sachromecast_app_id));
        MediaRouter.getInstance(app).selectRoute(new MediaRouter.RouteInfo("Living Room", category, extras));
        return device;
    }

    @Before
    public void setUp() throws Exception {
        saStubServer.start();
        app = RuntimeEnvironment.getApplication();
        device = selectCastRoute(app);
        controller = Robolectric.buildService(saChromecastService.class).create();
        service = controller.get();
    }

    /** Playback starts on the service's own thread; the cast callbacks then come on the main one. */
    static void idleServiceThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only the live thread named ServiceStartArguments, where the start work runs, is
            // idled; other loopers are left alone.
            if (looper.getThread().getName().equals("ServiceStartArguments") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        idleServiceThread();
    }

    private List<Integer> events() {
        List<Integer> codes = new ArrayList<Integer>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (saChromecastBroadcast.CHROMECAST_EVENT.equals(i.getAction())) {
                // -1 marks an event broadcast without a code.
                codes.add(i.getIntExtra("code", -1));
            }
        }
        // Clearing the broadcasts makes each call return only the events since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return codes;
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void castsTheSermonPaused() {
        start(new Intent().putExtra("url", SERMON).putExtra("sid", "1012151234"));

        assertTrue(device.media.getContentId().endsWith("/files/1012151234.mp3"));
        assertEquals("audio/mp3", device.media.getContentType());
        assertEquals("The Good Shepherd", device.media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Alan Moore | Springfield, IL", device.media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.playerState);
        // getRawUrl keeps the link as requested, unlike the content id on the device.
        assertEquals(SERMON, service.getRawUrl());
        assertEquals("1012151234", service.getSID());
        assertTrue(service.isAudio());
        // A start broadcasts codes 0 and then 2.
        assertEquals("[0, 2]", events().toString());

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.string_ServiceStarted);
        // The expanded view is inflated to read what the notification shows. The notification is
        // posted under the id R.string.string_ServiceStarted.
        View shown = n.bigContentView.apply(app, null);
        assertEquals("Casting", text(shown, R.id.player_title_notification));
        assertEquals("The Good Shepherd", text(shown, R.id.player_subtitle_notification));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.player_buttons_notification).getVisibility());
    }

    @Test
    public void controls() {
        start(new Intent().putExtra("url", SERMON));
        // Discards the start's events, so the next check sees only those from play and pause.
        events();

        service.performPlayPause();
        assertTrue(service.isPlaying());
        service.performPlayPause();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.playerState);
        assertEquals("[2, 3]", events().toString());

        // Steps of 5% of the hour: 180000 ms, not taken past either end.
        device.position = 1000000;
        service.performFastForward();
        assertEquals(1180000, service.getCurrentPosition());
        service.performRewind();
        service.performRewind();
        // Two rewinds from 1180000: 1180000 − 2 × 180000 = 820000.
        assertEquals(820000, device.position);
        device.position = 100000;
        service.performRewind();
        // From 100000 a rewind step would go below zero, so the position stays put instead of
        // clamping to 0.
        assertEquals(100000, device.position);
        device.position = 3500000;
        service.performFastForward();
        // 3500000 + 180000 would pass the 3600000 duration, so again the position does not move.
        assertEquals(3500000, device.position);
        service.performSeek(5000);
        assertEquals(5000, device.position);
        assertEquals(3600000, service.getDuration());

        service.volumeUp();
        // Volume moves in steps of 0.01 from 0.5. At 1.0 a step up leaves it unchanged.
        assertEquals(0.51, device.volume, 1e-9);
        service.volumeDown();
        service.volumeDown();
        assertEquals(0.49, device.volume, 1e-9);
        device.volume = 1.0;
        service.volumeUp();
        assertEquals(1.0, device.volume, 1e-9);
    }

    @Test
    public void mediaButtonsAndNotificationButtons() {
        start(new Intent().putExtra("url", SERMON));

        // The system's media button reaches the manifest's receiver, which passes it on to the service.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The key-down event leaves the player paused. Play/pause toggles on key up.
        app.sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.playerState);
        app.sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.playerState);
        device.position = 1000000;
        // The next-track key fast-forwards by one step.
        app.sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1180000, device.position);

        // The notification's buttons arrive as start intents with these actions. They rewind,
        // fast-forward and toggle just as the direct controls do.
        start(new Intent(app.getString(R.string.action_chromecast_rewind)));
        assertEquals(1000000, device.position);
        start(new Intent(app.getString(R.string.action_chromecast_fastforward)));
        assertEquals(1180000, device.position);
        start(new Intent(app.getString(R.string.action_chromecast_playpause)));
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.playerState);
    }

    @Test
    public void rebroadcastAndShutdown() {
        start(new Intent().putExtra("url", SERMON));
        events();
        // "rebroadcast" is answered with codes 0 and 3. "shutdown" sends code 1, ends the cast app
        // and stops the service.
        app.sendBroadcast(new Intent("com.calverel.android.sermons.service_chromecast.REBROADCAST").putExtra("rebroadcast", "rebroadcast"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0, 3]", events().toString());

        app.sendBroadcast(new Intent("com.calverel.android.sermons.service_chromecast.REBROADCAST").putExtra("rebroadcast", "shutdown"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1]", events().toString());
        assertNull(device.runningApp);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void naturalEndFiresListenersAndShutsDown() {
        start(new Intent().putExtra("url", SERMON));
        final List<String> ended = new ArrayList<String>();
        service.addNaturalEndListener(new saControlsNaturalEndListener() {
            public void onNaturalEnd() {
                ended.add("ended");
            }
        });
        // A second of playback without the stream ending fires no listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ended.isEmpty());
        // Once the receiver reports the end, the listener runs exactly once within the next second
        // and the service stops itself.
        device.finishStream();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ended.size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void newUrlRecyclesTheSession() {
        start(new Intent().putExtra("url", SERMON));
        // Starting again with the same URL keeps the same session.
        String session = device.sessionId;
        start(new Intent().putExtra("url", SERMON));
        assertEquals(session, device.sessionId);

        events();
        // A different URL starts a new session. Its first broadcast is code 4, and the media type
        // follows the .mp4 ending.
        start(new Intent().putExtra("url", "https://calverel.com/media/51417555.mp4"));
        assertNotEquals(session, device.sessionId);
        assertTrue(device.media.getContentId().endsWith("/files/51417555.mp4"));
        assertEquals("video/mp4", device.media.getContentType());
        assertEquals("The Sower", device.media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(4, (int) events().get(0));

        // A link that redirects only once is cast at its target.
        start(new Intent().putExtra("url", "https://calverel.com/cdn/220316987.mp3"));
        assertTrue(device.media.getContentId().endsWith("/files/220316987.mp3"));
    }

    @Test
    public void liveWebcastTakesItsTitlesFromTheSource() {
        // With "livewebcast", titles come from that source's info rather than the sermon lookup.
        // isLiveWebcast stays true until a start without the extra.
        start(new Intent().putExtra("url", "https://calverel.com/media/51417555.mp4").putExtra("livewebcast", "gracechapel"));
        assertTrue(service.isLiveWebcast());
        assertEquals("Grace Chapel", device.media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Rev. Alan Moore | Springfield, IL", device.media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));

        start(new Intent().putExtra("url", SERMON));
        assertFalse(service.isLiveWebcast());
        assertEquals("The Good Shepherd", device.media.getMetadata().getString(MediaMetadata.KEY_TITLE));
    }

    @Test
    public void stoppedByTheSystemReleasesTheSession() {
        start(new Intent().putExtra("url", SERMON));
        // When the system destroys the service, the cast app ends and the main looper is left with
        // no scheduled task time, so position updates have stopped.
        controller.destroy();
        assertNull(device.runningApp);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void emptyUrlStops() {
        // An empty link shows a toast, loads nothing on the device and stops the service.
        start(new Intent().putExtra("url", ""));
        assertEquals("Nothing to cast: empty link", ShadowToast.getTextOfLatestToast());
        assertNull(device.media);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusedAudioFocusStops() {
        // The next audio focus request fails, so the start gives up with a toast and stops the
        // service.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        start(new Intent().putExtra("url", SERMON));
        assertEquals("Could not get audio focus", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void losingTheRouteShutsDown() {
        start(new Intent().putExtra("url", SERMON));
        MediaRouter router = MediaRouter.getInstance(app);
        // Selecting the default route deselects the cast route. The service then ends the cast
        // app, stops itself and reports that it is not playing.
        router.selectRoute(router.getDefaultRoute());
        assertNull(device.runningApp);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.serviceIsPlaying());
    }
}
