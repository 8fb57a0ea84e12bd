/*
 * Runs whole sharing flows under Robolectric: a hangout is started by a real post to
 * /startHangout, then simulated GPS readings, pushed messages and activity detections go to a
 * LocationService made by AppHost. The tests check the MapActivity's polylines, markers and cards,
 * the notifications and toasts, the server's request log and the GPS request's interval and
 * minimum distance. setUp runs before each test, so every test gets a fresh service; the helpers
 * share the fields it sets and the reading counter. Calling AppHost.startServer again mid-test
 * leaves serverLog holding only the later requests, as the post counts assert.
 */
package ca.elnoren.locations;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private Application app;
    private LocationService service;
    /**
     * Shadow of the LocationManager that the fused-location stub registers with; it both feeds
     * readings in and reports the requests made.
     */
    private ShadowLocationManager gps;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.createService();
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts a hangout with one guest invited, as MainActivity does with the server's answer. */
    private String startHangout() throws Exception {
        // The answer's id and key travel to the service in the start intent, along with invited=1.
        JSONObject json = ServerUtils.post("/startHangout", Arrays.asList(
                Pair.create("regid", "me"), Pair.create("guest", "ann@example.com")));
        app.startService(new Intent(app, LocationService.class).setAction("start")
                .putExtra("id", json.getString("id")).putExtra("key", json.getString("key"))
                .putExtra("invited", 1));
        // Robolectric only records startService, so the intent must be delivered before anything
        // relies on the hangout.
        AppHost.deliver(service);
        return json.getString("id");
    }

    private MapActivity openMap(String hangoutId) {
        MapActivity map = Robolectric.buildActivity(MapActivity.class,
                new Intent(app, MapActivity.class).putExtra("hangoutId", hangoutId)).setup().get();
        AppHost.idle();
        return map;
    }

    private static GoogleMap map(MapActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Matches a card by its name label and gives null when nobody by that name has one, which the
     * tests use to see a card removed.
     */
    private static CardView card(MapActivity activity, String name) {
        ViewGroup cards = (ViewGroup) activity.findViewById(R.id.cardsLayout);
        for (int i = 0; i < cards.getChildCount(); i++) {
            CardView card = (CardView) cards.getChildAt(i);
            if (name.equals(((TextView) card.findViewById(R.id.text)).getText().toString())) {
                return card;
            }
        }
        return null;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private long fixes;

    /** A fix ten minutes after the one before, so that no update interval holds it back. */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Pre-increment makes the first reading 600000 ms (ten minutes) of wall time and
        // 600000000000 ns (the same ten minutes) since boot, the second twenty minutes, and so on.
        location.setTime(++fixes * 600000);
        location.setElapsedRealtimeNanos(fixes * 600000000000L);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fused-location stub listens on this GPS provider, so the reading reaches the
        // listener the service registered there.
        gps.simulateLocation(location);
        AppHost.idle();
    }

    private void location(String hangoutId, String person, String name, String order, double lat, double lng) {
        // Every pushed update says BIKING; order sets where the point goes in that person's trail.
        AppHost.push(service, "what", "locationUpdate", "hangoutId", hangoutId, "id", person, "name", name,
                "order", order, "lat", Double.toString(lat), "long", Double.toString(lng), "activity", "BIKING");
    }

    private void detect(int type) {
        // The PendingIntent the service handed to the ActivityRecognitionApi stub, so the service
        // must already have asked for activity updates.
        PendingIntent updates = ActivityRecognition.ActivityRecognitionApi.getUpdatesIntent();
        try {
            updates.send(app, 0, new ActivityRecognitionResult(new DetectedActivity(type)).putIn(new Intent()));
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        AppHost.deliver(service);
    }

    private ShadowLocationManager.RoboLocationRequest request() {
        // The last entry is the newest request, which the tests read the interval and distance
        // from.
        List<ShadowLocationManager.RoboLocationRequest> requests = gps.getLegacyLocationRequests(LocationManager.GPS_PROVIDER);
        return requests.get(requests.size() - 1);
    }

    private Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void ownFixesMakeATrailOfTheNewestHundredShownAsMeAndPostedToTheServer() throws Exception {
        String id = startHangout();
        MapActivity activity = openMap(id);
        // Restarting the server here keeps startHangout's post out of the log, so the count below
        // is readings only.
        AppHost.startServer();

        for (int i = 0; i <= 100; i++) {
            // i from 0 to 100 gives 101 readings from 45.000 to 45.100 north, ten minutes apart.
            fix(45 + i / 1000.0, -75);
        }

        String[] posts = AppHost.serverLog().split("\n");
        assertEquals(101, posts.length);
        // The last post carries 45.1, -75.0 and UNKNOWN, since nothing has been detected yet.
        assertTrue(posts[100], posts[100].matches("updateLocation \\{id=\\[" + id
                + "\\], key=\\[.+\\], lat=\\[45.1\\], long=\\[-75.0\\], order=\\[\\d+\\], activity=\\[UNKNOWN\\]\\} -> 200"));
        List<Polyline> lines = map(activity).getPolylines();
        List<LatLng> trail = lines.get(lines.size() - 1).getPoints();
        // Only the newest 100 of 101 stay: 45.000 is dropped, so the trail runs from 45.001 to
        // 45.1.
        assertEquals(100, trail.size());
        assertEquals(45.001, trail.get(0).latitude, 1e-9);
        assertEquals(45.1, trail.get(99).latitude, 1e-9);
        assertNotNull(card(activity, "Me"));
    }

    @Test
    public void aDetectedActivityChangesTheOwnIconAndTheIntervalButTiltingIsIgnored() throws Exception {
        MapActivity activity = openMap(startHangout());
        fix(45, -75);
        ImageView icon = (ImageView) card(activity, "Me").findViewById(R.id.activity);
        Drawable dot = icon.getDrawable();
        assertEquals(10000, request().getIntervalMillis());

        // Walking raises the interval from 10 s to 33 s and is posted as WALKING, while TILTING
        // leaves 33 s in place.
        detect(DetectedActivity.ON_FOOT);
        assertNotSame(dot, icon.getDrawable());
        assertEquals(33000, request().getIntervalMillis());
        assertTrue(AppHost.serverLog().contains("activity=[WALKING]"));

        detect(DetectedActivity.TILTING);
        assertEquals(33000, request().getIntervalMillis());
    }

    @Test
    public void aPushedInviteIsStoredNotifiedAndListedForTwelveHoursWhileErrorsAreOnlyLogged() {
        AppHost.push(service, "what", "invite", "id", "h9", "name", "Ann");
        // The GCM stub reads message_type, and send_error marks this invite as a failed send, so
        // only Ann's may be stored.
        AppHost.push(service, "message_type", "send_error", "what", "invite", "id", "h8", "name", "Bob");

        assertEquals(1, service.getInvitesAndActive().size());
        assertEquals("Ann invites you to share your location", service.getInvitesAndActive().get(0).text);
        assertEquals("Ann", notification("h9".hashCode()).extras.getString(Notification.EXTRA_TITLE));

        long thirteenHoursAgo = System.currentTimeMillis() - 13 * 3600 * 1000L;
        // Invites sit in this preferences file as name|time; backdating Ann's to 13 hours ago puts
        // it past the twelve hours, so the list comes back empty.
        app.getSharedPreferences("com.example.locations.invites", Context.MODE_PRIVATE).edit()
                .putString("h9", "Ann|" + thirteenHoursAgo).commit();
        assertTrue(service.getInvitesAndActive().isEmpty());
    }

    @Test
    public void othersLocationsMakeAnOrderedTrailACardAndADotUntilTheyLeave() throws Exception {
        String id = startHangout();
        fix(45, -75);
        MapActivity activity = openMap(id);

        location(id, "7", "Ann", "2", 45, -74.98);
        // Order 2 arrives before order 1, yet the trail runs by order: -74.99 first, then -74.98.
        location(id, "7", "Ann", "1", 45, -74.99);

        CardView ann = card(activity, "Ann");
        // 2km is the order-2 point: 0.02° of longitude is about 2226 m, times cos 45° gives about
        // 1574 m, which rounds to 2km; the order-1 point, about 787 m off, would read 0.8km.
        assertEquals("2km", text(ann, R.id.distance));
        List<Polyline> lines = map(activity).getPolylines();
        List<LatLng> trail = lines.get(lines.size() - 1).getPoints();
        assertEquals(-74.99, trail.get(0).longitude, 1e-9);
        assertEquals(-74.98, trail.get(1).longitude, 1e-9);
        assertEquals(2, map(activity).getMarkers().size());
        assertEquals("Sharing location with Ann", service.getInvitesAndActive().get(0).text);

        // Ann leaves with 2 remaining, so sharing goes on; her dot and card go, and her later
        // update at order 3 adds no marker.
        AppHost.push(service, "what", "leave", "hangoutId", id, "id", "7", "name", "Ann", "remaining", "2");
        assertEquals(1, map(activity).getMarkers().size());
        assertNull(card(activity, "Ann"));
        location(id, "7", "Ann", "3", 45, -74.97);
        assertEquals(1, map(activity).getMarkers().size());
    }

    @Test
    public void joinsShowOnTheMapOrInTheInboxAndALeaveThatLeavesNobodyEndsSharing() throws Exception {
        String id = startHangout();
        // An invite for the hangout already running; after Ann's join, nothing may be left under
        // id.hashCode() while no map is open, and the join is notified under id 1.
        AppHost.push(service, "what", "invite", "id", id, "name", "Me");
        AppHost.push(service, "what", "join", "hangoutId", id, "id", "7", "name", "Ann", "remaining", "2");
        assertEquals("Ann has joined", notification(1).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification(id.hashCode()));

        MapActivity activity = openMap(id);
        AppHost.push(service, "what", "join", "hangoutId", id, "id", "8", "name", "Bob", "remaining", "3");
        assertEquals("Bob has joined", ShadowToast.getTextOfLatestToast());
        AppHost.startServer();

        // A remaining count of 1 is the leave that leaves nobody: the service posts leaveHangout,
        // finishes the map, drops the hangout and stops itself.
        AppHost.push(service, "what", "leave", "hangoutId", id, "id", "7", "name", "Ann", "remaining", "1");

        assertTrue(AppHost.serverLog(), AppHost.serverLog().startsWith("leaveHangout {id=[" + id + "]"));
        assertEquals("Ann has left", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(service.inHangout(id));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void leavingFromTheMapPostsTheLeaveAndTheNotificationsExitEndsEveryHangout() throws Exception {
        String first = startHangout();
        String second = startHangout();
        MapActivity activity = openMap(first);
        AppHost.startServer();

        // Back asks for confirmation; the positive button leaves the first hangout only.
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.deliver(service);

        // Exactly one log line: the leave for the first hangout, with its key, answered 200.
        assertTrue(AppHost.serverLog(), AppHost.serverLog().matches("leaveHangout \\{id=\\[" + first + "\\], key=\\[.+\\]\\} -> 200\n"));
        assertTrue(activity.isFinishing());
        assertFalse(service.inHangout(first));
        assertTrue(service.inHangout(second));
        assertFalse(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A third hangout, so the exit below has two hangouts to end.
        startHangout();
        AppHost.startServer();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        // Action 0 of the ongoing notification is the exit; its intent also reaches the service
        // only through deliver.
        ongoing.actions[0].actionIntent.send();
        AppHost.deliver(service);

        // split gives one more piece than there are matches, so two leaveHangout lines give three
        // pieces and the count 2.
        assertEquals(2, AppHost.serverLog().split("leaveHangout").length - 1);
        assertTrue(service.getInvitesAndActive().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theMapFitsTheCameraCentresItOnTapsAndTurnsTheArrowsWithTheMap() throws Exception {
        String id = startHangout();
        fix(45, -75);
        location(id, "7", "Ann", "1", 45.01, -75);
        MapActivity activity = openMap(id);
        GoogleMap map = map(activity);
        assertEquals(2, map.getMarkers().size());
        // The camera fits both dots, centring halfway between 45 and 45.01, at 45.005.
        assertEquals(45.005, map.getCameraPosition().target.latitude, 1e-9);

        card(activity, "Ann").performClick();
        assertEquals(45.01, map.getCameraPosition().target.latitude, 1e-9);
        activity.findViewById(R.id.myLocationButton).performClick();
        assertEquals(45, map.getCameraPosition().target.latitude, 1e-9);

        ImageView arrow = (ImageView) card(activity, "Ann").findViewById(R.id.direction);
        assertEquals(0, arrow.getDrawable().getLevel());
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(45, -75), 15, 0, 270)));
        // Ann is due north, and turning the map to bearing 270 puts her a quarter turn clockwise
        // on screen; 2500 is a quarter of the drawable level range of 0 to 10000.
        assertEquals(2500, arrow.getDrawable().getLevel());

        // The foreground notification's content intent opens MapActivity on this hangout, and that
        // activity stays open.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(id, opened.getStringExtra("hangoutId"));
        MapActivity fromNotification = Robolectric.buildActivity(MapActivity.class, opened).setup().get();
        AppHost.idle();
        assertFalse(fromNotification.isFinishing());
    }

    @Test
    public void theIntervalAndDisplacementFollowTheClosestPersonAndTheActivity() throws Exception {
        String id = startHangout();
        fix(45, -75);
        // Alone and with nothing detected, the request is every 10 s or 100 m.
        assertEquals(10000, request().getIntervalMillis());
        assertEquals(100, request().getMinUpdateDistanceMeters(), 0.01);

        detect(DetectedActivity.STILL);
        assertEquals(300000, request().getIntervalMillis());

        detect(DetectedActivity.IN_VEHICLE);
        // Ann at 45.18 is 0.18° north, about 20 km away; in a vehicle the test expects an interval
        // near 40 s and a minimum distance near 2 km, a tenth of her distance.
        location(id, "7", "Ann", "1", 45.18, -75);
        assertEquals(40000, request().getIntervalMillis(), 500);
        assertEquals(2000, request().getMinUpdateDistanceMeters(), 20);
    }
}
