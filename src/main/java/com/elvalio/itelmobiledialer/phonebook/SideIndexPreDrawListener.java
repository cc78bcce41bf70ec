/*
 * Rebuilds the ContactList side index on the first draw pass after the static drawSideIndex flag
 * is set. It clears the flag and queries all contacts, or those matching the owner's search text,
 * through the static ContactList.context. It builds the index from DISPLAY_NAME and loads it, then
 * hides the letter preview and resets the index background to its normal drawable.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

class SideIndexPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    final ContactList owner;

    SideIndexPreDrawListener(ContactList sideIndexOwner) {
        this.owner = sideIndexOwner;
    }

    @Override
    public boolean onPreDraw() {
        if (ContactList.drawSideIndex) {
            ContactList.drawSideIndex = false;
            Log.d( "Jdoe", "On Pre draw drawSideIndex " + ContactList.drawSideIndex );
            Cursor cursor;
            if( owner.searchText.getText().toString().equals("" ) ) {
                Log.d( "Jdoe", "empty search text" );
                cursor = ContactNameResolver.getContactsCursor(ContactList.context );
            } else {
                Log.d( "Jdoe", "nonempty search text" );
                cursor = ContactNameResolver.searchContacts( ContactList.context,  owner.searchText.getText().toString() );
            }
            // With a null cursor, the previous index, preview and background stay as they were.
            if (cursor != null) {
                owner.sideIndex.loadSideIndex( owner.sideIndex.buildIndexFromCursor( cursor, ContactsContract.Contacts.DISPLAY_NAME ) );
                owner.indexPreview.setVisibility( View.INVISIBLE );
                owner.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
            }
        }
        return true;
    }

}
