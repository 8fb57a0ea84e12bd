/*
 * Stand-in for Google Play services' ActivityRecognition: there is no recognizer here, so
 * results come as intents sent through the PendingIntent that ActivityRecognitionApi keeps.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class ActivityRecognition {
    public static final Api API = new Api();
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
