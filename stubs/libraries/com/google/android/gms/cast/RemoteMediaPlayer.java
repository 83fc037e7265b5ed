/*
 * Stand-in for Google Play Services Cast's RemoteMediaPlayer (not served by any registry here): it
 * drives the media of the virtual receiver, the CastDevice of the client it is given.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Requests change the client's device at once, and each successful one fires the status listener
 * immediately, whereas Play Services sends them to the receiver and reports status as it arrives.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public interface OnStatusUpdatedListener { void onStatusUpdated(); }
    public interface OnMetadataUpdatedListener { void onMetadataUpdated(); }
    public interface MediaChannelResult extends Result { }

    private CastDevice device = null;
    private OnStatusUpdatedListener statusListener = null;
    private OnMetadataUpdatedListener metadataListener = null;

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    /**
     * Incoming messages are ignored here, whereas Play Services reads the receiver's media status
     * from them.
     */
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) { statusListener = listener; }
    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) { metadataListener = listener; }

    /** A request succeeds while the receiver application runs. */
    private PendingResult<MediaChannelResult> result(GoogleApiClient client) {
        device = client.getDevice();
        final Status status = (device.runningApp != null) ? Status.SUCCESS : new Status(2100);
        if (status.isSuccess() && statusListener != null) {
            statusListener.onStatusUpdated();
        }
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            public Status getStatus() { return status; }
        });
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return result(client);
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay) {
        CastDevice d = client.getDevice();
        if (d.runningApp != null) {
            d.media = mediaInfo;
            d.position = 0;
            d.idleReason = MediaStatus.IDLE_REASON_NONE;
            d.playerState = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
            if (metadataListener != null) {
                metadataListener.onMetadataUpdated();
            }
        }
        return result(client);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return setState(client, MediaStatus.PLAYER_STATE_PLAYING);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return setState(client, MediaStatus.PLAYER_STATE_PAUSED);
    }

    private PendingResult<MediaChannelResult> setState(GoogleApiClient client, int state) {
        CastDevice d = client.getDevice();
        if (d.media != null) {
            d.playerState = state;
        }
        return result(client);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        CastDevice d = client.getDevice();
        if (d.media != null) {
            d.position = Math.max(0, Math.min(position, d.duration));
        }
        return result(client);
    }

    public MediaStatus getMediaStatus() {
        return (device == null || device.media == null) ? null : new MediaStatus(device.playerState, device.idleReason);
    }

    public MediaInfo getMediaInfo() {
        return (device == null) ? null : device.media;
    }

    public long getApproximateStreamPosition() {
        return (device == null) ? 0 : device.position;
    }

    public long getStreamDuration() {
        return (device == null || device.media == null) ? 0 : device.duration;
    }
}
