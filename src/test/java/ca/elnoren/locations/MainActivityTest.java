/*
 * Checks MainActivity against the server from AppHost and a LocationService fed by hand. It covers
 * registering once and again after refreshGcm, listing the service's invitations and hangouts, and
 * starting or joining a hangout, which must post to the server, start sharing and open the map.
 * Assertions read the server's log lines, of the form "path {params} -> status". Calling
 * startServer between steps clears the log, so each assertion sees only the requests made after
 * that call.
 */
package ca.elnoren.locations;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;
import android.widget.ListView;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private LocationService service;

    @Before
    public void setUp() {
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.createService();
    }

    /**
     * Sends an intent to the service as the app would, then deliver hands it over. Extras come in
     * name, value pairs.
     */
    private void startService(String action, String... extras) {
        Intent intent = new Intent(app, LocationService.class).setAction(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.startService(intent);
        AppHost.deliver(service);
    }

    /**
     * Kept so a test can pause and resume the last started activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.deliver(service);
        return controller.get();
    }

    private SharedPreferences gcm() {
        return app.getSharedPreferences("com.example.locations.gcm", Context.MODE_PRIVATE);
    }

    private static String rows(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.hangouts);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(list.getAdapter().getItem(i)).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void startRegistersOnceListsInvitesAndActiveHangoutsAndHoldsTheContactPicker() {
        // One invitation and one hangout being shared give one row each.
        startService("invite", "id", "h1", "name", "Ann");
        startService("start", "id", "h2", "key", "k2");

        MainActivity activity = start();

        // Exactly one register post and nothing else.
        assertTrue(AppHost.serverLog(), AppHost.serverLog().matches("(?s)register \\{regid=\\[.+\\]\\} -> 200\n"));
        assertNotNull(gcm().getString("registration_id", null));
        assertEquals("Ann invites you to share your location\nWaiting for people to join\n", rows(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.newFragment) instanceof NewFragment);

        // With the log cleared, a second start with an id stored must post nothing.
        AppHost.startServer();
        start();
        assertFalse(AppHost.serverLog(), AppHost.serverLog().contains("register"));
    }

    @Test
    public void refreshReloadsTheList() {
        MainActivity activity = start();
        // The invitation is written straight into the service's preferences as "name|time", so the
        // list is not told and stays empty.
        app.getSharedPreferences("com.example.locations.invites", Context.MODE_PRIVATE).edit()
                .putString("h3", "Bob|" + System.currentTimeMillis()).commit();
        assertEquals("", rows(activity));

        startService("refresh");

        assertEquals("Bob invites you to share your location\n", rows(activity));
    }

    @Test
    public void startingAHangoutPostsTheGuestStartsSharingAndOpensItsMap() {
        MainActivity activity = start();
        NewFragment picker = (NewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.newFragment);
        // One guest. startServer then clears the registration line from the log.
        picker.toggleContact(new Contact("Ann", "ann@example.com"));
        AppHost.startServer();

        activity.findViewById(R.id.startButton).performClick();
        // Idling runs onPostExecute, which starts the service and the map.
        AppHost.idle();

        assertTrue(AppHost.serverLog(), AppHost.serverLog().matches(
                "(?s)startHangout \\{regid=\\[.+\\], guest=\\[ann@example.com\\]\\} -> 200\n"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("start", started.getAction());
        // invited is the guest count, 1.
        assertEquals(1, started.getIntExtra("invited", 0));
        assertTrue(started.getStringExtra("key").length() > 0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(started.getStringExtra("id"), map.getStringExtra("hangoutId"));
        // The start intent is still queued, so it is handed to the service by hand.
        service.onStartCommand(started, 0, 1);
        assertTrue(service.inHangout(started.getStringExtra("id")));
    }

    @Test
    public void tappingAnInvitationJoinsItAndTappingAnActiveHangoutOpensItsMap() throws Exception {
        // Another user, "inviter", starts a hangout with this device as guest, which gives a real
        // hangout id.
        JSONObject hangout = ServerUtils.post("/startHangout", Arrays.asList(
                Pair.create("regid", "inviter"), Pair.create("guest", "me@example.com")));
        String id = hangout.getString("id");
        startService("invite", "id", id, "name", "Ann");
        MainActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.hangouts);
        AppHost.startServer();

        // Position 0 is the invitation. A null view is enough, since MainActivity reads only the
        // position.
        list.performItemClick(null, 0, 0);
        AppHost.idle();

        assertTrue(AppHost.serverLog(), AppHost.serverLog().matches("(?s)joinHangout \\{id=\\[" + id + "\\], regid=\\[.+\\]\\} -> 200\n"));
        assertEquals(id, shadowOf(activity).getNextStartedActivity().getStringExtra("hangoutId"));
        AppHost.deliver(service);
        assertTrue(service.inHangout(id));
        // Pausing and resuming rebinds the service and reloads the list: the invitation stays, and
        // the joined hangout follows it.
        controller.pause().resume();
        AppHost.idle();
        assertEquals("Ann invites you to share your location\nWaiting for people to join\n", rows(activity));

        AppHost.startServer();
        // Position 1 is the active hangout. Opening it posts nothing, so the log stays empty.
        list.performItemClick(null, 1, 1);
        AppHost.idle();

        assertEquals(id, shadowOf(activity).getNextStartedActivity().getStringExtra("hangoutId"));
        assertEquals("", AppHost.serverLog());
    }

    @Test
    public void afterRefreshGcmTheNextStartRegistersAgainWithTheOldId() {
        start();
        String old = gcm().getString("registration_id", null);

        // refreshGcm keeps the old id as old_registration_id and leaves no registration_id, so the
        // next start registers again.
        startService("refreshGcm");
        assertEquals(old, gcm().getString("old_registration_id", null));
        AppHost.startServer();
        start();

        String regid = gcm().getString("registration_id", null);
        assertFalse(old.equals(regid));
        // The post carries the new id and the old one, and it is the only request.
        assertEquals("register {regid=[" + regid + "], old_regid=[" + old + "]} -> 200\n", AppHost.serverLog());
    }
}
