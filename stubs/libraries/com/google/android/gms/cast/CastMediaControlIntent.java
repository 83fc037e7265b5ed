/*
 * Stand-in for Google Play Services Cast's CastMediaControlIntent (not served by any registry here).
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
