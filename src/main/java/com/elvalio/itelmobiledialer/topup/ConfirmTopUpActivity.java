/*
 * Shows a summary of the top-up picked on the previous screen and waits for the result of sending
 * it. The phone number and the country, operator and service indices come from the launching
 * intent. Names, amount and cost are read from the shared TopUpEngine session, so the indices must
 * point into the session's current lists. When the TOP_UP broadcast arrives, the receiver
 * dismisses the shared progress dialog and shows the status message. It then stores a
 * TopUpLogEntry in ChatDatabase and finishes with RESULT_OK.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.mobiledialer.inaani.R;

import java.util.Date;

import data.chat.local.db.ChatDatabase;
import data.chat.local.db.TopUpLogEntry;

public class ConfirmTopUpActivity extends Activity {

	private TextView mobileNumberView = null, amountView = null;
	private TextView countryView = null, operatorView = null;
	private TextView serviceView = null, costView = null;
	private Button backButton = null, confirmButton = null;
	/**
	 * Number being topped up, taken from the "mobile" intent extra and written into the log entry.
	 */
	String mobile = null;
	private int countryIndex = 0;
	/**
	 * Index into the session's unsorted operator list, not into the sorted spinner the user saw.
	 */
	int operatorIndex = 0;
	private int serviceIndex = 0;
	Handler handler = null;
	TopUpEngine topUpSession = null;

	private BroadcastReceiver topUpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The shared static dialog is dismissed before the action is checked, so any broadcast
			// reaching this receiver closes it.
			TopUpEngine.progressDialog.dismiss();
			String action = intent.getAction();
			if (action.equals("com.elvalio.itelmobiledialer.topup.TOP_UP")) {
				Toast.makeText(ConfirmTopUpActivity.this, topUpSession.topUpStatus.statusMessage, Toast.LENGTH_LONG).show();
				TopUpLogEntry entry = new TopUpLogEntry();
				// topUpId and status arrive as strings and are parsed to ints for the log entry's
				// columns.
				entry.requestId = Integer.parseInt(topUpSession.topUpStatus.topUpId);
				entry.number = mobile;
				entry.amount = topUpSession.amountInfo.topUpAmount;
				entry.status = Integer.parseInt(topUpSession.topUpStatus.status);
				entry.time = new Date().getTime();
				ChatDatabase.getInstance(ConfirmTopUpActivity.this).insert(entry);
				// MobileTopUpActivity started this screen with request code 12322 and closes
				// itself when it gets RESULT_OK.
				ConfirmTopUpActivity.this.setResult(RESULT_OK);
				finish();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		setContentView(R.layout.mtu_confirm);
		mobile = getIntent().getStringExtra("mobile");
		countryIndex = getIntent().getIntExtra("country_index", 0);
		// The key is read exactly as MobileTopUpActivity writes it; both sides must use the same
		// spelling.
		operatorIndex = getIntent().getIntExtra("opeartor_index", 0);
		serviceIndex = getIntent().getIntExtra("service_index", 0);

		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		// Kept until destroy, so a result arriving while the user is away (e.g. in a call) is still
		// logged.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
		// From API 33, RECEIVER_NOT_EXPORTED keeps other apps from delivering TOP_UP. Older
		// releases register with a permission name instead, so only senders holding that
		// permission can deliver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(topUpReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(topUpReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}

		topUpSession = TopUpEngine.getInstance(this);

		mobileNumberView = (TextView) findViewById(R.id.mobile_number);
		amountView = (TextView) findViewById(R.id.topup_amount);
		countryView = (TextView) findViewById(R.id.country);
		operatorView = (TextView) findViewById(R.id.operator);
		serviceView = (TextView) findViewById(R.id.service_type);
		costView = (TextView) findViewById(R.id.cost);

		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new BackButtonListener(this));

		confirmButton = (Button) findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new SendTopUpClickListener(this));

		mobileNumberView.setText(mobile);
		// Amount text is the session's top-up amount followed by the operator list's currency.
		amountView.setText(topUpSession.amountInfo.topUpAmount + " " + topUpSession.operatorList.currency);
		countryView.setText(topUpSession.countryData.countries.get(countryIndex).getName());

		operatorView.setText(topUpSession.operatorList.operators.get(operatorIndex).getName());
		// serviceTypes is parallel to operators, so the operator index selects the service list
		// and serviceIndex selects the entry within it.
		serviceView.setText(topUpSession.operatorList.serviceTypes.get(operatorIndex).get(serviceIndex).getName());
		// Appends the cost and system currency to whatever label text the layout already holds.
		costView.setText(costView.getText() + " " + topUpSession.amountInfo.orgCost + " " + topUpSession.amountInfo.systemCurrency);

	}

	@Override
	protected void onDestroy() {
		// Both receivers are released here because both were registered in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		unregisterReceiver(topUpReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {

				} else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
				}
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Marks in the shared AppForeground flag that the user chose to leave, for example by
		// pressing Home.
		AppForeground.userLeaving = true;
	}

}
