/*
 * Hosts the app's five-tab shell and connects it to the dialer service. onCreate starts
 * DialerService and connects a DialerController to it. While the static showSplash flag is true,
 * it shows a splash layout and waits on the local "splash_intent" broadcast. The first such
 * broadcast carrying "operator_name" builds the tabs through initUi; other extras in that
 * broadcast open the operator-code or network dialogs, exit, refresh the IM badge or offer an
 * update. Requests go to the service as local broadcasts on the
 * "com.elvalio.itelmobiledialer.dialerguiintent" action or as Messages sent through
 * dialerController.getService(), which is null until the connection is made. Views built in initUi
 * stay null before then, so most UI setters check for null.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.phonebook.ContactViewActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.service.DialerController;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.StartupTask;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.mobiledialer.inaani.R;
import data.chat.local.db.ChatDatabase;

public class RootActivity extends TabActivity {

    /**
     * Wrapped in a Runnable so showOperatorDialog can post dialog 100 (operator code) to the
     * handler's queue instead of opening it inside the caller.
     */
    private final class ShowOperatorDialogTask implements Runnable {
        @Override
        public void run() {
            showDialog(100);
        }

    }

    /**
     * Posted by showNetworkDialog so dialog 12 (no network) opens from the handler's queue.
     */
    private final class ShowNetworkDialogTask implements Runnable {
        @Override
        public void run() {
            showDialog(12);
        }
    }

    /**
     * Static, so it keeps its value across new RootActivity instances in the same process. Once an
     * "operator_name" broadcast sets it false, later onCreate calls build the tabs directly and
     * skip the splash.
     */
    public static boolean showSplash = true;
    SharedPreferences preferences;
    private Intent dialerServiceIntent;

    /**
     * Connection to the dialer service.
     */
    private DialerController dialerController = null;

    /**
     * Created together with the activity, so the posted dialog tasks and the reselect callback run
     * on the looper of the thread that built the activity.
     */
    private Handler handler = new Handler();
    private String operatorName;

    /*the following object only show the dialog to select the operator opecode*/
    private ShowOperatorDialogTask operatorDialogTask;
    private TabHost tabHost;

    /**
     * This is to show the registration icon and it's state.
     */
    private ImageView registrationIcon;
    /**
     * this is for current balance of the consumer.
     */
    private TextView balanceView;
    TextView imNotificationView;
    /*tiny Object used by handler to perform some particular task, when connection
     * for internet failed*/
    private ShowNetworkDialogTask networkDialogTask = new ShowNetworkDialogTask();

    /**
     * Keep track of which tab is selected
     */
    private int selectedTab = 2;


    /**
     * Static entry point taking the activity; the splash receiver calls it to queue dialog 12.
     */
    static void showNetworkDialog (RootActivity rootActivity){
        rootActivity.handler.post(rootActivity.networkDialogTask);
    }

    /**
     * The tag only decides whether this tab's notification badge becomes imNotificationView; the IM
     * tab (3) passes "im", so updateTabNotification shows the unread count there.
     */
    private void addTab(TabHost.TabSpec tabSpec, String tag, Drawable drawable, Intent intent) {
        // Inflated with attachToRoot false because the TabSpec takes the view as its indicator and
        // tabHost.addTab attaches it.
        View tabView = LayoutInflater.from(RootActivity.this).
                inflate(R.layout.tab_indicator, getTabWidget(), false);
        ImageView icon = (ImageView) tabView.findViewById(R.id.icon);
        icon.setImageDrawable(drawable);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (tag.equals("im")) {
            imNotificationView = (TextView) tabView.findViewById(R.id.notification);
        }

        tabSpec.setIndicator(tabView);
        tabSpec.setContent(intent);
        // Tabs get indexes in call order, so the order of addTab calls in initUi fixes the indexes
        // used by setCurrentTab elsewhere.
        tabHost.addTab(tabSpec);

    }


    /**
     * Handles one extra per broadcast, tested in the order shown, so a bundle carrying both
     * "operator_name" and "exit" only does the first. "operator_name" is acted on only while
     * showSplash is true, which makes the splash-to-tabs switch happen at most once per process.
     */
    BroadcastReceiver splashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("operator_name")) {
                    if (showSplash) {
                        showSplash = false;
                        // For example, a bundle {"operator_name": "X"} sets operatorName to "X"
                        // before initUi builds the tabs, and getOperatorName then returns "X".
                        operatorName = intent.getExtras().getString("operator_name");
                        initUi();
                    }
                } else if (bundle.containsKey("get_operator")) {
                    showOperatorDialog();
                } else if (bundle.containsKey("newtork_unavialble")) {
                    showNetworkDialog(RootActivity.this);
                } else if (bundle.containsKey("exit")) {
                    exitApp();
                } else if (bundle.containsKey("show_tab_notification")) {
                    updateTabNotification();
                } else if (bundle.containsKey("check_for_update")) {
                    // Passes 1, which hides the "don't ask again" box; the automatic check in
                    // initUi passes 0 and keeps it.
                    showUpdateDialog(1);
                }
            }
        }
    };

    /**
     * Static copy of SIPProvider.getStunInfo(), taken in initUi and read there for the
     * provisioning checks.
     */
    static StunInfo stunInfo;
    /**
     * Set when the network dialog sends the user to wireless settings; onResume restarts SIP and
     * clears it.
     */
    boolean pendingRestart = false;

    /**
     * Builds the update prompt from a custom layout each time it is called, as an unmanaged
     * dialog. A value of 1 means an update check the user asked for, so the opt-out box is hidden.
     */
    private void showUpdateDialog(int test){

        AlertDialog.Builder builder = new AlertDialog.Builder(RootActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialogue_update_dialer, null);
        builder.setView(view);

        Button buttUpdate = (Button) view.findViewById(R.id.update_button);
        Button buttNoThanks = (Button) view.findViewById(R.id.dont_update_button);
        CheckBox checkBoxDontAskAgain = (CheckBox) view.findViewById(R.id.dont_ask_again_button);

        if (test == 1){
            checkBoxDontAskAgain.setVisibility(View.GONE);
        }

        final AlertDialog dialog = builder.create();

        // Touching outside does not close it, so one of the two buttons (or back) has to be used.
        dialog.setCanceledOnTouchOutside(false);


        Window window = dialog.getWindow();
        // A transparent window background leaves the visible frame to the inflated layout.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        buttUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // The target comes from the STUN info's autoUpdateUrl and is opened with
                // ACTION_VIEW, so whatever app handles that URL scheme opens it.
                browserIntent.setData(Uri.parse(SIPProvider.getStunInfo().autoUpdateUrl.toString()));
                startActivity(browserIntent);

                dialog.dismiss();
            }
        });

        buttNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        checkBoxDontAskAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Stores the inverse of the box: ticking "don't ask again" writes false to
                // check_update_automatically, which initUi reads (default true) before offering
                // this dialog.
                preferences.edit().putBoolean("check_update_automatically", !isChecked).commit();
            }
        });


        dialog.show();

    }

    /**
     * Sends the "restart_sip_provider" extra as a local broadcast on the dialer GUI action. It is
     * synchronized on the activity, so concurrent callers (such as the StartupTask callback and
     * onResume) send their broadcasts one at a time.
     */
    final synchronized void restartSipProvider()
    {
        final Intent dialIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        dialIntent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(dialIntent);
    }

    /**
     * Replaces the splash layout with the tab layout. Every field set here (registrationIcon,
     * balanceView, tabHost, stunInfo) stays null until this runs.
     */
    private void initUi() {


        // Swaps the splash layout for the tab layout; the findViewById calls below only work after
        // this.
        setContentView(R.layout.root);
        registrationIcon = (ImageView) findViewById(R.id.registration_status);
        // When STUN info has VOIP off, the registration icon is hidden but keeps its space,
        // because it uses INVISIBLE rather than GONE.
        if (!SIPProvider.getStunInfo().VOIP) {
            registrationIcon.setVisibility(View.INVISIBLE);
        }
        balanceView = (TextView) findViewById(R.id.info);
        stunInfo = SIPProvider.getStunInfo();
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before tabs are added, because this TabHost comes from a layout instead
        // of being created by TabActivity's own content.
        tabHost.setup();

        // The tag strings are only identifiers for the specs; the code here addresses tabs by
        // index, not tag.
        TabHost.TabSpec firstTabSpec = tabHost.newTabSpec("tide1");
        TabHost.TabSpec secondTabSpec = tabHost.newTabSpec("tid2");
        TabHost.TabSpec thirdTabSpec = tabHost.newTabSpec("tid3");
        TabHost.TabSpec forthTabSpec = tabHost.newTabSpec("tid4");
        TabHost.TabSpec fifthTabSpec = tabHost.newTabSpec("tid5");

        // The resulting indexes are 0 call log, 1 contacts, 2 dialpad, 3 IM/support (the only one
        // tagged "im"), and 4 more. selectDialpadTab, the contacts touch listener and onNewIntent
        // rely on these numbers.
        addTab(firstTabSpec, "", getResources().getDrawable(R.drawable.calllog), new Intent(this, CallLogActivity.class));
        addTab(secondTabSpec, "", getResources().getDrawable(R.drawable.ic_tab_contact), new Intent(this, ContactViewActivity.class));
        addTab(thirdTabSpec, "", getResources().getDrawable(R.drawable.dialpad), new Intent(this, ITelMobileDialerGUI.class));
        addTab(forthTabSpec, "im", getResources().getDrawable(R.drawable.support), new Intent(this, IMSFragmentActivity.class));
        addTab(fifthTabSpec, "", getResources().getDrawable(R.drawable.more), new Intent(this, MorePageActivity.class));


        selectDialpadTab();
        boolean showOptions = false;

        String username = preferences.getString("username", "");
        String passWord = preferences.getString("password", "");
        String pin = preferences.getString("PIN", "");
        String pass = preferences.getString("pass", "");
        // Example: with AUTO_PROVISION false and a stored username but an empty password,
        // showOptions becomes true and the Options screen opens.
        if (!stunInfo.AUTO_PROVISION && (username.length() == 0 || passWord.length() == 0)) showOptions = true;
        // In call-through mode, DID_AUTHENTICATION_TYPE 1 needs a PIN, and type 2 needs both a PIN
        // and "pass". Any other type adds no requirement.
        if (stunInfo.CALLTHROUGH && ((stunInfo.DID_AUTHENTICATION_TYPE == 1 && pin.length() == 0) || (stunInfo.DID_AUTHENTICATION_TYPE == 2 && (pin.length() == 0 || pass.length() == 0))))
            showOptions = true;

        if (showOptions) {
            Intent intent = new Intent(RootActivity.this, Options.class);
            // The result comes back to onActivityResult under OPTIONS_OPENED.
            startActivityForResult(intent, OPTIONS_OPENED);
        }

        // Fills the IM badge now that imNotificationView exists; before initUi the call does
        // nothing.
        updateTabNotification();

        ((View) tabHost.getTabWidget().getChildAt(1)).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch listener on the contacts tab (index 1). It returns false, so the tab
                // widget still gets the event and switches tabs normally. selectedTab is checked
                // before it is refreshed on each event, so the test sees the tab that was current
                // at the previous touch event. A finger lifted while contacts was already current
                // counts as a reselect.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (selectedTab == 1) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted, so it runs after the current touch event has been
                                // handled. Only a PhoneBookContainerActivity in the tab gets the
                                // reselect call.
                                if (getCurrentActivity() instanceof PhoneBookContainerActivity) {
                                    ((PhoneBookContainerActivity) getCurrentActivity()).onTabReselected();
                                }
                            }
                        });
                    }
                }
                selectedTab = tabHost.getCurrentTab();
                return false;
            }
        });

        // Offers the update only when one is available and the user has not ticked "don't ask
        // again" (the preference defaults to true).
        if (DurationFormatter.isUpdateAvailable() && preferences.getBoolean("check_update_automatically",true)) {

            showUpdateDialog(0);
        }
    }

    /**
     * Finishes the shell; onDestroy then unbinds and stops the service.
     */
    public void exitApp() {
        // After finish, onDestroy unregisters the receiver, disconnects the controller and stops
        // the service.
        finish();
    }


    /**
     * Request code shared by initUi and dialog 100011 so onActivityResult can tell Options results
     * apart.
     */
    private final static int OPTIONS_OPENED = 100010;


    public void showOperatorDialog() {

        // operatorDialogTask is created in onCreate, so this must not be called before onCreate.
        handler.post(operatorDialogTask);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK from Options sends message code 11 to the service. RESULT_CANCELED shows
        // dialog 100011, which offers to reopen Options or close the app; any other result code is
        // ignored.
        if (requestCode == OPTIONS_OPENED) {
            if (resultCode == Activity.RESULT_OK) {
                Message msg = dialerController.getService().obtainMessage();
                msg.what = 11;
                dialerController.getService().sendMessage(msg, null);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showDialog(100011);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same preference file, "MobileDialer", that SettingsChangeActivity reads and writes.
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        preferences.getBoolean("first_launch", true);
        dialerServiceIntent = new Intent(RootActivity.this, DialerService.class);
        // The service is started as well as connected, which is why onDestroy calls stopService
        // after disconnecting.
        startService(dialerServiceIntent);
        dialerController = new DialerController(this);
        dialerController.connect();
        // The receiver is registered here and unregistered first thing in onDestroy, so it stays
        // active for the whole life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));
        // An empty or missing op_code is replaced with the built-in R.string.opcode, so later
        // reads always find a non-empty value.
        if (preferences.getString("op_code", "").length() == 0) {
            preferences.edit().putString("op_code", getString(R.string.opcode)).commit();
        }
        boolean autoStart = preferences.getBoolean("autostart", false);
        int integrateWithDialer = preferences.getInt("integratewithdialer", R.id.integrate_native_no);
        // Writes the current values of autostart and integratewithdialer back, or their defaults
        // (false and R.id.integrate_native_no) if absent, so both keys exist in the file
        // afterwards.
        preferences.edit().putBoolean("autostart", autoStart).putInt("integratewithdialer", integrateWithDialer).commit();
        operatorDialogTask = new ShowOperatorDialogTask();
        // Both branches need operatorDialogTask, which is why it is assigned above this point.
        if (showSplash) {
            setContentView(R.layout.splash);
        } else {
            initUi();
        }
        // Asks for the registration state at once; onDialpadCreated repeats the request once the
        // dialpad exists.
        Intent registrationStatusIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("GET_REGISTRATION_STATUS", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationStatusIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 100:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.icon).setTitle(R.string.operator_code);
                final EditText editText = new EditText(this);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setHint(R.string.operator_code_hint);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Editable s = editText.getText();
                        String code = s.toString();
                        // Empty input saves nothing and leaves the managed dialog cached. A
                        // non-empty code is stored, the dialog is discarded, the dialer refreshes
                        // with the new code and the notice 100012 follows.
                        if (code.length() != 0) {
                            preferences.edit().putString("op_code", code).commit();
                            removeDialog(100);
                            refreshDialer();
                            showDialog(100012);
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Exits only when no service is bound yet.
                        if (RootActivity.this.dialerController.getService() == null) {
                            RootActivity.this.exitApp();
                        }
                    }
                });

                AlertDialog operatorDialog = builder.create();
                // The EditText gets 10-pixel spacing on each side inside the dialog.
                operatorDialog.setView(editText, 10, 10, 10, 10);
                dialog = operatorDialog;
                break;
            case 100012:
                androidx.appcompat.app.AlertDialog.Builder builder2 = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder2.setTitle(R.string.opcode_changed_title);
                builder2.setIcon(R.drawable.icon);
                builder2.setMessage(R.string.opcode_changed_alert);
                builder2.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                // Not cancelable, so back does not close it; only the OK button does, and that
                // button does nothing else.
                builder2.setCancelable(false);
                dialog = builder2.create();
                break;
            case 100011:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.empty_credential_title)
                        .setIcon(R.drawable.icon)
                        .setMessage(R.string.empty_credential_alert)
                        .setPositiveButton(R.string.yes_button,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removed before relaunching Options, so a second cancel
                                        // of Options rebuilds the dialog from scratch.
                                        removeDialog(100011);
                                        Intent intent = new Intent(RootActivity.this, Options.class);
                                        startActivityForResult(intent, OPTIONS_OPENED);

                                    }
                                })
                        .setNegativeButton(R.string.no_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeDialog(100011);
                                        /* User clicked Cancel */
                                        Toast.makeText(RootActivity.this, "Incomplete setup, please restart Dialer", Toast.LENGTH_SHORT).show();
                                        // finish leads to onDestroy, which stops the service too.
                                        RootActivity.this.finish();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface d) {
                                removeDialog(100011);
                                RootActivity.this.finish();
                            }
                        }).create();
                break;
            case 12:
                AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                builder3.setIcon(R.drawable.icon).setMessage(R.string.network_dialog_content)
                        .setTitle(R.string.network_dialog_title).setPositiveButton(R.string.network_dialog_connect,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // SIP restarts in onResume, back from the settings.
                                pendingRestart = true;
                                RootActivity.this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            }
                        }).setNegativeButton(R.string.network_dialog_work_offlie,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button and cancelling both end the activity through
                                // exitApp.
                                RootActivity.this.exitApp();
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        RootActivity.this.exitApp();
                    }
                });
                dialog = builder3.create();

                break;
            default:
                dialog = null;
        }
        return dialog;
    }


    /**
     * When the activity will eventually stop, the DialerController disconnect from the services
     * and free the object.
     **/
    @Override
    protected void onDestroy() {
        // Unregistered first, so no splash broadcast can reach a half torn-down activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        dialerController.disconnect();

        stopService(dialerServiceIntent);

        super.onDestroy();

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // ACTION_VIEW intents carry a contacts data URI. The row's MIME type picks the action: the
        // app's call type broadcasts "startcall" and its IM type broadcasts "startims", both with
        // the row's DATA1 value as the number.
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_VIEW)) {
                Log.d("DATA", "" + intent.getDataString());
                ContactNameResolver.Contact contact = resolveIntent(intent);
                if (contact != null) {
                    Log.d("DATA", new StringBuilder()
                            .append("name: ").append(contact.name)
                            .append("number: ").append(contact.number)
                            .append("mimetype: ").append(contact.mimeType)
                            .append("summery: ").append(contact.summary)
                            .append("details: ").append(contact.details)
                            .toString()
                    );

                    // Rows with no MIME type, or a type other than these two, are only logged.
                    if (contact.mimeType != null) {
                        if (contact.mimeType
                                .equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call")) {
                            final Intent dialIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                                    .putExtra("startcall", contact.number);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(dialIntent);
                        } else if (contact.mimeType
                                .equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im")) {
                            final Intent dialIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                                    .putExtra("startims", contact.number);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(dialIntent);
                        }
                    }

                }
            }

        }


        // Extra "hi" opens the support tab (3) and "missed" opens the call log (0). Both need
        // tabHost, so they are skipped while the splash is still showing.
        Bundle extras = intent.getExtras();
        // tabHost is null until initUi, so these extras are ignored while the splash is shown.
        if (extras != null && tabHost != null) {
            if (extras.containsKey("hi")) {
                tabHost.setCurrentTab(3);
            } else if (extras.containsKey("missed")) {
                tabHost.setCurrentTab(0);
            }
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the return from wireless settings started by dialog 12; the flag is cleared so
        // later resumes do not restart again.
        if (pendingRestart)
        {
            restartSipProvider();
            pendingRestart = false;
        }
        // The icon and balance come from static fields on SIPProvider, so they reflect the state
        // at resume time even if no broadcast arrived while the activity was away.
        int iconId = SIPProvider.registered ? R.drawable.active : R.drawable.inactive;

        if (registrationIcon != null) {
            registrationIcon.setBackgroundResource(iconId);
        }
        // A null or empty balance leaves the previous text unchanged.
        if (SIPProvider.balance != null && SIPProvider.balance.length() > 0) {
            setBalanceText(getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Set when the user leaves (for example with the home key); this class only sets the flag
        // and never clears it.
        AppForeground.userLeaving = true;
    }


    public String getOperatorName() {
        return operatorName;
    }

    /**
     * Asks for a rate only when SIP is registered and the service is connected; otherwise the call
     * does nothing.
     */
    public void requestRate(final String number) {
        // The service is not bound yet right after this screen is created.
        if (SIPProvider.registered && dialerController.getService() != null) {
            dialerController.getService().fetchRate(number);
        }
    }

    /**
     * Switches to the dialpad even when the service is not connected; only the service work below
     * is skipped.
     */
    public void refreshDialer() {

        selectDialpadTab();
        if (dialerController.getService() == null) {
            return;
        }
        // The new operator's settings are fetched first; SIP then restarts with them (what=12
        // alone restarts nothing).
        new Thread(new StartupTask(dialerController.getService(), new StartupTask.Callback() {
            @Override
            public void onComplete(int returnCode) {
                restartSipProvider();
            }
        })).start();

        // Message 12 goes out right away, without waiting for the StartupTask thread started just
        // above.
        Message msg = dialerController.getService().obtainMessage();
        msg.what = 12;
        dialerController.getService().sendMessage(msg, null);
    }


    /**
     * balanceView is null while the splash shows, so earlier calls are logged and dropped rather
     * than queued.
     */
    public void setBalanceText(String s) {
        Log.d("RootActivity", "called setBalance: " + s + " Registartion status: " + SIPProvider.registered);
        if (balanceView != null) {
            balanceView.setText(s);
        }
    }

    /**
     * Shows the active or inactive icon; calls made before initUi are dropped.
     */
    public void setRegistrationStatus(boolean active) {

        int iconId = active ? R.drawable.active : R.drawable.inactive;

        if (registrationIcon != null) {
            registrationIcon.setBackgroundResource(iconId);
        }
    }

    /**
     * Does nothing when either the controller or the service is missing.
     */
    public void refreshService() {
        if (dialerController != null && dialerController.getService() != null) {
            dialerController.getService().showTopUp();
        }
    }


    /**
     * Reads the unread count from the chat database on each call. For example, 3 new messages
     * shows "3" on the IM tab, and 0 hides the badge. Before initUi the badge view is null and
     * nothing changes.
     */
    public void updateTabNotification() {

        ChatDatabase chatDatabase = ChatDatabase.getInstance(this);
        int newMessageCount = chatDatabase.getNewMessageCount();
        if (imNotificationView != null && newMessageCount != 0) {
            imNotificationView.setVisibility(View.VISIBLE);
            imNotificationView.setText(newMessageCount+"");
        } else if (imNotificationView != null) {
            imNotificationView.setVisibility(View.GONE);
        }
    }


    /**
     * The dialpad's number changed: asks the service for the rate to that number.
     */
    public void onNumberChanged(String number) {
        requestRate(number);
    }

    /**
     * The dialpad's receiver exists only now, so the service is asked to send the registration
     * state and balance again.
     */
    public void onDialpadCreated() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("GET_REGISTRATION_STATUS", ""));
    }

    /**
     * Restarts SIP right away, whereas dialog 12 defers the restart to onResume through
     * pendingRestart.
     */
    public void onWifiSettingsClosed() {
        restartSipProvider();
    }

    /**
     * Hands a service handler code (13 VoIP, 14 call-through) with its number to the service.
     */
    public void sendServiceMessage(int what, Object obj) {
        // Messages are dropped, not queued, when the service is not connected.
        if (dialerController.getService() == null) {
            return;
        }
        Message msg = dialerController.getService().obtainMessage();
        msg.what = what;
        msg.obj = obj;
        dialerController.getService().sendMessage(msg, null);
    }

    /**
     * Index 2 is the dialpad, the third tab added in initUi.
     */
    public void selectDialpadTab() {
        // tabHost is null while the splash shows (dialog 100 can come before the tabs).
        if (tabHost != null) tabHost.setCurrentTab(2);
    }


    /**
     * Returns null when the intent carries no data or the lookup fails.
     */
    private ContactNameResolver.Contact resolveIntent(Intent intent) {
        // Queries the URI and reads only the first row's MIME type, DATA1, DATA2, DATA3 and
        // DISPLAY_NAME. An empty cursor still returns a Contact whose fields are all null. If the
        // query yields null, the close call throws and the catch returns null.
        final Uri contactUri = intent.getData();
        if (contactUri == null) {
            return null;
        }

        try {
            final ContactNameResolver.Contact person = new ContactNameResolver.Contact();
            Cursor cursor = this.getContentResolver().query(contactUri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                person.uri = contactUri;
                person.mimeType = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Data.MIMETYPE));
                person.number = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Data.DATA1));
                person.summary = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Data.DATA2));
                person.details = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Data.DATA3));
                person.name = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
            cursor.close();

            return person;
        } catch (Exception e) {
            return null;
        }

    }


}
