/*
 * Shows the guests of one hangout on a Google map. While resumed, it binds to LocationService and
 * gets each person's path through the LocationsListener callbacks. Each guest id maps to a
 * LocationData holding a coloured dot marker, a translucent polyline of the path and a card in the
 * collapsible card list; these are built on the first update for an id and reused after that. The
 * id "0" is the local user: the distance and direction shown on other cards are measured from its
 * last position, and its own arrow is hidden. Camera bearing changes are pushed to every card, and
 * confirming the back dialog sends a "stop" action to the service before closing.
 */
package ca.elnoren.locations;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapActivity extends AppCompatActivity implements LocationsListener, GoogleMap.OnCameraChangeListener {

    private GoogleMap mMap;
    private int neededPadding;

    private LocationService locationService;
    /**
     * True from onServiceConnected until onServiceDisconnected; onPause reads it to decide whether
     * a listener was registered with the service.
     */
    boolean bound = false;
    /**
     * Read from the "hangoutId" intent extra in onCreate; it is the key for listener registration
     * and for the "stop" request.
     */
    private String hangoutId;
    /**
     * Last camera bearing in degrees, kept so that cards created later start in line with the
     * map's rotation.
     */
    private float bearing = 0f;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // We've bound to LocationService, cast the IBinder and get the LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            locationService = binder.getService();
            Log.d("LOCATIONSERVICE", "Connected: " + locationService);
            bound = true;

            // If the service no longer holds this hangout there is nothing to show, so the
            // activity closes; otherwise this activity becomes the listener for that id and starts
            // receiving personLocationChanged, personLeft and showMessage calls.
            if (! locationService.inHangout(hangoutId)) {
                // We aren't in the hangout... just close the activity
                finish();
            } else {

                // Suscribe to location updates
                locationService.setLocationsListener(MapActivity.this, hangoutId);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d("LOCATIONSERVICE", "Disconnected: " + locationService);
            // The reference may already have been cleared, so the listener is removed only while a
            // service instance is still held.
            if (locationService != null) {
                locationService.removeLocationsListener(hangoutId);
            }
            bound = false;

            locationService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        neededPadding = Utils.dpToPx(this, 350);
        setUpMapIfNeeded();

        Intent intent = getIntent();
        hangoutId = intent.getStringExtra("hangoutId");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigates to the parent activity without the stop dialog, so sharing goes on;
                // the exit item goes through onBackPressed and asks first.
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.menu_exit:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();

        // Bind to the location service to get location updates
        Intent intent = new Intent(this, LocationService.class);
        // Flags of 0 mean the bind does not create the service, so the connection only completes
        // if LocationService is already running.
        bindService(intent, mConnection, 0);

        // Closes when an earlier connection was recorded but the service reference is gone or the
        // service has left this hangout.
        if (bound && (locationService == null || ! locationService.inHangout(hangoutId))) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbind from the service bound in onResume, connected or not
        try {
            // The listener is removed before unbinding so the service stops calling into a paused
            // activity; any exception from either step is printed and onPause still completes.
            if (bound) {
                locationService.removeLocationsListener(hangoutId);
            }
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                // Runs only once the fragment yields a map; if getMap gave null, onResume tries
                // again.
                setUpMap();

            }
        }
    }

    private void setUpMap() {
        mMap.getUiSettings().setCompassEnabled(false);

        // When the map becomes ready after locations have already arrived, the camera jumps to one
        // of them, in whatever order the HashMap yields.
        if (locationData.values().size() > 0) {
            LatLng loc = locationData.values().iterator().next().lastLocation;
            moveCameraToLocation(loc);
        }

        ImageButton myLocationButton = (ImageButton) findViewById(R.id.myLocationButton);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "0" is the local user; nothing happens until that id has a location.
                centerCameraOnPerson("0");
            }
        });

        // Lets onCameraChange keep the card bearings in step with the map rotation.
        mMap.setOnCameraChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Leave")
                .setMessage("Are you sure you want to stop sharing your location?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "stop" request with the hangout id goes through startService, so it
                        // reaches the service even though this activity is about to finish and
                        // unbind in onPause.
                        Intent intent = new Intent(MapActivity.this, LocationService.class);
                        intent.setAction("stop");
                        intent.putExtra("id", hangoutId);
                        startService(intent);
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Palette handed out by getNextColor, the first unused entry winning.
     */
    private static final int[] colors = new int[] {
            0xFF00CCFF,
            0xFFFF1000,
            0xFF00CC33,
            0xFFFF0000,
            0xFFEEEE33,
            0xFF888888,
            0xFF444444,
            0xFF00FFFF
    };

    /**
     * Map objects for one person: dot marks the current position, line draws the latest path, card
     * is the list entry, and lastLocation is the last point of the latest path.
     */
    class LocationData {
        public LatLng lastLocation;
        public int color;
        public Marker dot;
        public Marker marker;
        public Polyline line;
        public CardView card;
    }

    // Cache of the users locations, indexed by their guest ids
    private Map<String, LocationData> locationData = new HashMap<String, LocationData>(10);

    @Override
    public void showMessage(String msg) {
        try {
            // A failure to show the toast is printed and ignored.
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void centerCameraOnPerson(String id) {
        if (locationData.containsKey(id)) {
            // Does nothing for an unknown id; otherwise it animates to zoom 15 on that person.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(locationData.get(id).lastLocation, 15);
            mMap.animateCamera(cu);
        }
    }

    private void moveCameraToLocation(LatLng loc) {
        // Before the map is ready the request is dropped.
        if (mMap != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(loc, 15);
            mMap.moveCamera(cu);
        }
    }

    private void fitCamera() {
        Collection<LocationData> locations = locationData.values();
        if (mMap == null || locations.size() == 0) {
            return;
        }

        CameraUpdate cu;
        // A single point has no extent to fit, so it is centred at a fixed zoom of 16 instead.
        if (locations.size() == 1) {
            LatLng loc = locations.iterator().next().lastLocation;
            cu = CameraUpdateFactory.newLatLngZoom(loc, 16);
        }
        else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LocationData location : locationData.values()) {
                builder.include(location.lastLocation);
            }
            View map = findViewById(R.id.map);
            // Padding is a quarter of the map view's shorter side; for example, a 1080 by 1920 px
            // view leaves 270 px around the bounds.
            int padding = Math.min(map.getHeight(), map.getWidth()) / 4;
            cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
        }
        mMap.animateCamera(cu);
    }

    @Override
    public void exitLocations() {
        finish();
    }

    /**
     * Returns the first palette colour no current person holds; for example, if people hold
     * colors[0] and colors[2], it gives colors[1]. A colour freed by personLeft is reused, and
     * once all eight are taken every newcomer gets colors[0].
     */
    private int getNextColor() {
        Set<Integer> takenColors = new HashSet<Integer>();
        for (LocationData location : locationData.values()) {
            takenColors.add(location.color);
        }

        for (int color : colors) {
            if (! takenColors.contains(color)) {
                return color;
            }
        }

        return colors[0];
    }

    /**
     * Gives {distance in metres, initial bearing in degrees} from the local user "0" to the given
     * point, as filled in by Location.distanceBetween, or null while the local user has no
     * location.
     */
    private float[] getDistanceAndDirection(LatLng to) {
        if (locationData.containsKey("0")) {
            LocationData id0 = locationData.get("0");
            if (id0.lastLocation != null) {
                LatLng from = id0.lastLocation;
                float dist[] = new float[2];
                Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, dist);
                return dist;
            }
        }
        return null;
    }

    @Override
    public void personLocationChanged(String id, String name, ActivityType activityType, List<LatLng> points) {
        // An empty path has no position to place and is ignored.
        if (points.size() == 0) {
            return;
        }
        LatLng latest = points.get(points.size() - 1);
        LocationData data;
        if (locationData.containsKey(id)) {
            data = locationData.get(id);
            // For a known person the dot is moved and the old polyline is removed; a new polyline
            // with the full path is added at the end.
            data.lastLocation = latest;

            if (data.marker != null) {
                data.marker.remove();
            }

            data.dot.setPosition(latest);

            if (data.line != null) {
                data.line.remove();
            }
        }
        else {
            data = new LocationData();
            // The colour is chosen before the entry is put in the map, so getNextColor does not
            // count this person's own colour as taken.
            data.color = getNextColor();

            Bitmap bm = dotBitmap(data.color);
            MarkerOptions options = new MarkerOptions().anchor(0.5f, 0.5f).position(latest).icon(BitmapDescriptorFactory.fromBitmap(bm));
            data.dot = mMap.addMarker(options);
            data.lastLocation = latest;
            locationData.put(id, data);

            // The first person gets an immediate camera move; later arrivals animate to fit
            // everyone.
            if (locationData.values().size() == 1) {
                moveCameraToLocation(latest);
            }
            else {
                fitCamera();
            }

            // Make a card
            CardView card = new CardView(this);
            card.setName(name.length() > 0 ? name : "Guest");
            card.setPersonId(id);
            // The new card starts with the current camera bearing so its arrow matches the map.
            card.setBearing(bearing);

            CollapsibleCardsView cardView = (CollapsibleCardsView) findViewById(R.id.cards);
            cardView.addCard(card);

            data.card = card;
        }

        // Update the card info
        if (data.card != null) {
            // An image id of 0 means the activity type has no icon, so the card shows the same
            // coloured dot as the map; otherwise it shows the icon tinted with a 15-degree hue
            // shift of the person's colour.
            if (activityType.getImage() == 0) {
                // Put the dot
                data.card.setActivityIcon(dotBitmap(data.color));
            }
            else {
                data.card.setActivityIcon(activityType.getImage(), Utils.addHueToColor(data.color, 15));
            }

            // A remote person's card shows the distance and direction from the local user, and its
            // arrow is visible even while no distance is known yet.
            if (! "0".equals(id)) {
                // Get the distance and direction from the current user
                float[] distAndDir = getDistanceAndDirection(latest);

                if (distAndDir != null) {
                    Log.d("LOCATION", "Distance: "+distAndDir[0]+" Direction: "+distAndDir[1]);

                    data.card.setDistance(distAndDir[0]);
                    data.card.setDirection(distAndDir[1]);
                }

                data.card.setArrowVisible(true);
            }
            else {
                // Update everyone else
                for (String key : locationData.keySet()) {
                    if (! "0".equals(key)) {
                        LocationData otherData = locationData.get(key);
                        float[] distAndDir = getDistanceAndDirection(otherData.lastLocation);

                        if (distAndDir != null) {
                            Log.d("LOCATION", "Distance: "+distAndDir[0]+" Direction: "+distAndDir[1]);

                            otherData.card.setDistance(distAndDir[0]);
                            otherData.card.setDirection(distAndDir[1]);
                        }
                    }
                }

                // Don't show the direction arrow for the local user
                data.card.setArrowVisible(false);
            }
        }

        // Add the polyline
        int colorWithAlpha = Color.argb(100, Color.red(data.color), Color.green(data.color), Color.blue(data.color));
        data.line = mMap.addPolyline(new PolylineOptions().addAll(points).width(8).color(colorWithAlpha));
    }

    @Override
    public void personLeft(String id) {
        if (locationData.containsKey(id)) {
            // Removing the entry also frees this person's colour for the next newcomer.
            LocationData data = locationData.remove(id);

            if (data.marker != null) {
                data.marker.remove();
            }
            if (data.dot != null) {
                data.dot.remove();
            }
            if (data.line != null) {
                data.line.remove();
            }
            if (data.card != null) {
                ((ViewGroup) data.card.getParent()).removeView(data.card);
            }
        }
    }

    /**
     * Recolours the location_dot drawable one pixel at a time. Each source pixel's blue channel
     * scales the target colour, its red channel is subtracted from the resulting hue before 30
     * degrees is added, and its green channel sets a floor for every output channel; alpha is
     * kept. For example, with target (255, 0, 0) and a pixel with blue 255, red 0 and green 0, the
     * hue goes from 0 to 30, giving about (255, 128, 0).
     */
    private Bitmap dotBitmap(int targetColor) {
        int redTarget = Color.red(targetColor);
        int blueTarget = Color.blue(targetColor);
        int greenTarget = Color.green(targetColor);

        Bitmap orig = BitmapFactory.decodeResource(getResources(), R.drawable.location_dot);
        int width = orig.getWidth();
        int height = orig.getHeight();
        Bitmap mutable = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        orig.getPixels(pixels, 0, width, 0, 0, width, height);

        float[] hsv = new float[3];
        int size = width*height;
        for (int i = 0; i < size; ++i) {
            int pixel = pixels[i];
            int minColor = Color.green(pixel);
            float opacity = Color.blue(pixel) / 255.0f;
            int oldHue = Color.red(pixel);

            int newRed = (int) (redTarget * opacity);
            int newBlue = (int) (blueTarget * opacity);
            int newGreen = (int) (greenTarget * opacity);

            Color.RGBToHSV(newRed, newGreen, newBlue, hsv);

            // The hue before the shift lies in [0, 360) and red is at most 255, so the result lies
            // between -225 and 389; one wrap in either direction brings it back into [0, 360).
            hsv[0] = hsv[0] - oldHue + 30;
            if (hsv[0] < 0) hsv[0] += 360;
            if (hsv[0] >= 360) hsv[0] -= 360;

            int newColor = Color.HSVToColor(hsv);

            newRed = Math.max(minColor, Color.red(newColor));
            newGreen = Math.max(minColor, Color.green(newColor));
            newBlue = Math.max(minColor, Color.blue(newColor));
            int finalColor = Color.argb(Color.alpha(pixel), newRed, newGreen, newBlue);

            pixels[i] = finalColor;
        }

        mutable.setPixels(pixels, 0, width, 0, 0, width, height);

        return mutable;
    }

    @Override
    public void onCameraChange(CameraPosition cp) {
        // Stored so that cards created later start with the same bearing as the existing ones.
        bearing = cp.bearing;
        for (LocationData data : locationData.values()) {
            if (data.card != null) {
                data.card.setBearing(bearing);
            }
        }
    }
}
