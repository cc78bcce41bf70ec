/*
 * Collects a phone number, country, operator, service and amount for a mobile top-up through a
 * staged form. It drives a request/reply exchange with the shared TopUpEngine. onCreate posts a
 * background task that connects, clears cached session data and sends the country-list request.
 * Replies arrive as broadcasts, and actionReceiver fills the country, operator or amount spinner
 * from the session fields. A TOP_UP_AMOUNT reply with balance status "0" opens
 * ConfirmTopUpActivity with the chosen indices. A RESULT_OK from that screen closes this one.
 * actionReceiver exists only between onResume and onPause, which is why the first request is
 * posted to run after onResume.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.mobiledialer.inaani.R;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MobileTopUpActivity extends Activity {
	TextView amountInput = null, mobileInput = null;
	/**
	 * Spinners are filled by the load* methods as each reply arrives.
	 */
	Spinner countrySpinner = null, operatorSpinner = null, serviceSpinner = null;
	TopUpEngine topUpSession = null;
	Button nextButton = null, continueButton = null;
	private Button backButton = null;
	private ImageButton phonebookButton = null;
	Handler handler = null;
	/**
	 * Set to 1 once operators are loaded and the form switches from Next to Continue.
	 */
	int stage = 0;
	LinearLayout lowerLayout = null;

	/**
	 * Orders items by name; used on the countries in place and on a copy of the operators.
	 */
	Comparator<OperatorItem> nameComparator = new Comparator<OperatorItem>() {

		@Override
		public int compare(OperatorItem first, OperatorItem last) {
			return first.getName().compareTo(last.getName());
		}
	};

	int operatorIndex;
	Spinner amountSpinner;

	/**
	 * First entry is the dialog title, the rest are the selectable numbers; cleared on every
	 * activity result.
	 */
	private List<String> dialogItems;

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MobileTopUpActivity", new StringBuilder("BroadcastReceived for action  : ").append(intent.getAction()).toString());

			// Every action this receiver handles first closes the shared progress dialog.
			TopUpEngine.progressDialog.dismiss();
			String action = intent.getAction();

			if (action.equals("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST")) {
				loadCountries(MobileTopUpActivity.this);
			} else if (action.equals("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST")) {
				loadOperators(MobileTopUpActivity.this);
			} else if (action.equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT_LIST")) {
				loadAmounts(MobileTopUpActivity.this, topUpSession.amountList.amounts);
			} else if (action.equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT")) {

				// Only balance status "0" proceeds to confirmation; any other value shows the
				// server's status message instead.
				if (topUpSession.amountInfo.balanceStatus.equals("0")) {
					Intent confirmIntent = new Intent(MobileTopUpActivity.this, ConfirmTopUpActivity.class);
					confirmIntent.putExtra("mobile", mobileInput.getText().toString());
					confirmIntent.putExtra("country_index", countrySpinner.getSelectedItemPosition());
					// The spinner lists a sorted copy, so the index is found by name in the
					// unsorted session list. Example: session order [B, A] is shown as [A, B], and
					// choosing "A" at position 0 sends index 1. If no name matches, i ends at the
					// list size.
					int i = 0;
					for (OperatorItem operator : topUpSession.operatorList.operators) {
						if (operator.getName().equals(operatorSpinner.getSelectedItem().toString())) {
							break;
						}
						i++;
					}
					confirmIntent.putExtra("opeartor_index", i);
					confirmIntent.putExtra("service_index", serviceSpinner.getSelectedItemPosition());
					// Request code 12322 is checked in onActivityResult to close this screen after
					// a confirmed top-up.
					startActivityForResult(confirmIntent, 12322);
				} else {
					Toast.makeText(MobileTopUpActivity.this, topUpSession.amountInfo.statusMessage, Toast.LENGTH_LONG).show();
				}
			} else if (action.equals("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED")) {
				Log.v("MobileTopUpActivity", "Login failed");
				Toast.makeText(context.getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};

	/**
	 * Finds the operator's position by name in the unsorted session list and fills the service
	 * spinner from serviceTypes at that position, because serviceTypes is parallel to operators.
	 */
	static void loadServiceTypes(MobileTopUpActivity activity, String operator) {
		int i = 0;

		for (OperatorItem item : activity.topUpSession.operatorList.operators) {
			if (item.getName().equals(operator)) {
				break;
			}
			i++;
		}
		String items[] = new String[activity.topUpSession.operatorList.serviceTypes.get(i).size()];
		
		for (int j = 0; j < items.length; j++) {
			items[j] = activity.topUpSession.operatorList.serviceTypes.get(i).get(j).getName();
		}
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activity.serviceSpinner.setAdapter(spinnerAdapter);
	}

	static void loadCountries(MobileTopUpActivity activity) {
	
		String items[] = new String[activity.topUpSession.countryData.countries.size()];
		
		// Countries are sorted in place, so spinner positions equal list indices;
		// ConfirmTopUpActivity relies on this when it reads country_index.
		Collections.sort(activity.topUpSession.countryData.countries, activity.nameComparator);

		for (int i = 0; i < items.length; i++) {
			items[i] = activity.topUpSession.countryData.countries.get(i).getName();
		}
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activity.countrySpinner.setAdapter(spinnerAdapter);
	}

	static void loadOperators(MobileTopUpActivity activity) {
		Log.i("saugatha-test", "loadOperatorData ++");
		String items[] = new String[activity.topUpSession.operatorList.operators.size()];

		// Sorting a copy leaves the session's operator order aligned with serviceTypes for the
		// index lookups.
		ArrayList<OperatorItem> operatorCopy = new ArrayList<OperatorItem>();
		operatorCopy.addAll(activity.topUpSession.operatorList.operators);
		Collections.sort(operatorCopy, activity.nameComparator);

		for (int i = 0; i < items.length; i++) {
			items[i] = operatorCopy.get(i).getName();
		}

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activity.operatorSpinner.setAdapter(spinnerAdapter);

		// Moves the form to its second stage: Next is hidden, and Continue and the lower fields
		// are shown.
		activity.stage = 1;
		activity.operatorSpinner.requestFocus();
		activity.nextButton.setVisibility(View.GONE);
		activity.continueButton.setVisibility(View.VISIBLE);
		activity.lowerLayout.setVisibility(View.VISIBLE);
		Log.i("saugatha-test", "loadOperatorData --");
	}

	static void loadAmounts(MobileTopUpActivity activity, ArrayList<String> amounts) {
		Log.i("saugatha-test", "loadTopUpAmountListData ");
		// With an empty list the plain amount field stays visible and the spinner is left
		// untouched.
		if (amounts.size() > 0) {
			for (int i = 0; i < amounts.size(); i++) {
				Log.v("saugatha-test", new StringBuilder("Amount: ").append(amounts.get(i)).toString());
			}

			String[] items = new String[amounts.size() + 1];
			items[0] = activity.getString(R.string.amount);
			for (int i = 1; i < items.length; i++) {
				items[i] = amounts.get(i - 1);
			}
			// Swaps the free-text amount field for the spinner of allowed amounts.
			activity.amountSpinner.setVisibility(View.VISIBLE);
			activity.amountInput.setVisibility(View.GONE);
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, amounts);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
			activity.amountSpinner.setAdapter(spinnerAdapter);

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		dialogItems = null;
		// 12321 is the contact-picker result; a null number from ContactPicker gives a toast
		// instead of filling the field.
		if (requestCode == 12321 && resultCode == Activity.RESULT_OK) {
			ContactPicker picker = ContactPicker.getInstance();
			String contactNumber = picker.getPhoneNumber(MobileTopUpActivity.this.getApplicationContext(), data.getData());
			if (contactNumber != null) {
				mobileInput.setText(contactNumber);
			} else {
				Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
			}
		}
		if (requestCode == 12322 && resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Closes the shared dialog before leaving so it does not stay shown over the next screen.
		TopUpEngine.progressDialog.dismiss();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mtu_main);

		handler = new Handler();
		amountInput = (EditText) findViewById(R.id.topup_amount);
		mobileInput = (EditText) findViewById(R.id.mobile_number);
		countrySpinner = (Spinner) findViewById(R.id.topup_country);
		operatorSpinner = (Spinner) findViewById(R.id.topup_operator);
		operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener(this));
		serviceSpinner = (Spinner) findViewById(R.id.topup_service_type);
		continueButton = (Button) findViewById(R.id.button_continue);
		nextButton = (Button) findViewById(R.id.button_next);
		continueButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setOnClickListener(new ProceedClickListener(this));
		countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));
		continueButton.setOnClickListener(new SubmitTopUpClickListener(this));
		amountSpinner = (Spinner) findViewById(R.id.topup_amount_spinner);
		amountSpinner.setOnItemSelectedListener(new ItemTextSelectedListener(this));

		backButton = ((Button) findViewById(R.id.button_back));
		backButton.setOnClickListener(new BackButtonClickListener(this));
		phonebookButton = (ImageButton) findViewById(R.id.button_phonebook);
		phonebookButton.setOnClickListener(new PickContactClickListener(this));
		lowerLayout = (LinearLayout) findViewById(R.id.lower_layout);
		lowerLayout.setVisibility(View.GONE);

		LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		topUpSession = TopUpEngine.getInstance(this);

		// Runs the connect and first request off the main thread; onPreExecute shows the wait
		// dialog first.
		AsyncTask asyncTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {

				topUpSession.connect();
				// Drops data cached by an earlier session before the new replies fill these
				// fields.
				topUpSession.countryData = null;
				topUpSession.operatorList = null;
				topUpSession.amountInfo = null;
				topUpSession.topUpStatus = null;

				if (topUpSession.isConnected()) {
					Socket socket = topUpSession.getSocket();
					String userName = TopUpEngine.userName;
					// Request the country list for the current user
					Log.v("TopUpEngine", "sendTopupCountryListRequest ");
					// Builds the request as a header followed by one string field carrying the
					// user name.
					PacketWriter packet = new PacketWriter(266);
					packet.writeHeader();
					packet.writeStringField(769, userName);
					try {
						Log.v("TopUpEngine", new String(PacketWriter.copyOfMessage(packet.getBytes())));
						// The socket receives the bytes from PacketWriter.copyOfMessage rather
						// than the raw packet bytes.
						socket.getOutputStream().write(PacketWriter.copyOfMessage(packet.getBytes()));
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("TopUpEngine", "while writing socket closed!!");
						TopUpEngine.progressDialog.dismiss();
						// The error runnable is posted to the handler so it runs on the main
						// thread, not the worker.
						handler.post(new AmountErrorRunnable(MobileTopUpActivity.this));
						finish();
					}
				} else {
					TopUpEngine.progressDialog.dismiss();
					handler.post(new AmountErrorRunnable(MobileTopUpActivity.this));
					finish();
				}

				return null;
			}

			@Override
			protected void onPreExecute() {
				TopUpEngine.progressDialog.dismiss();
				// Replaces the shared static dialog with a cancellable one; cancelling it finishes
				// the activity and shows a toast.
				TopUpEngine.progressDialog = ProgressDialog.show(MobileTopUpActivity.this, "", getString(R.string.please_wait), false, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
						Toast.makeText(getApplicationContext(), R.string.request_cancelled, Toast.LENGTH_SHORT).show();
					}
				});
				TopUpEngine.progressDialog.setCancelable(true);
			}
		};
		// started after onResume has registered the receiver for the reply
		handler.post(() -> asyncTask.execute(new String[] { "" }));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Example: with dialogItems ["Title", "111", "222"] the list shows "111" and "222", and
		// tapping item 1 sets "222" because of the +1 offset.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(dialogItems.get(0));
		dialog.setItems(dialogItems.subList(1, dialogItems.size()).toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				mobileInput.setText(dialogItems.get(item + 1));
			}
		});
		return dialog.create();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// actionReceiver is active only while resumed, so replies that arrive while paused are not
		// handled here.
		unregisterReceiver(actionReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
		intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT_LIST");
		// API 33+ uses RECEIVER_NOT_EXPORTED; older releases use a permission name, so only
		// senders holding that permission can deliver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
		super.onResume();
	}

	private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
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
		AppForeground.userLeaving = true;
	}

	/**
	 * Checks the number first, then the amount, so only the first empty field is reported.
	 */
	public boolean validateInput() {
		if (mobileInput.getText().toString().equals("")) {
			Toast.makeText(this, R.string.please_entery_mobile_number, Toast.LENGTH_LONG).show();
			return false;
		}
		if (amountInput.getText().toString().equals("")) {
			Toast.makeText(this, R.string.please_enter_topup_amount, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
