/*
 * Casts a sermon file or a live webcast to a selected cast device from a background service, and
 * mirrors its state in an ongoing notification, the lock screen and local broadcasts. A start
 * request carries url, sid and livewebcast extras; startPlayback then runs on a private handler
 * thread, resolves the URL's redirects, derives the sermon id and metadata, and calls
 * launchReceiver. The Google API client connects asynchronously; onConnected launches the receiver
 * app, and the chain useMediaChannel, createMediaChannel, requestStatus and loadMedia ends with
 * the media loaded paused, polling started and notification buttons shown. Notification buttons
 * and media keys come back through onStartCommand actions or receivers into the same control
 * methods. teardown undoes the session, focus, receivers and polling, either fully
 * (shutdownNormally, onDestroy) or keeping the device for a new URL.
 */
package com.calverel.android.sermons.service_chromecast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.calverel.android.sermons.json.saJSON;
import com.calverel.android.sermons.json.saJSONSermonInfo;
import com.calverel.android.sermons.json.saJSONSourceInfo;
import com.calverel.android.sermons.saCommon;
import com.calverel.android.sermons.saWebViewActivity;
import com.calverel.android.sermons.service_controls.saControlsNaturalEndListener;
import com.calverel.android.sermons.service_controls.saControlsPositionListener;
import com.calverel.android.sermons.service_controls.saIServiceControls;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import roboguice.util.Ln;
import sa.android.R;

public class saChromecastService extends Service implements saIServiceControls {

    /**
     * handleMessage switches on these what codes. The message onStartCommand sends comes from
     * obtainMessage with what left at 0, so it lands in the MSG_PLAY case, which only logs.
     */
    private final int MSG_PLAY=0, MSG_STOP=1, MSG_PAUSE=2, MSG_RESUME=3;
    /**
     * Filled from string resources in onCreate before showNotification builds its PendingIntents
     * from them, and compared against incoming actions in onStartCommand.
     */
    private String ACTION_PLAYPAUSE=null, ACTION_FASTFORWARD=null, ACTION_REWIND=null;

    // actual player
    private RemoteMediaPlayer mRemoteMediaPlayer;

    // Chromecast
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    private CastDevice mSelectedDevice;
    private GoogleApiClient mApiClient;
    private Cast.Listener mCastListener;
    private ConnectionCallbacks mConnectionCallbacks;
    private ConnectionFailedListener mConnectionFailedListener;
    /**
     * Set when the connection is suspended and cleared on the next onConnected or in teardown; it
     * makes onConnected re-register the custom channel instead of launching the receiver app
     * again.
     */
    private boolean mWaitingForReconnect;
    /**
     * Session id from a successful launch result; teardown passes it to stopApplication and then
     * clears it.
     */
    private String mSessionId;
    /**
     * True only between a successful launch result and teardown; it gates stopApplication so a
     * session that never launched is not stopped.
     */
    private boolean mApplicationStarted;
    private SAChannel mSAChannel;

    // player operation variables
    private double volume_increment = 0.01;
    private final static int REQUEST_CODE = 1;

    // notification manager
    private NotificationManager mNM;

    // activity metadata and data
    private String url=null;
    private String rawurl=null;
    /**
     * Only overwritten when a start request carries a sid extra, so an earlier value survives
     * requests without one.
     */
    private String sid=null;
    /**
     * Set from the file name in startPlayback: a name ending in .mp3 gives true, .mp4 or any other
     * name gives false; it picks the cast metadata type, content type and artwork.
     */
    private boolean isaudio=false;
    private saJSONSermonInfo sermoninfo=null;
    /**
     * Filled from the device chosen in onRouteSelected and cleared when the route is unselected.
     */
    private String friendlyName=null;
    /**
     * Created once by showNotification; the toggle and update methods change these views and
     * rebuild from mBuilder so the posted notification shows the change.
     */
    private RemoteViews mRemoteViews;
    private Notification.Builder mBuilder;

    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    /**
     * Reset on every start request from the livewebcast extra; when true, titles come from the
     * source info rather than sermon info.
     */
    private boolean livewebcast=false;
    private String livewebcast_title="", livewebcast_subtitle="", livewebcast_source="";
    private Notification notification=null;

    // listen for rebroadcast and shutdown requests
    private final BroadcastReceiver rebroadcast_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the values rebroadcast and shutdown are acted on; any other value just logs.
            String whatop=intent.getStringExtra("rebroadcast");
            Ln.d("rebroadcast_receiver: Called!");
            if(whatop.equals("rebroadcast")) {
                Ln.d("rebroadcast_receiver: Rebroadcast metadata!");
                rebroadcast();
            }
            if(whatop.equals("shutdown")) {
                Ln.d("rebroadcast_receiver: Shutdown of the Chromecast service");
                // shutdownNormally tears down the cast session and stops the service, which leads
                // to onDestroy unregistering this receiver.
                shutdownNormally();
            }
            Ln.d("rebroadcast_receiver: ...done");
        }
    };

    // timer for polling and updating the position
    final int poll_interval=500;
    /**
     * Position and natural-end listeners are kept in plain lists and iterated by the runnables on
     * the handlers' thread; add and remove change them directly.
     */
    ArrayList<saControlsPositionListener> positionListeners=new ArrayList<saControlsPositionListener>();
    ArrayList<saControlsNaturalEndListener> naturalEndListeners=new ArrayList<saControlsNaturalEndListener>();

    // service interfaces and objects
    private final IBinder mBinder = new LocalBinder();
    /**
     * Created by getAudioFocus and handed back to abandonAudioFocus; before the first load it is
     * null.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener=null;
    /**
     * Both receivers are created by registerRemoteControlClient and unregistered in
     * stopRemoteControl, which teardown calls.
     */
    private BroadcastReceiver activityMediaControlReceiver=null, internalMediaControlReceiver=null;
    public RemoteControlClient myRemoteControlClient=null;


    public saChromecastService() {
    }

    /**
     * Shows the play icon on the notification button, which performPlayPause does after pausing.
     * The notification is rebuilt from mBuilder, using getNotification below JELLY_BEAN where
     * build is not available, and on LOLLIPOP and later the same views are also set as the
     * expanded layout. It returns early when showNotification has not created the views yet.
     */
    private void toggleNotificationPlay() {
        Ln.d("toggleNotificationPlay called");
        if (mRemoteViews == null) {
            Ln.d("mRemoteViews is null, ignoring");
            return;
        }
        mRemoteViews.setImageViewResource(R.id.player_playpause_notification, R.drawable.sa2014_player_notif_play);
        Notification notification = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = mBuilder.build();
        } else {
            notification = mBuilder.getNotification();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notification.bigContentView = mRemoteViews;
        }

        // Posting under the id used by showNotification replaces the existing notification instead
        // of adding a second one.
        mNM.notify(R.string.string_ServiceStarted, notification);

    }
    /**
     * Counterpart of toggleNotificationPlay: performPlayPause calls it after starting playback, so
     * the button then offers pause.
     */
    private void toggleNotificationPause() {
        Ln.d("toggleNotificationPause called");
        if(mRemoteViews==null) {
            Ln.d("mRemoteViews is null, ignoring");
            return;
        }
        mRemoteViews.setImageViewResource(R.id.player_playpause_notification,R.drawable.sa2014_player_notif_pause);
        Notification notification=null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = mBuilder.build();
        } else {
            notification = mBuilder.getNotification();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notification.bigContentView = mRemoteViews;
        }

        mNM.notify(R.string.string_ServiceStarted, notification);
    }
    /**
     * Both strings go through saCommon.shortenLongText with the same two limits before being set;
     * the rebuilt notification replaces the one under the shared id.
     */
    private void updateNotificationMetadata(String title, String subtitle) {
        Ln.d("updateNotificationMetadata called");
        if(mRemoteViews==null) {
            Ln.d("mRemoteViews is null, ignoring");
            return;
        }
        mRemoteViews.setTextViewText(R.id.player_title_notification, saCommon.shortenLongText(title,25,20));
        mRemoteViews.setTextViewText(R.id.player_subtitle_notification, saCommon.shortenLongText(subtitle,25,20));
        Notification notification=null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = mBuilder.build();
        } else {
            notification = mBuilder.getNotification();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notification.bigContentView = mRemoteViews;
        }

        mNM.notify(R.string.string_ServiceStarted, notification);
    }
    /**
     * Reveals the button row that showNotification hid; loadMedia calls it only after the receiver
     * reports a successful load, so the buttons never act on a player without media.
     */
    private void enableNotificationControls() {
        Ln.d("enableNotificationControls called");
        if(mRemoteViews==null) {
            Ln.d("mRemoteViews is null, ignoring");
            return;
        }
        mRemoteViews.setViewVisibility(R.id.player_buttons_notification, View.VISIBLE);
        Notification notification=null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = mBuilder.build();
        } else {
            notification = mBuilder.getNotification();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notification.bigContentView = mRemoteViews;
        }

        mNM.notify(R.string.string_ServiceStarted, notification);
    }
    /**
     * Called once from onCreate: creates the custom views with a loading title, hides the buttons,
     * wires them to service actions, and posts an ongoing notification that cannot be swiped away
     * and opens saChromecastActivity when tapped.
     */
    private void showNotification() {
        Intent myIntent=new Intent(this,saChromecastActivity.class);
        String channel_id="com_calverel_channel_chromecast";

        if(mRemoteViews==null) {
            mRemoteViews = new RemoteViews(
                    getPackageName(),
                    R.layout.player_notification_controls
            );
        }

        // set text colors by platform version
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) {
            // LOLLIPOP and later get the material primary text colour resource; earlier versions
            // get opaque white text.
            mRemoteViews.setTextColor(R.id.player_title_notification,getResources().getColor(R.color.primary_text_default_material_light));
            mRemoteViews.setTextColor(R.id.player_subtitle_notification,getResources().getColor(R.color.primary_text_default_material_light));
        } else {
            mRemoteViews.setTextColor(R.id.player_title_notification, 0xFFFFFFFF);
            mRemoteViews.setTextColor(R.id.player_subtitle_notification,0xFFFFFFFF);
        }

        mRemoteViews.setTextViewText(R.id.player_title_notification, getText(R.string.sachromecast_notification_loading));
        mRemoteViews.setTextViewText(R.id.player_subtitle_notification, "");

        Bitmap chromecast_artwork = BitmapFactory.decodeResource(getResources(), R.drawable.chromecast_notification);
        mRemoteViews.setImageViewBitmap(R.id.player_notification_picture, chromecast_artwork);

        // Hide buttons until the content state is known
        mRemoteViews.setViewVisibility(R.id.player_buttons_notification, View.GONE);

        // Hook up buttons to the service
        Intent rewindIntent = new Intent(ACTION_REWIND);
        // The three PendingIntents share request code 0 but carry different actions, so each stays
        // a separate PendingIntent; taps reach onStartCommand with the matching action.
        PendingIntent pendingRewindIntent = PendingIntent.getService(getApplicationContext(), 0, rewindIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.player_back_notification, pendingRewindIntent);

        Intent ffIntent = new Intent(ACTION_FASTFORWARD);
        PendingIntent pendingFastForwardIntent = PendingIntent.getService(getApplicationContext(), 0, ffIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.player_next_notification, pendingFastForwardIntent);

        Intent playPauseIntent = new Intent(ACTION_PLAYPAUSE);
        PendingIntent pendingPlayPauseIntent = PendingIntent.getService(getApplicationContext(), 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.player_playpause_notification, pendingPlayPauseIntent);

        // SINGLE_TOP reuses the activity when it is already at the top, and NEW_TASK lets the
        // intent start from a non-activity context.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent=PendingIntent.getActivity(this,0,myIntent,0);

        // On O and later a notification must name a channel; creating it again with the same id on
        // a later onCreate does not make a duplicate. IMPORTANCE_LOW posts it without sound.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {

            // Create the NotificationChannel.
            String name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channel_id, name, importance);
            mChannel.setDescription(description);
            mNM.createNotificationChannel(mChannel);

        }

        mBuilder = new Notification.Builder(this)
                .setContentTitle(getText(R.string.string_ServiceLabel))
                .setContentText(getText(R.string.string_ServiceStarted))
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            mBuilder
                    .setSmallIcon(R.drawable.sa2014notification_material)
                    .setColor(getResources().getColor(R.color.sa_notification_material_bkg))
                    .setContent(mRemoteViews);

        } else {
            mBuilder
                    .setContent(mRemoteViews)
                    .setSmallIcon(R.drawable.sa2014notification);
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            mBuilder.setChannelId(channel_id);
        }
        // The notification field is not touched here; this local is what gets posted.
        Notification notification=null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            notification = mBuilder.build();
        } else {
            notification = mBuilder.getNotification();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notification.bigContentView = mRemoteViews;
        }

        mNM.notify(R.string.string_ServiceStarted, notification);
    }

    /**
     * Runs on the service handler thread. After resolving redirects it derives the sermon id from
     * the input URL's last path segment, loads either webcast titles or sermon info, and then
     * either ignores a repeat of the same raw URL, restarts the session for a new one, or launches
     * the receiver for the first time.
     */
    private void startPlayback() {
        URL firstUrl=null;
        String rawurlTmp = url;
        String sermonid = null;

        // The input URL is resolved by hand through up to two Location redirects, each sent with
        // the HLS-forcing User-Agent, and the Cast receiver is given the last target. Automatic
        // redirects are off so each hop carries that header and its Location can be read.
        try {
            firstUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) firstUrl.openConnection();
            conn.setConnectTimeout(saWebViewActivity.networkTimeoutMS);
            conn.setReadTimeout(saWebViewActivity.networkTimeoutMS);

            conn.setInstanceFollowRedirects(false); // do not redirect automatically

            String ua = saWebViewActivity.getUA()+" ForceProtocol=HLS";
            Ln.d("UA is [" + ua + "]");
            conn.setRequestProperty("User-Agent", ua);

            // Reading a response header sends the request, so no explicit connect call is made;
            // the Location value is taken as the first hop's target.
            String newUrl = conn.getHeaderField("Location");
            conn.disconnect();

            Ln.d("First redirect to ["+newUrl+"]");

            conn = (HttpURLConnection) new URL(newUrl).openConnection();
            conn.setConnectTimeout(saWebViewActivity.networkTimeoutMS);
            conn.setReadTimeout(saWebViewActivity.networkTimeoutMS);

            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", ua);

            // A target that does not redirect again is the file itself.
            if (conn.getHeaderField("Location") != null) newUrl = conn.getHeaderField("Location");
            conn.disconnect();

            Ln.d("Second redirect to ["+newUrl+"]");

            // url is replaced only after the hops succeed. On any exception it keeps the
            // unresolved input, and loadMedia later casts that.
            url=newUrl;

        } catch (MalformedURLException e) {
            Ln.d(e,"Error, bad URL: "+e.toString());
        } catch (IOException e) {
            Ln.d(e,"Error, I/O Exception: "+e.toString());
        } catch (Exception e) {
            Ln.d(e,"General exception!");
        }

        Ln.d("Resolved url = [" + url + "]");
        String sindigofilename;


        // The id comes from the unresolved input URL, not from the resolved target. For an input
        // ending in /Abc123.MP3 the segment lowercases to abc123.mp3, the last four characters are
        // cut to give abc123, and isaudio becomes true.
        if(firstUrl!=null) {
            Ln.d("Using firstURL to get SID");
            sindigofilename = Uri.parse(firstUrl.toString()).getLastPathSegment().toLowerCase();
        } else {
            Ln.d("unable to use firstURL because it is null");
            sindigofilename=null;
        }
        if (sindigofilename !=null) {
            // Names with other endings leave sermonid null, so sermon info is cleared below; when
            // firstUrl is null, isaudio keeps its previous value.
            if (sindigofilename.endsWith(".mp3") || sindigofilename.endsWith(".mp4"))
                sermonid = sindigofilename.substring(0, sindigofilename.length() - 4);
            if (sindigofilename.endsWith(".mp3")) isaudio=true; else isaudio=false;
        }


        // check if live webcast or not
        if(livewebcast) {
            Ln.d("Live webcast flag set");
            // When no source info is found, the titles fall back to default strings instead of
            // staying empty.
            saJSONSourceInfo sourceInfo = saJSON.getSourceInfo(this, livewebcast_source);
            if(sourceInfo!=null) {
                livewebcast_title=sourceInfo.getLiveWebcastTitle();
                livewebcast_subtitle=sourceInfo.getLiveWebcastSubtitle();
            } else {
                livewebcast_title = getString(R.string.sachromecast_livewebcast_title_default);
                livewebcast_subtitle = getString(R.string.sachromecast_livewebcast_subtitle_default);
            }
        } else {
            Ln.d("no live webcast flag has been set");
            if(sermonid!=null) {
                sermoninfo = saJSON.getSermonInfo(this, sermonid);
            } else {
                Ln.d("SID is null?");
                sermoninfo = null;
            }
        }

        // A non-null player means a receiver session was set up before; teardown does not clear
        // it, so after the first load this branch is taken for every later request.
        if(mRemoteMediaPlayer !=null) {
            // recycle
            Ln.d("RECYCLE: Chromecast service is already playing, recycling...");
            Ln.d("OLD URL = [" + rawurl + "]");
            Ln.d("NEW URL = [" + rawurlTmp + "]");

            // The comparison uses the raw input URLs, so a request for the same link is ignored
            // even when its redirects now resolve elsewhere.
            if(rawurl.equals(rawurlTmp)) Ln.d("Playing same URL as before, ignoring");
            else {
                Ln.d("Stopping play, starting new URL");
                // teardown(false) keeps mSelectedDevice, which launchReceiver needs to reconnect
                // to the same device with the new url.
                teardown(false);
                launchReceiver();
            }
        } else {
            // start from scratch
            Ln.d("NEW: playing URL for first time, nothing is playing...");
            Ln.d("Launching receiver with URL = [" + url + "]");
            launchReceiver();
        }
        // Recorded after either branch, including the ignored one, so the next request is compared
        // with this one.
        rawurl = rawurlTmp;
    }

    /**
     * startPlayback resolves redirects and fetches sermon info over the network, so it runs on
     * the service's own thread, never on the main one.
     */
    private final Runnable startPlaybackTask = new Runnable() {
        @Override
        public void run() {
            startPlayback();
        }
    };

    /**
     * Called by a bound client to switch content: url is replaced on the caller's thread and
     * startPlayback runs later on the service thread, where its redirect resolution overwrites url
     * again.
     */
    public void recycleService(String newurl) {
        Ln.d("Service recycle: New URL is [" + newurl + "]");
        url=newurl;
        mServiceHandler.post(startPlaybackTask);
    }

    /**
     * Order matters: the action strings must exist before showNotification wires buttons to them,
     * the handler thread must run before any start request posts startPlaybackTask, and
     * mSelectedDevice is taken from the currently selected route when it supports this app's cast
     * category.
     */
    @Override
    public void onCreate() {

        ACTION_PLAYPAUSE = getString(R.string.action_chromecast_playpause);
        ACTION_FASTFORWARD = getString(R.string.action_chromecast_fastforward);
        ACTION_REWIND = getString(R.string.action_chromecast_rewind);

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        showNotification();

        // Background-priority looper thread; startPlaybackTask and ServiceHandler messages run
        // here in posting order, one at a time.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(getResources().getString(R.string.sachromecast_app_id)))
                .build();

        mMediaRouterCallback=new MyMediaRouterCallback();

        // Active scanning stays on while this callback is registered; onDestroy removes it.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);

        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
        // A route without this app's cast category leaves mSelectedDevice null until
        // onRouteSelected sets it.
        if(route.supportsControlCategory(CastMediaControlIntent.categoryForCast(getResources().getString(R.string.sachromecast_app_id)))) {
            Ln.d("Chromecast route found");
            mSelectedDevice=CastDevice.getFromBundle(route.getExtras());
            Ln.d("Selected device = ["+mSelectedDevice.toString()+"]");
        } else {
            Ln.d("Current route is not Chromecast");
        }
        // Unregistered in onDestroy; the shown receiver dispatches on the rebroadcast extra of
        // this action.
        registerReceiver(rebroadcast_receiver, new IntentFilter(saChromecastActivity.REBROADCAST));
    }

    /**
     * Intents with an action come from the notification buttons and are handled at once without
     * changing playback state. Intents without one are start requests: they reset the webcast
     * flag, take sid and url, and queue startPlayback when a url is present. A null intent, as on
     * a sticky restart, changes nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ln.d("Chromecast service's onStartCommand called");
        if(intent==null) return START_STICKY;
        String action = intent.getAction();
        if(action!=null) {
            Ln.d("Service handling action=["+action+"]");
            if(action.equals(ACTION_PLAYPAUSE)) {
                Ln.d("Service got intent ACTION_PLAYPAUSE");
                // Every known or unknown action returns here, so a button tap never reaches the
                // start-request code below.
                performPlayPause();
                return START_STICKY;
            }
            if(action.equals(ACTION_FASTFORWARD)) {
                Ln.d("Service got intent ACTION_FASTFORWARD");
                performFastForward();
                return START_STICKY;
            }
            if(action.equals(ACTION_REWIND)) {
                Ln.d("Service got intent ACTION_REWIND");
                performRewind();
                return START_STICKY;
            }
            Ln.d("Service got intent with unknown action "+action);
            return START_STICKY;
        }

        // This message carries the start id but has what 0, which handleMessage treats as MSG_PLAY
        // and only logs, so the service is not stopped by it.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        if(intent.getStringExtra("livewebcast")!=null) {
            Ln.d("chromecast service sees live web cast");
            livewebcast = true;
            livewebcast_source = intent.getStringExtra("livewebcast");
        } else {
            Ln.d("chromecast service does not see live webcast");
            livewebcast = false;
        }

        if(intent.getStringExtra("sid")!=null) {
            sid = intent.getStringExtra("sid");
        }

        // Without a url extra nothing is queued, so the other extras only change state that later
        // requests or getters read.
        if(intent.getStringExtra("url")!=null) {
            url = intent.getStringExtra("url");
            mServiceHandler.post(startPlaybackTask);
        } else {
            Ln.d("service started with no url");
        }

        return START_STICKY;
    }

    /**
     * Runs after stopSelf or when the system destroys the service. When shutdownNormally already
     * ran, teardown has set mApiClient to null, so it is not repeated here.
     */
    @Override
    public void onDestroy() {
        Ln.d("Chromecast service onDestroy called");
        // Each cleanup step is guarded separately, so a failure in one does not skip the
        // notification cancel. A service stopped other than through shutdownNormally still holds
        // its cast session, focus, receivers and polling, which teardown releases.
        if (mApiClient != null) teardown(true);
        // Quitting the looper drops any startPlaybackTask still queued on the service thread.
        mServiceLooper.quit();
        try { unregisterReceiver(rebroadcast_receiver); } catch(Exception e) { Ln.d(e, "can't unregisterReceiver(rebroadcast_receiver)"); }
        try { mMediaRouter.removeCallback(mMediaRouterCallback); } catch(Exception e) { Ln.d(e, "can't mMediaRouter.removeCallback(mMediaRouterCallback)"); }
        Ln.d("Notification cancel");
        mNM.cancel(R.string.string_ServiceStarted);
    }

    /**
     * Sends code 0 and then 2 when isPlaying is true or 3 otherwise, the same codes
     * performPlayPause and loadMedia send for those states.
     */
    private void rebroadcast() {
        saChromecastBroadcast.broadcast(0, this);
        if(isPlaying()) saChromecastBroadcast.broadcast(2, this);
        else saChromecastBroadcast.broadcast(3, this);
    }

    /**
     * Full shutdown: teardown(true) also forgets the selected device and broadcasts code 1, then
     * stopSelf leads to onDestroy.
     */
    public void shutdownNormally() {
        Ln.d("Normal service shutdown");
        teardown(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Ln.d("onBind() called");
        return mBinder;
    }

    // ########################################
    // # player controls interface            #
    // ########################################

    @Override
    public void volumeDown() {
        // Lowers the cast device volume by one step, clamped at 0.0: from 0.005 the new value is
        // max(-0.005, 0.0) = 0.0, and at 0.0 no call is made.
        double volume=Cast.CastApi.getVolume(mApiClient);
        if(volume>0.0) {
            try {
                Cast.CastApi.setVolume(mApiClient, Math.max(volume - volume_increment, 0.0));
            } catch (Exception e) {
                Ln.e(e, "unable to set volume");
            }
        }
    }

    @Override
    public void volumeUp() {
        // Raises the volume by one step, clamped at 1.0: from 0.995 the new value is min(1.005,
        // 1.0) = 1.0, and at 1.0 no call is made.
        double volume=Cast.CastApi.getVolume(mApiClient);
        if(volume<1.0) {
            try {
                Cast.CastApi.setVolume(mApiClient, Math.min(volume+volume_increment,1.0));
            } catch (Exception e) {
                Ln.e(e, "unable to set volume");
            }
        }
    }

    @Override
    public void performStop() {

    }

    @Override
    public void performPause() {

    }

    @Override
    public void performPlay() {

    }

    /**
     * Estimated stream position in milliseconds; 0 when no player exists or the call throws, which
     * the position listeners then receive.
     */
    @Override
    public long getCurrentPosition() {
        long pos=0;
        try {
            if (mRemoteMediaPlayer != null) pos=mRemoteMediaPlayer.getApproximateStreamPosition();
        } catch(Exception e) { Ln.e(e, "unable to get position"); }
        return(pos);
    }
    /**
     * Stream duration in milliseconds, or 0 when there is no player or the call fails; fast
     * forward and rewind size their step from it.
     */
    @Override
    public long getDuration() {
        long dur=0;
        try {
            if (mRemoteMediaPlayer != null) dur=mRemoteMediaPlayer.getStreamDuration();
        } catch(Exception e) { Ln.e(e, "unable to get duration"); }
        return(dur);
    }

    /**
     * Seeks to an absolute position in milliseconds; without a player nothing happens.
     */
    @Override
    public void performSeek(long msec) {
        try {
            if (mRemoteMediaPlayer != null) mRemoteMediaPlayer.seek(mApiClient, msec);
        } catch(Exception e) { Ln.e(e, "unable to seek"); }
    }

    /**
     * Jumps forward by 5% of the duration, rounded down. With a duration of 3,600,000 ms the step
     * is 180,000 ms; from 3,500,000 ms the target 3,680,000 is not below the duration, so the seek
     * is skipped rather than clamped to the end.
     */
    @Override
    public void performFastForward() {
        Ln.d("Chromecast service: FAST FORWARD");
        long newpos, curpos, dur;
        if(mRemoteMediaPlayer!=null) {
            curpos=mRemoteMediaPlayer.getApproximateStreamPosition();
            dur=mRemoteMediaPlayer.getStreamDuration();
            newpos=curpos+(long)Math.floor(getDuration()*0.05);
            Ln.d("Current pos=[" + curpos + "], new pos=[" + newpos + "], dur=["+dur+"]");
            if(newpos<dur) {
                try {
                    mRemoteMediaPlayer.seek(mApiClient, newpos);
                    Ln.d("After seek, pos=[" + mRemoteMediaPlayer.getApproximateStreamPosition() + "]");
                } catch (Exception e) {
                    Ln.e(e, "unable to fast forward");
                }
            } else Ln.d("Too close to the end, ff seek ignored");
        }
    }

    /**
     * Jumps back by 5% of the duration. With a 180,000 ms step, from 100,000 ms the target is
     * -80,000, which is not above 0, so the seek is skipped rather than clamped to the start.
     */
    @Override
    public void performRewind() {
        Ln.d("Chromecast service: REWIND");
        long newpos, curpos;
        if(mRemoteMediaPlayer!=null) {
            curpos=mRemoteMediaPlayer.getApproximateStreamPosition();
            newpos=curpos-(long)Math.floor(getDuration()*0.05);
            Ln.d("Current pos=["+curpos+"], new pos=["+newpos+"]");
            if(newpos>0) {
                try {
                    mRemoteMediaPlayer.seek(mApiClient, newpos);
                    Ln.d("After seek, pos=["+mRemoteMediaPlayer.getApproximateStreamPosition()+"]");
                } catch (Exception e) {
                    Ln.e(e, "unable to rewind");
                }
            } else Ln.d("Too close to the beginning, rw seek ignored");
        }
    }

    /**
     * True only in the PLAYING state; paused, buffering, idle, unknown or a missing status all
     * give false, as does a thrown exception.
     */
    @Override
    public boolean isPlaying() {
        boolean isplaying= false;
        if(mRemoteMediaPlayer!=null) {
            try {
                MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                final int currentStatus = (mediaStatus == null) ? MediaStatus.PLAYER_STATE_IDLE
                        : mediaStatus.getPlayerState();
                if (mediaStatus != null) {
                    switch (currentStatus) {
                        case MediaStatus.PLAYER_STATE_UNKNOWN:
                            Ln.d("current: PLAYER_STATE_UNKNOWN");
                            break;
                        case MediaStatus.PLAYER_STATE_IDLE:
                            Ln.d("current: PLAYER_STATE_IDLE");
                            break;
                        case MediaStatus.PLAYER_STATE_PLAYING:
                            Ln.d("current: PLAYER_STATE_PLAYING");
                            isplaying=true;
                            break;
                        case MediaStatus.PLAYER_STATE_PAUSED:
                            Ln.d("current: PLAYER_STATE_PAUSED");
                            break;
                        case MediaStatus.PLAYER_STATE_BUFFERING:
                            Ln.d("current: PLAYER_STATE_BUFFERING");
                            break;
                        default:
                            Ln.d("current: unknown state");
                            break;
                    }
                }
            } catch(Exception e) {
                Ln.e(e, "unable to get playing state");
            }
        }
        return(isplaying);
    }

    /**
     * Chooses the action from isPlaying, so a buffering stream counts as not playing and gets a
     * play request. The broadcast, lock-screen state and notification icon change even when the
     * play or pause call threw.
     */
    @Override
    public void performPlayPause() {
        Ln.d("Chromecast service: PLAY/PAUSE (toggle)");
        if(mRemoteMediaPlayer!=null) {
            if(!isPlaying()) {
                Ln.d("currently paused, so playing...");
                try {
                    mRemoteMediaPlayer.play(mApiClient);
                } catch(Exception e) {
                    Ln.e(e, "unable to play");
                }
                saChromecastBroadcast.broadcast(2,this);
                if (myRemoteControlClient!=null) myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                // After starting playback the button shows pause, the action it would now take.
                toggleNotificationPause();
            } else {
                Ln.d("currently playing, so pausing...");
                try {
                    mRemoteMediaPlayer.pause(mApiClient);
                } catch(Exception e) {
                    Ln.e(e, "unable to pause");
                }
                saChromecastBroadcast.broadcast(3,this);
                if(myRemoteControlClient!=null) myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                toggleNotificationPlay();
            }
        }
    }

    // ########################################
    // # service controls and interfaces      #
    // ########################################

    public boolean serviceIsPlaying() {
        return(isPlaying());
    }

    public boolean isAudio() {
        return(isaudio);
    }

    public String getSID() {
        return(sid);
    }

    public String getUrl() {
        return(url);
    }

    public String getRawUrl() {
        return(rawurl);
    }

    /**
     * Null when the last file name gave no sermon id, when no sermon info was found, or before the
     * first playback.
     */
    public saJSONSermonInfo getMetadata() {
        return(sermoninfo);
    }

    /**
     * Webcast getters for bound clients: the flag and source come from the last start request, the
     * title and subtitle from startPlayback.
     */
    public boolean isLiveWebcast() { return(livewebcast); }
    public String getLiveWebcastSource() { return(livewebcast_source); }
    public String getLiveWebcastTitle() { return(livewebcast_title); }
    public String getLiveWebcastSubtitle() { return(livewebcast_subtitle); }


    /**
     * Lets a bound client reach the running service object; valid only inside this process.
     */
    public class LocalBinder extends Binder {
        public saChromecastService getService() {
            Ln.d("getService() called");
            return(saChromecastService.this);
        }

    }

    /**
     * Sets the lock-screen state to stopped, unregisters the client and media button receiver,
     * then the two media key receivers. Any exception is only logged, so teardown can call this
     * before registerRemoteControlClient has ever run.
     */
    private void stopRemoteControl() {
        Ln.d("stopRemoteControl() called");
        AudioManager myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            if(myRemoteControlClient!=null) {
                myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                myAudioManager.unregisterRemoteControlClient(myRemoteControlClient);
                myAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, saChromecastButtonReceiver.class));
                myRemoteControlClient=null;
            }
            unregisterReceiver(activityMediaControlReceiver);
            unregisterReceiver(internalMediaControlReceiver);
        } catch(Exception e) {
            Ln.d(e, "stopRemoteControl() can't stop remote control client");
        }
    }
    /**
     * Gives up the focus taken by getAudioFocus with the same listener object, so the audio
     * manager can match the request.
     */
    private void abandonAudioFocus() {
        Ln.d("abandonAudioFocus() called");
        AudioManager myAudioManager=(AudioManager)getSystemService(Service.AUDIO_SERVICE);
        myAudioManager.abandonAudioFocus(focusChangeListener);
    }
    /**
     * Requests transient focus that allows ducking on the music stream. The listener only moves
     * the lock-screen client between paused and playing; the cast stream itself is not paused or
     * resumed. If focus is refused, a toast is shown and the service stops itself.
     */
    private void getAudioFocus()
    {
        Ln.d("getAudioFocus() called");

        // Request audio focus for playback
        focusChangeListener=new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Ln.d("chromecast audio focus changed");
                AudioManager myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                switch (focusChange) {
                    // Every kind of loss, including a duckable one, reports paused on the lock
                    // screen; only a gain reports playing again.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Ln.d("chromecast AUDIOFOCUS_LOSS_TRANSIENT");
                        if(myRemoteControlClient!=null)myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Ln.d("chromecast AUDIOFOCUS_LOSS_TRANSIENT");
                        if(myRemoteControlClient!=null)myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        Ln.d("chromecast AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        if(myRemoteControlClient!=null)myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Ln.d("chromecast AUDIOFOCUS_GAIN");
                        if(myRemoteControlClient!=null)myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                        break;
                }
            }
        };

        AudioManager myAudioManager=(AudioManager)getSystemService(Service.AUDIO_SERVICE);

        int result = myAudioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Ln.d("could not get audio focus");
            Toast.makeText(this, getString(R.string.sachromecast_catastrophic_noaudiofocus), Toast.LENGTH_SHORT).show();
            stopSelf();
        }
    }

    // set up a RemoteControlClient for lock screen use
    private void registerRemoteControlClient(){
        Ln.d("setting up RemoteControlClient...");
        AudioManager myAudioManager=(AudioManager)getSystemService(Service.AUDIO_SERVICE);
        if(myRemoteControlClient!=null) {
            // release a client left over from an earlier call
            Ln.d("stale RemoteControlClient, unregistering with audio manager");
            try {
                myAudioManager.unregisterRemoteControlClient(myRemoteControlClient);
                myRemoteControlClient=null;
            } catch(Exception e) {
                Ln.d(e, "unregistering stale remote control client");
            }

        }
        IntentFilter kbEventFilter = new IntentFilter(saChromecastButtonReceiver.ACTION_MEDIA_BUTTON);
        activityMediaControlReceiver = new saChromecastButtonReceiver();
        internalMediaControlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Ln.d(" *** INTERNAL*** receiver fired");
                String intentAction = intent.getAction();
                // Each key press arrives as a down and an up event; acting only on the up event
                // makes one press one action.
                if (saChromecastButtonReceiver.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    Ln.d(" *** INTERNAL*** saChromecastButtonReceiver.ACTION_MEDIA_BUTTON");
                    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // The key code decides the action: play-pause toggles, next and fast forward
                    // both jump forward, previous and rewind both jump back, while play, pause and
                    // stop only log.
                    int keycode = event.getKeyCode();
                    int keyAction = event.getAction();
                    // down event first, then up event immediately following
                    if(keyAction!=KeyEvent.ACTION_UP) {
                        Ln.d(" *** INTERNAL*** not an up event, ignoring");
                        return;
                    }
                    switch (keycode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_PLAY");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_PLAY_PAUSE");
                            performPlayPause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_PAUSE");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_NEXT/FF");
                            performFastForward();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_PREVIOUS/REWIND");
                            performRewind();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            Ln.d("activityMediaControlReceiver KEYCODE_MEDIA_STOP");
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        registerReceiver(activityMediaControlReceiver,kbEventFilter);
        registerReceiver(internalMediaControlReceiver,kbEventFilter);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        ComponentName rec = new ComponentName(this,saChromecastButtonReceiver.class);
        intent.setComponent(rec);
        // Request code 0 with no flags; the RemoteControlClient below wraps this broadcast to the
        // button receiver component.
        PendingIntent mediaButtonIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

        Ln.d("Registering button event receiver");
        myAudioManager.registerMediaButtonEventReceiver(rec);

        // build the RemoteControlClient object, which wraps the PendingIntent
        myRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
        Ln.d("registering RemoteControlClient with audio manager");
        myAudioManager.registerRemoteControlClient(myRemoteControlClient);

        // Set buttons we're going to get
        myRemoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS );

        myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

    }

    /**
     * Writes title, artist, artwork and a casting label to the lock-screen client, then puts the
     * casting label and the item title in the notification. It needs the client, and for
     * non-webcast items sermon info; without either it returns before touching anything.
     */
    private void setRemoteControlMetadata() {
        if(myRemoteControlClient==null) {
            Ln.d("attempt to set metadata with null RemoteControlClient ignored");
            return;
        }
        if(!livewebcast && sermoninfo==null) {
            Ln.d("attempt to set metadata with null sermoninfo ignored");
            Ln.d("since this is not a webcast");
            return;
        }
        Ln.d("setting metadata");
        // Passing false starts from empty metadata, so fields set for an earlier item do not carry
        // over.
        RemoteControlClient.MetadataEditor meta = myRemoteControlClient.editMetadata(false);
        Bitmap saartwork = BitmapFactory.decodeResource(getResources(), R.drawable.chromecast_playerback2);
        if(livewebcast) {
            Ln.d("Lockscreen metadata update: LIVE WEBCAST");
            meta.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, livewebcast_title);
            meta.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, livewebcast_subtitle);
        } else {
            Ln.d("Lockscreen metadata update: normal");
            meta.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, sermoninfo.getTitle());
            meta.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, sermoninfo.getSpeaker());
        }
        meta.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, saartwork);
        meta.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,(String)getText(R.string.sachromecast_notification_casting));

        meta.apply();

        // also, need to set the notification window
        if(livewebcast) {
            Ln.d("Notification metadata update: LIVE WEBCAST");
            // The notification shows the casting label as its first line and the webcast or sermon
            // title as its second.
            updateNotificationMetadata((String)getText(R.string.sachromecast_notification_casting),livewebcast_title);
        } else {
            Ln.d("Notification metadata update: normal playback");
            updateNotificationMetadata((String)getText(R.string.sachromecast_notification_casting),sermoninfo.getTitle());
        }
    }

    /**
     * Tracks the user's cast route: selecting one stores its device and name for the next
     * launchReceiver, and unselecting one shuts the whole service down.
     */
    private class MyMediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            Ln.d("onRouteSelected");

            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
            friendlyName=mSelectedDevice.getFriendlyName();
        }
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            Ln.d("onRouteUnselected: info=" + info);
            // shutdownNormally already clears mSelectedDevice through teardown(true); the name is
            // cleared after it.
            shutdownNormally();
            mSelectedDevice=null;
            friendlyName=null;
        }
    }



    /**
     * Google Play Services, cast delegate classes
     */
    class SAChannel implements Cast.MessageReceivedCallback {

        /**
         * @return custom namespace
         */
        public String getNamespace() {
            // Read from resources on every call, so registration and removal in teardown always
            // use the same namespace.
            return getString(R.string.sachromecast_namespace);
        }

        /*
         * Receive message from the receiver app
         */
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace,
                                      String message) {
            // Messages on the custom namespace are only logged.
            Ln.d("onMessageReceived: " + message);
        }

    }
    /**
     * Any failure to connect the API client ends the service through shutdownNormally.
     */
    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Ln.e("onConnectionFailed ");
            shutdownNormally();
        }
    }

    /**
     * Completes the connection started by launchReceiver: a fresh connection launches the receiver
     * app, while a reconnect after suspension either shuts down because the app is gone or
     * re-registers the custom message channel.
     */
    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle connectionHint) {
            Ln.d("onConnected");

            if (mApiClient == null) {
                // torn down while the connection was pending
                return;
            }

            try {
                // Only a connection that was suspended earlier takes this path; the flag is
                // cleared before checking the hint so the next connect is handled normally.
                if (mWaitingForReconnect) {
                    mWaitingForReconnect = false;

                    // Check if the receiver app is still running
                    if ((connectionHint != null)
                            && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                        Ln.d("App is no longer running");
                        shutdownNormally();
                    } else {
                        // Re-create the custom message channel
                        try {
                            Cast.CastApi.setMessageReceivedCallbacks(mApiClient,mSAChannel.getNamespace(),mSAChannel);
                        } catch (IOException e) {
                            Ln.e(e, "Exception while creating channel");
                        }
                    }
                } else {
                    // Launch the receiver app
                    Cast.CastApi.launchApplication(mApiClient, getString(R.string.sachromecast_app_id), false)
                            .setResultCallback(
                                    new ResultCallback<Cast.ApplicationConnectionResult>() {
                                        @Override
                                        public void onResult(Cast.ApplicationConnectionResult result) {
                                            Status status = result.getStatus();
                                            Ln.d("ApplicationConnectionResultCallback.onResult:"
                                                    + " statusCode" + status.getStatusCode());
                                            if (status.isSuccess()) {
                                                ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
                                                mSessionId = result.getSessionId();
                                                String applicationStatus = result.getApplicationStatus();
                                                boolean wasLaunched = result.getWasLaunched();
                                                Ln.d("application name: "
                                                        + applicationMetadata.getName()
                                                        + ", status: " + applicationStatus
                                                        + ", sessionId: " + mSessionId
                                                        + ", wasLaunched: " + wasLaunched);
                                                // From here on teardown will stop the application
                                                // with mSessionId.
                                                mApplicationStarted = true;

                                                // Create the custom message
                                                // channel
                                                mSAChannel = new SAChannel();
                                                try {
                                                    Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mSAChannel.getNamespace(), mSAChannel);
                                                } catch (IOException e) {
                                                    Ln.e(e, "Exception while creating channel");
                                                } catch(Exception e) {
                                                    Ln.d(e,"General exception creating channel");
                                                }

                                                Ln.d("Use media channel...");
                                                useMediaChannel();
                                            } else {
                                                Ln.e("application could not launch");
                                                // A failed launch ends the service; no media channel
                                                // or player is set up.
                                                shutdownNormally();
                                            }
                                        }
                                    });
                }
            } catch (Exception e) {
                // Exceptions thrown while starting the launch or re-registering are only logged;
                // the connection stays open.
                Ln.e(e, "Failed to launch application");
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // The next onConnected then takes the reconnect path instead of launching the app
            // again.
            Ln.d("onConnectionSuspended");
            mWaitingForReconnect = true;
        }
    }
    /**
     * Builds a new cast listener, callbacks and API client for mSelectedDevice and starts
     * connecting; connect returns at once and the work continues in onConnected or
     * onConnectionFailed. Exceptions while building are only logged.
     */
    private void launchReceiver() {
        // launch the cast application
        try {
            mCastListener = new Cast.Listener() {
                @Override
                public void onApplicationDisconnected(int errorCode) {
                    Ln.d("onApplicationDisconnected - application has stopped");
                    // The receiver app stopping, on the device or remotely, ends the whole
                    // service.
                    shutdownNormally();
                }
            };
            mConnectionCallbacks = new ConnectionCallbacks();
            mConnectionFailedListener = new ConnectionFailedListener();
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastListener);
            mApiClient = new GoogleApiClient.Builder(saChromecastService.this)
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mConnectionFailedListener)
                    .build();

            mApiClient.connect();
        } catch (Exception e) {
            Ln.e(e, "Failed launchReceiver");
        }
    }

    /**
     * Ends the cast session and releases everything loadMedia set up. showtoast true is a full
     * shutdown that also forgets the device and broadcasts code 1; false is used when switching to
     * a new URL, keeps the device for launchReceiver and broadcasts code 4.
     */
    private void teardown(boolean showtoast) {
        Ln.d("teardown");
        if (mApiClient != null) {
            // The application is stopped and the client disconnected only when a launch succeeded
            // and the client is still connected; otherwise the client is just dropped.
            if (mApplicationStarted) {
                if (mApiClient.isConnected()) {
                    try {
                        Cast.CastApi.stopApplication(mApiClient, mSessionId);
                        if (mSAChannel != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(
                                    mApiClient,
                                    mSAChannel.getNamespace());
                            mSAChannel = null;
                        }
                    } catch (IOException e) {
                        Ln.e(e, "Exception while removing channel");
                    }
                    mApiClient.disconnect();
                }
                mApplicationStarted = false;
            }
            // Cleared in every case, so a connection still pending finds it null in onConnected
            // and returns without launching.
            mApiClient = null;
        }
        if (showtoast) {
            mSelectedDevice = null;
        }
        mWaitingForReconnect = false;
        mSessionId = null;
        // Focus, lock-screen client, receivers and both polling chains are released even when no
        // client existed.
        abandonAudioFocus();
        stopRemoteControl();
        endPositionPolling();
        endNaturalEndPolling();
        if(showtoast) {
            saChromecastBroadcast.broadcast(1,this);
        } else {
            //only used when recycling service
            saChromecastBroadcast.broadcast(4,this);
        }
    }

    /**
     * Sends a text message on the custom namespace when a client and channel exist; a failed send
     * is only logged. Without them the text is shown as a toast.
     */
    private void sendMessage(String message) {
        if (mApiClient != null && mSAChannel != null) {
            try {
                Cast.CastApi.sendMessage(mApiClient,
                        mSAChannel.getNamespace(), message)
                        .setResultCallback(
                                new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status result) {
                                        if (!result.isSuccess()) {
                                            Ln.e("Sending message failed");
                                        }
                                    }
                                });
            } catch (Exception e) {
                Ln.e(e, "Exception while sending message");
            }
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Makes a new player object for each launched session, so state from an earlier session is not
     * reused. The status and metadata listeners read the player's current state but act only by
     * logging.
     */
    private void useMediaChannel() {
        Ln.d("Use new media channel called.");
        // Need to reinstantiate the remote media player.
        Ln.d("Create remote player.");
        mRemoteMediaPlayer = new RemoteMediaPlayer();
        mRemoteMediaPlayer
                .setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
                    @Override
                    public void onStatusUpdated() {
                        if(mRemoteMediaPlayer!=null) {
                            MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                            final int currentStatus = (mediaStatus == null) ? MediaStatus.PLAYER_STATE_IDLE
                                    : mediaStatus.getPlayerState();
                        }
                        Ln.d("Calverel RemoteMediaPlayer.OnStatusUpdatedListener() onStatusUpdated() called.");
                    }
                });

        mRemoteMediaPlayer
                .setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                    @Override
                    public void onMetadataUpdated() {
                        if(mRemoteMediaPlayer!=null) {
                            MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
                            MediaMetadata metaData = (mediaInfo == null) ? null
                                    : mediaInfo.getMetadata();
                        }
                        Ln.d("Calverel RemoteMediaPlayer.OnMetadataUpdatedListener() onMetadataUpdated() called.");
                    }
                });
        Ln.d("Done.");
        Ln.d("Creating media channel");
        createMediaChannel();
    }
    /**
     * Registers the player as the handler for its own namespace so it receives the receiver's
     * media messages, then asks for the current status and loads the media once that answer
     * arrives.
     */
    private void createMediaChannel() {
        Ln.d("createMediaChannel() called");
        Ln.d("try Cast.CastApi");
        try {
            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
        } catch (IOException e) {
            Ln.e(e, "Exception while creating media channel");
        }
        Ln.d("done with Cast.CastApi");

        Ln.d("updating mRemoteMediaPlayer with mApiClient and callback");
        mRemoteMediaPlayer.requestStatus(mApiClient)
                .setResultCallback(
                        new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                            @Override
                            public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                            Ln.d("REQUEST STATUS ResultCallback");
                                // A failed status request is only logged; loading proceeds either
                                // way.
                                if (!mediaChannelResult.getStatus().isSuccess()) {
                                    Ln.e("Failed to request status.");
                                }
                                Ln.d("Loading media...");
                                loadMedia();
                            }
                        });
    }
    /**
     * Describes the item for the receiver and loads it. Audio uses a music-track type, the
     * sermon's album art when known and audio/mp3; video uses a movie type, a fixed picture URL
     * and video/mp4. Titles come from the webcast, the sermon info or generic strings. A null or
     * empty url stops the service with a toast instead of loading.
     */
    private void loadMedia() {
        Ln.d("Load media called");
        final MediaMetadata myMetadata;

        if(isaudio) {
            myMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        } else {
            myMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        }
        String image_url;
        if(isaudio) {
            if(sermoninfo==null) image_url = getString(R.string.sachromecast_moviepicurl);
            else image_url = sermoninfo.getAlbumArtURL();
        } else image_url = getString(R.string.sachromecast_moviepicurl);
        Ln.d("Using image = [" + image_url + "]");
        Uri uriAlbumArt = Uri.parse(image_url);
        myMetadata.addImage(new WebImage(uriAlbumArt));

        if(livewebcast) {
            myMetadata.putString(MediaMetadata.KEY_TITLE, livewebcast_title);
            myMetadata.putString(MediaMetadata.KEY_SUBTITLE, livewebcast_subtitle);
        } else {
            if(sermoninfo != null) {
                myMetadata.putString(MediaMetadata.KEY_TITLE, sermoninfo.getTitle());
                // Speaker and source location are joined with a separator, so a speaker A at
                // location B reads A | B, used for both subtitle and album title.
                myMetadata.putString(MediaMetadata.KEY_SUBTITLE, sermoninfo.getSpeaker() + " | " + sermoninfo.getSourceLocation());
                myMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, sermoninfo.getSpeaker() + " | " + sermoninfo.getSourceLocation());
            } else {
                myMetadata.putString(MediaMetadata.KEY_TITLE, getString(R.string.sachromecast_generictitle));
                myMetadata.putString(MediaMetadata.KEY_SUBTITLE, getString(R.string.sachromecast_genericspeaker));
            }
        }
        String mediatype = "video/mp4";
        if(isaudio) mediatype = "audio/mp3";
        if(url==null) {
            Ln.d("Catastrophic error - URL is null during metadata load...!");
            Toast.makeText(this, getString(R.string.sachromecast_catastrophic_nullurl), Toast.LENGTH_SHORT).show();
            stopSelf();
            return;
        }
        final MediaInfo mediaInfo;
        try {
            // The builder rejects an empty content id with IllegalArgumentException; that case is
            // shown to the user and stops the service.
            mediaInfo = new MediaInfo.Builder(url)
                    .setContentType(mediatype)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(myMetadata)
                    .build();
        } catch(java.lang.IllegalArgumentException e) {
            Ln.d(e, "Catastrophic error - MediaInfo$Builder says: Content ID cannot be empty");
            Toast.makeText(this, getString(R.string.sachromecast_catastrophic_emptycontentid), Toast.LENGTH_SHORT).show();
            stopSelf();
            return;
        }
            Ln.d("trying load");
        try {
            // Loads with autoplay set, and on success pauses right away. Only then are polling,
            // notification buttons and broadcasts 0 and 2 started; a failed load only logs,
            // leaving the buttons hidden and no polling.
            mRemoteMediaPlayer.load(mApiClient, mediaInfo, true).setResultCallback(
                    new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                            Ln.d("LOAD ResultCallback");
                            if (mediaChannelResult.getStatus().isSuccess()) {
                                Ln.d("Media loaded successfully");

                                // start playing paused
                                Ln.d("setting up pause callback");
                                mRemoteMediaPlayer.pause(mApiClient).setResultCallback(
                                        new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                            @Override
                                            public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                                                Ln.d("PAUSE ResultCallback");
                                                Status status = mediaChannelResult.getStatus();
                                                if (!status.isSuccess()) Ln.w("Unable to toggle pause: " + status.getStatusCode());
                                            }
                                        });

                                beginPositionPolling();
                                beginNaturalEndPolling();
                                enableNotificationControls();
                                saChromecastBroadcast.broadcast(0,saChromecastService.this);
                                saChromecastBroadcast.broadcast(2, saChromecastService.this);

                                Ln.d("done callback");

                            } else Ln.d("media did not load successfully ["+mediaChannelResult.getStatus()+"]");
                        }
                    });
        } catch(java.lang.IllegalStateException e) {
            Ln.e(e, "Problem occurred with media during loading");
        } catch(Exception e) {
            Ln.e(e, "Problem opening media during loading");
        }
        // These run right after the load request is sent, without waiting for its result, and also
        // when the load call threw.
        getAudioFocus();
        registerRemoteControlClient();
        setRemoteControlMetadata();
        Ln.d("done loading");
    }

    /**
     * The list allows duplicates, so a listener added twice is called twice per update; each
     * remove takes away one occurrence.
     */
    @Override
    public void addPositionListener(saControlsPositionListener listener) {
        Ln.d("addPositionListener called");
        positionListeners.add(listener);
    }
    @Override
    public void removePositionListener(saControlsPositionListener listener) {
        Ln.d("removePositionListener called");
        positionListeners.remove(listener);
    }
    @Override
    public void addNaturalEndListener(saControlsNaturalEndListener listener) {
        Ln.d("addNaturalEndListener called");
        naturalEndListeners.add(listener);
    }
    @Override
    public void removeNaturalEndListener(saControlsNaturalEndListener listener) {
        Ln.d("removeNaturalEndListener called");
        naturalEndListeners.remove(listener);
    }

    /**
     * Created when the service object is built, which Android does on the main thread, so both
     * polling runnables and every listener callback run there.
     */
    Handler handlerPosition=new Handler();
    Handler handlerNaturalEnd=new Handler();
    /**
     * Reports the position, 0 while no player exists, to every listener and reposts itself, so it
     * keeps running every 500 ms until endPositionPolling removes it.
     */
    Runnable runPosition=new Runnable() {
        @Override
        public void run() {
            long curpos=getCurrentPosition();
            for(saControlsPositionListener aListener : positionListeners) aListener.onPositionUpdated(curpos);
            handlerPosition.postDelayed(this, poll_interval);
        }
    };

    /**
     * A stream counts as finished only when it is idle and the idle reason is finished; idle for
     * other reasons keeps polling. On finish it calls every listener once and then shuts down, and
     * shutdown's teardown removes any further posts.
     */
    Runnable runNaturalEnd=new Runnable() {
        @Override
        public void run() {
            if(mRemoteMediaPlayer==null) return; // no player created yet
            if( (mRemoteMediaPlayer.getMediaStatus().getPlayerState()==MediaStatus.PLAYER_STATE_IDLE) && (mRemoteMediaPlayer.getMediaStatus().getIdleReason()==MediaStatus.IDLE_REASON_FINISHED) ) {
                Ln.d("Stream is idle because it finished, firing all listeners");
                for(saControlsNaturalEndListener aListener : naturalEndListeners) {
                    Ln.d("Firing listener...");
                    aListener.onNaturalEnd();
                }
                shutdownNormally();
            } else {
                // poll again until the stream ends naturally
                handlerNaturalEnd.postDelayed(this, poll_interval);
            }
        }
    };
    /**
     * A delay of 0 runs the first update on the next pass of the main looper; calling begin twice
     * would queue two chains, and the end method removes all pending posts of the runnable.
     */
    private void beginPositionPolling() {
        Ln.d("beginPositionPolling called");
        handlerPosition.postDelayed(runPosition, 0);
    }
    private void endPositionPolling() {
        Ln.d("endPositionPolling called");
        handlerPosition.removeCallbacks(runPosition);
    }
    /**
     * loadMedia starts this only after a successful load, so the finished check never sees the
     * previous item.
     */
    public void beginNaturalEndPolling() {
        Ln.d("beginNaturalEndPolling called");
        handlerNaturalEnd.postDelayed(runNaturalEnd, 0);
    }
    public void endNaturalEndPolling() {
        Ln.d("endNaturalEndPolling called");
        handlerNaturalEnd.removeCallbacks(runNaturalEnd);
    }

    /**
     * Runs on the background looper created in onCreate; besides these messages it executes the
     * queued startPlaybackTask. MSG_STOP would call stopSelf with the start id, which stops the
     * service only if no newer start request has arrived.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY:
                    Ln.d("looper play");
                    break;
                case MSG_STOP:
                    Ln.d("looper stop");
                    stopSelf(msg.arg1);
                    break;
                case MSG_PAUSE:
                    Ln.d("looper pause");
                    break;
                case MSG_RESUME:
                    Ln.d("looper resume");
                    break;
            }
        }
    }

}
