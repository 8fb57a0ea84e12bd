/*
 * Receives GCM push intents. Send errors and deleted-message notices are only logged. Regular
 * messages become LocationService intents, chosen by the "what" extra: invite, locationUpdate,
 * addContact, leave or join. Each forwarded intent copies the relevant extras under the same keys
 * and is handed to LocationService.runIntentInService. A message with any other "what" is dropped,
 * and the result code is set to OK in every case.
 */
package ca.elnoren.locations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // getMessageType classifies the intent; any type other than send error or deleted falls
        // through to the data-message branch.
        String messageType = gcm.getMessageType(intent);

        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            Log.d("BROADCASTRECEIVER", "Send error: " + intent.getExtras().toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            Log.d("BROADCASTRECEIVER", "Deleted messages on server: " + intent.getExtras().toString());
        } else {
            // Regular message: hand it to the service according to its "what" field.
            String what = intent.getStringExtra("what");
            // Comparing from the literal side means a missing "what" extra (null) matches no
            // branch, and the message is dropped without error.
            if ("invite".equals(what)) {
                String id = intent.getStringExtra("id");
                String name = intent.getStringExtra("name");

                Intent serviceIntent = new Intent(context, LocationService.class);
                serviceIntent.setAction("invite");
                serviceIntent.putExtra("id", id);
                serviceIntent.putExtra("name", name);
                LocationService.runIntentInService(context, serviceIntent);
            } else if ("locationUpdate".equals(what)) {
                // Coordinates, activity and order are forwarded as strings, unparsed, under the
                // keys they arrived with.
                String lat = intent.getStringExtra("lat");
                String lng = intent.getStringExtra("long");
                String id = intent.getStringExtra("id");
                String name = intent.getStringExtra("name");
                String activity = intent.getStringExtra("activity");
                String hangoutId = intent.getStringExtra("hangoutId");
                String order = intent.getStringExtra("order");

                Intent serviceIntent = new Intent(context, LocationService.class);
                serviceIntent.setAction("locationUpdate");
                serviceIntent.putExtra("lat", lat);
                serviceIntent.putExtra("long", lng);
                serviceIntent.putExtra("id", id);
                serviceIntent.putExtra("name", name);
                serviceIntent.putExtra("activity", activity);
                serviceIntent.putExtra("hangoutId", hangoutId);
                serviceIntent.putExtra("order", order);
                LocationService.runIntentInService(context, serviceIntent);
            } else if ("addContact".equals(what)) {
                String email = intent.getStringExtra("email");
                String name = intent.getStringExtra("name");

                Intent serviceIntent = new Intent(context, LocationService.class);
                // The action is the "what" value itself, here "addContact".
                serviceIntent.setAction(what);
                serviceIntent.putExtra("email", email);
                serviceIntent.putExtra("name", name);
                LocationService.runIntentInService(context, serviceIntent);
            } else if ("leave".equals(what) || "join".equals(what)) {
                String id = intent.getStringExtra("id");
                String name = intent.getStringExtra("name");
                String hangoutId = intent.getStringExtra("hangoutId");
                // Integer.valueOf throws on a missing or non-numeric value, and the empty catch
                // leaves remaining at -1. For example, "3" gives 3, while "abc" or a missing extra
                // gives -1.
                String remainingS = intent.getStringExtra("remaining");
                int remaining = -1;
                try {
                    remaining = Integer.valueOf(remainingS);
                } catch (Exception e) {
                }

                Intent serviceIntent = new Intent(context, LocationService.class);
                // The action is "leave" or "join" as received, so one branch serves both.
                serviceIntent.setAction(what);
                serviceIntent.putExtra("id", id);
                serviceIntent.putExtra("name", name);
                serviceIntent.putExtra("hangoutId", hangoutId);
                serviceIntent.putExtra("remaining", remaining);
                LocationService.runIntentInService(context, serviceIntent);
            }
        }

        // Runs for every message type, including dropped ones, reporting success back to the
        // broadcast.
        setResultCode(Activity.RESULT_OK);
    }

}
