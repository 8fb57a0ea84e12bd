/*
 * Stand-in for Google Play services' ActivityRecognitionApi: keeps the PendingIntent that
 * detected activities are to be sent through, until it is removed.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {
    private PendingIntent updatesIntent;

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
                                       PendingIntent callbackIntent) {
        // The interval is ignored and nothing is detected; results come only when sent through
        // getUpdatesIntent.
        updatesIntent = callbackIntent;
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (callbackIntent.equals(updatesIntent)) {
            updatesIntent = null;
        }
    }

    /** The PendingIntent that a detected activity is sent through, or null. */
    public PendingIntent getUpdatesIntent() {
        return updatesIntent;
    }
}
