/*
 * Checks single rules under Robolectric: how the contacts adapter numbers sections and rows when
 * frequent contacts lead the alphabet, how a card writes a distance, how a pushed leave's
 * remaining count reaches LocationService as an int, and how activity codes map to ActivityType.
 * Each test builds its own input and asserts only on the public result, and the application object
 * is all the tests share.
 */
package ca.elnoren.locations;

import android.app.Application;
import android.content.Intent;
import android.database.MatrixCursor;
import android.widget.TextView;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One row per name, in the order given; the name is both lookup key and display name, the
     * email is made from it, and _id is the row's index because getCount is read before each row
     * is added.
     */
    private static MatrixCursor contacts(String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "lookup", "display_name",
                "times_contacted", "photo_thumb_uri", "data1"});
        for (String name : names) {
            cursor.addRow(new Object[]{cursor.getCount(), name, name, 0, null, name + "@example.com"});
        }
        return cursor;
    }

    @Test
    public void contactSectionsShiftByOneBehindTheFrequentRows() {
        ContactsCursorAdapter adapter = new ContactsCursorAdapter(app);
        // With Amy, Ann and Bob alone, section 0 is still a blank slot, so A is section 1 and B is
        // section 2, and B starts at row 2 after the two A rows.
        adapter.swapCursor(contacts("Amy", "Ann", "Bob"), ContactsFragment.ALPHA_ID);
        assertEquals(" ", adapter.getSections()[0]);
        assertEquals(2, adapter.getPositionForSection(2));
        assertEquals(1, adapter.getSectionForPosition(1));
        assertEquals(1, adapter.getPinnedHeaderState(0));
        assertEquals(2, adapter.getPinnedHeaderState(1));

        // Two frequent rows now lead, putting Amy, Ann and Bob at rows 2 to 4 of 5: row 3, Ann, is
        // in A at section 2, and B, section 3, starts at row 4.
        adapter.swapCursor(contacts("Bob", "Amy"), ContactsFragment.FREQUENT_ID);
        assertEquals(5, adapter.getCount());
        assertEquals("FREQUENTLY CONTACTED", adapter.getSections()[0]);
        assertEquals("A", adapter.getSections()[2]);
        assertEquals(0, adapter.getSectionForPosition(1));
        assertEquals(2, adapter.getSectionForPosition(3));
        assertEquals(4, adapter.getPositionForSection(3));
        assertEquals(2, adapter.getPinnedHeaderState(1));

        // Nobody is contacted often: the letters still follow the frequent header.
        adapter.swapCursor(contacts(), ContactsFragment.FREQUENT_ID);
        // Row 0 is now Amy, and B keeps section 3 but starts at row 2.
        assertEquals("A", adapter.getSections()[adapter.getSectionForPosition(0)]);
        assertEquals(2, adapter.getPositionForSection(3));

        // Without the alphabetical cursor only the header slot is left, and row 0, which does not
        // exist, gets pinned state 0.
        adapter.swapCursor(null, ContactsFragment.ALPHA_ID);
        assertEquals(1, adapter.getSections().length);
        assertEquals(0, adapter.getPinnedHeaderState(0));
    }

    @Test
    public void cardDistancesShowMetresUpTo500ThenOneDigitOfKilometres() {
        CardView card = new CardView(app);
        // Up to 500 m in whole metres (499.4 gives 499m, 500 gives 500m), then kilometres: one
        // decimal below 1 km (790 gives 0.8km) and rounded whole km above it (1234 gives 1km, 9600
        // gives 10km).
        String[] expected = {"499m", "500m", "0.8km", "1km", "9km", "10km", "12km"};
        float[] meters = {499.4f, 500, 790, 1234, 9400, 9600, 12345};
        for (int i = 0; i < meters.length; i++) {
            card.setDistance(meters[i]);
            assertEquals(expected[i], ((TextView) card.findViewById(R.id.distance)).getText());
        }
    }

    @Test
    public void theReceiverHandsOnRemainingAsANumberOrMinusOneAndTheServiceReleasesEachWakeLock() {
        // Text that is not a number and a missing extra must both come through as -1.
        String[] remaining = {"3", "abc", null};
        int[] expected = {3, -1, -1};
        for (int i = 0; i < remaining.length; i++) {
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("what", "leave").putExtra("hangoutId", "h1").putExtra("remaining", remaining[i]));
            AppHost.idle();
        }
        // Robolectric only queues started services, so the three handed-on intents wait and come
        // back in sending order, and onStartCommand has to be called by hand.
        LocationService service = AppHost.createService();
        for (int i = 0; i < remaining.length; i++) {
            Intent handedOn = shadowOf(app).getNextStartedService();
            assertEquals("leave", handedOn.getAction());
            assertEquals(expected[i], handedOn.getIntExtra("remaining", 0));
            service.onStartCommand(handedOn, 0, 1);
        }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void detectedActivityCodesMapToActivityTypes() {
        // 7 is none of the codes the DetectedActivity stub declares, and it must map to UNKNOWN
        // just as UNKNOWN itself does; TILTING maps to CHANGING.
        int[] codes = {DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
                DetectedActivity.STILL, DetectedActivity.UNKNOWN, DetectedActivity.TILTING, 7};
        ActivityType[] types = {ActivityType.DRIVING, ActivityType.BIKING, ActivityType.WALKING,
                ActivityType.STANDING, ActivityType.UNKNOWN, ActivityType.CHANGING, ActivityType.UNKNOWN};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(types[i], ActivityType.fromDetectedActivity(codes[i]));
        }
    }
}
