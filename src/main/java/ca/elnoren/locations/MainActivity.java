/*
 * Shows LocationService's invitations and active hangouts in a list. The service is bound only
 * while the activity is resumed, and as this activity's listener the service calls changed() to
 * refill the list. Server calls go through ServerUtils.post inside AsyncTasks. Starting a hangout
 * posts the guests, and joining posts the hangout id. Either answer starts LocationService with a
 * "start" intent carrying the id, key and invited count, then opens MapActivity for that id. On
 * create it registers once with GCM and the server, and keeps the registration id in private
 * SharedPreferences, which every later post reads.
 */
package ca.elnoren.locations;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The start: lists the invitations and active hangouts of LocationService above the contact
 * picker. A tap on an invitation joins it, a tap on an active hangout opens its map.
 */
public class MainActivity extends AppCompatActivity implements HangoutsListener,
        NewFragment.OnFragmentInteractionListener, AdapterView.OnItemClickListener {
    /** The GCM sender id that the server pushes as. */
    private static final String SENDER_ID = "locations";

    /**
     * Non-null only from onServiceConnected until onPause or a disconnect, so changed() and
     * onPause both check it before use.
     */
    private LocationService locationService;
    /**
     * Rows are shown through each item's toString, as simple_list_item_1 does for an ArrayAdapter.
     */
    private ArrayAdapter<LocationService.InvitesAndActive> hangoutsAdapter;

    /**
     * Connecting hands this activity to the service as its listener, which is how later changes
     * reach changed().
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            locationService = ((LocationService.LocalBinder) service).getService();
            locationService.setHangoutsListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            locationService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        hangoutsAdapter = new ArrayAdapter<LocationService.InvitesAndActive>(this,
                android.R.layout.simple_list_item_1);
        ListView hangouts = (ListView) findViewById(R.id.hangouts);
        hangouts.setAdapter(hangoutsAdapter);
        hangouts.setOnItemClickListener(this);
        registerIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause keeps the listener set only while the activity is
        // shown. BIND_AUTO_CREATE creates the service if it is not running.
        bindService(new Intent(this, LocationService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The connection may not have arrived yet, so the listener is removed only when the
        // service is known. This happens before the unbind so the service stops calling a paused
        // activity.
        if (locationService != null) {
            locationService.removeHangoutsListener();
            locationService = null;
        }
        unbindService(mConnection);
    }

    /** May come from a background thread: the list is reloaded on the UI thread. */
    @Override
    public void changed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (locationService != null) {
                    // The list is replaced whole on each change. ArrayAdapter notifies the
                    // ListView on clear and addAll by default.
                    hangoutsAdapter.clear();
                    hangoutsAdapter.addAll(locationService.getInvitesAndActive());
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocationService.InvitesAndActive item = hangoutsAdapter.getItem(position);
        // An invitation must first be joined on the server. An active hangout needs no request and
        // only opens its map.
        if (item.invite) {
            joinHangout(item.id);
        } else {
            openMap(item.id);
        }
    }

    @Override
    public void startHangout(final Set<String> guests) {
        // The post runs off the main thread. onPostExecute runs on the main thread, where the
        // service is started and the map opened.
        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... v) {
                List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                // "guest" repeats once per guest, so two guests give regid=…&guest=a&guest=b in
                // set order.
                params.add(Pair.create("regid", getRegistrationId()));
                for (String guest : guests) {
                    params.add(Pair.create("guest", guest));
                }
                return ServerUtils.post("/startHangout", params);
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                // A null answer starts nothing and opens no map. optString gives "" for an "id" or
                // "key" the answer lacks.
                if (json != null) {
                    startSharing(json.optString("id"), json.optString("key"), guests.size());
                }
            }
        };
        task.execute((Void) null);
    }

    private void joinHangout(final String hangoutId) {
        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... v) {
                List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                params.add(Pair.create("id", hangoutId));
                params.add(Pair.create("regid", getRegistrationId()));
                return ServerUtils.post("/joinHangout", params);
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                if (json != null) {
                    // Nobody else is invited by the one who joins.
                    startSharing(hangoutId, json.optString("key"), 0);
                }
            }
        };
        task.execute((Void) null);
    }

    /**
     * The "start" intent is queued to LocationService before MapActivity opens. The map gets the
     * same id, under the extra name "hangoutId".
     */
    private void startSharing(String hangoutId, String key, int invited) {
        Intent intent = new Intent(this, LocationService.class);
        intent.setAction("start");
        intent.putExtra("id", hangoutId);
        intent.putExtra("key", key);
        intent.putExtra("invited", invited);
        startService(intent);
        openMap(hangoutId);
    }

    private void openMap(String hangoutId) {
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("hangoutId", hangoutId);
        startActivity(intent);
    }

    private SharedPreferences gcmPreferences() {
        // All GCM state is kept in this file: "registration_id" and "old_registration_id".
        return getSharedPreferences("com.example.locations.gcm", MODE_PRIVATE);
    }

    private String getRegistrationId() {
        // Null until a registration has been accepted by the server.
        return gcmPreferences().getString("registration_id", null);
    }

    /**
     * Registers with GCM and the server when no registration id is stored, as at the first start
     * or after "refreshGcm", which keeps the id it replaced as "old_registration_id".
     */
    private void registerIfNeeded() {
        // Only a stored id skips the work, so a failed attempt is tried again on every onCreate.
        if (getRegistrationId() != null) {
            return;
        }
        final SharedPreferences prefs = gcmPreferences();
        // The application context goes to GCM, not this activity, which the task may outlive.
        final Context context = getApplicationContext();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                try {
                    // register blocks on the network, which is why it runs in doInBackground. An
                    // IOException ends the attempt with only a log line.
                    String regid = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                    params.add(Pair.create("regid", regid));
                    // old_regid is sent only when "refreshGcm" left one behind. It is not removed
                    // here after a success.
                    String oldRegid = prefs.getString("old_registration_id", null);
                    if (oldRegid != null) {
                        params.add(Pair.create("old_regid", oldRegid));
                    }
                    // The id is kept only when the server answered non-null. A rejected
                    // registration leaves no id, and the next onCreate tries again.
                    if (ServerUtils.post("/register", params) != null) {
                        prefs.edit().putString("registration_id", regid).commit();
                    }
                } catch (IOException e) {
                    Log.d("GCM", "Registration failed: " + e);
                }
                return null;
            }
        };
        task.execute((Void) null);
    }
}
