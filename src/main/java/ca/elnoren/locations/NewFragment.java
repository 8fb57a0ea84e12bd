/*
 * Hosts the new-hangout screen: contact-picking tabs in a ViewPager, a row of chips for the chosen
 * contacts, and Start and Clear buttons. Child fragments call toggleContact, which keeps the
 * selectedContacts id set and the chip views in step; tapping a chip removes it the same way.
 * After every change, contactsSelectedChanged sets which controls show. Start hands a copy of the
 * set to the hosting activity through OnFragmentInteractionListener and then clears the selection,
 * and onAttach throws unless the activity implements that interface.
 */
package ca.elnoren.locations;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashSet;
import java.util.Set;

public class NewFragment extends Fragment implements View.OnClickListener {
    /**
     * Ids of the chosen contacts; each one has a matching chip tagged with the same id.
     */
    public HashSet<String> selectedContacts = new HashSet<>();

    private OnFragmentInteractionListener mListener;

    public static NewFragment newInstance() {
        NewFragment fragment = new NewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public NewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new, container, false);

        Button button = (Button) view.findViewById(R.id.startButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mListener != null) {
                    // A copy is handed over because clearContacts empties this set right after.
                    mListener.startHangout((HashSet<String>)selectedContacts.clone());
                    clearContacts();
                }
            }
        });

        Button clearButton = (Button) view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearContacts();
            }
        });

        // Whether the device has telephony is passed on to ContactsPagerAdapter.
        boolean hasPhone = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        ContactsPagerAdapter pagerAdapter = new ContactsPagerAdapter(getChildFragmentManager(), hasPhone);

        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(pager);

        return view;
    }

    private void clearContacts() {
        selectedContacts.clear();
        // getView is only non-null while the view exists, so clearContacts, toggleContact and
        // contactsSelectedChanged must run between onCreateView and onDestroyView.
        ViewGroup list = (ViewGroup) getView().findViewById(R.id.selectedContacts);
        list.removeAllViews();
        contactsSelectedChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the buttons in line with the current set whenever the fragment resumes, for
        // example disabling Start on first display.
        contactsSelectedChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Returns true if the contact was added and false if it was removed; its chip is found by a
     * tag equal to the contact id.
     */
    public boolean toggleContact(Contact contact) {
        String id = contact.getId();
        if (selectedContacts.contains(id)) {
            selectedContacts.remove(id);
            ViewGroup list = (ViewGroup) getView().findViewById(R.id.selectedContacts);
            View contactView = list.findViewWithTag(id);
            if (contactView != null) {
                list.removeView(contactView);
            }

            contactsSelectedChanged();
            return false;
        }
        else {
            selectedContacts.add(id);

            ViewGroup list = (ViewGroup) getView().findViewById(R.id.selectedContacts);
            // The chip is inflated without a parent, added to the list, and its clicks come to
            // this fragment's onClick.
            Button newContact = (Button) getActivity().getLayoutInflater().inflate(R.layout.contact_selected, null);
            newContact.setTag(id);
            newContact.setText(contact.name);
            newContact.setOnClickListener(this);

            list.addView(newContact);
            contactsSelectedChanged();
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        // A chip's tag is the contact id, so removing by tag drops it from the set.
        selectedContacts.remove(v.getTag());

        if (v != null) {
            ((ViewGroup) v.getParent()).removeView(v);
        }

        contactsSelectedChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void contactsSelectedChanged() {
        View buttons = getView().findViewById(R.id.buttons);
        Button startButton = (Button) getView().findViewById(R.id.startButton);
        View clearButton = getView().findViewById(R.id.clearButton);
        ViewGroup selectedView = (ViewGroup) getView().findViewById(R.id.selectedContacts);
        View tooManyContacts = getView().findViewById(R.id.tooManyContacts);

        // Three states: with none selected, Start and Clear are disabled and the chip list is
        // hidden; with more than one, both are disabled, the buttons are hidden and the
        // tooManyContacts notice shows; only with exactly one is Start enabled. For example,
        // toggling two contacts shows the notice until one chip is tapped away.
        if (selectedContacts.size() <= 0) {
            startButton.setEnabled(false);
            clearButton.setEnabled(false);
            selectedView.setVisibility(View.GONE);
            buttons.setVisibility(View.VISIBLE);
            tooManyContacts.setVisibility(View.GONE);
        }
        else if (selectedContacts.size() > 1) {
            startButton.setEnabled(false);
            clearButton.setEnabled(false);
            selectedView.setVisibility(View.VISIBLE);
            buttons.setVisibility(View.GONE);
            tooManyContacts.setVisibility(View.VISIBLE);
        }
        else {
            startButton.setEnabled(true);
            clearButton.setEnabled(true);
            selectedView.setVisibility(View.VISIBLE);
            buttons.setVisibility(View.VISIBLE);
            tooManyContacts.setVisibility(View.GONE);
        }
    }

    public interface OnFragmentInteractionListener {
        void startHangout(Set<String> guests);
    }

}
