/*
 * Shows each stored contact JSONObject in a two-line row, with the name above the email.
 */
package ca.elnoren.locations;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

/**
 * Lists the stored recent contacts, each a JSONObject with "name" and "email".
 */
public class RecentContactsAdapter extends ArrayAdapter<JSONObject> {

    public RecentContactsAdapter(Context context, List<JSONObject> contacts) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses a simple_list_item_2 row and puts the item's toString
        // into text1. Both lines are then overwritten, and optString gives "" for a missing key.
        View view = super.getView(position, convertView, parent);
        JSONObject contact = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(contact.optString("name"));
        ((TextView) view.findViewById(android.R.id.text2)).setText(contact.optString("email"));
        return view;
    }
}
