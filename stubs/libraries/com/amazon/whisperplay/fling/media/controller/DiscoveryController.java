/*
 * Stand-in for Amazon's Fling SDK DiscoveryController (not served by any registry here): it
 * reports the players present on the network, and those that come and go while it runs. A test
 * plays the network's part through playerAppears and playerLeaves.
 */
package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryController {

    public interface IDiscoveryListener {
        void playerDiscovered(RemoteMediaPlayer player);
        void playerLost(RemoteMediaPlayer player);
        void discoveryFailure();
    }

    private static final List<RemoteMediaPlayer> network = new ArrayList<RemoteMediaPlayer>();
    private static final List<IDiscoveryListener> running = new ArrayList<IDiscoveryListener>();

    private IDiscoveryListener listener = null;

    public DiscoveryController(Context context) {
    }

    public void start(IDiscoveryListener listener) {
        this.listener = listener;
        running.add(listener);
        for (RemoteMediaPlayer player : new ArrayList<RemoteMediaPlayer>(network)) {
            listener.playerDiscovered(player);
        }
    }

    public void stop() {
        running.remove(listener);
    }

    public static void playerAppears(RemoteMediaPlayer player) {
        network.add(player);
        for (IDiscoveryListener l : new ArrayList<IDiscoveryListener>(running)) {
            l.playerDiscovered(player);
        }
    }

    public static void playerLeaves(RemoteMediaPlayer player) {
        network.remove(player);
        for (IDiscoveryListener l : new ArrayList<IDiscoveryListener>(running)) {
            l.playerLost(player);
        }
    }
}
