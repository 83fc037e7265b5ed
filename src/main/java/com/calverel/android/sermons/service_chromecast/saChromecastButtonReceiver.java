package com.calverel.android.sermons.service_chromecast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import roboguice.util.Ln;

/**
 * Takes the system's media button and passes its key event on under the service's own action.
 * That action reaches this receiver too, and is ignored here so that it is not sent again.
 */
public class saChromecastButtonReceiver extends BroadcastReceiver {

    public static final String ACTION_MEDIA_BUTTON = "com.calverel.android.sermons.service_chromecast.saChromecastButtonReceiver.ACTION_MEDIA_BUTTON";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Ln.d("Media button " + event);
            Intent forward = new Intent(ACTION_MEDIA_BUTTON);
            forward.putExtra(Intent.EXTRA_KEY_EVENT, event);
            context.sendBroadcast(forward);
        }
    }
}
