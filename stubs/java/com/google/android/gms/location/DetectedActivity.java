/*
 * Stand-in for Google Play services' DetectedActivity, with the documented type codes.
 */
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;

    /**
     * No confidence is kept, unlike the real class.
     */
    private final int type;

    public DetectedActivity(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
