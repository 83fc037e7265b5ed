/*
 * Stand-in for Google Play Services' ResultCallback (not served by any registry here).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
