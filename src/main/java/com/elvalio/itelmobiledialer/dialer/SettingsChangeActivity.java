/*
 * Lets the user change the password kept under "password" in the "MobileDialer" preferences, and
 * shows the stored "username". onClick checks the fields in order: current password non-empty,
 * current password equal to the saved one, new password non-empty, retyped password non-empty,
 * retyped equal to new. The first failure shows a toast and clears all three fields. When every
 * check passes, dialog 0 asks for confirmation; Yes writes the new password, sets RESULT_OK and
 * finishes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.mobiledialer.inaani.R;

public class SettingsChangeActivity extends Activity {

	private EditText currentPassword = null;

	private EditText newPassword = null;

	private EditText retypePassword = null;

	/**
	 * Read once in onCreate; the "current password" check compares against this snapshot.
	 */
	private String savedPassword;

	private SharedPreferences prefs;

	/**
	 * Handles clicks from the cancel and save buttons; clicks from any other id are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:
			finish();
			break;
		case R.id.save_button:
			boolean proceed = true;
			if (currentPassword.getText() == null
					|| currentPassword.getText().toString().equals("")) {
				Toast.makeText(this, R.string.current_password_can_not_be_empty,
						Toast.LENGTH_SHORT).show();
				proceed = false;
			} else if (currentPassword.getText() != null
						&& !currentPassword.getText().toString()
								.equals(savedPassword)) {
					Toast.makeText(this,
							R.string.current_password_does_not_match,
							Toast.LENGTH_SHORT).show();
					proceed = false;
			} else if (newPassword.getText() == null
					|| newPassword.getText().toString().equals("")) {
				Toast.makeText(this,
						R.string.new_password_can_not_be_empty,
						Toast.LENGTH_SHORT).show();
				proceed = false;
			} else {
				if (retypePassword.getText() == null
						|| retypePassword.getText().toString().equals("")) {
					Toast.makeText(this,
							R.string.please_retype_new_password,
							Toast.LENGTH_SHORT).show();
					proceed = false;
				} else {
					if (!retypePassword.getText().toString().equals(
							newPassword.getText().toString())) {
						Toast.makeText(this,
								R.string.password_do_not_match,
								Toast.LENGTH_SHORT).show();

						proceed = false;
					}
				}
			}
			if (proceed) {
				showDialog(0);
			} else {
				// Every failed check clears all three fields, so the user has to re-enter
				// everything.
				currentPassword.setText("");
				newPassword.setText("");
				retypePassword.setText("");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_change_layout);
		currentPassword = (EditText) findViewById(R.id.cur_pass);
		newPassword = (EditText) findViewById(R.id.new_pass);
		retypePassword = (EditText) findViewById(R.id.retype_pass);
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		savedPassword = prefs.getString("password", "");
		TextView num = (TextView) findViewById(R.id.registered_number);
		num.setText(prefs.getString("username", ""));
		((EditText) findViewById(R.id.cur_pass)).clearFocus();
	}

	@Override
	protected void onResume() {
		// hide the soft keyboard
		super.onResume();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Each field's window token is passed, so the soft keyboard is hidden whichever field
		// would have had focus.
		imm.hideSoftInputFromWindow(currentPassword.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(newPassword.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(retypePassword.getWindowToken(), 0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, so any showDialog call builds this same confirmation. "No" just
		// closes it.
		return new AlertDialog.Builder(SettingsChangeActivity.this)
			.setIcon(R.drawable.icon)
			.setMessage("Do you really want to Change your current password?")
			.setTitle("Continue?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// commit writes the new password synchronously before RESULT_OK is set and the
					// screen closes.
					prefs.edit().putString("password", newPassword.getText().toString()).commit();
					setResult(Activity.RESULT_OK);
					finish();
				}
			}).setNegativeButton("No", null).create();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		AppForeground.userLeaving = true;
	}


}
