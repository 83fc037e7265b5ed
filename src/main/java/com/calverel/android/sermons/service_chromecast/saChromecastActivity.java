/*
 * The cast control screen binds to saChromecastService and shows what is being cast and its
 * position. Rewind, play/pause and fast forward call the service directly. Stop and the refresh
 * request go out as REBROADCAST broadcasts. Service events arrive as CHROMECAST_EVENT broadcasts
 * carrying an int code. Position updates and the natural end come through listeners added once the
 * service connects and removed in onDestroy.
 */
package com.calverel.android.sermons.service_chromecast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calverel.android.sermons.json.saJSONSermonInfo;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.service_controls.saControlsNaturalEndListener;
import com.calverel.android.sermons.service_controls.saControlsPositionListener;

import roboguice.util.Ln;

import sa.android.R;

/**
 * The cast controls: what is cast, its position, and rewind, play/pause, fast forward and stop.
 */
public class saChromecastActivity extends Activity {

    /**
     * Action of the broadcasts this screen sends; the "rebroadcast" extra names the operation,
     * either "rebroadcast" or "shutdown".
     */
    public static final String REBROADCAST = "com.calverel.android.sermons.service_chromecast.REBROADCAST";

    /**
     * Null until the service connects and again after it disconnects; each button checks it before
     * use.
     */
    private saChromecastService service = null;
    private TextView title, subtitle, position;
    private Button playpause;

    private final saControlsPositionListener positionListener = new saControlsPositionListener() {
        public void onPositionUpdated(long pos) {
            // The position is in milliseconds; 65000 shows as "00:01:05".
            position.setText(saCommon.ms2hhmmss((int) pos));
        }
    };

    private final saControlsNaturalEndListener naturalEndListener = new saControlsNaturalEndListener() {
        public void onNaturalEnd() {
            // When playback ends on its own, the screen closes.
            finish();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((saChromecastService.LocalBinder) binder).getService();
            // The listeners go on first, then the current metadata is shown, then a rebroadcast is
            // requested.
            service.addPositionListener(positionListener);
            service.addNaturalEndListener(naturalEndListener);
            showMetadata();
            sendRebroadcast("rebroadcast");
        }

        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0 refreshes the metadata, 1 closes the screen, and 2 and 3 set the button to its
            // pause and play labels. A missing code reads as -1, and that or any other value is
            // ignored.
            int code = intent.getIntExtra("code", -1);
            Ln.d("Cast controls: event " + code);
            if (code == 0) {
                showMetadata();
            } else if (code == 1) {
                finish();
            } else if (code == 2) {
                playpause.setText(R.string.sachromecast_pause);
            } else if (code == 3) {
                playpause.setText(R.string.sachromecast_play);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chromecast);

        title = (TextView) findViewById(R.id.chromecast_title);
        subtitle = (TextView) findViewById(R.id.chromecast_subtitle);
        position = (TextView) findViewById(R.id.chromecast_position);
        playpause = (Button) findViewById(R.id.chromecast_playpause);

        findViewById(R.id.chromecast_rewind).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (service != null) service.performRewind();
            }
        });
        playpause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (service != null) service.performPlayPause();
            }
        });
        findViewById(R.id.chromecast_fastforward).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (service != null) service.performFastForward();
            }
        });
        findViewById(R.id.chromecast_stop).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stop goes out as a broadcast rather than a call on the service.
                sendRebroadcast("shutdown");
            }
        });

        // The receiver is in place before binding, so it is already listening when
        // onServiceConnected asks for a rebroadcast.
        registerReceiver(eventReceiver, new IntentFilter(saChromecastBroadcast.CHROMECAST_EVENT));
        // Flag 0 binds without creating the service, so the connection only comes up while the
        // service is running.
        bindService(new Intent(this, saChromecastService.class), connection, 0);
    }

    @Override
    protected void onDestroy() {
        // The listeners are removed before unbinding, while the service is still reachable.
        if (service != null) {
            service.removePositionListener(positionListener);
            service.removeNaturalEndListener(naturalEndListener);
        }
        unbindService(connection);
        unregisterReceiver(eventReceiver);
        super.onDestroy();
    }

    private void sendRebroadcast(String op) {
        Intent intent = new Intent(REBROADCAST);
        intent.putExtra("rebroadcast", op);
        sendBroadcast(intent);
    }

    private void showMetadata() {
        if (service == null) {
            return;
        }
        // A live webcast takes precedence; with neither a webcast nor metadata, the texts are left
        // as they were.
        if (service.isLiveWebcast()) {
            title.setText(service.getLiveWebcastTitle());
            subtitle.setText(service.getLiveWebcastSubtitle());
        } else if (service.getMetadata() != null) {
            saJSONSermonInfo info = service.getMetadata();
            title.setText(info.getTitle());
            // The subtitle reads "speaker | location".
            subtitle.setText(info.getSpeaker() + " | " + info.getSourceLocation());
        }
    }
}
