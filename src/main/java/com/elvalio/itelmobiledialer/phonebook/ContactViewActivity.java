package com.elvalio.itelmobiledialer.phonebook;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

import data.chat.local.db.ChatDatabase;

/**
 * The contacts tab: the device's contacts with search, an A-Z side index that jumps the list, the
 * presence of app users, and the details of a tapped contact.
 */
public class ContactViewActivity extends PhoneBookContainerActivity {

    /**
     * Raised whenever the list changes; ContactViewPreDrawListener then rebuilds the side index
     * before the next draw.
     */
    static boolean drawSideIndex = true;
    // Last touch position on the side index, set by SideIndexTouchListener.
    static float sideIndexX;
    /**
     * Y is measured from the top of the side index, the same origin handleSideIndexTouch divides
     * by label height.
     */
    static float sideIndexY;

    EditText searchText;
    CustomLinearLayout sideIndex;
    TextView indexPreview;
    GestureDetector gestureDetector;
    ListView contactList;
    ContactListAdapter adapter;

    private ContentObserver presenceObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_view);

        searchText = (EditText) findViewById(R.id.search_text);
        sideIndex = (CustomLinearLayout) findViewById(R.id.side_index);
        indexPreview = (TextView) findViewById(R.id.index_preview);
        contactList = (ListView) findViewById(R.id.contact_list);

        adapter = new ContactListAdapter(this);
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(new ContactClickListener());

        searchText.addTextChangedListener(new SearchTextWatcher());

        // Fed the side index's touches by SideIndexTouchListener.
        gestureDetector = new GestureDetector(this, new SideIndexGestureListener());
        sideIndex.setOnTouchListener(new SideIndexTouchListener(this));
        sideIndex.getViewTreeObserver().addOnPreDrawListener(new ContactViewPreDrawListener(this));

        // Presence changes of app users redraw their rows.
        presenceObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                adapter.clearPresence();
                adapter.notifyDataSetChanged();
            }
        };
        // notifyForDescendants is false: only a change to PRESENCE_URI itself is observed.
        getContentResolver().registerContentObserver(ChatDatabase.PRESENCE_URI, false, presenceObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Contacts may have been added or edited in the meantime.
        adapter.clearPresence();
        loadContacts();
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate. The cursor is then released, since
        // changeCursor closes the old one.
        getContentResolver().unregisterContentObserver(presenceObserver);
        adapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Fills the list with all contacts, or with those matching the search text, and asks for the
     * side index to be rebuilt from the same rows.
     */
    void loadContacts() {
        String query = searchText.getText().toString();
        Cursor cursor;
        if (query.equals("")) {
            cursor = ContactNameResolver.getContactsCursor(this);
        } else {
            cursor = ContactNameResolver.searchContacts(this, query);
        }
        adapter.changeCursor(cursor);
        drawSideIndex = true;
        sideIndex.invalidate();
    }

    /**
     * Shows the letter under the finger on the side index and jumps the list to its first contact.
     */
    void handleSideIndexTouch() {
        // Returns before layout or with no labels, which also keeps the division below from
        // dividing by zero.
        int count = sideIndex.getChildCount();
        int height = sideIndex.getHeight();
        if (count == 0 || height <= 0) {
            return;
        }
        // Each label takes height / count pixels. For example, 520 px and 26 labels give 20 px,
        // and Y 105 selects label 5.
        int item = (int) (sideIndexY / ((float) height / count));
        // A finger dragged above or below the index is clamped to the first or last label.
        if (item < 0) {
            item = 0;
        } else if (item >= count) {
            item = count - 1;
        }
        View label = sideIndex.getChildAt(item);
        // Children that are not TextViews carry no letter and are ignored.
        if (!(label instanceof TextView)) {
            return;
        }
        String letter = ((TextView) label).getText().toString();
        indexPreview.setText(letter);
        indexPreview.setVisibility(View.VISIBLE);

        int position = adapter.getPositionForIndex(letter);
        // -1 means no contact is filed under the letter, so the list stays where it is.
        if (position >= 0) {
            contactList.setSelection(position);
        }
    }

    /**
     * Tapping the tab again closes an open contact; on the list it clears the search and goes back
     * to the top.
     */
    @Override
    public void onTabReselected() {
        if (!closeContactDetails()) {
            // setText fires SearchTextWatcher, which requeries. The check avoids a needless query
            // when the search is already empty.
            if (searchText.getText().length() > 0) {
                searchText.setText("");
            }
            contactList.setSelection(0);
        }
    }

    /**
     * Back closes an open contact, and otherwise goes to the dialpad tab like the call log does.
     */
    @Override
    public void onBackPressed() {
        if (closeContactDetails()) {
            return;
        }
        // getParent is non-null only when this activity is embedded in another. Outside
        // RootActivity, Back behaves normally.
        if (getParent() instanceof RootActivity) {
            ((RootActivity) getParent()).selectDialpadTab();
        } else {
            super.onBackPressed();
        }
    }

    private class ContactClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = adapter.getCursor();
            // moveToPosition fails when the position is missing from the current cursor; the tap
            // is then ignored.
            if (cursor != null && cursor.moveToPosition(position)) {
                showContactDetails(ContactListAdapter.getName(cursor), ContactListAdapter.getId(cursor));
            }
        }
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            loadContacts();
        }
    }

    /**
     * Claims the touch from its first event on, so the side index keeps receiving the moves.
     */
    private static class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false would stop the gesture receiving the rest of the touch.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }
    }
}
