/*
 * Runs signup by SMS. The user ticks the terms and taps sign up, and the activity texts the device
 * IMEI to the first signup number from SIPProvider's stun info. After 15 s it starts a timer that
 * keeps asking the dialer service, by local broadcast, to sign up the chosen line number. Replies
 * arrive at signupReceiver: "sms_ack" stops the signup requests, "pin_received" starts
 * PinVerificationTask with its own polling timer, and "success", "failed" or "unsuccessful" end
 * the flow. Both stages share the one countDownTimer field and the one progressDialog field, so
 * each stage replaces the previous one's timer and dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.inaani.R;

import java.util.ArrayList;

public class SignupActivityWithSMS extends Activity {

	private Button signupButton;
	private Button resendButton;
	private String countryCode;
	private CountDownTimer countDownTimer;
	private SharedPreferences prefs;
	/**
	 * Set to true only by a "success" reply; while it is false, the pin timer reports failure when
	 * it stops.
	 */
	private boolean signupSuccess = false;
	private ProgressDialog progressDialog;
	private String phoneNumber;
	/**
	 * Set by an "sms_ack" reply; while true, the signup timer's ticks send no more signup
	 * requests. onResend clears it for the next attempt.
	 */
	private volatile boolean smsAcknowledged = false;
	/**
	 * True from the start of pin verification until a success or failure reply; a pin timer tick
	 * treats false as the end of verification.
	 */
	boolean signupPending;
	/**
	 * SIM line numbers with a leading "+" and the SIM country's dial code removed; stays an empty
	 * list when the SIM country is not in CountryCodes, and may be null if TelephonyInfo returns
	 * none.
	 */
	ArrayList<String> accountNumbers;
	/**
	 * Created in onCreate on the main thread; runs the signup and pin tasks, and every pending
	 * post is dropped in onDestroy.
	 */
	Handler handler = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (data == null) {

			return;
		}

		// The picker started by pickLineNumber answers with this action, and its choice becomes
		// the number to sign up; any other result is read as a country choice.
		if (data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {

			phoneNumber = data.getStringExtra("NumberPicked");
		} else {

			countryCode = data.getStringExtra("CountryCode");

			int index = CountryCodes.indexOfCountry(countryCode);
			int flagResource = CountryCodes.flags[index];
			Drawable flag = getResources().getDrawable(flagResource);
			flag.setBounds(0, 0, 60, 40);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_activity_signup_with_sms);

		handler = new Handler();

		signupButton = (Button) findViewById(R.id.signup);
		resendButton = (Button) findViewById(R.id.resend);
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// One receiver is registered on the local bus for the service's signup replies and
		// system-wide for incoming SMS; onReceive acts only on the local signup action. onDestroy
		// undoes both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(signupReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		registerReceiver(signupReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		// finding possible sim card phone numbers
		countryCode = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
		// Maps the SIM's ISO country to its CountryCodes row; -1 means unknown, and then no SIM
		// numbers are read.
		int id = CountryCodes.indexOfIso(countryCode);
		String dialcode = null;
		accountNumbers = new ArrayList<String>();
		if (id != -1) {
			dialcode = CountryCodes.dialCodes[id];
			accountNumbers = TelephonyInfo.getInstance(this).getAccountNumbers();
			if (accountNumbers != null) {
				for (int i = 0; i < accountNumbers.size(); i++) {
					String number = accountNumbers.get(i);
					// Each number is cut down to its national part: with a dial code of "44",
					// "+447700900123" becomes "447700900123" and then "7700900123". A number that
					// lacks the dial code keeps everything except the leading "+".
					if (number.startsWith("+")) {
						number = number.substring(1);
					}
					if (number.startsWith(dialcode)) {
						number = number.substring(dialcode.length());
					}
					accountNumbers.set(i, number);
				}
			}
		}

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;

		// Screens shorter than 480 px hide the info bar to leave room for the form.
		if (height < 480) {
			View v = findViewById(R.id.infobar);
			v.setVisibility(View.GONE);
		}

		showSignupButton();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 1:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.continue_button)
					.setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), phoneNumber, getString(R.string.app_name)))
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {

							// Asks the dialer service for voice-call delivery; any reply comes
							// back through signupReceiver.
							sendDialerGuiIntent("requesttype", "voicecall");

						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {

						}
					}).create();

		case 3:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {

							exitApp();
						}
					}).setNegativeButton(R.string.no_button, null).create();

		case 4:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.continue_button)
					.setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), phoneNumber))
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Starts the signup request at once, without the 15 s wait used by
							// onSignUp.
							handler.post(new SignupRequestTask());

						}

					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dismissDialog(4);

						}
					}).create();
		}
		return null;

	}

	@Override
	protected void onDestroy() {

		// Removes both receivers from onCreate and stops pending tasks and the timer, so none of
		// them runs against the finished activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signupReceiver);
		unregisterReceiver(signupReceiver);
		handler.removeCallbacksAndMessages(null);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		KeyCharacterMap keyCharMap = KeyCharacterMap.load(event.getDeviceId());
		keyCharMap.getNumber(keyCode);

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// Back never closes the screen directly; dialog 3 asks first, and exitApp runs only on
			// yes.
			showDialog(3);

			// Consumed, so the screen stays until the exit dialog is answered.
			return true;
		}

		return false;
	}

	/**
	 * Shows the sign up button again and re-enables signup polling; nothing is sent until sign up
	 * is tapped again.
	 */
	public void onResend(final View view) {

		smsAcknowledged = false;
		showSignupButton();

	}

	public void onSignUp(final View view) {

		// Resets the buttons and the number; the number is filled again below from the SIM line
		// numbers or from the picker.
		showSignupButton();
		phoneNumber = "";

		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only a SIM in the ready state counts as installed; otherwise an info dialog is shown and
		// nothing is sent.
		boolean simInstalled = (telMgr.getSimState() == TelephonyManager.SIM_STATE_READY);
		if (!simInstalled) {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_signup);

			final TextView positiveButton = (TextView) dialog.findViewById(R.id.dialog_positive_textview);
			positiveButton.setEnabled(true);
			final TextView terms = (TextView) dialog.findViewById(R.id.terms);
			// Reuses the signup dialog layout as a plain message box, so its terms text and
			// checkbox are hidden.
			terms.setVisibility(View.GONE);
			final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.terms_checkbox);
			checkBox.setVisibility(View.GONE);
			TextView messageTxt = (TextView) dialog.findViewById(R.id.dialog_confirm_textview);
			messageTxt.setText(R.string.signup_message_sim_card_not_present);

			positiveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			dialog.show();
		} else {
			// A non-empty list of signup numbers enables SMS signup. When the list is empty and
			// the flag was never set, a tap on a ready dialer does nothing.
			if (SIPProvider.getStunInfo().signupNumbers.size() > 0) {
				SIPProvider.signupRequested = true;
			}
			// Until the dialer reports ready, only a toast is shown.
			if (!AppForeground.isReady()) {
				Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();

			} else if (SIPProvider.signupRequested) {

				CheckBox cb = (CheckBox) findViewById(R.id.terms_checkbox);
				// The terms checkbox on the main layout must be ticked before any SMS is sent.
				boolean isChecked = cb.isChecked();
				if (isChecked) {

					// The SMS body identifies the device by its IMEI.
					String smsSignupText = "IMEI:"+Util.getImei(this);

					try {
						SmsManager smsManager = SmsManager.getDefault();
						// The sent and delivery intents are null, so the outcome is known only
						// from later broadcasts.
						smsManager.sendTextMessage(SIPProvider.getStunInfo().signupNumbers.get(0), null, smsSignupText, null, null);
						Log.w("SignupBySMS", "Sending SMS to: "+SIPProvider.getStunInfo().signupNumbers.get(0)+" Text: "+smsSignupText);
						showProgress("SMS Sent. Waiting for response from server.");
						phoneNumber = "";
						// The SIM's line number signs up: one is taken as it is, several are offered to pick.
						if (accountNumbers != null && accountNumbers.size() == 1) {
							phoneNumber = accountNumbers.get(0);
						} else if (accountNumbers != null && accountNumbers.size() > 1) {
							pickLineNumber();
						}

						// Waits 15 s before requesting signup, which gives the server time to
						// handle the SMS and the user time to pick a line number that sets
						// phoneNumber.
						handler.postDelayed(new SignupRequestTask(), 15000);

					} catch (Exception e) {

						Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this, R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Saves the number as both username and phone with non-digits removed ("+44 7700-900" becomes
	 * "447700900"). It then asks the service for signup on each tick for 30 s until "sms_ack"
	 * arrives. When the 30 s end without a reply cancelling the timer, the resend button returns.
	 */
	private class SignupRequestTask implements Runnable {

		SignupRequestTask() {
		}

		@Override
		public void run() {

			Log.d("Signup", "Sending signup request to server.. with number: "+phoneNumber);

			prefs.edit().putString("username", phoneNumber.replaceAll("\\D", "")).putString("phone", phoneNumber.replaceAll("\\D", "")).commit();

			showProgress("Sending Signup request");

			// CountDownTimer ticks once on start and then about every 3 s, which gives up to about
			// ten requests in 30 s.
			countDownTimer = new CountDownTimer(30000, 3000) {

				@Override
				public void onFinish() {
					showResendButton();
					dismissProgress();
				}

				@Override
				public void onTick(long millisUntilFinished) {
					if (!smsAcknowledged) {
						sendDialerGuiIntent("requesttype", "signup");
						Log.d("Signup", "Sending intent mesage to Service for signup");
					}
				}
			};
			countDownTimer.start();
		}
	}

	/**
	 * Opens ConfirmDialogue with the SIM numbers behind an empty first entry; the choice comes
	 * back to onActivityResult under "NumberPicked".
	 */
	private void pickLineNumber() {
		ArrayList<String> numbers = new ArrayList<String>();
		numbers.add("");
		numbers.addAll(accountNumbers);
		Bundle list = new Bundle();
		list.putSerializable("PhoneList", numbers);
		Intent intent = new Intent(this, ConfirmDialogue.class);
		intent.putExtra("Action", "PickFromMultipleContactsForMultipleLineNumbers");
		intent.putExtra("ListOfNumbers", list);
		startActivityForResult(intent, 0);
	}

	public void onVoice(final View view) {

		// Discards the cached dialog so its message is rebuilt with the current phone number.
		removeDialog(1);
		showDialog(1);
	}

	private void showSignupButton() {
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
	}

	private void showResendButton() {
		signupButton.setVisibility(View.INVISIBLE);
		resendButton.setVisibility(View.VISIBLE);

	}

	/**
	 * Broadcasts an "exit" extra on the local "splash_intent" action, then closes this screen.
	 */
	private void exitApp() {
		sendSplashIntent("exit", "");
		finish();
	}

	/**
	 * Every request to the dialer service goes out as this local broadcast with one extra, for
	 * example requesttype=signup.
	 */
	private void sendDialerGuiIntent(String name, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(name, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendSplashIntent(String name, String value) {
		Intent intent = new Intent("splash_intent");
		intent.putExtra(name, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private BroadcastReceiver signupReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Incoming SMS broadcasts also reach this receiver but are ignored, because their
			// action differs.
			if ("com.elvalio.itelmobiledialer.signupintent".equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String requestType = extras.getString("requesttype");
					// DialerService.onSignupError sends its message under the key "failed".
					if (extras.containsKey("failed")) {
						requestType = "failed";
					} else if (requestType == null) {
						return;
					}
					// On success the dialer gets a restart_sip_provider request and the screen
					// finishes; through onDestroy this also stops the timer.
					if (requestType.equalsIgnoreCase("success")) {
						dismissProgress();
						Toast.makeText(SignupActivityWithSMS.this, R.string.signup_success, Toast.LENGTH_LONG).show();
						signupSuccess = true;

						SignupActivityWithSMS.this.signupPending = false;

						synchronized (SignupActivityWithSMS.this) {

							Intent restartSIPProviderIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
							restartSIPProviderIntent.putExtra("restart_sip_provider", "");
							LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(restartSIPProviderIntent);
						}
						finish();
					} else if (requestType.equalsIgnoreCase("sms_ack")) {
						// Only stops further signup requests; the timer keeps running, so the
						// resend button still appears at its end if no pin arrives.
						smsAcknowledged = true;
					} else if (requestType.equalsIgnoreCase("pin_received")) {
						// handler.post runs the task only after this method returns, so the old
						// progress dialog is dismissed first and the task then opens its own.
						handler.post(new PinVerificationTask());
						dismissProgress();

					} else if (requestType.equalsIgnoreCase("failed") || requestType.equalsIgnoreCase("unsuccessful")) {

						SignupActivityWithSMS.this.signupPending = false;
						signupSuccess = false;
						// A refused signup shows the switch's message, or the general one.
						if (countDownTimer != null) {
							countDownTimer.cancel();
						}
						dismissProgress();
						showResendButton();
						String message = extras.getString("failed");
						Toast.makeText(SignupActivityWithSMS.this, message != null && message.length() > 0 ? message : getString(R.string.signup_failed), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};

	/**
	 * Does nothing when no dialog is open; clearing the field lets showProgress open a new one.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * At most one progress dialog is kept: an open one is replaced, not stacked. Each is
	 * indeterminate with an empty title.
	 */
	private void showProgress(String message) {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "", message, true);
		} else {
			progressDialog.dismiss();
			progressDialog = null;
			progressDialog = ProgressDialog.show(this, "", message, true);
		}
	}

	/**
	 * Marks verification as pending and asks the service for pin verification now and on each 2 s
	 * tick for 20 s. A tick that finds signupPending cleared stops the timer and reports failure
	 * unless signup succeeded. Running out of time without success reports failure the same way.
	 */
	private class PinVerificationTask implements Runnable {

		PinVerificationTask() {
		}

		@Override
		public void run() {
			signupPending = true;

			Log.d("Signup", "OnActivateRunnable");

			showProgress(getString(R.string.singup_in_progress));

			// The signup request timer would otherwise end this step's progress after 30 s.
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			// Ticks on start and about every 2 s, so roughly ten pin requests are sent besides the
			// one sent right after start.
			countDownTimer = new CountDownTimer(20000, 2000) {

				@Override
				public void onTick(long millisUntilFinished) {
					if (signupPending) {
						sendDialerGuiIntent("requesttype", "pinverification");
						Log.d("Signup", "Sending intent mesage to Service for pinverification");
					} else {
						countDownTimer.cancel();
						if (!signupSuccess) {
							Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
							SignupActivityWithSMS.this.showResendButton();
							SignupActivityWithSMS.this.dismissProgress();
							SignupActivityWithSMS.this.signupSuccess = false;
						}
					}
				}

				@Override
				public void onFinish() {
					if (!signupSuccess) {
						Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
						SignupActivityWithSMS.this.showResendButton();
						SignupActivityWithSMS.this.dismissProgress();
						SignupActivityWithSMS.this.signupSuccess = false;
					}
				}
			};

			countDownTimer.start();

			sendDialerGuiIntent("requesttype", "pinverification");

		}

	}

}
