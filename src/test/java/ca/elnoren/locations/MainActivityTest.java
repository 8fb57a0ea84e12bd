package ca.elnoren.locations;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private LocationService service;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.createService();
    }

    private void startService(String action, String... extras) {
        Intent intent = new Intent(app, LocationService.class).setAction(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        LocationService.runIntentInService(app, intent);
        AppHost.deliver(service);
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.deliver(service);
        return activity;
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
    public void startRegistersOnceListsInvitesAndActiveHangoutsAndHoldsTheContactPicker() throws Exception {
        startService("invite", "id", "h1", "name", "Ann");
        startService("start", "id", "h2", "key", "k2");

        MainActivity activity = start();

        assertTrue(AppHost.serverLog(), AppHost.serverLog().matches("(?s)register \\{regid=\\[.+\\]\\} -> 200\n"));
        assertNotNull(gcm().getString("registration_id", null));
        assertEquals("Ann invites you to share your location\nWaiting for people to join\n", rows(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.newFragment) instanceof NewFragment);

        AppHost.startServer();
        start();
        assertFalse(AppHost.serverLog(), AppHost.serverLog().contains("register"));
    }
}
