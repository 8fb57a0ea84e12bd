/*
 * Supplies the pages of the contacts picker: a recent-contacts page, an email page and, when
 * showSMS is set, an SMS page. Positions 1 and 2 each build a new ContactsFragment whose "type"
 * argument chooses between email and phone data. getPageTitle returns a title matching each
 * position.
 */
package ca.elnoren.locations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public
class ContactsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Fixed at construction. It makes getCount report 3 pages instead of 2, so position 2 is
     * requested only when it is true.
     */
    private boolean showSMS;
    public ContactsPagerAdapter(FragmentManager fm, boolean showSMS) {
        super(fm);
        this.showSMS = showSMS;
    }

    @Override
    public Fragment getItem(int i) {
        String tag;
        // The Bundle is filled only for the ContactsFragment positions; position 0 returns before
        // it is used.
        Bundle args = new Bundle();
        Log.d("Pager", "" + i);
        switch (i) {
            case 0:
                // The Fragment at position 0 is the RecentContactsFragment.
                return new RecentContactsFragment();
            case 1:
                // The Fragment at position 1 is tagged "Email". The fragment at position 2 is tagged "SMS".
                tag = "Email";
                break;
            case 2:
                tag = "SMS";
                break;
            // Not reached while getCount is at most 3. An "Other" tag would make ContactsFragment
            // fall back to email data.
            default:
                tag = "Other";
                break;
        }

        Fragment fragment = new ContactsFragment();
        args.putString("type", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return showSMS ? 3:2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Recent";
            case 1:
                return "Email";
            case 2:
                return "SMS";
            default:
                return "Other";
        }
    }

    /**
     * Displays its "type" argument as the text of a single test list item.
     */
    public static
    class DummySectionFragment extends Fragment {
        public static final String ARG_SECTION_NUMBER = "section_number";

        public DummySectionFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate a list item and set its text to the fragment's "type" argument.
            View rootView = inflater.inflate(android.R.layout.test_list_item, container, false);
            Bundle args = getArguments();
            TextView textView = (TextView) rootView.findViewById(android.R.id.text1);
            textView.setText(args.getString("type"));
            return rootView;
        }
    }
}
