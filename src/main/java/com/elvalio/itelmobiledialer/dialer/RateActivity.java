/*
 * Call-rate lookup screen. Each edit of the number field broadcasts a rate request on the dialer
 * GUI channel, and eventReceiver shows the "rate_duration" reply that arrives on the dialpad
 * channel. The same receiver also handles balance and registration updates, which are posted
 * through mHandler to BalanceUpdater and RegistrationIconUpdater. A number can be picked from
 * contacts and is reduced to its digits. The receiver is registered in onCreate and removed in
 * onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.mobiledialer.inaani.R;
import app.util.common.shared.AppUtils;

import java.util.LinkedList;
import java.util.List;

public class RateActivity extends Activity {

	/**
	 * Only listens on the dialpad filter, so the bundle checks below see extras on that channel.
	 * Balance takes precedence over registration when both keys are present.
	 */
	BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if ("com.elvalio.dialer.dialpad_intent_filter".equals(intent.getAction())) {
				String rate = intent.getStringExtra("rate_duration");

				if (rate != null) {
					// "undefined" is compared without regard to case and shown as a readable
					// message instead.
					if (rate.equalsIgnoreCase("undefined")) {
						rate = "Rate Not Available";
					}
					// A reply that arrives after the field was cleared is dropped, so it cannot
					// overwrite the blank rate set by the text watcher.
					if (inputField.getText().length() > 0) {
						rateView.setText(rate);
					}
				}
			}

			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					String balance = bundle.getString("com.elvalio.itelmobiledialer.message.update_balance");
					updateBalance(balance);

				} else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
					boolean isRegistered = bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
					setRegistrationIcon(isRegistered);
				}
			}
		}
	};

	private EditText inputField;
	private Handler mHandler;
	private TextView rateView;

	private List<String> rateChoices = new LinkedList<String>();

	/**
	 * Goes through mHandler, so the view update runs on the main thread's queue. It depends on
	 * onCreate having created the handler.
	 */
	public void updateBalance(String balance) {
		mHandler.post(new BalanceUpdater(this, balance));
	}

	public void setRegistrationIcon(boolean value) {
		int imgId = R.drawable.inactive;
		if (value) {
			imgId = R.drawable.active;
		}

		mHandler.post(new RegistrationIconUpdater(this, imgId));
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		if (res == RESULT_OK) {
			String num = ContactPicker.getInstance().getPhoneNumber(getApplicationContext(), data.getData());
			if (num != null) {
				// All non-digits are removed, so "+1 (23) 45" becomes "12345". This in turn
				// triggers a rate lookup through the text watcher.
				inputField.setText(num.replaceAll("\\D", ""));
			} else {
				Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
			}
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.add_contact) {
			// The button id is passed as the picker's request code; onActivityResult only checks
			// the result code.
			ContactPicker.getInstance().pickContact(this, v.getId());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		setContentView(R.layout.rate);

		inputField = (EditText) findViewById(R.id.input);
		rateView = (TextView) findViewById(R.id.output);

		// The initial balance and icon come from ITelMobileDialerGUI.balanceText and
		// SIPProvider.registered; later changes arrive through eventReceiver.
		mHandler = new Handler();
		mHandler.post(new BalanceUpdater(this, ITelMobileDialerGUI.balanceText));

		int id = R.drawable.inactive;

		if (SIPProvider.registered) {
			id = R.drawable.active;
		}
		mHandler.post(new RegistrationIconUpdater(this, id));

		LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		inputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// An empty field clears the rate without asking for one; any other text asks for
				// the rate of the full current text.
				if (s.length() == 0) {
					rateView.setText("");
				} else {
					Intent intent = AppUtils.intentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent", "get_rate_duration", s.toString());
					LocalBroadcastManager.getInstance(RateActivity.this).sendBroadcast(intent);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		inputField.requestFocus();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The first list entry is used as the title and removed, and the remaining entries become
		// the choices. Each dialog creation therefore takes one more entry off the front.
		String title = rateChoices.remove(0);
		return new AlertDialog.Builder(this).setTitle(title).setIcon(R.drawable.icon).setItems(rateChoices.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A choice is reduced to its digits in the same way as a picked contact.
				inputField.setText(rateChoices.get(which).replaceAll("\\D", ""));
			}
		}).create();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so no broadcast reaches a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				finish();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Asks for the keyboard on each resume, since the number field took focus in onCreate.
		imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
	}
}
