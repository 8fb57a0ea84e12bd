/*
 * Stand-in for Google Play services' ActivityRecognitionResult, travelling as an intent extra.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

/**
 * Serializable here, unlike the real Parcelable class, and holds only the most probable activity.
 */
public class ActivityRecognitionResult implements Serializable {
    private static final String EXTRA = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final DetectedActivity mostProbableActivity;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent.hasExtra(EXTRA);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA);
    }

    /** Puts this result on intent, as the recognizer does before sending it. */
    public Intent putIn(Intent intent) {
        return intent.putExtra(EXTRA, this);
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
