/*
 * Runs as a started and bound Android service that shares the device's own position and activity
 * with every hangout the user belongs to, and collects the other members' positions, joins, leaves
 * and invites. Pushed intents arrive through runIntentInService under a shared wake lock, and
 * onStartCommand dispatches them on their action into the per-hangout HangoutData map. Updates
 * then go to the LocationsListener registered for that hangout, or to a notification when none is
 * attached. Own fixes flow from the fused provider through onLocationChanged and myInfoChanged to
 * sendLocationAsync, and recalculateUpdateFrequencies retunes the LocationRequest from the nearest
 * member's distance and the current activity. Server posts run on AsyncTasks, and the service
 * stops itself once no hangout remains.
 */
package ca.elnoren.locations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fused LocationListener so the provider calls onLocationChanged on this instance,
 * and the GoogleApiClient callbacks so the client built in hangoutStarted reports its connection
 * state back here.
 */
public class LocationService extends Service implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * The same binder is returned for every bind, and its getService hands bound components this
     * live instance so they can register listeners.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Caps both the device's own fix history in myLocations and the BoundedSet of fixes kept for
     * each other person.
     */
    private final static int NUM_LOCATIONS_TO_STORE = 100;
    /**
     * Holds the ongoing notification most recently built by startForeground, which rebuilds it on
     * each call.
     */
    private Notification note = null;
    /**
     * Queued join and leave messages, shown newest first by showNotification while no map screen
     * is attached; setLocationsListener empties it.
     */
    private List<String> notificationMessages = new ArrayList<String>();
    /**
     * Static counter that stamps each outgoing location post with a strictly increasing "order"
     * value, shared by every hangout in the process.
     */
    private static AtomicLong locationMsgId = new AtomicLong();
    private static final String WAKELOCK_KEY = "com.example.locations.gcm";
    /**
     * Created lazily in runIntentInService and released in onStartCommand; creation, release and
     * nulling happen under LOCK.
     */
    private static PowerManager.WakeLock sWakeLock;
    /**
     * The class object itself, so synchronized(LOCK) excludes the same threads as a static
     * synchronized method would.
     */
    private static final Object LOCK = LocationService.class;
    /**
     * Weak, so a registered screen can still be collected; removeHangoutsListener may also set the
     * field itself to null.
     */
    public WeakReference<HangoutsListener> hangoutsListener = new WeakReference<HangoutsListener>(null);
    /** Concurrent, since the AsyncTasks that post locations and leaves read and remove entries. */
    public Map<String, HangoutData> hangoutData = new ConcurrentHashMap<String, HangoutData>();

    /**
     * The device's own fixes, oldest first; sized for one extra entry because onLocationChanged
     * adds before trimming. Listeners receive this list itself, not a copy.
     */
    private List<LatLng> myLocations = new ArrayList<LatLng>(NUM_LOCATIONS_TO_STORE+1);
    /**
     * The last activity accepted by activityChanged; CHANGING is never stored here, and
     * recalculateUpdateFrequencies picks its speed from this value.
     */
    private ActivityType myActivity = ActivityType.UNKNOWN;
    /**
     * The initial interval set in onCreate, used until recalculateUpdateFrequencies first replaces
     * it.
     */
    private static final int UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final int FAST_INTERVAL_CEILING_IN_MILLISECONDS = 2000;

    /**
     * Returns START_STICKY, so after the process is killed the system may restart the service and
     * call this again with a null intent, which the first check ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Activity recognition results arrive as plain start intents with no action, sent by
            // the PendingIntent registered in startPeriodicUpdates.
            if (ActivityRecognitionResult.hasResult(intent)) {
                activityChanged(intent);
            } else {
                String action = intent.getAction();
                HangoutData hd;
                LocationsListener listener;
                if (action != null) {
                    // Registers a hangout and starts location tracking; a second "start" with the
                    // same id replaces the earlier entry and its collected positions.
                    if (action.equals("start")) {
                        Log.d("SERVICE", "Starting");
                        hd = new HangoutData();
                        final String hangoutId = intent.getStringExtra("id");
                        hd.key = intent.getStringExtra("key");
                        // Defaults to 2 when the extra is absent, so sendLocationAsync posts to
                        // the new hangout right away.
                        hd.peopleRemaining = intent.getIntExtra("remaining", 2);
                        hd.peopleInvited = intent.getIntExtra("invited", 0);
                        hangoutData.put(hangoutId, hd);
                        hangoutStarted();
                    } else if (action.equals("stop")) {
                        String id = intent.getStringExtra("id");
                        stop(id);
                    } else {
                        // NumberFormatException from the coordinate and order parsing, and
                        // JSONException from the contact handling, end the action early but still
                        // reach the wake lock release in finally.
                        try {
                            Log.d("SERVICE", action);
                            if (action.equals("locationUpdate")) {
                                final String hangoutId = intent.getStringExtra("hangoutId");
                                // Ids this service was never started for are dropped without a
                                // reply.
                                if (hangoutData.containsKey(hangoutId)){
                                    hd = hangoutData.get(hangoutId);
                                    String latS = intent.getStringExtra("lat");
                                    String lngS = intent.getStringExtra("long");
                                    final String userId = intent.getStringExtra("id");
                                    String name = intent.getStringExtra("name");
                                    String orderS = intent.getStringExtra("order");
                                    ActivityType activity = ActivityType.UNKNOWN;
                                    // A missing or unknown activity name falls back to UNKNOWN;
                                    // valueOf on null throws and is swallowed here too.
                                    try {activity = ActivityType.valueOf(intent.getStringExtra("activity")); } catch (Exception e) { }
                                    Log.d("LOCATIONSERVICE", "Lat: "+ latS + " ,Long: " +lngS+ " ,id: "+userId);

                                    // Ids already in peopleLeft are ignored, so a late update
                                    // cannot bring back someone who left; a missing lat, long or
                                    // id skips the update.
                                    if (!hd.peopleLeft.contains(userId) && latS != null && lngS != null && userId != null) {
                                        double lat = Double.parseDouble(latS);
                                        double lng = Double.parseDouble(lngS);
                                        // A missing or non-numeric "order" throws
                                        // NumberFormatException, handled by the catch below, and
                                        // the update is lost.
                                        long order = Long.parseLong(orderS);

                                        LatLng latlng = new LatLng(lat, lng);

                                        // A person's PersonData is created on their first update
                                        // and reused afterwards, so name and activity always
                                        // reflect the latest message.
                                        if (!hd.peopleLocations.containsKey(userId)) {
                                            PersonData pd = new PersonData();
                                            hd.peopleLocations.put(userId, pd);
                                        }

                                        PersonData pd = hd.peopleLocations.get(userId);
                                        pd.name = name;
                                        pd.activity = activity;

                                        // The sender's order value is the only thing LocationData
                                        // compares or tests equality on, so two fixes with the
                                        // same order count as equal in the BoundedSet.
                                        LocationData ld = new LocationData(latlng, order);
                                        pd.locationData.add(ld);

                                        listener = getLocationsListener(hangoutId);
                                        if (listener != null) {
                                            // The listener receives a fresh list built by
                                            // getLatLngs rather than the set itself.
                                            listener.personLocationChanged(userId, name, activity, pd.getLatLngs());
                                        }
                                        // Another person's new position can change the nearest
                                        // distance and so the update interval.
                                        recalculateUpdateFrequencies();
                                    }
                                }
                            } else if (action.equals("join")) {
                                // A join updates the remaining count, shares the device's position
                                // at once, and registers the newcomer before telling the UI.
                                final String hangoutId = intent.getStringExtra("hangoutId");
                                if (hangoutData.containsKey(hangoutId)){
                                    hd = hangoutData.get(hangoutId);
                                    // A missing "remaining" extra gives -1, which
                                    // sendLocationAsync treats as no one to send to.
                                    int remaining = intent.getIntExtra("remaining", -1);
                                    hd.peopleRemaining = remaining;
                                    String name = intent.getStringExtra("name");
                                    String userId = intent.getStringExtra("id");

                                    //increase frequency because someone joined
                                    recalculateUpdateFrequencies();
                                    //Immediately share location
                                    sendLocationAsync(getLastLocation(), myActivity);

                                    //Initialize their location so it is in place
                                    if (!hd.peopleLocations.containsKey(userId)) {
                                        // The placeholder has a name but no fixes, so
                                        // textFromHangout already counts the newcomer while
                                        // distanceToClosest skips them.
                                        PersonData pd = new PersonData();
                                        pd.name = name;
                                        hd.peopleLocations.put(userId, pd);
                                    }
                                    //Send out the notification
                                    listener = getLocationsListener(hangoutId);
                                    // With no map screen attached the message goes into the inbox
                                    // notification with sound and vibration; otherwise it is shown
                                    // in the screen.
                                    if (listener == null) {
                                        notificationMessages.add(name+" has joined");
                                        showNotification(true);
                                    } else {
                                        listener.showMessage(name + " has joined");
                                    }

                                    // Lets the hangout list screen refresh the person count it
                                    // shows.
                                    if (getHangoutsListener() != null){
                                        getHangoutsListener().changed();
                                    }
                                    // Rebuilds the ongoing notification so its text reflects the
                                    // new member count.
                                    startForeground();
                                    NotificationManager mNotificationManager = (NotificationManager)
                                            getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Cancels any notification posted under this id's hash, which
                                    // is how the "invite" action below posts its invitation.
                                    mNotificationManager.cancel(hangoutId.hashCode());
                                }
                            } else if (action.equals("leave")) {
                                // A leave removes the person's positions, records the leave, and
                                // may end the whole hangout.
                                final String hangoutId = intent.getStringExtra("hangoutId");
                                if (hangoutData.containsKey(hangoutId)){
                                    hd = hangoutData.get(hangoutId);
                                    // Each leave lowers the pending invite count by one, whether
                                    // or not that person ever joined.
                                    hd.peopleInvited--;
                                    String id = intent.getStringExtra("id");
                                    hd.peopleLocations.remove(id);
                                    // Kept so later updates for this id are dropped and a map
                                    // screen attached later is replayed the leave in
                                    // setLocationsListener.
                                    hd.peopleLeft.add(id);
                                    int remaining = intent.getIntExtra("remaining", -1);
                                    hd.peopleRemaining = remaining;
                                    recalculateUpdateFrequencies();

                                    String name = intent.getStringExtra("name");
                                    listener = getLocationsListener(hangoutId);
                                    if (listener == null) {
                                        notificationMessages.add(name+" has left");
                                        // Leaves are queued without sound, unlike joins.
                                        showNotification(false);
                                    } else {
                                        listener.showMessage(name + " has left");
                                    }
                                    if (listener != null) {
                                        listener.personLeft(id);
                                    }

                                    // Ends the hangout once at most one person remains and no
                                    // invite is pending; for example remaining 1 with invited 0
                                    // stops it, as does a missing "remaining" extra (-1) once
                                    // invited reaches 0.
                                    if (hd.peopleRemaining <= 1 && hd.peopleInvited <= 0) {
                                        notificationMessages.add("Sharing ended: Everybody left");
                                        showNotification(false);
                                        stop(hangoutId);
                                    } else {
                                        // Otherwise the ongoing notification is refreshed with the
                                        // smaller member count.
                                        startForeground();
                                    }
                                }
                            } else if (action.equals("addContact")) {
                                // Keeps a deduplicated list of recent contacts in preferences as a
                                // JSON array of objects with "email" and "name".
                                final String email = intent.getStringExtra("email");
                                final String name = intent.getStringExtra("name");
                                SharedPreferences prefs = getSharedPreferences("com.example.locations.contacts", MODE_PRIVATE);
                                final String recentStr = prefs.getString("recent", "[]");
                                JSONArray recent;
                                try {
                                    // A stored value that does not parse is replaced by an empty
                                    // array, so the list restarts rather than failing.
                                    recent = new JSONArray(recentStr);
                                } catch (Exception e) {
                                    recent = new JSONArray();
                                }
                                boolean contains = false;
                                for(int i=0; i<recent.length(); i++) {
                                    JSONObject contact = recent.getJSONObject(i);
                                    // Matching is on email only; a known email keeps its first
                                    // stored name. An entry lacking "email" throws JSONException,
                                    // caught below.
                                    if (email.equals(contact.getString("email"))) {
                                        contains = true;
                                        break;
                                    }
                                }
                                if (!contains) {
                                    JSONObject newContact = new JSONObject();
                                    newContact.put("email", email);
                                    newContact.put("name", name);
                                    recent.put(newContact);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("recent", recent.toString());
                                    // commit writes synchronously before the wake lock is released
                                    // in finally.
                                    editor.commit();
                                }
                            } else if (action.equals("refreshGcm")) {
                                // Moves the stored registration id to "old_registration_id" and
                                // clears the current key in one commit.
                                SharedPreferences prefs = getSharedPreferences("com.example.locations.gcm", MODE_PRIVATE);
                                String regid = prefs.getString("registration_id", null);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("registration_id");
                                editor.putString("old_registration_id", regid);
                                editor.commit();
                            } else if (action.equals("refresh")) {
                                // Only asks the hangout list screen, if one is registered, to
                                // reload.
                                HangoutsListener l = getHangoutsListener();
                                if (l != null) {
                                    l.changed();
                                }
                            } else if (action.equals("invite")) {
                                // Records the invite as "name|epoch millis" under the hangout id;
                                // getInvitesAndActive later splits this string and drops entries
                                // older than 12 hours.
                                String id = intent.getStringExtra("id");
                                String name = intent.getStringExtra("name");
                                SharedPreferences prefs = getSharedPreferences("com.example.locations.invites", MODE_PRIVATE);
                                Calendar date = new GregorianCalendar();
                                prefs.edit().putString(id, name + "|" + Long.toString(date.getTimeInMillis())).commit();
                                Intent joinIntent = new Intent(this, MainActivity.class);
                                joinIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // Tapping the invite opens MainActivity, clearing any activities
                                // above it.
                                PendingIntent pJoinIntent = PendingIntent.getActivity(this, 0, joinIntent, 0);

                                // build notification
                                NotificationCompat.Builder mBuilder =
                                        new NotificationCompat.Builder(this)
                                                .setSmallIcon(R.drawable.ic_launcher)
                                                .setContentTitle(name)
                                                .setContentText("Invites you to share location")
                                                .setPriority(NotificationCompat.PRIORITY_HIGH);
                                mBuilder.setContentIntent(pJoinIntent);
                                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                                mBuilder.setAutoCancel(true);

                                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                Notification notification = mBuilder.build();
                                // Posted under the hangout id's hash so the "join" branch can
                                // cancel this same notification.
                                mNotificationManager.notify(id.hashCode(), notification);

                                HangoutsListener l = getHangoutsListener();
                                if (l != null) {
                                    l.changed();
                                }
                            }
                        } catch (NumberFormatException e) {
                            Log.d("locationUpdate", e.getMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // The wake lock taken in runIntentInService is released here, but only
                            // for actions other than "start" and "stop". Null intents, activity
                            // results and those two actions leave this block unreached. The lock
                            // counts one acquire per push, so it is forgotten only once the last
                            // one is released.
                            synchronized(LOCK) {
                                // Each intent delivered through runIntentInService took one
                                // acquire, and this releases one.
                                if (sWakeLock != null) {
                                    Log.v("LOCATIONSERVICE", "Releasing wakelock");
                                    sWakeLock.release();
                                    if (!sWakeLock.isHeld()) {
                                        sWakeLock = null;
                                    }
                                } else {
                                    Log.v("LOCATIONSERVICE", "SHOULD NEVER BE NULL");
                                }
                            }
                        }
                    }
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Stops sharing for one hangout, or for all of them when id is null, telling any attached map
     * screen to close first.
     */
    private void stop(String id) {
        LocationsListener listener;
        // A null id means stop everything. Listeners are told to exit while the entries are
        // still there, because getLocationsListener finds them through hangoutData; sendLeaveSync
        // removes each entry once the server has confirmed the leave.
        if (id != null) {
            listener = getLocationsListener(id);
            if (listener != null) {
                listener.exitLocations();
            }
            // The leave post runs in the background; the entry stays in hangoutData until
            // sendLeaveSync removes it.
            sendLeave(id);
        } else {
            for (String key : hangoutData.keySet()) {
                listener = getLocationsListener(key);
                if (listener != null) {
                    listener.exitLocations();
                }
            }
            sendLeaveAll();
        }
        // sendLeaveAll calls stopSelf after its network calls, sendLeave once no hangout remains.
        HangoutsListener l = getHangoutsListener();
        if (l != null) {
            l.changed();
        }
    }

    /**
     * Rebuilds one inbox-style summary from every queued message; alert decides whether it sounds,
     * vibrates and flashes. Nothing is posted while the queue is empty.
     */
    private void showNotification(boolean alert) {
        if (notificationMessages.size() != 0) {
            Intent start = new Intent(this, MainActivity.class);
            start.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Messages are appended, so the last entry is the newest and becomes the title.
            String newestMsg = notificationMessages.get(notificationMessages.size() - 1);

            NotificationCompat.InboxStyle notificationStyle =
                    new NotificationCompat.InboxStyle()
                            .setBigContentTitle("Locations");
            // Walks the list backwards so the newest line is at the top; for three queued messages
            // the inbox shows the third, second, then first.
            for (int i = notificationMessages.size() - 1; i >= 0; i--) {
                notificationStyle.addLine(notificationMessages.get(i));
            }

            PendingIntent pStart = PendingIntent.getActivity(this, 0, start, 0);

            // build notification
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(newestMsg)
                            .setContentInfo(Integer.toString(notificationMessages.size()))
                            .setStyle(notificationStyle)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);
            mBuilder.setContentIntent(pStart);
            if (alert) {
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }
            mBuilder.setAutoCancel(true);


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = mBuilder.build();
            // The fixed id 1 makes each call replace the previous summary; it differs from the
            // foreground notification id used in startForeground.
            mNotificationManager.notify(1, notification);
        }
    }

    /**
     * Describes a hangout by its member count: zero members gives "Waiting for people to join",
     * one gives that person's name after "Sharing location with ", and three gives "Sharing
     * location with 3 people".
     */
    private String textFromHangout(HangoutData hd) {
        String s;
        if (hd.peopleLocations.size() == 0) {
            s = "Waiting for people to join";
        } else {
            s = "Sharing location with ";
            if (hd.peopleLocations.size() == 1) {
                // With exactly one member the only map value is that person; their name may be
                // null if they have not sent one yet.
                PersonData pd = hd.peopleLocations.values().iterator().next();
                s += pd.name;
            } else {
                s += hd.peopleLocations.size()+" people";
            }
        }
        return s;
    }

    /**
     * Builds the undismissable ongoing notification and keeps the service in the foreground; with
     * a single hangout it opens that hangout's map, otherwise the main screen with a group count.
     */
    private void startForeground() {
        Intent exit = new Intent(this,LocationService.class);
        exit.setAction("stop");
        String title;
        Intent start;
        // Only the exactly-one case gets a per-hangout title; zero hangouts gives "Sharing
        // location with 0 groups".
        if (hangoutData.size() == 1) {
            String hangoutId = hangoutData.keySet().iterator().next();
            title = textFromHangout(hangoutData.get(hangoutId));
            start = new Intent(this, MapActivity.class);
            start.putExtra("hangoutId", hangoutId);
        } else {
            title = "Sharing location with "+hangoutData.size()+" groups";
            start = new Intent(this, MainActivity.class);
        }
        PendingIntent pStart = PendingIntent.getActivity(getApplicationContext(), 0, start, 0);
        // The Exit action starts this service with action "stop" and no id, which makes stop leave
        // every hangout.
        PendingIntent pExit = PendingIntent.getService(this, 0, exit, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Locations")
                .setContentText(title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pStart)
                .addAction(R.drawable.ic_clear_normal, "Exit", pExit);
        note = new NotificationCompat.BigTextStyle(builder)
                .bigText(title).build();

        // Prevents "clear all" from removing the sharing notice while the foreground state lasts.
        note.flags |= Notification.FLAG_NO_CLEAR;
        // Calls Service's two-argument startForeground, not this helper, under id 1337.
        startForeground(1337, note);
    }

    /**
     * Requires Google Play services, then goes foreground and builds a fresh GoogleApiClient for
     * fused location and activity recognition; updates start in onConnected.
     */
    private void hangoutStarted() {

        //Stick in the foreground
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Without Play services the service stops itself instead of tracking.
        if(resultCode == ConnectionResult.SUCCESS) {
            startForeground();
            // A client of an earlier hangout is disconnected; the new one serves every hangout.
            if (locationClient != null) {
                stopPeriodicUpdates();
                locationClient.disconnect();
            }
            // Create the Google API client for location and activity recognition
            locationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // Connect the client
            locationClient.connect();
        } else {
            Log.d("GOOGLE PLAY ERROR CODE", Integer.toString(resultCode));
            stopSelf();
        }
    }

    /**
     * Binding gives callers the LocalBinder; started intents are handled separately in
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Unregisters location and activity updates before disconnecting, since stopPeriodicUpdates
     * does nothing once the client is disconnected.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(locationClient !=null)
        {
            stopPeriodicUpdates();
            locationClient.disconnect();

        }
    }

    /**
     * Only logs; there is no retry, so no updates arrive until a later "start" builds a new
     * client.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("GOOGLE PLAY SERVICES","onConnectionFailed: has resolution? "+connectionResult.hasResolution());
    }

    /**
     * Feeds the last known fix, which may be null, into onLocationChanged so listeners get a
     * position immediately, then registers periodic updates with the current request.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d("GOOGLE PLAY SERVICES", "onConnected");
        // Get the last known location
        Location loc = LocationServices.FusedLocationApi.getLastLocation(locationClient);

        onLocationChanged(loc);
        startPeriodicUpdates();
    }

    /**
     * Reconnects the same client; onConnected then re-registers updates.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.d("GOOGLE PLAY SERVICES", "onDisconnected");
        // Reconnect the client
        locationClient.connect();
    }

    /**
     * Returns null until the first fix arrives, otherwise the newest one.
     */
    private LatLng getLastLocation() {
        return myLocations.size() == 0 ? null : myLocations.get(myLocations.size() - 1);
    }

    /**
     * Publishes the device's newest state to every hangout: attached map screens get the whole
     * track under id "0" as "Me", the server gets the last fix, and the update interval is
     * recomputed.
     */
    private void myInfoChanged() {
        LatLng lastLocation = getLastLocation();
        if (lastLocation != null) {
            LocationsListener listener;
            for (String key : hangoutData.keySet()) {
                listener = getLocationsListener(key);
                if (listener != null) {
                    listener.personLocationChanged("0", "Me", myActivity, myLocations);
                }
            }
            Log.d("SERVICE", "MyInfoChanged");
            sendLocationAsync(lastLocation, myActivity);
            recalculateUpdateFrequencies();
        }
    }

    /**
     * Called by the fused provider and once from onConnected, where the location may be null and
     * is ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        String msg;
        if (location != null) {

            Log.d("LOCATION", location.getAccuracy()+" "+location.getProvider());
            myLocations.add(new LatLng(location.getLatitude(), location.getLongitude()));
            // Drops the oldest fix. The list is added to before this check, so it never holds
            // more than NUM_LOCATIONS_TO_STORE entries once this line has run.
            if (myLocations.size() > NUM_LOCATIONS_TO_STORE) {
                myLocations.remove(0);
            }
            msg = "My Location: " +
                    Double.toString(location.getLatitude()) + "," +
                    Double.toString(location.getLongitude());
            Log.d("LOCATION", msg);
            myInfoChanged();
        }
    }

    /**
     * Maps the most probable detected activity to ActivityType and republishes only when it
     * differs from the current one; CHANGING never replaces it.
     */
    private void activityChanged(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        DetectedActivity mostProbableActivity = result.getMostProbableActivity();
        ActivityType activityType = ActivityType.fromDetectedActivity(mostProbableActivity.getType());
        if(myActivity != activityType && activityType != ActivityType.CHANGING) {
            myActivity = activityType;
            myInfoChanged();
        }
        Log.d("SERVICE",activityType.toString());
    }

    /*
     * The GoogleApiClient maintains a connection to Google Play services.
     * GoogleApiClient objects must be connected to Google Play services
     * before API requests can be made.
     */
    private GoogleApiClient locationClient;
    // Define an object that holds accuracy and frequency parameters
    private LocationRequest locationRequest;
    //The recurring frequency in milliseconds
    private float updateFrequency;

    /**
     * Returns the distance in metres from the device's newest fix to the nearest last-known fix of
     * any member in any hangout, defaulting to 1000 when there is no own fix, no hangout, or no
     * member with a fix.
     */
    private float distanceToClosest() {
        LatLng lastLocation = getLastLocation();
        float closest = 1000.0f;
        if (lastLocation != null && hangoutData.size() != 0) {
            // MAX_VALUE marks "nothing measured yet"; if it survives the loops, the 1000 m default
            // is restored below.
            closest = Float.MAX_VALUE;
            for (String key : hangoutData.keySet()) {
                HangoutData hd = hangoutData.get(key);
                for (String id : hd.peopleLocations.keySet()) {
                    BoundedSet<LocationData> locs = hd.peopleLocations.get(id).locationData;
                    if (!locs.isEmpty()) {
                        LocationData last = locs.last();
                        float results[] = new float[1];
                        // Location.distanceBetween writes the ellipsoidal distance in metres into
                        // results[0].
                        Location.distanceBetween(lastLocation.latitude, lastLocation.longitude,
                                last.location.latitude, last.location.longitude, results);
                        if (results[0] < closest) {
                            closest = results[0];
                        }
                    }
                }
            }
            if (closest == Float.MAX_VALUE) {
                closest = 1000.0f;
            }
        }
        return closest;
    }

    /**
     * Clamps val into [min, max]; for example constrain(250, 10, 200) gives 200 and constrain(2,
     * 10, 300) gives 10.
     */
    private float constrain(float val, float min, float max) {
        return Math.max(Math.min(val, max), min);
    }

    /**
     * True only strictly inside ±10% of compare; for compare 30000 that is (27000, 33000). A
     * compare of 0 makes the range empty, so the first recalculation always applies.
     */
    private boolean within10Percent(float val, float compare) {
        float upper = compare * 1.1f;
        float lower = compare * 0.9f;
        return val < upper && val > lower;
    }

    /**
     * Chooses an update interval long enough to cover one twentieth of the nearest distance at the
     * current activity's speed, and a minimum displacement of a tenth of that distance. Walking
     * with the 1000 m default: displacement 100 m, 50 m / 1.5 m/s = 33.3 s, rounded to 33000 ms.
     */
    private void recalculateUpdateFrequencies() {

        // Update less often the farther away the closest person is
        float closest = distanceToClosest();

        float smallestDisplacement = closest / 10.0f;
        float speed = 5.0f;
        // Any activity not listed keeps 5 m/s and an unclamped displacement.
        switch (myActivity) {
            case DRIVING:
                // Driving with 1000 m: displacement 100 m stays at its minimum, and 50 m / 25 m/s
                // = 2 s clamps up to the 10 s floor.
                speed = 25.0f;
                smallestDisplacement = constrain(smallestDisplacement, 100.0f, 5000.0f);
                break;
            case WALKING:
                speed = 1.5f;
                smallestDisplacement = constrain(smallestDisplacement, 10.0f, 200.0f);
                break;
            case STANDING:
                speed = 0.1f;
                smallestDisplacement = constrain(smallestDisplacement, 5.0f, 100.0f);
                break;
            case BIKING:
                speed = 5.5f;
                smallestDisplacement = constrain(smallestDisplacement, 20.0f, 1000.0f);
                break;
        }

        float howLongOneTwentieth = (closest / 20.0f) / speed;
        // The 10 s floor and 300 s ceiling bound the interval whatever the distance; 100 km while
        // standing would give 50000 s, cut to 300 s.
        float updateIntervalSec = constrain(howLongOneTwentieth, 10.0f, 300.0f);
        // Rounding the seconds first keeps the interval a whole number of seconds.
        int millis = Math.round(updateIntervalSec)*1000;
        // Small changes are skipped so the provider is not re-registered for every minor move.
        if (!within10Percent(millis, updateFrequency)) {
            updateFrequency = millis;
            locationRequest.setInterval(millis);
            locationRequest.setFastestInterval(millis);
            locationRequest.setSmallestDisplacement(smallestDisplacement);
            // Re-registers with the changed request; if the client is not connected yet this does
            // nothing, and onConnected registers later with the stored values.
            startPeriodicUpdates();
        }
    }

    /**
     * Builds the request before any intent is handled, since recalculateUpdateFrequencies and
     * startPeriodicUpdates use it without a null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Use high accuracy
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Set the fastest update interval
        locationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);
    }

    /**
     * Registers fused location updates to this listener and activity updates at the current
     * updateFrequency, which is 0 before the first recalculation. Both are skipped unless the
     * client is connected.
     */
    private void startPeriodicUpdates() {
        if (locationClient != null && locationClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    locationClient, locationRequest, this);

            Intent intent = new Intent(this, LocationService.class);
            // The intent carries no action, so results come back through the
            // ActivityRecognitionResult branch of onStartCommand.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(locationClient,(long)updateFrequency, pendingIntent);
        }
    }

    /*
     * In response to a request to stop updates, send a request to
     * Location Services
     */
    private void stopPeriodicUpdates() {
        if (locationClient != null && locationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    locationClient, this
            );

            Intent intent = new Intent(this, LocationService.class);
            // An equal intent with the same request code matches the PendingIntent registered in
            // startPeriodicUpdates, which is what lets the removal find it.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(locationClient,pendingIntent);
        }
    }

    /**
     * Posts the given fix in the background to every hangout whose peopleRemaining is positive,
     * one request after another.
     */
    private void sendLocationAsync(final LatLng location, final ActivityType activityType) {
        AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                for (String key : hangoutData.keySet()) {
                    // Hangouts with 0 or -1 remaining are skipped, so nothing is sent while the
                    // user is alone.
                    if (hangoutData.get(key).peopleRemaining > 0) {
                        sendLocationSync(location, activityType, key);
                    }
                }
                return null;
            }
        };
        task.execute((Void) null);
    }

    /**
     * Sends one location post for a hangout; the hangout's key authenticates it and the shared
     * counter orders it. Failures are logged and dropped, with no retry.
     */
    private void sendLocationSync(LatLng location, ActivityType activityType, String hangoutId) {
        if (inHangout(hangoutId)) {
            try {
                List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                params.add(Pair.create("id", hangoutId));
                params.add(Pair.create("key", hangoutData.get(hangoutId).key));
                params.add(Pair.create("lat", String.valueOf(location.latitude)));
                params.add(Pair.create("long", String.valueOf(location.longitude)));
                // The counter increments once per post, so the same fix sent to two hangouts
                // carries two different order values.
                params.add(Pair.create("order", Long.toString(locationMsgId.incrementAndGet())));
                params.add(Pair.create("activity", activityType.name()));

                JSONObject json = ServerUtils.post("/updateLocation", params);
                if (json != null) {
                    Log.d("SERVER", json.toString());
                }
            } catch (Exception e) {
                Log.d("Main", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Asks the server to remove the user from a hangout; only a non-null reply removes the local
     * entry, so after a failure the hangout stays listed.
     */
    private void sendLeaveSync(String hangoutId) {
        if (inHangout(hangoutId)) {
            try {
                List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                params.add(Pair.create("id", hangoutId));
                params.add(Pair.create("key", hangoutData.get(hangoutId).key));

                JSONObject json = ServerUtils.post("/leaveHangout", params);
                if (json != null) {
                    Log.d("SERVER", json.toString());
                    // The hangout is forgotten here only after the server confirms the leave with
                    // 200. The ongoing notification is dropped once no hangout remains.
                    hangoutData.remove(hangoutId);
                    if (hangoutData.size() == 0) {
                        stopForeground(true);
                    }

                    if (getHangoutsListener() != null) {
                        getHangoutsListener().changed();
                    }
                }
            } catch (Exception e) {
                Log.d("Main", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Leaves every hangout in the background, then stops the service on the main thread whether or
     * not each leave succeeded.
     */
    private void sendLeaveAll() {
        AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                // A copy of the ids, since sendLeaveSync removes from hangoutData.
                for (String key : new ArrayList<String>(hangoutData.keySet())) {
                    sendLeaveSync(key);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void a) {
                stopSelf();
            }
        };
        task.execute((Void) null);
    }

    /**
     * Leaves one hangout in the background and stops the service afterwards only if nothing is
     * left in hangoutData.
     */
    private void sendLeave(final String id) {
        AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                sendLeaveSync(id);
                return null;
            }
            @Override
            protected void onPostExecute(Void a) {
                // Other hangouts keep sharing.
                if (hangoutData.isEmpty()) {
                    stopSelf();
                }
            }
        };
        task.execute((Void) null);
    }

    /**
     * Entry point for pushed messages: takes one acquire on the shared partial wake lock, creating
     * it if needed, then starts the service with the intent so the device stays awake until
     * onStartCommand releases it.
     */
    static void runIntentInService(Context context, Intent intent) {
        synchronized(LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            }
        }
        Log.v("LOCATIONSERVICE", "Acquiring wakelock");
        // Taken outside the synchronized block. onStartCommand releases the lock once per intent
        // and sets it to null when no acquire is left.
        sWakeLock.acquire();
        // The lock stays held from here until onStartCommand's finally block runs for this intent.
        context.startService(intent);
    }

    /**
     * A hangout counts as joined exactly while its entry is in hangoutData.
     */
    public boolean inHangout(String hangoutId) {
        return hangoutData.containsKey(hangoutId);
    }

    /**
     * getService is package-private, so only components in this package can reach the instance.
     */
    public class LocalBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    /**
     * Returns null when the hangout is unknown, no screen is registered, or the registered screen
     * has been collected.
     */
    private LocationsListener getLocationsListener(String hangoutId) {
        LocationsListener listener = null;
        if (inHangout(hangoutId)) {
            HangoutData hd = hangoutData.get(hangoutId);
            if (hd.locationsListener != null) {
                listener = hd.locationsListener.get();
            }
        }
        return listener;
    }

    /**
     * Handles both a null field, set by removeHangoutsListener, and a collected referent.
     */
    private HangoutsListener getHangoutsListener() {
        return hangoutsListener == null ? null : hangoutsListener.get();
    }

    /**
     * Lists pending invites that are under 12 hours old, followed by every active hangout. Expired
     * or unreadable invite entries are deleted from preferences during the same call.
     */
    public List<InvitesAndActive> getInvitesAndActive() {
        List<InvitesAndActive> iaas = new ArrayList<InvitesAndActive>();
        SharedPreferences prefs = getSharedPreferences("com.example.locations.invites", MODE_PRIVATE);
        Map<String,?> invites = prefs.getAll();
        Set<String> old = new HashSet<String>();
        for (String key : invites.keySet()) {
            try {
                InvitesAndActive iaa = new InvitesAndActive();
                // A stored value that is not a String throws ClassCastException, which the catch
                // below treats as an entry to delete.
                String namedate = (String)invites.get(key);
                // Pattern.quote makes the bar a literal separator, since split takes a regular
                // expression.
                String[] nd = namedate.split(Pattern.quote("|"));
                String name = nd[0];
                Long date = Long.parseLong(nd[1]);
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTimeInMillis(date);
                // An invite stored at 08:00 is listed until 20:00 the same day and deleted by the
                // first call after that.
                cal.add(Calendar.HOUR, 12);
                Calendar c2 = new GregorianCalendar();
                if (c2.before(cal)) {
                    iaa.id = key;
                    iaa.text = name + " invites you to share your location";
                    iaa.invite = true;
                    iaas.add(iaa);
                } else {
                    old.add(key);
                }

            } catch (Exception e) {
                old.add(key);
            }
        }

        // Removals are collected first and applied in one commit after the loop, rather than while
        // iterating the map that getAll returned.
        if (old.size() > 0) {
            SharedPreferences.Editor e = prefs.edit();
            for (String o : old) {
                e.remove(o);
            }
            e.commit();
        }


        // Active hangouts follow the invites, with invite set to false and the same text used by
        // the ongoing notification.
        for (String key : hangoutData.keySet()) {
            InvitesAndActive iaa = new InvitesAndActive();
            HangoutData hd = hangoutData.get(key);
            iaa.id = key;
            iaa.text = textFromHangout(hd);
            iaa.invite = false;
            iaas.add(iaa);
        }

        return iaas;
    }

    /**
     * Attaches a map screen to a hangout and replays the current state to it: the device's own
     * track, each member's track, then each recorded leave. An unknown hangout tells the screen to
     * exit instead.
     */
    public void setLocationsListener(LocationsListener l, String hangoutId) {
        // Clears queued join and leave messages, since the attached screen now shows events
        // directly.
        notificationMessages.clear();
        if (!hangoutData.containsKey(hangoutId)) {
            l.exitLocations();
        } else {
            HangoutData hd = hangoutData.get(hangoutId);
            // Held weakly so the service does not keep a destroyed screen alive.
            hd.locationsListener = new WeakReference<LocationsListener>(l);
            l.personLocationChanged("0", "Me", myActivity, myLocations);
            for (String id : hd.peopleLocations.keySet()) {
                PersonData pd = hd.peopleLocations.get(id);
                l.personLocationChanged(id, pd.name, pd.activity, pd.getLatLngs());
            }

            for (String id : hd.peopleLeft) {
                l.personLeft(id);
            }
        }
    }

    /**
     * Detaching an unknown hangout is ignored.
     */
    public void removeLocationsListener(String hangoutId) {
        Log.d("LOCATIONSERVICE", "Removed listener");
        if (inHangout(hangoutId)) {
            hangoutData.get(hangoutId).locationsListener = null;
        }
    }

    /**
     * Calls changed immediately so the new screen loads its list without waiting for an event; l
     * must not be null.
     */
    public void setHangoutsListener(HangoutsListener l) {
        hangoutsListener = new WeakReference<HangoutsListener>(l);
        l.changed();
    }

    /**
     * Sets the field to null rather than clearing the reference; getHangoutsListener() handles
     * both.
     */
    public void removeHangoutsListener() {
        hangoutsListener = null;
    }

    /**
     * One row of the list built by getInvitesAndActive; toString returns the text, so it can be
     * shown as it stands.
     */
    class InvitesAndActive {
        public String id;
        public String text;
        public boolean invite;

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * One received fix tagged with the sender's order value; equality and ordering use order
     * alone, never the coordinates.
     */
    class LocationData implements Comparable<LocationData> {
        public LatLng location;
        public long order;
        public LocationData(LatLng location, long order) {
            this.location = location;
            this.order = order;
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof LocationData && order == ((LocationData)obj).order;
        }
        @Override
        public int compareTo(LocationData other) {
            // Compares explicitly rather than subtracting, so the result cannot overflow for
            // far-apart longs.
            return order < other.order ? -1 : order == other.order ? 0 : 1;
        }
    }

    /**
     * Per-member state within a hangout: the latest name and activity, plus up to
     * NUM_LOCATIONS_TO_STORE fixes.
     */
    class PersonData {
        public String name;
        public ActivityType activity;
        public BoundedSet<LocationData> locationData;
        public PersonData(String name, ActivityType activity) {
            this.name = name;
            this.activity = activity;
            this.locationData = new BoundedSet<LocationData>(NUM_LOCATIONS_TO_STORE);
        }
        /**
         * The no-argument form leaves name null and sets activity to UNKNOWN; both are filled in
         * by later updates.
         */
        public PersonData() {
            this.activity = ActivityType.UNKNOWN;
            this.locationData = new BoundedSet<LocationData>(NUM_LOCATIONS_TO_STORE);
        }
        /**
         * Copies the coordinates out in the set's iteration order, so callers never get the set
         * itself.
         */
        public List<LatLng> getLatLngs() {
            List<LatLng> ls = new ArrayList<LatLng>(locationData.size());
            for (LocationData ld : locationData) {
                ls.add(ld.location);
            }
            return ls;
        }
    }

    /**
     * State of one hangout: members' positions, ids that have left, server-reported counts, the
     * weakly held map screen, and the key sent with every post.
     */
    class HangoutData {
        public Map<String,PersonData> peopleLocations = new HashMap<String,PersonData>();
        public Set<String> peopleLeft = new HashSet<String>();
        public int peopleRemaining;
        public int peopleInvited;
        /**
         * Starts as an empty weak reference; removeLocationsListener may later set the field to
         * null, which getLocationsListener also handles.
         */
        public WeakReference<LocationsListener> locationsListener = new WeakReference<LocationsListener>(null);
        /**
         * Private, yet the service reads it directly, as Java allows for nested classes; it stays
         * null if "start" carried no key.
         */
        private String key = null;
        public HangoutData() {

        }
    }
}
