/*
 * Lets the user write a message to up to three recipients and returns the fields to the caller.
 * Each contact button starts ContactPicker with its view id as the request code. For one number
 * the result fills the matching field directly; for several it shows a list dialog under the same
 * id. The entry list holds a title at index 0 with the numbers after it, and it is kept across
 * recreation through the saved state.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.mobiledialer.inaani.R;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class SmsActivity extends Activity {

	private EditText to1Edit;
	private EditText to2Edit;
	private EditText to3Edit;
	private EditText composeEdit;
	private List<String> phoneList = new LinkedList<String>();
	private String contactName;

	/**
	 * id is a contact button's view id, used as the request code; any other id is ignored.
	 */
	public void setContactNumber(final String number, final int id) {

		switch (id) {

			case R.id.contact1:

				to1Edit.setText(number);
				break;
			case R.id.contact2:

				to2Edit.setText(number);
				break;
			case R.id.contact3:

				to3Edit.setText(number);
				break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			ContactPicker contactPicker = ContactPicker.getInstance();
			phoneList = contactPicker.getNumbers(this, data.getData());
			int size = phoneList.size();

			// Index 0 is the title entry, so fewer than two entries means no number. Exactly two
			// means one number, which is used directly once its non-digits are removed.
			if (size < 2) {

				Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();

			} else if (size == 2) {

				setContactNumber(phoneList.get(1).replaceAll("\\D", ""), requestCode);

			} else {

				// Discards any dialog cached for this id so the list is rebuilt for the newly
				// picked contact.
				removeDialog(requestCode);
				showDialog(requestCode);
			}
		}
	}

	public void onCancel(final View view) {

		setResult(RESULT_CANCELED);
		finish();
	}

	public void onContact(final View view) {

		ContactPicker contactPicker = ContactPicker.getInstance();
		contactPicker.pickContact(this, view.getId());

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms);

		to1Edit = (EditText) findViewById(R.id.to1);
		to2Edit = (EditText) findViewById(R.id.to2);
		to3Edit = (EditText) findViewById(R.id.to3);
		composeEdit = (EditText) findViewById(R.id.compose);

		Intent in = getIntent();

		// Missing extras leave the fields empty.
		to1Edit.setText(in.getStringExtra("to1"));
		composeEdit.setText(in.getStringExtra("compose"));

		// Restores the contact entries so that a list dialog rebuilt after recreation still has
		// its data.
		if (savedInstanceState != null) {

			phoneList = (List<String>) savedInstanceState.getSerializable("phoneList");
			contactName = savedInstanceState.getString("name");
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		String name = phoneList.get(0);

		// The list skips the title entry, so a pick at position which maps back to entry which +
		// 1.
		return new AlertDialog.Builder(this).setTitle(name).setIcon(R.drawable.icon).setItems(phoneList.subList(1, phoneList.size()).toArray(new String[] {}), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				setContactNumber(phoneList.get(which + 1).replaceAll("\\D", ""), id);
			}
		}).create();
	}

	@Override
	protected void onPause() {

		super.onPause();
		AppForeground.paused = true;
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putString("name", contactName);
		outState.putSerializable("phoneList", (Serializable) phoneList);

	}

	/**
	 * Returns the launching intent itself with all four fields; blank fields come back as empty
	 * strings.
	 */
	public void onSend(final View view) {

		Intent in = getIntent();

		in.putExtra("to1", to1Edit.getText().toString());
		in.putExtra("to2", to2Edit.getText().toString());
		in.putExtra("to3", to3Edit.getText().toString());
		in.putExtra("compose", composeEdit.getText().toString());

		setResult(RESULT_OK, in);
		finish();
	}
}
