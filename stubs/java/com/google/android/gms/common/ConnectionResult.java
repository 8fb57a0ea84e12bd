/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-base),
 * which only talks to the Google Play services app, a host program absent here.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * Always false here; the real one is true when a resolution intent exists.
     */
    public boolean hasResolution() {
        return false;
    }
}
