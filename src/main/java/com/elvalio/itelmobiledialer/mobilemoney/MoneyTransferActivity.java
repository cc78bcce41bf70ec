/*
 * Runs the mobile money screen. On creation it builds the shared static session and buffers, shows
 * the report page, registers receivers and posts a connect-and-login task. Background tasks send
 * requests over the session socket, and replies come back as broadcasts that mainReceiver handles
 * by action: login, the country list and input form, amount checking and the confirm form, then
 * storing a transfer result in ChatDatabase. The static session, lastResponse, transferDetails and
 * transferInProgress are shared with the fragments and listeners. The show*Fragment methods swap
 * pages in one container, while balanceReceiver and exitReceiver keep the header and the
 * activity's lifetime in step with the dialer.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import data.chat.local.db.ChatDatabase;
import data.chat.local.db.TransferRecord;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.inaani.R;

import java.net.Socket;
import java.util.ArrayList;

/**
 * This class controls flow of the whole activity
 */
public class MoneyTransferActivity extends FragmentActivity {

    /**
     * Static so that fragments and listeners reach the same session; onCreate assigns it again
     * from MobileMoneySession.getInstance each time the activity is created.
     */
    public static MobileMoneySession session;  // to hold current session
    /**
     * Amount replies overwrite this with session.amountResponse, and every transfer reply resets
     * its fields to empty strings.
     */
    public static TransferResponse lastResponse;  // a buffer to keep server response
    public static TransferDetails transferDetails; // a buffer to hold data submitted to the server
    /**
     * CheckStatusClickListener reads this to skip status checks; it is cleared here when a
     * non-pending transfer reply closes the transfer progress dialog.
     */
    public static boolean transferInProgress = false;
    /**
     * The show*Fragment methods update both tags together, and only when a page is actually
     * swapped in.
     */
    public String previousFragmentTag = "";
    public String currentFragmentTag = "";
    private ReportFragment reportFragment;
    private InputFragment inputFragment;
    private ConfirmFragment confirmFragment;
    private Handler handler;
    /**
     * showReportFragment sets all three paging counters to zero on every call, even when the
     * report page is already shown.
     */
    public int pageIndex;
    public int rowCount;
    public int pageSize;
    FragmentTransaction fragmentTransaction;
    /**
     * onCreate creates this as an empty list, and the login and country list replies fill it from
     * session.countries.
     */
    public ArrayList<Country> countries; // Country list holder
    private AlertDialog.Builder messageDialogBuilder;
    private AlertDialog.Builder errorDialogBuilder;
    /**
     * Handles session replies by intent action. Each branch reads its data from fields of the
     * static session, not from intent extras.
     */
    private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("LogMobileMoney", "Activity BroadcastReceived for action  : "+intent.getAction());

            // If the database holds transfer ids, a status request starts and the progress dialog
            // stays up; otherwise the dialog is dismissed. Cached countries are copied in at once,
            // and then a fresh list is requested.
            if (intent.getAction().equals("login_success_action")) {
                // Query status of stored accounts, or dismiss the progress dialog if there are none
                String[] transferIds = ChatDatabase.getInstance(MoneyTransferActivity.this).getStoredAccounts();
                if (transferIds.length > 0) {
                    checkMobileMoneyStatus(transferIds);
                } else {
                    MobileMoneySession.progressDialog.dismiss();
                }
                // Fill previously downloaded countries list
                ArrayList<Country> tempList = session.countries;
                if (tempList != null) {
                    // countries is not null here because onCreate creates it before this receiver
                    // is registered.
                    countries.addAll(tempList);
                }
                // The request is sent even when cached countries were copied in, so the list is
                // refreshed from the server.
                new CountryListTask().execute();
            } else if (intent.getAction().equals("counrty_list_action")) {
                // Dismiss any progress dialog and show user an input form
                MobileMoneySession.progressDialog.dismiss();
                // Clearing and refilling keeps the same ArrayList object, so any holder of that
                // reference sees the new contents; the else branch adopts the session list only
                // when no list exists yet.
                if (countries != null) {
                    countries.clear();
                    countries.addAll(session.countries);
                } else {
                    countries = session.countries;
                }
                showInputFragment();
            } else if (intent.getAction().equals("amount_action")) {
                // Dismiss any progress dialog
                MobileMoneySession.progressDialog.dismiss();
                // This flag is cleared whatever the result of the check below.
                InputFragment.amountRequested = false;
                // keep the amount response
                lastResponse = session.amountResponse;
                // Code "0" means the amount passed. For example, code "-8" with an empty message
                // reaches the switch and shows the amount_is_too_low text, while a non-empty
                // message is shown as it is.
                if ("0".equals(lastResponse.code)) {
                    // Amount verified -> Dismiss progress dialog and show confirm
                    // form
                    if (InputFragment.inputProgressDialog != null) {
                        InputFragment.inputProgressDialog.dismiss();
                        InputFragment.inputProgressDialog = null;
                    }
                    showConfirmFragment();
                } else {
                    // Wrong data submitted -> instantly display details
                    String extra = "";
                    if (lastResponse.message.length() > 0) {
                        // some message was sent with response
                        extra = lastResponse.message;
                    } else {
                        // No message in the response: map the code to a text
                        switch (lastResponse.code) {
                            case "-8":
                                extra = getString(R.string.amount_is_too_low);
                                break;
                            case "-9":
                                extra = getString(R.string.amount_is_too_high);
                                break;
                            case "-2":
                                extra = getString(R.string.low_balance);
                                break;
                            case "-10":
                                extra = getString(R.string.invalid_amount);
                                break;
                            case "-4":
                                extra = getString(R.string.agent_low_balance);
                                break;
                            case "-5":
                                extra = getString(R.string.agent_rate_not_found);
                                break;
                            default:
                                extra = getString(R.string.unknown_error);
                                break;
                        }
                    }
                    // Passes false for finishActivity, while the final transfer result below
                    // passes true.
                    showMessageDialog(MoneyTransferActivity.this, extra, false);
                }

            } else if (intent.getAction().equals("money_transfer_action")) {
                // Dismiss any progress dialog
                MobileMoneySession.progressDialog.dismiss();
                // Both the session reply and the submitted details are needed; if either is
                // missing, the session is only disconnected.
                if (session.transferResponse != null && transferDetails != null) {
                    // code and message go through Integer.parseInt, so they must be numeric
                    // strings; a non-numeric value throws NumberFormatException inside onReceive.
                    if (!session.transferResponse.code.equals("")) {
                        TransferRecord transferRecord = new TransferRecord(
                                Integer.parseInt(session.transferResponse.code),
                                transferDetails.phoneNumber, transferDetails.recipientName,
                                Integer.parseInt(session.transferResponse.message),
                                System.currentTimeMillis());

                        // A non-empty phone number means form details are still held, so a new
                        // record is inserted. Once the reset below empties it, a later reply only
                        // updates the status of the record matched by code.
                        if (!transferDetails.phoneNumber.equals("")) {
                            ChatDatabase.getInstance(MoneyTransferActivity.this)
                                    .insertTransfer(transferRecord);

                        } else {
                            ChatDatabase.getInstance(MoneyTransferActivity.this)
                                    .updateTransferStatus(
                                            Integer.parseInt(session.transferResponse.code),
                                            Integer.parseInt(session.transferResponse.message));

                        }

                    }

                    Log.d("jdoe_money", session.transferResponse.code + " : "
                            + session.transferResponse.message);
                    // status 2 means the transfer is still pending
                    if (Integer.parseInt(session.transferResponse.message) != 2) {
                        // When this dialog is null, the reply is only stored: the flag is not
                        // changed, the session stays connected and no dialog appears.
                        if (ConfirmFragment.transferProgressDialog != null) {
                            ConfirmFragment.transferProgressDialog.dismiss();
                            ConfirmFragment.transferProgressDialog = null;
                            transferInProgress = false;
                            session.disconnect();
                            // display server response
                            showMessageDialog(MoneyTransferActivity.this, session.transferResponse.extra, true);
                        }
                    }
                    // The response, session fields and details are all emptied so that the next
                    // reply cannot reuse data from this one.
                    lastResponse.code = "";
                    lastResponse.message = "";
                    lastResponse.extra = "";

                    session.countries = null;
                    session.pendingTransfers = null;
                    session.amountResponse = null;
                    session.transferResponse = null;

                    transferDetails.amount = "";
                    transferDetails.currency = "";
                    transferDetails.reference = "";
                    transferDetails.phoneNumber = "";
                    transferDetails.recipientName = "";
                    transferDetails.country = "";

                } else {
                    session.disconnect();
                }
            }
        }
    };
    BroadcastReceiver exitReceiver;

    /**
     * Updates the header from dialer broadcasts: a balance string goes into the info text, and a
     * registration flag picks the active or inactive background. Intents without extras are
     * ignored.
     */
    private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            final Bundle data = intent.getExtras();
            if (data == null) {
                return;
            }

            // Because the checks are else-if, the balance key wins when both keys are present.
            if (data.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                String balance = data.getString("com.elvalio.itelmobiledialer.message.update_balance");
                ((TextView) findViewById(R.id.info)).setText(balance);

            } else if (data.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                int resId = (data.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"))
                        ? R.drawable.active
                        : R.drawable.inactive;

                findViewById(R.id.registration_status).setBackgroundResource(resId);
            }
        }
    };

    public MoneyTransferActivity() {
        // The tasks are started from onCreate (login) and from the login reply (country list)
        new ConnectAndLoginTask();
        new CountryListTask();
    }

    /**
     * Builds a new dialog that cannot be cancelled, so the user must press the positive button,
     * whose LoginErrorListener receives finishActivity.
     */
    static void showMessageDialog(MoneyTransferActivity activity, String message, boolean finishActivity) {
        activity.messageDialogBuilder = new AlertDialog.Builder(activity);
        activity.messageDialogBuilder.setMessage(message).setPositiveButton(android.R.string.yes,
                new LoginErrorListener(activity, finishActivity));
        activity.messageDialogBuilder.setCancelable(false);
        activity.messageDialogBuilder.show();
    }

    /**
     * Unlike showMessageDialog, this dialog can be cancelled, and its button goes to a
     * ConfirmDialogListener.
     */
    static void showErrorDialog(MoneyTransferActivity activity, String message) {
        activity.errorDialogBuilder = new AlertDialog.Builder(activity);
        activity.errorDialogBuilder.setMessage(message).setPositiveButton(android.R.string.yes,
                new ConfirmDialogListener(activity));
        activity.errorDialogBuilder.show();
    }

    /**
     * Back moves from confirm to input and from input to report. Only the report page hands back
     * to the default behaviour; if none of the three tagged pages is visible, back does nothing.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "MoneyTransferConfirmFragment");
        if (fragment != null && fragment.isVisible()) {
            showInputFragment();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentByTag(
                    "MoneyTransferInputFragment");
            if (f != null && f.isVisible()) {
                showReportFragment();
            } else {
                Fragment f1 = getSupportFragmentManager().findFragmentByTag("MoneyTransferReportFragment");
                if (f1 != null && f1.isVisible()) {
                    super.onBackPressed();
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Single shared connection session
        session = MobileMoneySession.getInstance(this);
        // These buffers must exist before mainReceiver is registered below, because its branches
        // write into them.
        lastResponse = new TransferResponse();

        transferDetails = new TransferDetails();

        // Created on the main thread, so runnables posted from background tasks run on the UI
        // thread.
        handler = new Handler();

        countries = new ArrayList<Country>();
        // The layout must be set before the fragments are shown and before the findViewById calls
        // below.
        setContentView(R.layout.money_transfer_container);

        reportFragment = new ReportFragment();
        inputFragment = new InputFragment();
        confirmFragment = new ConfirmFragment();

        showReportFragment();

        // balanceReceiver and exitReceiver use LocalBroadcastManager, while mainReceiver is
        // registered with the system further down.
        LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        exitReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle data = intent.getExtras();
                if (data != null) {
                    // Any intent on splash_intent whose extras hold an exit key finishes the
                    // activity, whatever its value.
                    if (data.containsKey("exit")) {
                        finish();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver, new IntentFilter("splash_intent"));

        // Sets the header from the dialer's current values; after that, balanceReceiver keeps it
        // up to date.
        String balance = ITelMobileDialerGUI.balanceText;

        ((TextView) findViewById(R.id.info)).setText(balance);
        int resId = ((SIPProvider.registered)) ? R.drawable.active
                : R.drawable.inactive;

        findViewById(R.id.registration_status).setBackgroundResource(resId);
        // The registration icon is hidden when getStunInfo() reports VOIP as false.
        if (!SIPProvider.getStunInfo().VOIP) {
            findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
        }
        // Kept until destroy, so a transfer's result arriving while the user is away is still stored
        IntentFilter filter = new IntentFilter();
        filter.addAction("counrty_list_action");
        filter.addAction("login_success_action");
        filter.addAction("amount_action");
        filter.addAction("money_transfer_action");

        // On Tiramisu and later, the RECEIVER_NOT_EXPORTED flag limits delivery to this app. Older
        // releases lack the flag, so the receiver is guarded by a permission named after the
        // package instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mainReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mainReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // started after the receiver for the replies is registered
        handler.post(() -> new ConnectAndLoginTask().execute());
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects the shared session before the receivers go, so no reply is handled after
        // teardown starts.
        session.disconnect();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is logged and ignored.
        try {
            unregisterReceiver(mainReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

	@Override
    protected void onResume() {
        super.onResume();
        Log.v("LogMobileMoney", "onResume-Activity");
    }

    /**
     * Connects if needed on a background thread, then posts sendDialerLoginRequest to the handler
     * so that LoginTask is executed from the main thread, as AsyncTask requires. If the connection
     * fails, it dismisses the progress dialog and posts ConnectErrorRunnable.
     */
    class ConnectAndLoginTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if(session.isConnected()==false)
				session.connect();
			if (session.isConnected()) {
				handler.post(MoneyTransferActivity.this::sendDialerLoginRequest);
			} else {
				MobileMoneySession.progressDialog.dismiss();
				handler.post(new ConnectErrorRunnable(this));
			}
			return null;
		}
    	
    }

    private void sendDialerLoginRequest() {
        Log.v("MobileMoneyActivity", "sendDialerLoginRequest");
        new LoginTask().execute();
    }

    /**
     * onPreExecute replaces any visible dialog with a new one that can be cancelled.
     * doInBackground connects if needed and sends the login with the static clientId and secret;
     * the reply is not read here.
     */
    class LoginTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if ((MobileMoneySession.progressDialog != null) && (MobileMoneySession.progressDialog.isShowing())) {
				MobileMoneySession.progressDialog.dismiss();
			}
			MobileMoneySession.progressDialog = ProgressDialog.show(MoneyTransferActivity.this, getString(R.string.getting_data),
					getString(R.string.please_wait));
			MobileMoneySession.progressDialog.setCancelable(true);
		}
    	
		@Override
		protected Void doInBackground(Void... params) {
			if(session.isConnected()==false)
				session.connect();
			if (session.isConnected()) {
				Socket socket = session.getSocket();
				MoneySocketSender.sendLogin(socket, MobileMoneySession.clientId, MobileMoneySession.secret);
			} else {
				MobileMoneySession.progressDialog.dismiss();
				handler.post(new LoginTaskRunnable(this));
			}
			return null;
		}
    	
    }
    
    
    /**
     * Sends the country list request built from clientId alone. The input form appears only when a
     * counrty_list_action broadcast arrives in mainReceiver.
     */
    class CountryListTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if(session.isConnected()==false)
				session.connect();
			if (session.isConnected()) {
				Socket socket = session.getSocket();
				String clientId = MobileMoneySession.clientId;
				Log.v("LogMobileMoney", "sendCountryListRequest:");
				byte[] request = MoneyRequestFactory.buildCountryListRequest(clientId);
				MoneySocketSender.send(socket, request);
			} else {
				MobileMoneySession.progressDialog.dismiss();
				handler.post(new CountryListRunnable(this));
			}
			return null;
		}
    	
    }
    
    /**
     * The anonymous task captures transferIds; the single empty string passed to execute is never
     * read, because doInBackground ignores params.
     */
    public void checkMobileMoneyStatus(String[] transferIds) {

		AsyncTask<String, Integer, Void> asyncTask=new AsyncTask<String, Integer, Void>() {

	        @Override
	        protected void onPreExecute() {
	            // Expects progressDialog to be non-null already; a dialog that is showing is kept,
	            // and otherwise a new one replaces it.
	            if (!MobileMoneySession.progressDialog.isShowing()) {
	                MobileMoneySession.progressDialog.dismiss();
	                MobileMoneySession.progressDialog = ProgressDialog.show(MoneyTransferActivity.this, getString(R.string.getting_data),
	                        getString(R.string.please_wait));
	            }
	            MobileMoneySession.progressDialog.setCancelable(true);
	        }

			@Override
			protected Void doInBackground(String... params) {
				if(session.isConnected()==false)
					session.connect();
				if (session.isConnected()) {
					// The request carries clientId, a signature, the static
					// MoneySocketSender.userName and one field per id; an empty array only
					// dismisses the dialog.
					if (transferIds.length > 0) {
						Socket socket = session.getSocket();
						String clientId = MobileMoneySession.clientId;
						String secret = MobileMoneySession.secret;
						Log.v("LogMobileMoney", "sendCheckMobileMoneyStatusRequest:");
						byte[] request = MoneyRequestFactory.buildStatusRequest(transferIds, clientId, secret,
								MoneySocketSender.userName);
						MoneySocketSender.send(socket, request);

					} else {
						MobileMoneySession.progressDialog.dismiss();
					}
				} else {
					MobileMoneySession.progressDialog.dismiss();
					handler.post(new StatusErrorRunnable(this));
				}
				return null;
			}
			
		};

        asyncTask.execute(new String[] { "" });

    }

    /**
     * The isAdded guard makes repeat calls do nothing, so the tags change only on a real swap.
     * Exceptions from the transaction, such as committing after the state is saved, are logged and
     * ignored.
     */
    public void showConfirmFragment() {
        Log.v("LogMobileMoney", "switchToMoneyTransferConfirmFragment: " + confirmFragment.isAdded());
        FragmentTransaction transaction;
        try {
            if (!confirmFragment.isAdded()) {
                previousFragmentTag = currentFragmentTag;
                currentFragmentTag = "MoneyTransferConfirmFragment";
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mobile_money_page_container, confirmFragment,
                        currentFragmentTag);
                this.fragmentTransaction = transaction;
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showInputFragment() {
        Log.v("LogMobileMoney", "switchToMoneyTransferInputFragment: " + inputFragment.isAdded());
        FragmentTransaction transaction;
        try {
            // Same guard as showConfirmFragment: if the input page is already attached, the call
            // changes nothing.
            if (!inputFragment.isAdded()) {
                previousFragmentTag = currentFragmentTag;
                currentFragmentTag = "MoneyTransferInputFragment";

                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mobile_money_page_container, inputFragment,
                        currentFragmentTag);
                this.fragmentTransaction = transaction;
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showReportFragment() {
        Log.v("LogMobileMoney", "switchToMoneyTransferReportFragment: " + reportFragment.isAdded());
        FragmentTransaction transaction;
        try {
            // The counters are reset before the isAdded guard, so calling this while the report
            // page is shown still sets them to zero.
            pageIndex = 0;
            rowCount = 0;
            pageSize = 0;
            if (!reportFragment.isAdded()) {
                previousFragmentTag = currentFragmentTag;
                currentFragmentTag = "MoneyTransferReportFragment";

                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mobile_money_page_container, reportFragment,
                        currentFragmentTag);

                this.fragmentTransaction = transaction;
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
