package com.elvalio.itelmobiledialer.calllog;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Opens the contacts app on a new contact with the detail screen's number filled in.
 */
class CreateContactClickListener implements android.view.View.OnClickListener {
	final LogDetailActivity activity;

	CreateContactClickListener(LogDetailActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		// INSERT on Contacts.CONTENT_URI opens the new-contact editor, and the PHONE extra fills
		// in its number.
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, activity.number);
		activity.startActivity(intent);
	}

}
