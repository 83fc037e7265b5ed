package com.calverel.android.sermons.service_chromecast;

import android.content.Context;
import android.content.Intent;

public class saChromecastBroadcast {

    public static final String CHROMECAST_EVENT = "com.calverel.android.sermons.service_chromecast.CHROMECAST_EVENT";

    /**
     * Codes: 0 media loaded (a play state follows), 1 shut down, 2 playing, 3 paused, 4 switching
     * media.
     */
    public static void broadcast(int code, Context c) {
        Intent bcastIntent = new Intent(CHROMECAST_EVENT);
        bcastIntent.putExtra("code", code);
        c.sendBroadcast(bcastIntent);
    }
}
