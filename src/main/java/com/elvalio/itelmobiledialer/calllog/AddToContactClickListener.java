package com.elvalio.itelmobiledialer.calllog;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Lets the user pick an existing contact in the contacts app and adds the detail screen's number
 * to it.
 */
class AddToContactClickListener implements android.view.View.OnClickListener {
	final LogDetailActivity activity;

	AddToContactClickListener(LogDetailActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		// INSERT_OR_EDIT on a contact item lets the user choose an existing contact or a new one,
		// with the number already filled in.
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, activity.number);
		activity.startActivity(intent);
	}

}
