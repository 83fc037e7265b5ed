/*
 * Stand-in for Google Play Services Cast's ApplicationMetadata (not served by any registry here).
 */
package com.google.android.gms.cast;

public final class ApplicationMetadata {
    private final String name;

    ApplicationMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
