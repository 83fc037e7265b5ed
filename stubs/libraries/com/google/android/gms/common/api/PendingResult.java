/*
 * Stand-in for Google Play Services' PendingResult (not served by any registry here): the virtual
 * receiver answers at once, so the callback is given the result when it is set.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
