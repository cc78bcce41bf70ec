package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

/**
 * Fragment form of the contact list (the contacts tab itself is ContactViewActivity): the device's
 * contacts with search and a side index of their first letters. A tapped contact opens in the
 * hosting PhoneBookContainerActivity.
 */
public class ContactList extends Fragment {

    /**
     * Raised whenever the list changes; SideIndexPreDrawListener then rebuilds the side index
     * before the next draw.
     */
    static boolean drawSideIndex = true;
    // Context of the hosting activity, used by SideIndexPreDrawListener for its queries.
    static Context context;

    EditText searchText;
    CustomLinearLayout sideIndex;
    TextView indexPreview;
    ListView contactList;
    ContactListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact_list, container, false);
        // Overwritten on every view creation, so it always refers to the latest hosting activity.
        context = getActivity();

        searchText = rootView.findViewById(R.id.search_text);
        sideIndex = rootView.findViewById(R.id.side_index);
        indexPreview = rootView.findViewById(R.id.index_preview);
        contactList = rootView.findViewById(R.id.contact_list);

        // The adapter starts without a cursor; loadContacts in onResume supplies the first one.
        adapter = new ContactListAdapter(getActivity());
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = adapter.getCursor();
                // Taps open details only in a PhoneBookContainerActivity; under any other host
                // they do nothing. moveToPosition guards against a row missing from a newer
                // cursor.
                if (cursor != null && cursor.moveToPosition(position) && getActivity() instanceof PhoneBookContainerActivity) {
                    ((PhoneBookContainerActivity) getActivity()).showContactDetails(ContactListAdapter.getName(cursor), ContactListAdapter.getId(cursor));
                }
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit requeries. Clearing the text brings back the full list.
                loadContacts();
            }
        });

        // The listener checks drawSideIndex before each draw, so index rebuilds follow list
        // changes.
        sideIndex.getViewTreeObserver().addOnPreDrawListener(new SideIndexPreDrawListener(this));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cached presence is dropped first, so rows query again after contacts changed while
        // paused.
        adapter.clearPresence();
        loadContacts();
    }

    @Override
    public void onDestroyView() {
        // changeCursor closes the previous cursor. Passing null releases it together with the
        // view.
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    /**
     * Fills the list with all contacts, or with those matching the search text, and asks for the
     * side index to be rebuilt from the same rows.
     */
    void loadContacts() {
        String query = searchText.getText().toString();
        Cursor cursor;
        // Empty text lists every contact; anything else goes to the search query.
        if (query.equals("")) {
            cursor = ContactNameResolver.getContactsCursor(getActivity());
        } else {
            cursor = ContactNameResolver.searchContacts(getActivity(), query);
        }
        adapter.changeCursor(cursor);
        // The flag is raised before invalidate, so the draw it schedules rebuilds the index.
        drawSideIndex = true;
        sideIndex.invalidate();
    }
}
