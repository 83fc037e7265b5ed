/*
 * Plays a sermon through saChromecastService and checks that saChromecastActivity, bound to it,
 * shows the title and position and that its buttons drive the cast device. The service is started
 * and its thread idled first. Its binder is then registered with the shadow application, so the
 * activity's bindService reaches this service object. The fields of the CastDevice from
 * selectCastRoute are set and read directly to control and inspect the receiver's player.
 */
package com.calverel.android.sermons.service_chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calverel.android.sermons.stubserver.saStubServer;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import sa.android.R;

@RunWith(RobolectricTestRunner.class)
public class saChromecastActivityTest {

    private static String text(saChromecastActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsWhatIsCastAndDrivesTheService() throws Exception {
        saStubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        CastDevice device = saChromecastServiceTest.selectCastRoute(app);
        ServiceController<saChromecastService> controller = Robolectric.buildService(saChromecastService.class,
                new Intent().putExtra("url", saChromecastServiceTest.SERMON)).create().startCommand(0, 1);
        saChromecastService service = controller.get();
        saChromecastServiceTest.idleServiceThread();
        // Without this registration, Robolectric would not connect the activity's bindService to
        // the running service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, saChromecastService.class), service.onBind(null));

        saChromecastActivity activity = Robolectric.buildActivity(saChromecastActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The Good Shepherd", text(activity, R.id.chromecast_title));
        assertEquals("Alan Moore | Springfield, IL", text(activity, R.id.chromecast_subtitle));
        // The cast starts paused, so the button offers Play.
        assertEquals("Play", text(activity, R.id.chromecast_playpause));

        device.position = 3723000;
        // 3723000 ms is 1 h 2 min 3 s. The activity's next update within the second shows it as
        // 01:02:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:02:03", text(activity, R.id.chromecast_position));

        activity.findViewById(R.id.chromecast_playpause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.playerState);
        assertEquals("Pause", text(activity, R.id.chromecast_playpause));

        device.position = 1000000;
        activity.findViewById(R.id.chromecast_fastforward).performClick();
        // Forward and rewind each move the position by 180000 ms.
        assertEquals(1180000, device.position);
        activity.findViewById(R.id.chromecast_rewind).performClick();
        assertEquals(1000000, device.position);

        activity.findViewById(R.id.chromecast_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(device.runningApp);
        // Stop ends the cast app on the device, stops the service and closes the activity.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }
}
