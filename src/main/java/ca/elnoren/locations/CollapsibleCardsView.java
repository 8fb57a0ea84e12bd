/*
 * Holds CardView instances in an inner layout inflated from collapsible_cards. A tap on a card
 * becomes a call that centers the map camera on that card's person. The hosting context must be a
 * MapActivity for a tap to have any effect; otherwise the cast fails and the exception is only
 * printed.
 */
package ca.elnoren.locations;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class CollapsibleCardsView extends LinearLayout implements View.OnClickListener {
    private LinearLayout cardsLayout;
    private boolean collapsed = false;

    public CollapsibleCardsView(Context context, AttributeSet atts) {
        super(context, atts);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.collapsible_cards, this, true);
        cardsLayout = (LinearLayout) findViewById(R.id.cardsLayout);
    }


    public void addCard(final CardView card) {
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Each card is wrapped to its content size and appended after the cards already added.
        cardsLayout.addView(card, lps);

        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("CLICK", "Card clicked");
                // A failed cast, or any exception from centerCameraOnPerson, is caught and
                // printed, so a tap doesn't propagate an error out of the click handler.
                try {
                    MapActivity activity = (MapActivity) getContext();
                    String id = card.getPersonId();
                    activity.centerCameraOnPerson(id);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
    }
}
