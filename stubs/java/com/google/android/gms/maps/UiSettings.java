/*
 * Stand-in for Google Maps' UiSettings: no compass or other control is drawn.
 */
package com.google.android.gms.maps;

public class UiSettings {
    public void setCompassEnabled(boolean enabled) {
    }
}
