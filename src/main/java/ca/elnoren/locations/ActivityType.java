/*
 * Maps an integer activity code from Google Play services' DetectedActivity onto a small set of
 * movement kinds. Each kind holds a drawable resource id for its icon. Callers convert a code with
 * fromDetectedActivity and read the icon with getImage.
 */
package ca.elnoren.locations;

import com.google.android.gms.location.DetectedActivity;

public
enum ActivityType {
    DRIVING(R.drawable.car),
    BIKING(R.drawable.bike),
    WALKING(R.drawable.walking),
    STANDING(R.drawable.standing),
    /**
     * UNKNOWN and CHANGING hold 0 instead of a drawable id, so getImage returns 0 for them.
     */
    UNKNOWN(0),
    CHANGING(0);
    private int image;

    private ActivityType(int image) {
        this.image = image;
    }

    public int getImage() {
        return image;
    }

    public static ActivityType fromDetectedActivity(int activityType) {
        ActivityType type;
        switch (activityType) {
            case DetectedActivity.ON_BICYCLE:
                type = BIKING;
                break;
            case DetectedActivity.IN_VEHICLE:
                type = DRIVING;
                break;
            case DetectedActivity.ON_FOOT:
                type = WALKING;
                break;
            case DetectedActivity.STILL:
                type = STANDING;
                break;
            case DetectedActivity.UNKNOWN:
                type = UNKNOWN;
                break;
            case DetectedActivity.TILTING:
                type = CHANGING;
                break;
            // Any code the switch doesn't list falls back to UNKNOWN, so the result is never null.
            default:
                type = UNKNOWN;
                break;
        }
        return type;
    }
}
