/*
 * Stand-in for Google Play Services' ConnectionResult (not served by any registry here).
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
