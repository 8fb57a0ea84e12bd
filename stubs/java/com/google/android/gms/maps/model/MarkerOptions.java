/*
 * Stand-in for Google Maps' MarkerOptions.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;

    public MarkerOptions anchor(float u, float v) {
        // Ignored here, as is icon; Google Maps keeps both.
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
