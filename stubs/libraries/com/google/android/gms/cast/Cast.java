/*
 * Stand-in for Google Play Services Cast's Cast API (not served by any registry here): the calls
 * act on the virtual receiver, the CastDevice the client was built for.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Calls change the CastDevice the client was built with, and only sendMessage checks the
 * connection, whereas the Play Services calls need a connected client.
 */
public final class Cast {

    public static final Api API = new Api();
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";
    public static final CastApi CastApi = new CastApi();

    private static int sessions = 0;

    public static class CastApi {

        public double getVolume(GoogleApiClient client) {
            return client.getDevice().volume;
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            client.getDevice().volume = volume;
        }

        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, final String applicationId, boolean relaunchIfRunning) {
            final CastDevice device = client.getDevice();
            final boolean launched = relaunchIfRunning || !applicationId.equals(device.runningApp);
            if (launched) {
                device.runningApp = applicationId;
                device.sessionId = "session-" + (++sessions);
            }
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                public Status getStatus() { return Status.SUCCESS; }
                public ApplicationMetadata getApplicationMetadata() { return new ApplicationMetadata(applicationId); }
                public String getApplicationStatus() { return "running"; }
                public String getSessionId() { return device.sessionId; }
                public boolean getWasLaunched() { return launched; }
            });
        }

        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            CastDevice device = client.getDevice();
            if (sessionId == null || !sessionId.equals(device.sessionId)) {
                return new PendingResult<Status>(new Status(2005));
            }
            device.runningApp = null;
            device.sessionId = null;
            device.media = null;
            device.playerState = MediaStatus.PLAYER_STATE_IDLE;
            return new PendingResult<Status>(Status.SUCCESS);
        }

        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            // The message is delivered to no receiver here; the status depends only on whether the
            // client is connected.
            return new PendingResult<Status>(client.isConnected() ? Status.SUCCESS : new Status(7));
        }

        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
            client.getChannels().put(namespace, callbacks);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            client.getChannels().remove(namespace);
        }
    }

    public static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public static final class CastOptions {
        public final CastDevice device;
        public final Listener listener;

        private CastOptions(CastDevice device, Listener listener) {
            this.device = device;
            this.listener = listener;
        }

        public static Builder builder(CastDevice device, Listener listener) {
            return new Builder(device, listener);
        }

        public static final class Builder {
            private final CastDevice device;
            private final Listener listener;

            private Builder(CastDevice device, Listener listener) {
                this.device = device;
                this.listener = listener;
            }

            public CastOptions build() {
                return new CastOptions(device, listener);
            }
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
        ApplicationMetadata getApplicationMetadata();
        String getApplicationStatus();
        String getSessionId();
        boolean getWasLaunched();
    }
}
