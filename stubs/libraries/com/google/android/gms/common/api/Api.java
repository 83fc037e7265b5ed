/*
 * Stand-in for Google Play Services' Api (not served by any registry here).
 */
package com.google.android.gms.common.api;

public final class Api {
}
