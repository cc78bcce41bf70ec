/*
 * Settings screen for the saved account: username, password, phone and the auto-start flag, all
 * kept in the "MobileDialer" preferences. Its fields are filled from those preferences on
 * creation. OK checks the input, writes it back and returns RESULT_OK, which MorePageActivity
 * treats as a request to register again. Cancel and Back return RESULT_CANCELED without saving.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.mobiledialer.inaani.R;

public class Options extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.op);
				
		// Uses the same preference file and keys that MorePageActivity reads for credentials.
		preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		
		username = (TextView) findViewById(R.id.username);
		password = (TextView) findViewById(R.id.password);
		phone = (TextView) findViewById(R.id.phone);
		autoStart = (CheckBox) findViewById(R.id.autostart);
		
		username.setText(preferences.getString("username", ""));
		password.setText(preferences.getString("password", ""));
		phone.setText(preferences.getString("phone", ""));

		if (preferences.getBoolean("autostart", false)) {
			autoStart.setChecked(true);
		}

	}

	@Override
	protected void onPause() {		
		super.onPause();
		// Marks the app as left the foreground whenever this screen pauses.
		AppForeground.paused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private CheckBox autoStart;

	private SharedPreferences preferences;
	
	private TextView username, password, phone;
	
	/**
	 * Also called from onKeyDown with a null view, so the view is never used.
	 */
	public void onCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				onCancel(null);
				return true;
		}
		return false;
	}	

	/**
	 * "Change password": the dialogue checks the old password, stores the new one and re-registers.
	 */
	public void onChangePassword(View view) {
		startActivity(new Intent(this, PasswordChangeDialogue.class));
	}

	public void onOk(View view) {
		String username_ = username.getText().toString();
		String password_ = password.getText().toString();
		String phone_ = phone.getText().toString();
		boolean autoStart_ = autoStart.isChecked();
		
		// An empty username or password blocks saving and leaves the screen open; the phone field
		// may be left empty.
		if (username_.length() == 0 || password_.length() == 0) {
			Toast.makeText(this, "Username and passowrd field must be entered", Toast.LENGTH_LONG).show();
		} else {
			if (phone_.length() == 0) {
				// An empty phone falls back to the username. For example, username "alice" with no
				// phone stores "alice" as the phone.
				phone_ = username_;
			}
			// commit() writes synchronously, so the values are stored before the caller receives
			// RESULT_OK and starts registration.
			preferences.edit()
				.putString("username", username_)
				.putString("password", password_)
				.putString("phone", phone_)
				.putBoolean("autostart", autoStart_)
				.commit();
			setResult(RESULT_OK);
			finish();
		}
	}
}
