/*
 * Runs the app's first screen as a JUnit test through JUnitCore and prints it as text: the title,
 * the hangout rows, then every visible TextView with text under the picker. Nesting adds
 * indentation, buttons are marked and disabled views are flagged. Failure traces are printed, and
 * the exit code tells whether the run succeeded.
 */
package ca.elnoren.locations;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: MainActivity under Robolectric, the app's host here, then prints what its
 * screen shows. Run with `mvn test-compile exec:java`; -Dlocations.server=URL points it at a
 * server.
 */
public class Launcher {
    public static void main(String[] args) {
        // JUnitCore runs Screen under the Robolectric runner, which supplies the Android
        // environment a plain main lacks.
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void show() {
            // The service is created before the activity so the activity's bindService finds it.
            LocationService service = AppHost.createService();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Idling connects the service and runs posted list updates before the list is read.
            AppHost.deliver(service);
            System.out.println("== " + activity.getTitle() + " (MainActivity) ==");
            ListAdapter rows = ((ListView) activity.findViewById(R.id.hangouts)).getAdapter();
            System.out.println("Invitations and active hangouts:" + (rows.getCount() == 0 ? " none" : ""));
            for (int i = 0; i < rows.getCount(); i++) {
                // Each row prints through the item's toString, as the list shows it.
                System.out.println("  " + rows.getItem(i));
            }
            System.out.println("New hangout:");
            print(activity.findViewById(R.id.newFragment), "");
        }

        private static void print(View view, String indent) {
            // A hidden view hides its whole subtree from the output.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Buttons are TextViews, so they print here with a "[button]" mark. Each level of
            // nesting adds two spaces.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                String kind = view instanceof Button ? "[button] " : "";
                String state = view.isEnabled() ? "" : " (disabled)";
                System.out.println(indent + kind + ((TextView) view).getText() + state);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
