/*
 * Stand-in for Google Play Services' GoogleApiClient (not served by any registry here): a client
 * of one Cast device, the virtual receiver. connect() calls back on the main thread, as the real
 * client does by default.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private Cast.CastOptions options = null;
    private ConnectionCallbacks callbacks = null;
    private OnConnectionFailedListener failedListener = null;
    private boolean connected = false;
    private final Map<String, Cast.MessageReceivedCallback> channels = new HashMap<String, Cast.MessageReceivedCallback>();

    public CastDevice getDevice() {
        return options.device;
    }

    public Map<String, Cast.MessageReceivedCallback> getChannels() {
        return channels;
    }

    /** A client with no device to reach fails to connect. The callbacks come on the main thread. */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (options == null || options.device == null) {
                    failedListener.onConnectionFailed(new ConnectionResult(17));
                    return;
                }
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        channels.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addApi(Api api, Cast.CastOptions options) {
            client.options = options;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}
