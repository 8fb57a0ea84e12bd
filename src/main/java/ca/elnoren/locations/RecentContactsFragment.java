/*
 * Lists recently used contacts that are stored as a JSON array string under "recent" in a private
 * shared-preferences file. The array is parsed again into a new adapter on every onStart, and
 * tapping a row toggles that contact in the parent NewFragment.
 */
package ca.elnoren.locations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for choosing a recent contact
 */
public class RecentContactsFragment extends ListFragment {

    private RecentContactsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recent_contacts_list_view, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences prefs = getActivity().getSharedPreferences("com.example.locations.contacts", Context.MODE_PRIVATE);
        // A missing key falls back to an empty array, unparseable stored text gives an empty list
        // too, and entries that are not JSON objects are skipped.
        String recentStr = prefs.getString("recent", "[]");
        JSONArray recent;
        try {
            recent = new JSONArray(recentStr);
        }
        catch (Exception e) {
            recent = new JSONArray();
        }

        ArrayList<JSONObject> objs = new ArrayList<>();
        for (int i = 0; i < recent.length(); ++i) {
            try {
                JSONObject obj = recent.getJSONObject(i);
                objs.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RecentContactsAdapter adapter = new RecentContactsAdapter(getActivity(), objs);
        setListAdapter(adapter);
        mAdapter = adapter;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            if (null != mAdapter) {
                JSONObject obj = mAdapter.getItem(position);
                String name = obj.getString("name");
                // The parent fragment must be a NewFragment; any failure, such as a missing "name"
                // or "email" key or a different parent, is swallowed, so the tap then does
                // nothing.
                NewFragment newFragment = (NewFragment) getParentFragment();
                newFragment.toggleContact(new Contact(name, obj.getString("email")));
            }
        } catch (Exception e) {
            // ignore this for now.
        }
    }
}
