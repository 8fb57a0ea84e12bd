package ca.elnoren.locations;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * Shows up to two cursors in one list: frequent contacts first, then all contacts alphabetically.
 * When the frequent cursor is set, section 0 is "FREQUENTLY CONTACTED" and the letter sections
 * follow it shifted by one.
 */
public
class ContactsCursorAdapter extends CursorAdapter implements SectionIndexer, AbsListView.OnScrollListener,
        PinnedHeaderListView.PinnedHeaderAdapter {

    private LayoutInflater mInflater;
    private AlphabetIndexer indexer = null;
    private Cursor alphaCursor;
    private Cursor frequentCursor;
    private int mPinnedHeaderTextColor;
    /**
     * These indices must match the column order of both projections in ContactsFragment.
     */
    static final int nameColumn = 2; // display name column of the projection
    static final int dataColumn = 5; // data1 column of the projection

    public ContactsCursorAdapter(Context context) {
        super(context, null, 0);
        mInflater = LayoutInflater.from(context);

        mPinnedHeaderTextColor = context.getResources().getColor(R.color.holo_blue_light);
    }

    /**
     * id chooses which slot c replaces. Whenever both slots are set, the list is rebuilt as a new
     * MergeCursor with the frequent cursor first. The cursor that was displayed before is
     * returned.
     */
    public Cursor swapCursor(Cursor c, int id) {
        Cursor cursor;
        if (id == ContactsFragment.FREQUENT_ID)
            frequentCursor = c;
        else if (id == ContactsFragment.ALPHA_ID) {
            alphaCursor = c;
            if (c == null)
                indexer = null;
            else
                indexer = new AlphabetIndexer(c, nameColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        if (frequentCursor == null)
            cursor = super.swapCursor(alphaCursor);
        else if (alphaCursor == null)
            cursor = super.swapCursor(frequentCursor);
        else {
            cursor = super.swapCursor(new MergeCursor(new Cursor[] { frequentCursor, alphaCursor }));
        }

        return cursor;
    }

    @Override
    public int getPositionForSection(int section) {
        int pos;
        if (indexer == null && frequentCursor == null) {
            pos = -1;
        } else if (section == 0) {
            pos = 0;
        } else {
            // With 10 frequent rows, adapter section 2 becomes indexer section 1, and its position
            // is the indexer position plus 10.
            section = (frequentCursor != null) ? section - 1 : section;

            pos = (indexer == null) ? 0 : indexer.getPositionForSection(section);
            pos += (frequentCursor == null) ? 0 : frequentCursor.getCount();
        }

        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        int section;
        if (indexer == null && frequentCursor == null) {
            section = -1;
        } else if (indexer == null) {
            section = 0;
        } else {
            int offset = (frequentCursor == null) ? 0 : frequentCursor.getCount();
            // Rows below the frequent count belong to section 0. Other rows are looked up in the
            // indexer after removing the offset, then shifted up by one section whenever the
            // frequent cursor is set, even with no rows, as in getSections().
            if (position < offset)
                section = 0;
            else {
                section = indexer.getSectionForPosition(position - offset);
                section += (frequentCursor != null) ? 1 : 0;
            }
        }
        return section;
    }

    @Override
    public Object[] getSections() {
        Object[] sectionsObjects;
        if (indexer == null && frequentCursor == null) {
            sectionsObjects = new Object[0];
        } else {
            sectionsObjects = (indexer == null) ? new Object[0] : indexer.getSections();
            // The extra header is added whenever the frequent cursor is set, even before the
            // alphabetical one arrives.
            if (frequentCursor != null) {
                Object[] tmp = new Object[sectionsObjects.length + 1];
                tmp[0] = "FREQUENTLY CONTACTED";
                for (int i = 0; i < sectionsObjects.length; i++)
                    tmp[i + 1] = sectionsObjects[i];
                sectionsObjects = tmp;
            }
        }
        return sectionsObjects;
    }

    /**
     * Computes the state of the pinned header.  It can be invisible, visible
     * but fading out (when it is being pushed away by the top view) or visible and
     * fully opaque.
     */
    @Override
    public int getPinnedHeaderState(int position) {
        // The header stays hidden until the alphabetical cursor has been loaded, even if frequent
        // rows are already shown.
        if (indexer == null || getCount() == 0 || position < 0) {
            return PINNED_HEADER_GONE;
        }

        // The header should get pushed up if the top item shown
        // is the last item in a section for a particular letter.
        int section = getSectionForPosition(position);
        int nextSectionPosition = getPositionForSection(section + 1);
        // If the next section starts at row 10, then row 9 pushes the header up.
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return PINNED_HEADER_PUSHED_UP;
        }

        return PINNED_HEADER_VISIBLE;
    }

    /**
     * Configures the pinned header by setting the appropriate text label
     * and also adjusting color if necessary.  The color needs to be
     * adjusted when the pinned header is being pushed up from the view
     * or when it is being pushed down back to its original position.
     */

    @Override
    public void configurePinnedHeader(View v, int position, int alpha) {
        TextView header = (TextView)v.findViewById(R.id.header_text);
        View headerDivider = v.findViewById(R.id.header_divider);
        int section = getSectionForPosition(position);
        if (section >= 0) {
            // The section index must agree with getSections(), which has the same frequent-header
            // shift as getSectionForPosition.
            final String title = (String)getSections()[section];
            header.setText(title);
            if (alpha == 255) {
                // Opaque: use the original text color
                header.setTextColor(mPinnedHeaderTextColor);
                headerDivider.setBackgroundColor(mPinnedHeaderTextColor);
            } else {
                // Faded: use a translucent text and divider color
                header.setTextColor(Color.argb(alpha,
                        Color.red(mPinnedHeaderTextColor),
                        Color.green(mPinnedHeaderTextColor),
                        Color.blue(mPinnedHeaderTextColor)));
                headerDivider.setBackgroundColor(Color.argb(alpha,
                        Color.red(mPinnedHeaderTextColor),
                        Color.green(mPinnedHeaderTextColor),
                        Color.blue(mPinnedHeaderTextColor)));
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a PinnedHeaderListView has a header to reposition.
        if (view instanceof PinnedHeaderListView)
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Rebinding runs on every call because a recycled view keeps the header and divider
        // visibility of its previous row.
        bindSectionHeader(v, position);
        return v;
    }

    private void bindSectionHeader(View itemView, int position) {
        View headerView = itemView.findViewById(R.id.header_view);
        TextView headerText = (TextView)itemView.findViewById(R.id.header_text);
        View dividerView = itemView.findViewById(R.id.list_divider);
        final int section = getSectionForPosition(position);
        // The section title appears only on the first row of the section.
        if (getPositionForSection(section) == position) {
            String title = (String) getSections()[section];
            headerText.setText(title);
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
        dividerView.setVisibility(View.VISIBLE);

        // Mark the end of a section
        int pos = getPositionForSection(section + 1);
        // No divider is drawn under the last row of a section.
        if (pos - 1 == position)
            dividerView.setVisibility(View.GONE);
        else
            dividerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextView nameView = (TextView) view.findViewById(R.id.text1);
        String name = cursor.getString(nameColumn);
        nameView.setText(name);
        TextView dataView = (TextView)view.findViewById(R.id.text2);
        String data = cursor.getString(dataColumn);
        // The second line is hidden when it would only repeat the name.
        if (data.equals(name))
            dataView.setVisibility(TextView.INVISIBLE);
        else {
            String d = data;
            // Phone-style values are reduced to their network portion and formatted. Other values
            // are shown as stored.
            if (PhoneNumberUtils.isWellFormedSmsAddress(d))
                d = PhoneNumberUtils.formatNumber(PhoneNumberUtils.extractNetworkPortion(d));

            dataView.setText(d);
            dataView.setVisibility(TextView.VISIBLE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.contacts_item_view, parent, false);
    }
}
