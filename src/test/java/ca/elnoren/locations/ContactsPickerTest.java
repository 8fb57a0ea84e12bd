/*
 * Drives NewFragment inside a real MainActivity, with an in-memory contacts provider, the started
 * server and the service from AppHost. The helpers read the picker's state back as plain strings:
 * tab titles, chip labels, visibility and enabled flags, and rows written as "[header] name /
 * data". The tests cover chip toggling and the one-contact limit, the SMS tab appearing only with
 * telephony, the contact list with its pinned header, and a pushed contact in the Recent tab.
 * setUp starts the server, then creates the service and the provider, so each activity finds all
 * three.
 */
package ca.elnoren.locations;

import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsPickerTest {
    private Application app;
    private LocationService service;
    private ContactsProviderDouble contacts;

    @Before
    public void setUp() {
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.createService();
        // Registered under ContactsContract.AUTHORITY, so the app's contact queries read this
        // provider's table.
        contacts = Robolectric.setupContentProvider(ContactsProviderDouble.class, ContactsContract.AUTHORITY);
    }

    private NewFragment startPicker() {
        // setup runs create, start and resume, which binds the service. deliver then idles so the
        // connection and posted work complete.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.deliver(service);
        return (NewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.newFragment);
    }

    private static String tabs(NewFragment picker) {
        TabLayout tabs = (TabLayout) picker.getView().findViewById(R.id.sliding_tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(tabs.getTabAt(i).getText()).append(' ');
        }
        // Trimming drops the trailing space, so no tabs gives "".
        return titles.toString().trim();
    }

    private static String chips(NewFragment picker) {
        ViewGroup chips = (ViewGroup) picker.getView().findViewById(R.id.selectedContacts);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < chips.getChildCount(); i++) {
            names.append(((Button) chips.getChildAt(i)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    private static boolean shown(NewFragment picker, int id) {
        return picker.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean enabled(NewFragment picker, int id) {
        return picker.getView().findViewById(id).isEnabled();
    }

    /** The list of the page at position, once its loaders have delivered rows. */
    private static ListView page(NewFragment picker, int position) throws InterruptedException {
        ((ViewPager) picker.getView().findViewById(R.id.pager)).setCurrentItem(position);
        AppHost.idle();
        final Fragment fragment = picker.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        // Loaders finish on other threads, so this waits until rows are laid out. A page that
        // stays empty times out.
        AppHost.waitFor(() -> fragment.getView() != null
                && ((ListView) fragment.getView().findViewById(android.R.id.list)).getChildCount() > 0);
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    private static String row(ListView list, int child) {
        View row = list.getChildAt(child);
        TextView header = (TextView) row.findViewById(R.id.header_text);
        TextView data = (TextView) row.findViewById(R.id.text2);
        return (row.findViewById(R.id.header_view).getVisibility() == View.VISIBLE ? "[" + header.getText() + "] " : "")
                + ((TextView) row.findViewById(R.id.text1)).getText()
                + (data.getVisibility() == View.VISIBLE ? " / " + data.getText() : "");
    }

    @Test
    public void aTapTogglesAChipAndOnlyOneContactCanStart() {
        NewFragment picker = startPicker();
        assertEquals("Recent Email", tabs(picker));
        // With nothing chosen, both start and clear are disabled.
        assertFalse(enabled(picker, R.id.startButton));
        assertFalse(enabled(picker, R.id.clearButton));

        picker.toggleContact(new Contact("Ann", "ann@example.com"));
        assertEquals("Ann", chips(picker));
        assertTrue(enabled(picker, R.id.startButton));
        assertTrue(enabled(picker, R.id.clearButton));

        picker.toggleContact(new Contact("Bob", "bob@example.com"));
        // A second contact is over the limit: the warning shows, the buttons hide, and start is
        // disabled.
        assertTrue(shown(picker, R.id.tooManyContacts));
        assertFalse(shown(picker, R.id.buttons));
        assertFalse(enabled(picker, R.id.startButton));

        ViewGroup chips = (ViewGroup) picker.getView().findViewById(R.id.selectedContacts);
        // The chip at index 1 is Bob. Clicking it removes him and brings start back.
        chips.getChildAt(1).performClick();
        assertEquals("Ann", chips(picker));
        assertTrue(enabled(picker, R.id.startButton));
        assertFalse(shown(picker, R.id.tooManyContacts));

        picker.getView().findViewById(R.id.clearButton).performClick();
        assertEquals("", chips(picker));
        assertTrue(picker.selectedContacts.isEmpty());
        assertFalse(enabled(picker, R.id.startButton));

        picker.toggleContact(new Contact("Ann", "ann@example.com"));
        // Toggling an equal contact again removes it, so two toggles leave no chips.
        picker.toggleContact(new Contact("Ann", "ann@example.com"));
        assertEquals("", chips(picker));
    }

    @Test
    public void theSmsTabShowsOnlyWithTelephony() throws InterruptedException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Only Dan has a phone number. Telephony adds the SMS tab as the third page, at position
        // 2.
        contacts.add("Dan", 3, "+1 650 555 0123", true);
        contacts.add("Eve", 1, "eve@example.com", false);

        NewFragment picker = startPicker();

        assertEquals("Recent Email SMS", tabs(picker));
        ListView sms = page(picker, 2);
        // Dan is counted twice: once among the most contacted and once by letter.
        assertEquals(2, sms.getAdapter().getCount());
        // The number is shown in dashed form, with the section header on the first row.
        assertEquals("[FREQUENTLY CONTACTED] Dan / +1-650-555-0123", row(sms, 0));
    }

    @Test
    public void contactsListTheTenMostContactedThenAllByLetterWithAPinnedHeader() throws InterruptedException {
        String[] names = {"Ann", "Bob", "Cat", "Dee", "Eli", "Fay", "Gus", "Hal", "Ivy", "Jo", "Kim", "Lee"};
        for (int i = 0; i < names.length; i++) {
            // Counts fall from 100 for Ann to 89 for Lee, so Ann through Jo are the ten most
            // contacted.
            contacts.add(names[i], 100 - i, names[i].toLowerCase() + "@example.com", false);
        }
        // Zed has count 0 and uses the email as its name, so it sorts last, under Z.
        contacts.add("zed@example.com", 0, "zed@example.com", false);
        NewFragment picker = startPicker();

        ListView list = page(picker, 1);

        // 10 rows of the most contacted, plus all 13 contacts by letter.
        assertEquals(10 + 13, list.getAdapter().getCount());
        assertTrue(list.isFastScrollEnabled());
        assertEquals("[FREQUENTLY CONTACTED] Ann / ann@example.com", row(list, 0));
        assertEquals("Bob / bob@example.com", row(list, 1));
        PinnedHeaderListView pinned = (PinnedHeaderListView) list;
        assertEquals("FREQUENTLY CONTACTED",
                ((TextView) pinned.getPinnedHeaderView().findViewById(R.id.header_text)).getText());

        // Position 22 is the last row, so zed's row ends the shown rows.
        list.setSelection(22);
        AppHost.idle();
        assertEquals("[Z] zed@example.com", row(list, list.getChildCount() - 1));
        // Each letter has one row here, so the first row shown heads the pinned section.
        assertEquals(((TextView) list.getChildAt(0).findViewById(R.id.header_text)).getText(),
                ((TextView) pinned.getPinnedHeaderView().findViewById(R.id.header_text)).getText());

        // A click on position 22 adds zed as a chip, labelled with its name, which here is the
        // email.
        list.performItemClick(list.getChildAt(list.getChildCount() - 1), 22, 0);
        assertEquals("zed@example.com", chips(picker));
    }

    @Test
    public void aPushedContactShowsInTheRecentTabAndATapPicksIt() throws InterruptedException {
        // The push reaches the service before the activity starts, and the Recent tab still lists
        // it afterwards.
        AppHost.push(service, "what", "addContact", "email", "carl@example.com", "name", "Carl");
        NewFragment picker = startPicker();

        ListView recent = page(picker, 0);
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals("Carl", ((TextView) recent.getChildAt(0).findViewById(android.R.id.text1)).getText());

        recent.performItemClick(recent.getChildAt(0), 0, 0);
        assertEquals("Carl", chips(picker));
        // Chips show names, while selectedContacts holds the email.
        assertTrue(picker.selectedContacts.contains("carl@example.com"));
    }
}
