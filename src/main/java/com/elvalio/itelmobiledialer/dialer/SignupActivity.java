/*
 * Signs the typed number up as the account, talking to the dialer side only through local
 * broadcasts. Requests go out on the dialer GUI action, and replies arrive on the signup action. A
 * tap on Sign up starts a timer that resends the signup request. An sms_ack reply stops the
 * resending, and a pin_received reply swaps in a second timer that resends the PIN verification. A
 * success reply ends the screen; a failed reply, or a timer that runs out, brings back the resend
 * button. The one countDownTimer field always holds whichever phase is running, so each new phase
 * and onDestroy cancel it first.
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
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.inaani.R;

/**
 * Self-signup for operators that list no signup numbers: the user's phone number is the account,
 * so no SMS is sent. The signup request, the PIN verification and the password by voice call go
 * through DialerService exactly as in SignupActivityWithSMS.
 */
public class SignupActivity extends Activity {

	private Button signupButton;
	private Button resendButton;
	private EditText phoneEdit;
	private CountDownTimer countDownTimer;
	private SharedPreferences prefs;
	/**
	 * Set only by the success reply; when the PIN timer ends, it reports a refusal unless this is
	 * true.
	 */
	private boolean signupSuccess = false;
	private ProgressDialog progressDialog;
	private String phoneNumber = "";
	/**
	 * Set by the sms_ack reply. Once true, the signup timer stops resending and its end no longer
	 * brings back the resend button, so the progress dialog stays until a PIN or a refusal
	 * arrives.
	 */
	private volatile boolean smsAcknowledged = false;
	/**
	 * True only while PIN verification runs. PIN ticks send only while it holds, and any refusal
	 * clears it.
	 */
	boolean signupPending;
	Handler handler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_activity_signup);

		// Created on the main thread, so the PIN task posted from the receiver runs on that
		// thread.
		handler = new Handler();

		signupButton = (Button) findViewById(R.id.signup);
		resendButton = (Button) findViewById(R.id.resend);
		phoneEdit = (EditText) findViewById(R.id.phone);
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// Starts with the number stored by an earlier attempt, or empty the first time.
		phoneEdit.setText(prefs.getString("phone", ""));
		// Registered here and unregistered in onDestroy, so replies reach the screen for its whole
		// life.
		LocalBroadcastManager.getInstance(this).registerReceiver(signupReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));

		showSignupButton();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		// showDialog builds this dialog once and then reuses it, so onVoice removes it first to
		// get a message with the number just read.
		case 1:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.continue_button)
					.setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), phoneNumber, getString(R.string.app_name)))
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// The number is stored as username and phone before the voice-call
							// request, as onSignUp does before its own request.
							storeNumber();
							sendDialerGuiIntent("requesttype", "voicecall");
						}
					}).setNegativeButton(R.string.cancel, null).create();

		case 3:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							exitApp();
						}
					}).setNegativeButton(R.string.no_button, null).create();
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Stops a running phase so that no request is sent and no view is touched after the screen
		// is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		dismissProgress();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signupReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is consumed and turned into the exit confirmation; other keys return false, meaning
		// not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(3);
			return true;
		}
		return false;
	}

	/**
	 * Only clears the acknowledgement and shows the signup button again; the next tap on Sign up
	 * starts a fresh request.
	 */
	public void onResend(final View view) {
		smsAcknowledged = false;
		showSignupButton();
	}

	/**
	 * The typed number must not be empty and the terms must be accepted; then the number is stored
	 * as username and phone and the signup request is repeated every 3 s for 30 s until the switch
	 * acknowledges it.
	 */
	public void onSignUp(final View view) {
		if (!readNumber()) {
			return;
		}
		CheckBox cb = (CheckBox) findViewById(R.id.terms_checkbox);
		if (!cb.isChecked()) {
			Toast.makeText(this, R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
			return;
		}
		storeNumber();
		smsAcknowledged = false;
		showProgress(getString(R.string.signup_sending_request));

		// The first tick of a CountDownTimer comes as soon as it starts, so the first request goes
		// out at once.
		countDownTimer = new CountDownTimer(30000, 3000) {

			@Override
			public void onFinish() {
				// If the request was acknowledged, the timer ends silently and the progress dialog
				// stays up for the next phase.
				if (!smsAcknowledged) {
					showResendButton();
					dismissProgress();
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				if (!smsAcknowledged) {
					sendDialerGuiIntent("requesttype", "signup");
				}
			}
		};
		countDownTimer.start();
	}

	public void onVoice(final View view) {
		if (!readNumber()) {
			return;
		}
		removeDialog(1);
		showDialog(1);
	}

	private boolean readNumber() {
		// Every non-digit is dropped, so "+1 (555) 010-2000" becomes "15550102000"; input with no
		// digits counts as empty.
		phoneNumber = phoneEdit.getText().toString().replaceAll("\\D", "");
		if (phoneNumber.length() == 0) {
			Toast.makeText(this, R.string.signup_enter_phone, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private void storeNumber() {
		// commit writes synchronously, so the values are saved before the request that follows.
		prefs.edit().putString("username", phoneNumber).putString("phone", phoneNumber).commit();
	}

	private void showSignupButton() {
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
	}

	private void showResendButton() {
		signupButton.setVisibility(View.INVISIBLE);
		resendButton.setVisibility(View.VISIBLE);
	}

	private void exitApp() {
		Intent intent = new Intent("splash_intent");
		intent.putExtra("exit", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	private void sendDialerGuiIntent(String name, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(name, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Common end of every failed phase: it stops the timer, clears the pending state and offers
	 * the resend button. A null or empty message falls back to the generic failure text.
	 */
	private void onSignupRefused(String message) {
		signupPending = false;
		signupSuccess = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		dismissProgress();
		showResendButton();
		Toast.makeText(this, message != null && message.length() > 0 ? message : getString(R.string.signup_failed), Toast.LENGTH_LONG).show();
	}

	private BroadcastReceiver signupReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A "failed" key carries the switch's own text and wins over requesttype, which
			// otherwise names the step.
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return;
			}
			if (extras.containsKey("failed")) {
				onSignupRefused(extras.getString("failed"));
				return;
			}
			String requestType = extras.getString("requesttype");
			if (requestType == null) {
				return;
			}
			// Success ends both phases, asks for the SIP provider to restart with the new account,
			// and closes the screen.
			if (requestType.equalsIgnoreCase("success")) {
				dismissProgress();
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				Toast.makeText(SignupActivity.this, R.string.signup_success, Toast.LENGTH_LONG).show();
				signupSuccess = true;
				signupPending = false;
				sendDialerGuiIntent("restart_sip_provider", "");
				finish();
			} else if (requestType.equalsIgnoreCase("sms_ack")) {
				smsAcknowledged = true;
				showProgress(getString(R.string.singup_in_progress));
			} else if (requestType.equalsIgnoreCase("pin_received")) {
				// Posted instead of run here, so verification starts after this delivery returns.
				// It replaces the signup timer.
				handler.post(new PinVerificationTask());
			} else if (requestType.equalsIgnoreCase("failed") || requestType.equalsIgnoreCase("unsuccessful")) {
				onSignupRefused(null);
			}
		}
	};

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Any earlier dialog is closed first, so at most one progress dialog is open and
	 * progressDialog points to it.
	 */
	private void showProgress(String message) {
		dismissProgress();
		progressDialog = ProgressDialog.show(this, "", message, true);
	}

	/**
	 * Repeats the PIN verification every 2 s for 20 s until the switch answers success or refusal.
	 */
	private class PinVerificationTask implements Runnable {

		@Override
		public void run() {
			// Set before the timer starts, so its first tick, which comes at once, already sends.
			signupPending = true;
			showProgress(getString(R.string.singup_in_progress));
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			countDownTimer = new CountDownTimer(20000, 2000) {

				@Override
				public void onTick(long millisUntilFinished) {
					if (signupPending) {
						sendDialerGuiIntent("requesttype", "pinverification");
					}
				}

				@Override
				public void onFinish() {
					// Twenty seconds without a success reply count as a refusal.
					if (!signupSuccess) {
						onSignupRefused(null);
					}
				}
			};
			countDownTimer.start();
		}
	}
}
