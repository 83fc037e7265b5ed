/*
 * Stand-in for Google Play Services' WebImage (not served by any registry here).
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
