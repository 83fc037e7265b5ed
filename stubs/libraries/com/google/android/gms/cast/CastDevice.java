/*
 * Stand-in for Google Play Services Cast's CastDevice (not served by any registry here). It is a
 * virtual receiver: the calls the app makes through Cast.CastApi and RemoteMediaPlayer change the
 * state below, and a test plays the device's part by reading and setting it.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;

public class CastDevice implements Serializable {

    private static final String KEY = "com.google.android.gms.cast.CastDevice";

    private final String friendlyName;

    /** The receiver application running on the device and its session, or null. */
    public String runningApp = null;
    public String sessionId = null;
    public double volume = 0.5;

    /** The media loaded on the receiver, its player state, position and duration (ms). */
    public MediaInfo media = null;
    public int playerState = MediaStatus.PLAYER_STATE_IDLE;
    public int idleReason = MediaStatus.IDLE_REASON_NONE;
    public long position = 0;
    public long duration = 3600000;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return (extras == null) ? null : (CastDevice) extras.getSerializable(KEY);
    }

    public void putInBundle(Bundle extras) {
        extras.putSerializable(KEY, this);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /** The device's part: the stream played to its end. */
    public void finishStream() {
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        idleReason = MediaStatus.IDLE_REASON_FINISHED;
        position = duration;
    }

    @Override
    public String toString() {
        return "CastDevice \"" + friendlyName + "\"";
    }
}
