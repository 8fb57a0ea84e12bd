/*
 * Callbacks for location events: a person's activity and track of points changed, a person left,
 * location sharing ended, or a message should be shown.
 */
package ca.elnoren.locations;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public
interface LocationsListener {
    void personLocationChanged(String id, String name, ActivityType activity, List<LatLng> points);
    void personLeft(String id);
    void exitLocations();
    void showMessage(String message);
}
