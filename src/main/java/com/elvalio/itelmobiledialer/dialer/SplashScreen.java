/*
 * Shows the splash layout, starts DialerService and waits for local "splash_intent" broadcasts.
 * "splash_stop" closes the screen, and "get_operator" posts a task that shows the operator-code
 * dialog. When no op_code is stored, default op_code, username and password values are first
 * written to the "MobileDialer" preferences. The dialog saves the trimmed code and broadcasts
 * "splash_stop" to this same receiver, which finishes the screen; cancelling the dialog finishes
 * it directly.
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
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.InputType;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.mobiledialer.inaani.R;

public class SplashScreen extends Activity {

	private final class ShowDialogTask implements Runnable {

		ShowDialogTask() {

		}

		@Override
		public void run() {

			showDialog(100);
		}
	}

	SharedPreferences prefs;
	/**
	 * Registered on the local bus in onCreate and removed in onDestroy. "splash_stop" is checked
	 * first, so an intent with both keys only closes the screen.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("splash_stop")) {
					closeScreen();
				} else if (extras.containsKey("get_operator")) {
					requestOperatorCode();
				}
			}

		}
	};
	private ShowDialogTask operatorDialogTask;
	Handler handler = new Handler();

	private void closeScreen() {

		finish();
	}

	public void requestOperatorCode() {

		// Posting to the handler shows the dialog on the main thread after the current broadcast
		// has been handled.
		handler.post(operatorDialogTask);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// Defaults are written only while op_code is missing or empty, so a non-empty entered code
		// is kept.
		if (prefs.getString("op_code", "").length() == 0)
			prefs.edit().putString("op_code", "OP_CODE_PLACEHOLDER").putString("username", "15555550100").putString("password", "PASSWORD_PLACEHOLDER").commit();
		final Intent startServiceIntent = new Intent(this, DialerService.class);
		startService(startServiceIntent);
		setContentView(R.layout.splash);

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("splash_intent"));

		operatorDialogTask = new ShowDialogTask();

	}

	@Override
	protected Dialog onCreateDialog(final int id) {

		switch (id) {
			case 100:

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setIcon(R.drawable.icon).setTitle(R.string.operator_code);
				final EditText editText = new EditText(this);

				// Number-only input; the text is trimmed before it is saved.
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				editText.setHint(R.string.operator_code_hint);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {

						String opcode = editText.getText().toString().trim();
						prefs.edit().putString("op_code", opcode).commit();
						// Closing goes through the same "splash_stop" broadcast the receiver
						// handles, instead of finishing here.
						Intent intent = new Intent("splash_intent");
						intent.putExtra("splash_stop", "");
						LocalBroadcastManager.getInstance(SplashScreen.this).sendBroadcast(intent);
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialog) {

						SplashScreen.this.finish();
					}
				});
				AlertDialog dialog = builder.create();
				// The EditText gets 10 px of spacing on each side.
				dialog.setView(editText, 10, 10, 10, 10);
				return dialog;
			default:
				return null;
		}

	}

	@Override
	protected void onDestroy() {

		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {

		super.onUserLeaveHint();
		// Records in the shared AppForeground state that the user is leaving by choice, for
		// example with Home.
		AppForeground.userLeaving = true;
	}

}
