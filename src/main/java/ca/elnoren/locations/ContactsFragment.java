/*
 * Lists either phone or email contacts from the contacts provider in a list with a pinned section
 * header. Two loaders run against the same Data query with the same selection: one returns the ten
 * most contacted rows, the other returns all rows sorted by name. Each finished cursor goes to
 * ContactsCursorAdapter by loader id, and the adapter shows them merged with the frequent rows
 * first. onActivityCreated must set type and SELECTION before the loaders start, because
 * onCreateLoader reads both. A tap toggles the chosen contact on the parent NewFragment.
 */
package ca.elnoren.locations;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

@SuppressLint("InlinedApi")
public
class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    // Contacts
    private static final String DISPLAY_NAME = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY :
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    /**
     * On Honeycomb and later this is the thumbnail URI column; older releases get only the photo
     * id.
     */
    private static final String PHOTO_URL =
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI :
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID;

    // These are the Contacts columns that we will retrieve
    private static final String[] PROJECTION_EMAIL = {
            ContactsContract.CommonDataKinds.Email._ID,
            ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
            DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.TIMES_CONTACTED,
            PHOTO_URL,
            ContactsContract.CommonDataKinds.Email.DATA
    };
    /**
     * Both projections keep the same column order, so index 2 is the display name and index 5 is
     * the email address or phone number. This matches the adapter's nameColumn and dataColumn.
     */
    private static final String[] PROJECTION_PHONE = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED,
            PHOTO_URL,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    /**
     * Set in onActivityCreated and passed by onCreateLoader to the CursorLoader, so both loaders
     * filter Data rows by the same mimetype.
     */
    private String SELECTION = null;

    /**
     * These loader ids are also handed to the adapter's swapCursor, which uses them to decide
     * which of its two cursors to replace.
     */
    public static final int FREQUENT_ID = 0;
    public static final int ALPHA_ID = 1;



    private ContactsCursorAdapter mCursorAdapter;
    /**
     * Null until onActivityCreated runs. Any value other than "SMS" selects the email projection
     * and mimetype.
     */
    String type;

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CONTACTSFRAGMENT", "Resume: " + type);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("CONTACTSFRAGMENT", "Pause: " + type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contacts_list_view, container, false);

        // The layout's list is cast to PinnedHeaderListView, and the inflated header is the view
        // it keeps pinned at the top.
        PinnedHeaderListView listView = (PinnedHeaderListView) rootView.findViewById(android.R.id.list);
        listView.setPinnedHeaderView(inflater.inflate(R.layout.contacts_header_view, listView, false));
        // Dividers come from each item's own list_divider view instead, which the adapter hides on
        // the last row of a section.
        listView.setDividerHeight(0);
        listView.setFastScrollEnabled(true);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] fromColumns;

        // Gets the type from the bundle, as put there by ContactsPagerAdapter.getItem().
        String type = getArguments().getString("type");
        // Without a "type" argument, the fragment shows email contacts.
        if (type == null) {
            type = "Email";
        }
        this.type = type;
        String partialSelectionType;
        Log.d("CONTACTSFRAGMENT", type);
        if (type.equals("SMS")) {
            fromColumns = new String[]{
                    DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            partialSelectionType = "vnd.android.cursor.item/phone_v2";
        } else {
            fromColumns = new String[]{
                    DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA
            };
            partialSelectionType = "vnd.android.cursor.item/email_v2";
        }
        // The mimetype is embedded as a string literal, limiting rows to phone numbers for "SMS"
        // and to email addresses otherwise.
        SELECTION = "mimetype = '" + partialSelectionType + "'";

        mCursorAdapter = new ContactsCursorAdapter(getActivity());
        setListAdapter(mCursorAdapter);
        // The adapter also acts as scroll listener, so it can move and fade the pinned header as
        // the first visible item changes.
        getListView().setOnScrollListener(mCursorAdapter);
        // Each loader delivers its cursor separately. Until both have finished, the adapter shows
        // whichever single cursor it has.
        getLoaderManager().initLoader(FREQUENT_ID, null, this);
        getLoaderManager().initLoader(ALPHA_ID, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mCursorAdapter != null) {
            // The position indexes the merged cursor, so a contact shown both among the frequent
            // rows and in the alphabetical rows yields the same name and data from either row.
            final Cursor cursor = (Cursor) mCursorAdapter.getItem(position);
            // Columns of the projection: display name and data
            final String name = cursor.getString(ContactsCursorAdapter.nameColumn);
            final String data = cursor.getString(ContactsCursorAdapter.dataColumn);

            // This fragment must be nested inside a NewFragment, since the parent is cast to it
            // before toggling.
            NewFragment parent = (NewFragment) getParentFragment();
            parent.toggleContact(new Contact(name, data));
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        String sortOrder;
        switch (loaderId) {
            case FREQUENT_ID:
                // Appending LIMIT to the sort order caps the frequent loader at the ten rows with
                // the highest TIMES_CONTACTED.
                sortOrder = ContactsContract.Contacts.TIMES_CONTACTED + " DESC LIMIT 10";
                break;
            default:
                // All ids other than FREQUENT_ID, ALPHA_ID included, load every matching row
                // sorted by name with the locale's collation.
                sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
                break;
        }

        String[] PROJECTION = type.equals("SMS") ? PROJECTION_PHONE : PROJECTION_EMAIL;

        return new CursorLoader(getActivity(), ContactsContract.Data.CONTENT_URI, PROJECTION, SELECTION, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader id tells the adapter which of its two cursors this result replaces.
        mCursorAdapter.swapCursor(cursor, loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null clears only that cursor; if the other one is still set, the adapter shows
        // it alone.
        mCursorAdapter.swapCursor(null, loader.getId());
    }
}
