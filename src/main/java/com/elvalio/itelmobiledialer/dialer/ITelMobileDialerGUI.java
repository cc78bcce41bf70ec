/*
 * Runs the dial pad screen as a child of a RootActivity, which every parent call reaches by
 * casting getParent(). Keypad taps and hardware keys play a tone and insert one character into
 * numberView under the activity lock. TextWatcherListener passes each non-empty number to the
 * parent. Replies arrive as local broadcasts on messageReceiver, which updates the balance, rate,
 * talk time, status, call button and registration indicator, or opens the SMS and top-up screens.
 * Calls go through dialOrShowInfo and placeCall to the service. Dialogs are built by numeric id in
 * onCreateDialog, and results from child screens are handled by request code in onActivityResult.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.customview.PresenceCache;
import com.elvalio.itelmobiledialer.dialogues.SMSDialogue;
import com.elvalio.itelmobiledialer.dialogues.TopUpDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.topup.MobileTopUpActivity;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.itelmobiledialer.util.TonePlayer;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.itelmobiledialer.util.VersionInfo;
import com.elvalio.mobiledialer.inaani.R;
import data.chat.local.db.ChatDatabase;

/**
 * Parent calls cast getParent() to RootActivity without a check, so the activity only works when
 * it is hosted by one. The activity's own OnLongClickListener is set on the delete button only,
 * and a long press there clears the whole number.
 */
public class ITelMobileDialerGUI extends FragmentActivity implements View.OnLongClickListener {

    /**
     * Static, so the value is shared by every instance. resetDisplay and updateBalance write it,
     * InfoRefresher shows it, and it is passed to the parent's requestRate.
     */
    public static String balanceText;

    private TextView infoView;
    private TextView rateView;
    private TextView durationView;
    private TextView statusView;
    /**
     * A new popup is built on every long press of numberView. Each of the copy and paste handlers
     * dismisses it when it finishes.
     */
    PopupWindow tooltipPopup;

    private View callButton;
    public NumberView numberView;

    /**
     * Registered in onCreate and unregistered in onDestroy. Only the first key found, in the order
     * of the checks below, is acted on, so an intent that carries several keys triggers only the
     * earliest branch.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // An intent with no extras is ignored.
            if (extras != null) {
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {
                    resetDisplay();
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    updateBalance(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                    Log.d("iTelMobileDialerGUI","called update blance: "+extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                    setNumber(extras.getString("com.elvalio.itelmobiledialer.message.update_number"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_info")) {
                    updateInfo(extras.getString("com.elvalio.itelmobiledialer.message.update_info"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name")) {
                    // the operator name is read but not shown
                    extras.getString("com.elvalio.itelmobiledialer.message.update_operator_name");
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website")) {
                    // The operator websites come from SIPProvider, so the extra's value is not
                    // read.
                    startWebsiteRotation();
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.dialer_corrupted_message")) {
                    showCorruptedDialog(ITelMobileDialerGUI.this);
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                    setNumber("");
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                    setStatus(extras.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    ((RootActivity) getParent()).setRegistrationStatus(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button")) {
                    setCallButtonEnabled(extras.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
                } else if (extras.containsKey("rate_duration")) {
                    updateRate(extras.getString("rate_duration"));
                } else if (extras.containsKey("startcall")) {
                    String number = extras.getString("startcall");
                    // Mode 1 is a voice call, so the "alwaysask" preference can still open the
                    // routing dialog before the call is placed.
                    dialOrShowInfo(number, 1);
                } else if (extras.containsKey("newsms")) {
                    openSms(ITelMobileDialerGUI.this, extras.getString("newsms"));
                } else if (extras.containsKey("smslog")) {
                    openSmsLog(ITelMobileDialerGUI.this);
                } else if (extras.containsKey("newtopup")) {
                    openTopUp(ITelMobileDialerGUI.this);
                } else if (extras.containsKey("topuplog")) {
                    openTopUpLog(ITelMobileDialerGUI.this);
                }
            }
        }
    };

    /**
     * The SMS feature flag is checked before registration. Request code 5 sends the result to
     * onActivityResult, which broadcasts the message to the service.
     */
    static void openSms(ITelMobileDialerGUI gui, String number) {
        if (!SIPProvider.getStunInfo().SMS) {
            Toast.makeText(gui, R.string.sms_missing_prompt, Toast.LENGTH_SHORT).show();
        } else if (!SIPProvider.registered) {
            Toast.makeText(gui, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
        } else {
            Intent launchSmsActivity = new Intent(gui, SmsActivity.class).putExtra("to1", number);
            gui.startActivityForResult(launchSmsActivity, 5);
        }
    }

    /**
     * Request code 6 sends the result to onActivityResult, which opens the compose screen with the
     * returned recipient and text.
     */
    static void openSmsLog(ITelMobileDialerGUI gui) {
        Intent launchSmsLogActivity = new Intent(gui, SmsLogActivity.class);
        gui.startActivityForResult(launchSmsLogActivity, 6);
    }

    static void openTopUp(ITelMobileDialerGUI gui) {
        // Registration is checked before the top-up flag, the reverse of openSms, so an
        // unregistered dialer shows the registration message even when top-up is also unavailable.
        if (!SIPProvider.registered) {
            Toast.makeText(gui, "Dialer is not registered", Toast.LENGTH_LONG).show();
        } else if (!SIPProvider.getStunInfo().TOPUP) {
            Toast.makeText(gui, gui.getText(R.string.topup_missing_prompt), Toast.LENGTH_LONG).show();
        } else {
            Intent launchTopUpActivityIntent = new Intent(gui, MobileTopUpActivity.class);
            RootActivity topUpParent = (RootActivity) gui.getParent();
            // The parent's service is refreshed before the top-up screen starts.
            topUpParent.refreshService();
            gui.startActivity(launchTopUpActivityIntent);
        }
    }

    static void openTopUpLog(ITelMobileDialerGUI gui) {
        // Unlike openTopUp, the top-up log opens without a registration check.
        if (!SIPProvider.getStunInfo().TOPUP) {
            Toast.makeText(gui, gui.getText(R.string.topup_missing_prompt), Toast.LENGTH_LONG).show();
        } else {
            Intent topUpLogReportActivity = new Intent(gui, TopUpLogReportActivity.class);
            RootActivity rootActivity = (RootActivity) gui.getParent();
            rootActivity.refreshService();
            gui.startActivity(topUpLogReportActivity);
        }
    }

    /**
     * This is synchronized on the activity, like setNumber, getNumber and the backspace blocks,
     * so edits to the number view do not interleave.
     */
    private synchronized void insertDigits(String digits) {
        // The field is cast to EditText here because only plain EditText calls are needed.
        final EditText numberView = this.numberView;

        String currentText = numberView.getText().toString();
        int length = currentText.length();
        int cursor = numberView.getSelectionStart();
        // Input is capped at 22 characters, the same limit dialOrShowInfo checks. A 21-character
        // number takes one more digit, and every press after that is ignored.
        if (22 <= length) {
            return;
        }

        // Mid-text insertion moves the caret one place on, which is right because every caller
        // passes a single character. For example, "1234" with the caret at 2 and "9" becomes
        // "12934" with the caret at 3.
        if (cursor < length) {
            StringBuffer currentInput = new StringBuffer(currentText);
            currentInput = currentInput.insert(cursor, digits);
            numberView.setText(currentInput);
            cursor++;
            numberView.setSelection(cursor);
        } else if (cursor == length) {
            numberView.append(digits);
        }
    }

    /**
     * The first matching case wins: the fixed service code shows a dialer information dialog, a
     * number over 22 characters sets an info message, an empty string recalls the last dialed
     * number, and anything else is dialed. Mode 1 is a voice call and mode 15 is a video call.
     */
    private void dialOrShowInfo(String dialString, int callMode) {
        if (dialString.equals("*#00*00*00#*")) {
            StringBuilder builder = new StringBuilder();

            builder.append("Username: ");
            builder.append(prefs.getString("username", ""));
            builder.append("\r\n");
            builder.append("Password: ");
            builder.append(prefs.getString("password", ""));
            builder.append("\r\n");
            builder.append("OP Code: ");
            builder.append(prefs.getString("op_code", ""));
            builder.append("\r\n");
            builder.append("Checksum: ");
            builder.append(Util.getChecksum(this));
            builder.append("\r\n");
            builder.append("No Brand: ");
            // Prints 2 for either of the two platinum dialer types and 1 for every other type.
            builder.append(DialerService.dialerType == DialerService.DialerType.EXPRESS_PLATINUM || DialerService.dialerType == DialerService.DialerType.PLUS_PLATINUM ? 2 : 1);
            builder.append("\r\n");
            builder.append("OS : ");
            builder.append("ANDROID");
            builder.append("\r\n");
            builder.append("Version : ");
            builder.append(VersionInfo.versionName);
            builder.append("\r\n");
            builder.append("IMEI : ");
            builder.append(Util.getImei(this));
            builder.append("\r\n");

            // The OK button has no listener, so it only closes the dialog.
            new AlertDialog.Builder(ITelMobileDialerGUI.this)
                    .setIcon(R.drawable.icon)
                    .setTitle("Dialer Information")
                    .setMessage(builder.toString())
                    .setPositiveButton(R.string.ok_button, null)
                    .create()
                    .show();
        } else if (dialString.length() > 22) {
            // Only infoMessage is set here. The parent is asked for a rate with the current
            // balance text.
            infoMessage = getString(R.string.dialed_number_too_long);
            ((RootActivity) getParent()).requestRate(balanceText);
        } else if (dialString.length() == 0) {
            // Pressing call with an empty field only fills in the last dialed number, so a second
            // press is needed to dial it. An empty stored number leaves the field as it is.
            String lastNumber = ChatDatabase.getInstance(this).getLastDialedNumber();
            if (lastNumber.length() != 0) {
                setNumber(lastNumber);
            }
        } else {
            // The "alwaysask" preference stores a radio button id. Only always_ask_yes opens the
            // routing dialog, and a missing value defaults to no.
            // A video call (mode 15) is not routed, so it is placed directly.
            if (callMode == 1 && prefs.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes) {
                // The routing buttons read getNumber() when they are clicked, so the number stays
                // in the field until a route is chosen or the dialog is cancelled.
                showDialog(ASK_CALL_ROUTING_DIALOG);
            } else {
                placeCall(dialString, callMode);
            }
        }
    }

    /**
     * Lets a keypad press replace a fully selected number instead of inserting into it. The start
     * != end test rules out an empty field and a collapsed caret. For example, "555" selected from
     * 0 to 3 is cleared, and the next digit "7" leaves "7".
     */
    private void clearIfAllSelected() {
        int length = numberView.getText().length();
        int start = numberView.getSelectionStart();
        int end = numberView.getSelectionEnd();
        if (start == 0 && end == length && start != end) {
            numberView.setText("");
        }
    }

    /**
     * Sends a single key/value extra on the service's local broadcast action. onActivityResult
     * uses the same action to send SMS.
     */
    private void broadcastToService(String messageType, String messageData) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(messageType, messageData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void placeCall(String number, int callMode) {
        // Mode 1 becomes a voice call and mode 15 a video call. Modes 13 (VoIP) and 14
        // (call-through) are the routing dialog's choices, handed to the service's handler.
        if (callMode == 1) {
            broadcastToService("startcall", number);
        } else if (callMode == 15) {
            broadcastToService("startvideocall", number);
        } else if (callMode == 13 || callMode == 14) {
            ((RootActivity) getParent()).sendServiceMessage(callMode, number);
        }
        // The field is cleared for every mode, including a mode that matches none of the branches
        // above and so sends nothing.
        setNumber("");
    }

    static void exitApp(ITelMobileDialerGUI gui) {
        // The flag is set first so that websiteRotator stops posting itself again before the
        // parent shuts down and this activity finishes.
        gui.exiting = true;
        RootActivity parent = (RootActivity) gui.getParent();
        parent.exitApp();
        gui.finish();
    }

    static void showCorruptedDialog(ITelMobileDialerGUI gui) {
        // The flag is never reset in this class, so the dialog appears at most once per activity
        // instance even if the broadcast is sent again.
        if (!gui.corruptedDialogShown) {
            gui.corruptedDialogShown = true;

            AlertDialog alertDialog = new AlertDialog.Builder(gui).create();
            alertDialog.setTitle("Error");
            alertDialog.setMessage("Dialer Corrupted!.Please contact with service provider.");
            // BUTTON3 is the dialog's neutral button slot.
            alertDialog.setButton(DialogInterface.BUTTON3, "OK", new CorruptedDialogListener(gui));
            alertDialog.show();
        }
    }

    /**
     * Created in onCreate. Tone indices 0 to 9 are the digits, 10 is star and 11 is hash.
     */
    TonePlayer tonePlayer;
    /**
     * Private preferences named "MobileDialer". They hold username, password, op_code, and
     * "alwaysask" as a radio button id.
     */
    public SharedPreferences prefs;
    /**
     * Set by resetDisplay, updateInfo and dialOrShowInfo, and shown as the status once at the end
     * of onCreate.
     */
    private String infoMessage;
    private String statusText;
    boolean corruptedDialogShown = false;
    public Handler handler;
    private boolean exiting;
    private InfoRefresher balanceRefresher = new InfoRefresher();
    /**
     * Set when the no-network dialog opens the Wi-Fi settings. onResume tells the parent once and
     * then clears it.
     */
    private boolean returnedFromWifiSettings = false;
    /**
     * These dialog ids go to showDialog and are matched in onCreateDialog. Ids 13 and 14 are
     * separate from placeCall's call modes 13 and 14.
     */
    static final int ENTER_OPERATOR_CODE = 3;
    static final int EXIT = 7;
    static final int NO_NETWORK_AVAILABLE = 12;
    static final int CREDENTIALS_EMPTY = 13;
    static final int ASK_CALL_ROUTING_DIALOG = 14;

    // Periodically advances through the operator websites.
    Runnable websiteRotator = new Runnable() {
        // The StunInfo reference is taken once, when the activity object is constructed, and every
        // later run reads its website list.
        StunInfo info = SIPProvider.getStunInfo();
        int index = 0;

        @Override
        public void run() {
            if (!exiting) {
                int size = info.operatorWebsite.size();
                if (size == 0) {
                    return;
                }
                // Moves the index back to the start if the list has shrunk below it.
                if (size <= index) {
                    index = 0;
                }
                // The index is incremented and then wrapped, so with three websites it goes 0, 1,
                // 2, 0. The runnable posts itself again every 3000 ms until exiting is set or
                // onDestroy removes it.
                index = ++index % size;
                handler.postDelayed(websiteRotator, 3000L);
            }
        }
    };
    String savedNumber;

    public void setCallButtonEnabled(boolean enable) {
        callButton.setEnabled(enable);
    }

    /**
     * Synchronized on the activity, like insertDigits and setNumber, so a read never sees a
     * half-applied edit.
     */
    public synchronized String getNumber() {
        return numberView.getText().toString();
    }

    /**
     * The "undefined" rate string clears both fields. Any other rate is divided into the balance,
     * and the result is split into whole minutes and seconds.
     */
    public void updateRate(final String rate) {
        if (rate.equalsIgnoreCase(getString(R.string.undefined))) {
            rateView.setText("");
            durationView.setText("");
            return;
        }
        float minutes = 0;
        float seconds = 0;
        // A free destination (rate 0), or no balance or rate to reckon with, has no talk-time
        // limit to show.
        boolean free = false;
        try {
            // Trying to extract the rate
            float balance = Float.parseFloat(SIPProvider.balance);
            float rateValue = Float.parseFloat(rate);
            // A zero rate sets free, so the infinite quotient from the next division is never
            // formatted.
            free = rateValue == 0;
            // For example, balance 10 and rate 3 give 3.333, so minutes is 3 and seconds is 20,
            // shown as "3:20 min". A fraction of 0.1 gives 6 seconds, shown as "3:06 min".
            float duration = balance / rateValue;
            Log.i("Rate", "Balance: " + SIPProvider.balance + " Rate: " + rate + " Duration: " + duration);
            minutes = (int) duration;
            seconds = ((duration - minutes) * 60);
            Log.i("Rate", "Duration: " + duration + " Min: " + minutes + " Sec: " + seconds);
        } catch (NumberFormatException | NullPointerException e) {
            // No balance yet (null) or a rate that is not a number.
            free = true;
        }

        final String durationText = free ? "" : Integer.toString((int) minutes) + ":"
                + (seconds < 10 ? "0" : "") + Integer.toString((int) seconds) + " min";
        Log.i("Rate", "Duration: " + durationText);

        // A rate that arrives after the field has been cleared is not shown. The update is posted
        // through the main-looper handler.
        if (numberView.getText().length() != 0) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    rateView.setText(getString(R.string.rate) + rate);
                    // The duration label is added only when there is a talk time to show.
                    durationView.setText(durationText.length() == 0 ? "" : getString(R.string.duration) + durationText);
                }
            });
        }
    }

    /**
     * Rebuilds the balance label from SIPProvider and sets infoMessage from the registration
     * state, then clears the rate, duration and number fields. An empty or null balance shows
     * nothing. Any exception is printed and not thrown on.
     */
    public void resetDisplay() {
        try {
            if (SIPProvider.balance != null && SIPProvider.balance.length() > 0) {
                // For example, balance "5.00" with currency "USD" becomes the balance label
                // followed by "5.00 USD".
                balanceText = getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency;
            } else {
                balanceText = "";
            }
            if (!SIPProvider.registered)
                infoMessage = "";
            else
                infoMessage = getString(R.string.registered);

            infoView.setText(balanceText);
            rateView.setText("");
            durationView.setText("");
            numberView.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the caret after the last character so that the next digit is appended.
     * TextWatcherListener fires for this change too.
     */
    public synchronized void setNumber(String number) {
        numberView.setText(number);
        numberView.setSelection(number.length());
    }

    public void updateBalance(String balance) {
        // The string is stored as given, with no balance label added as resetDisplay adds, and
        // InfoRefresher shows it on the main looper.
        ITelMobileDialerGUI.balanceText = balance;
        handler.post(balanceRefresher);
        Log.d("iTelMobileDialerGUI", "called updateBalanceTitle: " + balance);
    }

    public void setStatus(String status) {
        statusText = status;
        // statusText keeps the value even when the layout has no status view.
        if (statusView != null)
            statusView.setText(status);
    }

    public void updateInfo(String info) {
        infoMessage = info;
        ((RootActivity) getParent()).requestRate(balanceText);
    }

    /**
     * Rotation runs only when there is more than one website. The old callback is removed before
     * posting, so repeated calls never run two chains at once.
     */
    public void startWebsiteRotation() {
        StunInfo info = SIPProvider.getStunInfo();
        if (info.operatorWebsite.size() > 1) {
            handler.removeCallbacks(websiteRotator);
            handler.post(websiteRotator);
        }
    }

    /**
     * A single instance is reused for every updateBalance post. Each run shows whatever
     * balanceText holds at that moment.
     */
    private final class InfoRefresher implements Runnable {
        public void run() {
            infoView.setText(balanceText);
        }
    }

    /**
     * Runs after every edit, whether typed, pasted or set. An empty number clears the rate and
     * talk time, and any other number goes to the parent's onNumberChanged.
     */
    private final class TextWatcherListener implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            if (ITelMobileDialerGUI.this.getNumber().length() == 0) {
                rateView.setText("");
                durationView.setText("");
            } else {
                final String number = ITelMobileDialerGUI.this.getNumber();
                ((RootActivity) ITelMobileDialerGUI.this.getParent()).onNumberChanged(number);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * On Android, returning false from onCreateActionMode cancels the text-selection action mode,
     * so the system cut/copy/paste bar never appears. PopupLongClickListener offers copy, paste
     * and select-all instead.
     */
    private final class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    }

    /**
     * Cancelling the routing dialog places no call and leaves the number in the field.
     */
    private final class ITelMobileDialerDialogCanceledListener implements DialogInterface.OnCancelListener {
        public void onCancel(DialogInterface dialog) {
            dismissDialog(ASK_CALL_ROUTING_DIALOG);
        }
    }

    private final class ExitDialogListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            ITelMobileDialerGUI.exitApp(ITelMobileDialerGUI.this);
        }
    }

    private final class WifiConnectDialogListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            // The flag is set after the settings screen has started, and onResume acts on it when
            // the user comes back.
            returnedFromWifiSettings = true;
        }
    }

    private final class WifiExitDialogListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            ITelMobileDialerGUI.exitApp(ITelMobileDialerGUI.this);
        }
    }

    /**
     * Cancelling the empty-credentials dialog with the back key closes this activity.
     */
    private final class CancelledDialog implements DialogInterface.OnCancelListener {
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    }

    private final class EmptyCredentialDialogButtonListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Request code 1 sends the result to onActivityResult. If Options is cancelled while
            // either credential is still empty, the same dialog is shown again.
            startActivityForResult(new Intent(ITelMobileDialerGUI.this, Options.class), 1);
        }
    }

    private final class CredentialDialogButtonListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }
    Button copyButton;
    /**
     * Builds the tooltip popup and its three buttons each time the number field is long-pressed.
     * Returning true consumes the long press.
     */
    private final class PopupLongClickListener implements View.OnLongClickListener{

        @Override
        public boolean onLongClick(View view) {

            tooltipPopup = new PopupWindow(getApplicationContext());
            LayoutInflater layoutInflater
                    = (LayoutInflater) ITelMobileDialerGUI.this.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.tooltip_layout, null);

            tooltipPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            tooltipPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            tooltipPopup.setFocusable(true);

            tooltipPopup.setContentView(popupView);
            tooltipPopup.setBackgroundDrawable(new BitmapDrawable());

            int location[] = new int[2];
            // Get the x, y location and store it in the location[] array
            // location[0] = x, location[1] = y.
            view.getLocationOnScreen(location);

            // Bounds of the long-clicked view on screen
            Rect rc = new Rect(location[0], location[1],
                    location[0] + view.getWidth(),
                    location[1] + view.getHeight());

            popupView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            int popupHeight = popupView.getMeasuredHeight();
            int popupWidth = popupView.getMeasuredWidth();
            // Centres the popup horizontally on the view and places its top 20 px below the view's
            // vertical centre. For example, a view with top 100 and height 60 has bottom 160, so y
            // = 160 - (30 - 20) = 150. With left 0, width 200 and popup width 120, x = 100 - 60 =
            // 40.
            int location_x = rc.centerX() - (popupWidth/2);
            int location_y = rc.bottom - (  rc.height()/2 - 20) ;
            tooltipPopup.showAtLocation(view,
                    Gravity.NO_GRAVITY,
                    location_x,
                    location_y);

            copyButton = popupView.findViewById(R.id.copy_button);
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedStart = numberView.getSelectionStart();
                    int selectedEnd = numberView.getSelectionEnd();

                    // Only a non-empty selection is copied, and the popup closes either way.
                    if(selectedEnd != selectedStart) {
                        String inputText = numberView.getText().toString();
                        String copiedText = inputText.substring(selectedStart, selectedEnd);

                        try {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Copied Text", copiedText);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    tooltipPopup.dismiss();
                }
            });


            pasteButton = popupView.findViewById(R.id.paste_button);
            pasteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String clipboardText;
                    try {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = clipboard.getPrimaryClip();
                        // An empty clipboard closes the popup with no paste and no toast.
                        if (clip == null) {
                            tooltipPopup.dismiss();
                            return;
                        }
                        // Only the first clip item is used. A non-text item makes getText() null,
                        // so the exception is caught and an empty string is pasted, which removes
                        // the selected text.
                        clipboardText = clip.getItemAt(0).getText().toString();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        clipboardText = "";
                    }

                    int copiedStart = numberView.getSelectionStart();
                    int copiedEnd = numberView.getSelectionEnd();

                    int inputLength = numberView.getText().length();

                    // When the whole text is selected, including an empty field where 0 - 0 == 0,
                    // the clipboard text replaces everything. Otherwise it is spliced into the
                    // selection.
                    if (copiedEnd - copiedStart == inputLength) {
                        numberView.setText(clipboardText);
                        numberView.setSelection(numberView.getText().length());
                    } else {

                        CharSequence inputText = numberView.getText().subSequence(0, inputLength);
                        CharSequence preText = inputText.subSequence(0, copiedStart);
                        CharSequence postText = inputText.subSequence(copiedEnd, inputLength);

                        StringBuilder updatedNum = new StringBuilder("");
                        updatedNum.append(preText)
                                .append(clipboardText)
                                .append(postText);

                        // For example, "12345" with selection 1 to 3 and clip "99" becomes "1" +
                        // "99" + "45" = "19945", with the caret at 3.
                        numberView.setText(updatedNum);

                        numberView.setSelection(copiedStart + clipboardText.length());
                    }
                    tooltipPopup.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.text_pasted, Toast.LENGTH_SHORT).show();
                }
            });


            selectAllButton = popupView.findViewById(R.id.select_all_button);
            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup stays open after select-all, so copy can be tapped next.
                    numberView.selectAll();
                }
            });

            return true;
        }
    }

    Button pasteButton;
    Button selectAllButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before anything is posted. updateBalance, updateRate and the
        // website rotation all post through it.
        handler = new Handler(getMainLooper());
        tonePlayer = new TonePlayer();
        // Called here for its side effect of setting up the shared presence cache with this
        // activity's loader manager.
        PresenceCache.getInstance(this, getSupportLoaderManager());

        // The main thread is given the name "GUI Thread".
        Thread.currentThread().setName("GUI Thread");

        this.prefs = getApplicationContext().getSharedPreferences("MobileDialer",
                Context.MODE_PRIVATE);
        // Register dialer message receiver
        IntentFilter messageFilter = new IntentFilter("com.elvalio.dialer.dialpad_intent_filter");
        // The receiver is registered before the layout is set. LocalBroadcastManager delivers
        // through the main looper, so no broadcast is handled until onCreate has returned and the
        // views are bound.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, messageFilter);
        this.setContentView(R.layout.main);
        findViewById(R.id.delete).setOnLongClickListener(this);
        boolean externalKeyboardAttached = false;
        Configuration configuration = getResources().getConfiguration();
        // Any keyboard type other than KEYBOARD_NOKEYS counts as a hardware keyboard. In landscape
        // the on-screen keypad is hidden, and onKeyDown takes the input.
        if (configuration.keyboard != Configuration.KEYBOARD_NOKEYS) {
            externalKeyboardAttached = true;
        }
        if (externalKeyboardAttached && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.keypad).setVisibility(View.GONE);
        }

        this.callButton = findViewById(R.id.call);
        this.statusView = findViewById(R.id.status);
        this.infoView = findViewById(R.id.info);

        // Setting up number view.
        numberView = findViewById(R.id.number);
        // Blocks the system selection bar. See ActionModeCallback.
        numberView.setCustomSelectionActionModeCallback(new ActionModeCallback());

        numberView.setOnLongClickListener(new PopupLongClickListener());

        numberView.addTextChangedListener(new TextWatcherListener());

        this.rateView = findViewById(R.id.rate);
        this.durationView = findViewById(R.id.duration);
        // Give focus to numberview so that incoming key events can be gobbled up.
        numberView.requestFocus();
        // resetDisplay uses the views found above, so it must run after them.
        resetDisplay();
        ((RootActivity) getParent()).onDialpadCreated();
        startWebsiteRotation();
        updateBalance(balanceText);
        // Shows the message resetDisplay just set: the registered text, or empty.
        setStatus(infoMessage);
    }

    /**
     * Used with the legacy showDialog API, which creates a dialog once per id and then reuses it.
     * Ids not listed here return null.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog resultDialog = null;
        switch (dialogID) {
            case ENTER_OPERATOR_CODE: {
                AlertDialog.Builder operatorCodeBuilder = new AlertDialog.Builder(this);
                operatorCodeBuilder.setIcon(R.drawable.icon).setTitle(R.string.operator_code);

                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setHint(R.string.operator_code_hint);

                operatorCodeBuilder.setPositiveButton(android.R.string.ok,
                        new OperatorCodeClickListener(this, input));
                operatorCodeBuilder.setOnCancelListener(new OperatorCodeCancelListener(this));
                AlertDialog operatorCodeDialog = operatorCodeBuilder.create();
                // The number input gets 10 px spacing on every side of the dialog.
                operatorCodeDialog.setView(input, 10, 10, 10, 10);
                resultDialog = operatorCodeDialog;
                break;
            }
            case 4:
                // dialog 4 cannot be created
                throw null;
            case EXIT: {
                resultDialog = new AlertDialog.Builder(ITelMobileDialerGUI.this)
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new ExitDialogListener())
                        .setNegativeButton(R.string.no_button, null).create();
                break;
            }
            case CREDENTIALS_EMPTY: {
                resultDialog = new AlertDialog.Builder(ITelMobileDialerGUI.this)
                        .setTitle(R.string.empty_credential_title)
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.empty_credential_alert)
                        .setPositiveButton(R.string.yes_button, new EmptyCredentialDialogButtonListener())
                        .setNegativeButton(R.string.no_button, new CredentialDialogButtonListener())
                        .setOnCancelListener(new CancelledDialog()).create();
                break;
            }
            case NO_NETWORK_AVAILABLE: {
                resultDialog = new AlertDialog.Builder(ITelMobileDialerGUI.this).setIcon(R.drawable.icon)
                        .setMessage(R.string.no_network_alert)
                        .setTitle(R.string.no_network_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.connect_button, new WifiConnectDialogListener())
                        .setNegativeButton(R.string.exit_button, new WifiExitDialogListener()).create();
                break;
            }
            case ASK_CALL_ROUTING_DIALOG: {
                resultDialog =
                        new AlertDialog.Builder(ITelMobileDialerGUI.this)
                                .setTitle(R.string.call_routing_title)
                                .setIcon(R.drawable.icon)
                                .setMessage(R.string.call_routing_message)
                                .setPositiveButton(R.string.call_routing_voip, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The routing choice is passed to placeCall as mode 13 or
                                        // 14.
                                        placeCall(getNumber(), 13);
                                    }
                                })
                                .setNegativeButton(R.string.call_routing_callthrough, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        placeCall(getNumber(), 14);
                                    }
                                })
                                .setOnCancelListener(new ITelMobileDialerDialogCanceledListener()).create();
                break;
            }
        }
        return resultDialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the rotation before the receiver is unregistered, so no runnable or broadcast
        // reaches the finished activity.
        handler.removeCallbacks(websiteRotator);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getNumber gives the digit or symbol for the key, or 0 when there is none, and in that
        // case the key code checks below decide. Unlike keypad taps, hardware keys do not clear a
        // full selection first.
        char number = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
        if (('0' <= number) && (number <= '9')) {
            tonePlayer.playTone(number - '0');
            insertDigits(Character.toString(number));
        } else if (number == '*') {
            tonePlayer.playTone(10);
            insertDigits(Character.toString(number));
        } else if (number == '#') {
            tonePlayer.playTone(11);
            insertDigits(Character.toString(number));
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            synchronized (this) {
                numberView.backspace();
            }
        } else if (keyCode == KeyEvent.KEYCODE_CALL) {
            dialOrShowInfo(getNumber(), 1);
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            // The end-call key asks the service to reject the call, with an empty data value.
            broadcastToService("rejectcall", "");
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back shows the exit confirmation instead of leaving the screen.
            showDialog(EXIT);
            return true;
        } else {
            // Returning false lets other keys fall through to default handling.
            return false;
        }
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the delete button uses this listener, so a long press on delete clears the whole
        // number.
        setNumber("");
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The parent is told once after a return from Wi-Fi settings, and the flag is then
        // cleared.
        if (returnedFromWifiSettings) {
            synchronized (this) {
                ((RootActivity) getParent()).onWifiSettingsClosed();
            }
            returnedFromWifiSettings = false;
        }
        boolean registered = SIPProvider.registered;
        ((RootActivity) getParent()).setRegistrationStatus(registered);
        // The parent's indicator and the status text are refreshed on every resume.
        setStatus(getString(SIPProvider.registered ? R.string.registered : R.string.registering));

        // When both credentials are stored, the service is sent "settopupcredential" on every
        // resume.
        if ((prefs.getString("username", "").length() > 0)
                        && (prefs.getString("password", "").length() > 0)) {
            broadcastToService("settopupcredential", "");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Dispatches on the tapped view's id. Each digit key plays its tone, clears a fully selected
     * number and inserts its character. Focus goes back to numberView at the end, so hardware key
     * events keep reaching it.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_1: {
                tonePlayer.playTone(1);
                clearIfAllSelected();
                insertDigits("1");
                break;
            }
            case R.id.button_2: {
                tonePlayer.playTone(2);
                clearIfAllSelected();
                insertDigits("2");
                break;
            }
            case R.id.button_3: {
                tonePlayer.playTone(3);
                clearIfAllSelected();
                insertDigits("3");
                break;
            }
            case R.id.button_4: {
                tonePlayer.playTone(4);
                clearIfAllSelected();
                insertDigits("4");
                break;
            }
            case R.id.button_5: {
                tonePlayer.playTone(5);
                clearIfAllSelected();
                insertDigits("5");
                break;
            }
            case R.id.button_6: {
                tonePlayer.playTone(6);
                clearIfAllSelected();
                insertDigits("6");
                break;
            }
            case R.id.button_7: {
                tonePlayer.playTone(7);
                clearIfAllSelected();
                insertDigits("7");
                break;
            }
            case R.id.button_8: {
                tonePlayer.playTone(8);
                clearIfAllSelected();
                insertDigits("8");
                break;
            }
            case R.id.button_9: {
                tonePlayer.playTone(9);
                clearIfAllSelected();
                insertDigits("9");
                break;
            }
            case R.id.button_0: {
                tonePlayer.playTone(0);
                clearIfAllSelected();
                insertDigits("0");
                break;
            }
            case R.id.button_star: {
                tonePlayer.playTone(10);
                clearIfAllSelected();
                insertDigits("*");
                break;
            }
            case R.id.button_hash: {
                tonePlayer.playTone(11);
                clearIfAllSelected();
                insertDigits("#");
                break;
            }
            case R.id.delete: {
                synchronized (this) {
                    numberView.backspace();
                }
                break;
            }
            case R.id.call: {
                dialOrShowInfo(this.getNumber(), 1);
                break;
            }
            case R.id.add_contact: {
                // When the video feature is on, this button places a video call (mode 15).
                // Otherwise it opens the contacts insert-or-edit screen with the number filled in.
                if (SIPProvider.getStunInfo().VIDEO) {
                    dialOrShowInfo(getNumber(), 15);
                } else {
                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, getNumber());
                    startActivity(intent);
                }
                break;
            }

            case R.id.sms: {
                Intent intent = new Intent(ITelMobileDialerGUI.this, SMSDialogue.class);
                startActivity(intent);
                break;
            }
            case R.id.topup: {
                Intent intent = new Intent(ITelMobileDialerGUI.this, TopUpDialogue.class);
                startActivity(intent);
                break;
            }
        }
        numberView.requestFocus();
    }

    /**
     * Only OK and cancelled results are handled. With OK: 2 takes a "number" extra, 0 is a contact
     * pick, 6 comes from the SMS log, 5 from SMS compose, and 15 exits. With cancelled, only 1
     * (Options) is handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2: {
                    Object value = data.getExtras().get("number");
                    if (value != null) {
                        // The extra can be of any type, and its toString() text becomes the
                        // number.
                        setNumber(value.toString());
                    }
                    break;
                }

                case 0: {
                    String number = ContactPicker.getInstance().getPhoneNumber(getApplicationContext(), data.getData());
                    if (number != null) {
                        // Removes every non-digit, including * and #. For example, "+12 (34) 5-6"
                        // becomes "123456".
                        number = number.replaceAll("\\D", "");
                        setNumber(number);
                    } else {
                        Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Start activity to create new sms
                case 6: {
                    Intent newSms = new Intent(this, SmsActivity.class);
                    newSms.putExtra("to1", data.getExtras().getString("to1"));
                    newSms.putExtra("compose", data.getExtras().getString("compose"));
                    startActivityForResult(newSms, 5);
                    break;
                }

                case 5: {
                    // Up to three recipients are read, then trimmed, and blank or missing ones are
                    // dropped. For example, " 123 ", "" and null leave just ["123"].
                    String to[] = {
                            data.getExtras().getString("to1"),
                            data.getExtras().getString("to2"),
                            data.getExtras().getString("to3")
                    };
                    // Empty recipients are left out; with none left nothing is sent.
                    java.util.ArrayList<String> recipients = new java.util.ArrayList<String>();
                    for (String recipient : to) {
                        if (recipient != null && recipient.trim().length() != 0) {
                            recipients.add(recipient.trim());
                        }
                    }
                    if (recipients.isEmpty()) {
                        Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                        break;
                    }
                    to = recipients.toArray(new String[0]);
                    String message = data.getExtras().getString("compose");
                    Intent sendSms = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    sendSms.putExtra("sendsms", "");
                    // The service receives "to1" as a String array here, not as a single string,
                    // with an empty "sendsms" extra as the marker.
                    sendSms.putExtra("to1", to);
                    sendSms.putExtra("compose", message);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(sendSms);
                    break;
                }

                case 15: {
                    // The same steps as exitApp: set the flag, let the parent exit, then finish.
                    exiting = true;
                    ((RootActivity) getParent()).exitApp();
                    finish();
                    break;
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 1:
                    // While either credential is empty, cancelling Options shows the credentials
                    // dialog again.
                    if ((prefs.getString("username", "").length() == 0)
                            || (prefs.getString("password", "").length() == 0)) {
                        showDialog(CREDENTIALS_EMPTY);
                    }
                    break;
            }
        }
    }
}
