/*
 * Rebuilds the contact view's side index on the next draw pass after the static drawSideIndex flag
 * is set. It loads all contacts, or only those matching the activity's search text, and passes
 * their display names to the activity's side index. Returning true lets every draw go ahead.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.view.ViewTreeObserver;

import com.elvalio.itelmobiledialer.util.ContactNameResolver;

class ContactViewPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    final ContactViewActivity activity;

    ContactViewPreDrawListener(ContactViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreDraw() {
        // The flag is cleared before querying, so later draw passes skip the query until other
        // code sets it again.
        if (ContactViewActivity.drawSideIndex) {
            ContactViewActivity.drawSideIndex = false;

            Cursor cursor;
            if (activity.searchText.getText().toString().equals("")) {
                cursor = ContactNameResolver.getContactsCursor( activity );
            } else {
                cursor = ContactNameResolver.searchContacts( activity, activity.searchText.getText().toString() );
            }
            if (cursor != null) {
                activity.sideIndex.loadSideIndex( activity.sideIndex.buildIndexFromCursor( cursor, Contacts.DISPLAY_NAME ) );
            }
        }
        return true;
    }

}
