/*
 * Sends an invitation text by SMS to a number that the user types or picks. onContact starts the
 * contact picker with request PICK_NUMBER, and onActivityResult puts the picked number into the
 * field, reduced to digits and '+'. onInvite hands an smsto: Uri carrying the app-name message to
 * the SMS application and closes the screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.mobiledialer.inaani.R;

/**
 * "Invite" item of the More page: the invitation text goes to a typed or picked number through the
 * device's own SMS application.
 */
public class InviteFriendsActivity extends Activity {

	private static final int PICK_NUMBER = 1;

	private EditText numberEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends);
		numberEdit = (EditText) findViewById(R.id.invite_number);
	}

	public void onContact(View view) {
		ContactPicker.getInstance().pickContact(this, PICK_NUMBER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of other requests, cancelled picks and results without data are ignored.
		if (requestCode != PICK_NUMBER || resultCode != RESULT_OK || data == null) {
			return;
		}
		String number = ContactPicker.getInstance().getPhoneNumber(this, data.getData());
		if (number == null) {
			Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
		} else {
			// Only digits and '+' are kept, for example "+1 (555) 123-4567" becomes
			// "+15551234567".
			numberEdit.setText(number.replaceAll("[^0-9+]", ""));
		}
	}

	public void onInvite(View view) {
		String number = numberEdit.getText().toString().trim();
		if (number.length() == 0) {
			Toast.makeText(this, R.string.invite_enter_number, Toast.LENGTH_SHORT).show();
			return;
		}
		// Uri.encode escapes '+' and other reserved characters so the number stays intact inside
		// the smsto: Uri.
		Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
		sms.putExtra("sms_body", getString(R.string.invite_message, getString(R.string.app_name)));
		try {
			startActivity(sms);
			// The screen closes only when an SMS application accepted the intent. Otherwise it
			// stays open with the toast.
			finish();
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
		}
	}

	public void onCancel(View view) {
		finish();
	}
}
