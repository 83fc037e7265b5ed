/*
 * Stand-in for Google Play Services' Status (not served by any registry here).
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() { return statusCode <= 0; }
    public int getStatusCode() { return statusCode; }
    public Status getStatus() { return this; }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
