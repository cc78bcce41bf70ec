/*
 * Shows one call log entry chosen by its number and date extras, and offers call, SMS and contact
 * actions. onCreate reads the extras and finds the views. onResume resolves the contact name and
 * shows either the existing-contact layout or the new-contact layout with its create and add
 * buttons wired. onClick for call or SMS broadcasts the request on the dialer GUI action, sets
 * result 101 and finishes.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

public class LogDetailActivity extends Activity {
	String number;
	private Long date;

	LinearLayout existingContactLayout;
	LinearLayout newContactLayout;

	TextView existingName;
	TextView existingTime;
	TextView existingNumber;

	TextView newName;
	TextView newTime;

	Button createNewButton;
	Button addToExistingButton;
	
	public void onClick(View view) {
		Intent intent;
		// Only c_call and c_sms are handled; any other view id falls through and does nothing.
		switch (view.getId()) {
			case R.id.c_call:
				intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				intent.putExtra("startcall", number);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				// Result 101 makes CallLogActivity switch back to the dialpad tab once this screen
				// finishes.
				setResult(101);
				finish();
				break;
			case R.id.c_sms:
				intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				intent.putExtra("startsms", number);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				setResult(101);
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.call_log_details_layout);

		number = getIntent().getStringExtra("number");
		// A missing date extra defaults to 0, which is formatted as epoch time zero.
		date = getIntent().getLongExtra("date", 0);
		
		existingContactLayout = (LinearLayout)findViewById(R.id.existing_contact);
		newContactLayout = (LinearLayout)findViewById(R.id.new_contact);

		existingName = (TextView)findViewById(R.id.c_name);
		existingTime = (TextView)findViewById(R.id.c_time);
		existingNumber = (TextView)findViewById(R.id.c_number);

		newName = (TextView)findViewById(R.id.c_name_new);
		newTime = (TextView)findViewById(R.id.c_time_new);

		createNewButton = (Button)findViewById(R.id.c_create_new);
		addToExistingButton = (Button)findViewById(R.id.c_add_to_existing);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The lookup runs on each resume rather than once in onCreate, so a contact added while
		// this screen was in the background shows once it returns.
		String name = ContactNameResolver.resolveName(this, number);
		
		if(name != null && !name.equals("")) {
			existingName.setText(name);
			// hh with a gives 12-hour time, so 14:05:09 displays as 02:05:09 PM.
			existingTime.setText(DateFormat.format("dd MMM yyyy, hh:mm:ss a", date));
			existingNumber.setText("Number: " + number);
			
			existingContactLayout.setVisibility(View.VISIBLE);
			newContactLayout.setVisibility(View.GONE);
		} else {
			newName.setText(number);
			newTime.setText(DateFormat.format("dd MMM yyyy, hh:mm:ss a", date));

			existingContactLayout.setVisibility(View.GONE);
			newContactLayout.setVisibility(View.VISIBLE);
			
			// These listeners are set only when no name is found; in the existing-contact branch
			// both buttons keep any earlier listener.
			createNewButton.setOnClickListener(new CreateContactClickListener(this));
			
			addToExistingButton.setOnClickListener(new AddToContactClickListener(this));
			
		}
	}
}
