/*
 * Runs the dialer's long-lived background hub. It starts the SIP provider, keeps registration
 * alive across network and screen changes, and links the UI screens to the provider. onCreate
 * starts a startup task, makes a background handler thread, loads contacts and registers receivers
 * for GUI commands, connectivity, screen on/off, native outgoing calls and shutdown. Screens send
 * local broadcasts that guiCommandReceiver turns into calls, messaging, group and registration
 * actions. The provider calls back into the public methods, which answer with local broadcasts,
 * activities, dialogs or notifications. Static fields such as instance, registrationState,
 * contactNames and callAllowed are state shared with other classes. Turning the screen off sets an
 * alarm that pauses registration three minutes later; screen-on or a push resumes it.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.dialer.SmsActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.ims.ProfilePicManager;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.media.MediaController;
import com.elvalio.itelmobiledialer.protocol.domain.LogSharingTask;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.transport.ConnectionHelper;
import com.elvalio.itelmobiledialer.topup.TopUpEngine;
import com.elvalio.itelmobiledialer.util.AppUtil;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactMap;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;
import com.elvalio.itelmobiledialer.video.IncomingVideoCallAcitivity;
import com.elvalio.itelmobiledialer.video.OutgoingVideoCallerAcitivity;
import com.elvalio.itelmobiledialer.video.VideoCallSupport;
import com.elvalio.mobiledialer.inaani.R;

import data.chat.local.db.CallInfo;
import data.chat.local.db.ChatDatabase;
import data.chat.local.db.ChatMessage;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DialerService extends Service {

    /**
     * Registration code read here but set elsewhere. -1 makes network changes ignored, 103
     * reapplies the saved signalling setting after a network change, and 104 or 107 at startup may
     * start log sharing. It is volatile because worker threads read it.
     */
    public static volatile int registrationState;
    /**
     * CallStateListener sets this to true whenever native telephony is ringing or off hook, and to
     * false only when it is idle.
     */
    public static boolean inCall;
    /**
     * Cleared in onCreate and set by onStunProcessed after the first credential check, so the
     * signup screen is offered at most once per service creation.
     */
    public static boolean signupChecked;
    /**
     * Assigned early in onCreate and cleared in onDestroy. The static ServiceHandler, the picture
     * downloads and the contact sync reach the service through it.
     */
    static DialerService instance;
    public static DialerType dialerType = DialerType.EXPRESS_PLATINUM;
    public static Dialer dialer = Dialer.EXPRESS;
    public static String appVersion;
    /**
     * ContactsLoader notifies this monitor once contactNames and lastContacts are both loaded, so
     * a thread waiting on it can then read them.
     */
    public static Object contactsLock = new Object();
    /**
     * Set by outgoingCallReceiver when startCallThrough broadcasts its own outgoing-call intent.
     * newCallReceiver then lets the next native outgoing call through without the popup and clears
     * the flag.
     */
    private static boolean callHandledInternally;

    /**
     * When false and no network is available, restartSipProvider gives up and tells the splash
     * screen instead. onDestroy sets it to false.
     */
    public static volatile boolean serviceActive;
    /**
     * Loaded from LAST_CONTACT.txt by ContactsLoader. The contact observer then keeps it in step
     * with contactNames as numbers are added or removed.
     */
    public static volatile List<String> lastContacts = new ArrayList<String>();
    /**
     * startCallThrough clears this, and newCallReceiver sets it back to true when the native call
     * it let through arrives. The popup is shown only while it is true.
     */
    public static boolean callAllowed = true;
    /**
     * Maps digit-only phone numbers to display names. ContactsLoader replaces it as a whole, and
     * the contact observer then edits it in place. It is null until the first load finishes.
     */
    public static volatile ContactMap<String, String> contactNames;
    /**
     * Values of msg.what for ServiceHandler. The value 1, which has no constant, places a voice
     * call, and MSG_SET_IVR is accepted but does nothing.
     */
    private static final int MSG_OPEN_SMS = 2;
    private static final int MSG_OPEN_IMCHAT = 3;
    private static final int MSG_REJECT_CALL = 10;
    private static final int MSG_START_REGISTRATION = 11;
    private static final int MSG_SET_IVR = 12;
    private static final int MSG_OPEN_CALL_THROUGH = 13;
    private static final int MSG_OPEN_CALL_THROUGH_ACTIVITY = 14;
    private static final int MSG_OPEN_VIDEO_CALL = 15;
    private static final int MSG_STOP_SELF = 7;
    /**
     * Created lazily by SipStarter on a worker thread, so it stays null until the first start has
     * run. Many paths below check for null before using it.
     */
    SIPProvider sipProvider;
    /**
     * Built in onCreate on a background HandlerThread. Everything posted to it runs one task at a
     * time off the main thread, and onDestroy quits its looper.
     */
    private ServiceHandler handler = null;
    private final IBinder binder = new LocalBinder();
    /**
     * Registered in onCreate for call-state changes and unregistered in onDestroy with
     * LISTEN_NONE.
     */
    private CallStateListener phoneStateListener = new CallStateListener();
    /**
     * One shared runnable. Each restart runs it on a new thread, and its synchronized run makes
     * overlapping starts take turns.
     */
    private SipStarter sipStarter = new SipStarter();

    private String operatorName;
    private StunInfo stunInfo;
    private MediaController mediaController;
    /**
     * Set at the end of onStunProcessed. GET_REGISTRATION_STATUS replays onStunProcessed when it
     * is true, so a screen opened later still gets the operator name and the stun-processed
     * broadcast.
     */
    boolean stunProcessed = false;
    /**
     * Both are built in onCreate. pauseIntent restarts this service with the
     * stop_registration_and_unpublish extra, which onStartCommand turns into pauseRegistration.
     */
    private AlarmManager alarmManager = null;
    private PendingIntent pauseIntent = null;
    public volatile boolean isPaused = false;
    /**
     * Time of the last call to restartSipProvider, used by its 500 ms guard.
     */
    long lastStartTime = 0;
    /**
     * Listens for the app's own com.elvalio.itelmobiledialer.outgoingcall broadcast, which
     * startCallThrough sends shortly before it dials natively.
     */
    BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            callHandledInternally = true;
        }
    };

    /**
     * Runs on each CONNECTIVITY_ACTION. It compares the current local address with the one the SIP
     * provider last used, and when a real change is found it starts two independent threads: one
     * reloads operator settings and resumes registration, the other refreshes the provider's
     * network.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                ByteArray newIP = new ByteArray(AppUtil.getLocalIpAddress());

                Log.w("DialerService", "networkChangeReceiver: oldIP: " + SIPProvider.localIp + " newIP: " + newIP);

                // An unchanged address means nothing needs redoing. The loopback address means
                // there is no usable interface yet, so both cases are ignored.
                if (!newIP.equals(SIPProvider.localIp) && !newIP.toString().equals("127.0.0.1")) {
                    if (registrationState == -1)
                        return;

                    // First load & apply stun settings for operator
                    new Thread(new StartupTask(DialerService.this, new StartupTask.Callback() {
                        @Override
                        public void onComplete(int returnCode) {
                            if (sipProvider != null) {
                                // resets stun state and load & apply stun settings for operator
                                sipProvider.stunState = 0;
                                // The settings file is named "STUN_INFO_" plus the op code, with
                                // "_" and the suffix added only when the suffix is nonzero. With
                                // op code "12", suffix 2 gives STUN_INFO_12_2 and suffix 0 gives
                                // STUN_INFO_12.
                                int fileNo = StartupTask.resolveSuffix(returnCode);
                                if (AppUtil.fileExists(DialerService.this, "STUN_INFO_" + getOpCode() + (fileNo == 0 ? "" : ("_" + fileNo))))
                                    sipProvider.applyStunInfo(StartupTask.resolveSuffix(returnCode));
                                // Only in registration state 103 is the signalling setting saved
                                // by saveSigSol pushed into ConnectionHelper again.
                                if (registrationState == 103) {
                                    ConnectionHelper.applySigSol(getSigSol());
                                }
                            }
                            // Called even when no provider exists, since resumeRegistration checks
                            // for null itself.
                            resumeRegistration();
                        }
                    })).start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only when the provider asks to re-register on network changes. A
                                // missing provider is restarted first, but restartSipProvider
                                // creates it on yet another thread, so the check below may still
                                // find null and skip the refresh.
                                if (SIPProvider.reregisterOnNetwork) {
                                    if (sipProvider == null) {
                                        restartSipProvider();
                                    }
                                    if (sipProvider != null) {
                                        sipProvider.refreshNetwork();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }

        }
    };

    /**
     * Sends one string extra on the dialpad's local broadcast action. Most of the display updates
     * below go through here.
     */
    private void broadcastDialpad(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(key, value);

        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
    }

    /**
     * Used by onTaskRemoved, onDestroy and the shutdown receiver. It flushes and closes the chat
     * database right away on the calling thread, then turns SIP off on a separate thread.
     */
    private void stopSipAndCleanup() {
        final ChatDatabase db = ChatDatabase.getInstance(DialerService.this);
        db.flush();
        db.close();

        new Thread() {
            @Override
            public void run() {
                if (sipProvider != null) {
                    sipProvider.setSipActive(false);
                }
            }
        }.start();
    }

    /**
     * Picks VoIP or call-through for a new outgoing call. If there is network and the operator
     * allows VoIP but not call-through, VoIP is used. If call-through is allowed, the saved
     * per-network choice decides, with Wi-Fi checked before mobile data. When neither branch
     * applies, nothing happens.
     */
    private void dispatchCall(String number) {

        if (AppUtil.isNetworkAvailable(this) && !SIPProvider.getStunInfo().CALLTHROUGH && SIPProvider.getStunInfo().VOIP) {
            startVoipCall(number);
        } else if (SIPProvider.getStunInfo().CALLTHROUGH) {
            // Read as (provider exists and is not registered) or no network. Either way the call
            // goes through the native phone, since VoIP can't run.
            if (sipProvider != null && !SIPProvider.registered || !AppUtil.isNetworkAvailable(this)) {
                startCallThrough(number);
            } else if (AppUtil.isWifiConnected(this) && prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_voip) {
                startVoipCall(number);
            } else if (AppUtil.isWifiConnected(this) && prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through) {
                startCallThrough(number);
            } else if (AppUtil.isMobileDataConnected(this) && prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_voip) {
                startVoipCall(number);
            } else if (AppUtil.isMobileDataConnected(this) && prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_call_through) {
                startCallThrough(number);
            }
        }
    }

    /**
     * Places the call through the native phone app. It needs stunInfo, which onStunProcessed sets,
     * and returns early when the operator does not allow call-through.
     */
    private void startCallThrough(String number) {
        if (!stunInfo.CALLTHROUGH)
            return;

        // callInfo is reused for each such call. State 3 and call-log type 2 are stored with a
        // duration of 0.
        callInfo.number = number;
        callInfo.startTime = System.currentTimeMillis();
        callInfo.state = 3;
        ChatDatabase.getInstance(this).saveCallLog(callInfo.number, 2, callInfo.startTime, 0);
        // Keeps newCallReceiver from showing its VoIP/native popup for this native call.
        callAllowed = false;

        final Intent callIntent = new Intent(Intent.ACTION_CALL);
        // The number is formatted with the user's preferences before it becomes a tel: URI.
        Uri uri = Uri.parse("tel:" + PhoneNumberFormatter.format(number, prefs, true));
        // Sent before the delayed ACTION_CALL so that outgoingCallReceiver has marked the call as
        // internal by the time the native outgoing-call broadcast reaches newCallReceiver.
        sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
        callIntent.setData(uri);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Dials after 300 ms on the handler thread. FLAG_ACTIVITY_NEW_TASK is required because a
        // service has no activity task.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(callIntent);
            }
        }, 300);
    }

    /**
     * Sends the INVITE on its own thread and opens the call screen right away, without waiting for
     * the send. pendingAction, set by placeCall, picks the screen: 0 opens the voice call frame,
     * and any other value opens the outgoing video screen.
     */
    private void startVoipCall(final String number) {
        Log.i("MobileDialer", number);

        new Thread() {
            @Override
            public void run() {
                if (sipProvider == null)
                    return;
                sipProvider.sendOutgoing(new ByteArray(number));
            }
        }.start();
        if (sipProvider != null) {
            if (sipProvider.pendingAction == 0)
                openCallFrame("outgoing", number);
            else
                openVideoCall("outgoing", number, sipProvider.getLocalUsername() + "");
        }


    }

    /**
     * Rejects the current incoming call on a RejectCallThread, away from the caller's thread.
     */
    static void rejectCall(DialerService service) {
        new RejectCallThread(service).start();
    }

    /**
     * Handles both dialing and answering. Status 0 from the provider dispatches a new call, status
     * 1 accepts the ringing one, and any other status does nothing. callType, 0 for voice and 1
     * for video, is stored as pendingAction before dispatch so startVoipCall opens the matching
     * screen.
     */
    static void placeCall(DialerService service, String number, int callType) {
        int callStatus = 0;
        try {
            if (service.sipProvider != null) {
                callStatus = service.sipProvider.getCallStatus();
                service.sipProvider.pendingAction = callType;
            }
            // Without a provider the status stays 0, so dispatchCall still runs and a call-through
            // can still be placed.
            if (callStatus == 0) {
                service.dispatchCall(number);
            } else if (callStatus == 1) {
                new AcceptCallThread(service).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the balance shown on the dialpad, then asks the provider to register.
     */
    static void startRegistration(DialerService service) {
        service.updateBalance("");
        if (service.sipProvider != null) {
            service.sipProvider.register();
        }
    }

    /**
     * Takes the service down while the screen stays off. It is skipped when there is no provider
     * or a call is in progress. Otherwise it pauses SIP, sends a zero-expiry register, unpublishes
     * presence, shows status 2 (unregistered) on the dialpad, clears shared flags, tells the
     * splash and message screens to exit, and stops the service.
     */
    static void pauseRegistration(DialerService service) {
        if (service.sipProvider == null || SIPProvider.callInProgress) {
            return;
        }
        Log.d("DialerService", "Pausing registration...");
        service.sipProvider.pauseSip();
        service.sipProvider.sendRegister(0);
        service.sipProvider.unpublish();
        service.broadcastRegistrationImage(false);
        service.broadcastDialpad("com.elvalio.itelmobiledialer.message.update_display_status", service.getStatusText(2));
        service.updateBalance("");
        try {
            // The sleeps block the calling thread. From onStartCommand that is the handler thread,
            // so any work posted after the pause waits behind them.
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SIPProvider.registered = false;
        SIPProvider.sessionActive = false;
        Intent splashIntent = new Intent("splash_intent");
        splashIntent.putExtra("exit", "exit");
        LocalBroadcastManager.getInstance(service).sendBroadcast(splashIntent);
        Intent messageIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        messageIntent.putExtra("exit", "exit");
        LocalBroadcastManager.getInstance(service).sendBroadcast(messageIntent);
        try {
            Thread.sleep(250);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // stopSelf leads to onDestroy, which releases the locks and closes the chat database.
        service.stopSelf();
    }
    ///////////////////////////////////////////////////////////////////////////

    public String getGcmRegistrationId() {
        // Returns an empty string when no push registration id has been saved.
        return prefs.getString("gcm_registration_id", "");
    }

    /**
     * Called once the operator settings are known, and again from GET_REGISTRATION_STATUS. It
     * copies the provider's stun info into stunInfo, offers signup once when the username or
     * password is empty, and then tells the splash and dialer screens that setup is done.
     */
    public void onStunProcessed() {
        String username = this.getLocalUsername();
        String password = this.getPassword();
        String access = prefs.getString("access", "");

        this.stunInfo = SIPProvider.getStunInfo();

        boolean launchSignup = !signupChecked && ((username == null || username.length() == 0) || (password == null || password.length() == 0));
        if (launchSignup) {
            // Signup is launched only when the operator allows auto-provisioning and VoIP. If the
            // operator lists signup numbers, the SMS variant opens. signupChecked is set either
            // way.
            if (stunInfo.AUTO_PROVISION &&
                    stunInfo.VOIP) {
                final Intent intent = (stunInfo.signupNumbers.size() > 0) ?
                        new Intent(DialerService.this, SignupActivityWithSMS.class) :
                        new Intent(DialerService.this, SignupActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            signupChecked = true;
        }

        // SIP stays paused while credentials are missing. The restart_sip_provider command resumes
        // it once signup has produced new ones.
        if (launchSignup) {
            sipProvider.pauseSip();
        }

        broadcastOperatorName();

        broadcastFromDialer("broadcast_message_stun_processed", "");

        stunProcessed = true;
    }


    /**
     * Does nothing when the hash matches the saved one. Otherwise it downloads the user's own
     * picture on the handler thread. The new hash is saved as soon as the task is posted, so the
     * same hash is not fetched again even if that download fails.
     */
    public void downloadMyProfilePic(final String hash) {
        //only change when hash has changed
        if (hash.equals(prefs.getString("mypichash", ""))) {
            return;
        }

        Log.i("MobileDialer", "in downloaing pro pic");

        handler.post(new Runnable() {
            @Override
            public void run() {
                ProfilePicManager pm = new ProfilePicManager(DialerService.instance);
                File picFile = ProfilePicManager.getProfilePicFile(DialerService.instance, null);
                pm.downloadProfilePic(picFile,
                                      null,
                                      SIPProvider.getStunInfo().profilePictureBaseUrl.toString() ,
                                      DialerService.this.getLocalUsername(),
                                      DialerService.this.getPassword(),
                                      DialerService.this.getLocalUsername());
            }
        });

        prefs.edit().putString("mypichash", hash).commit();
    }

    /**
     * Unlike the user's own picture, the contact's hash is saved in the chat database only after
     * the download call returns, inside the posted task.
     */
    public void downloadContactPic(final String contact, final String hash) {
        if (hash.equals(chatStore.getContactPicHash(contact))) {
            return;
        }

        Log.i("MobileDialer", "in downloaing pro pic");

        handler.post(new Runnable() {
            @Override
            public void run() {
                ProfilePicManager pm = new ProfilePicManager(DialerService.instance);
                File picFile = ProfilePicManager.getProfilePicFile(DialerService.instance, contact);
                pm.downloadProfilePic(picFile,
                                      null,
                                      SIPProvider.getStunInfo().profilePictureBaseUrl.toString(),
                                      DialerService.this.getLocalUsername(),
                                      DialerService.this.getPassword(),
                                      contact);

                ChatDatabase.getInstance(DialerService.instance).updateContactPic(contact, hash);
            }
        });

    }

    /**
     * Stores the access value only if none is saved yet, so the first value received is kept.
     */
    public void saveAccess(String access) {
        if (prefs.getString("access", "").length() == 0) {
            prefs.edit().putString("access", access).commit();
        }
    }

    /**
     * Passes the user's credentials and the top-up server's host and port to TopUpEngine. Any
     * exception here, such as from an unset server, is only printed.
     */
    public void showTopUp() {
        try {
            TopUpEngine.setConnectionParams(getLocalUsername(), getPassword(),
                    SIPProvider.topUpServer.getAddress().getHostAddress(), SIPProvider.topUpServer.getPort());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the service was started by a push, it stops itself after the call ends and clears that
     * flag first, so this happens once per push start.
     */
    public void onCallFinished() {
        broadcastFromDialer("call_finish", "Call End");
        if (GCMMessageReceiver.startedByPush) {
            GCMMessageReceiver.startedByPush = false;
            instance.stopSelf();
        }
    }

    /**
     * Resets "homekeyexit" before bringing the call screen up as a new task.
     */
    public void openCallFrame(String from, String number) {
        Intent intent = new Intent(this, CallFrameGUIActivity.class);
        intent.putExtra("from_dialer", from);
        intent.putExtra("number", number);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        prefs.edit().putBoolean("homekeyexit", false).commit();
        startActivity(intent);
    }

    /**
     * The incoming screen gets the codec type. The outgoing screen does not, and only the outgoing
     * path resets "homekeyexit".
     */
    public void openVideoCall(String from, String number, String codecType) {
        if (from == "incoming") {
            Intent intent = new Intent(this, IncomingVideoCallAcitivity.class);
            intent.putExtra("from_dialer", from);
            intent.putExtra("number", number);
            intent.putExtra("codec_type", codecType);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, OutgoingVideoCallerAcitivity.class);
            intent.putExtra("from_dialer", from);
            intent.putExtra("number", number);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            prefs.edit().putBoolean("homekeyexit", false).commit();
            startActivity(intent);
        }
    }

    /**
     * Both media calls use the MediaController created in onCreate.
     */
    public void stopMedia() {
        mediaController.stop();
    }

    public void startMedia(boolean enabled) {
        mediaController.start(enabled);
    }

    /**
     * Shows a toast and stops when the operator has IM turned off or the user is not registered.
     * Otherwise it normalizes the number against the local username and opens the chat screen.
     */
    static void openImChat(DialerService service, final String number) {
        if (!service.stunInfo.IM) {
            Toast.makeText(service, R.string.im_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        if (!SIPProvider.registered) {
            Toast.makeText(service, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else {
            final Intent intent = new Intent(service, SendMessageActivity.class);
            intent.putExtra("number", AppUtil.normalizeNumber(number, service.getLocalUsername()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
        }

    }

    /**
     * When not registered, only a toast is shown. Without a provider or SMS server it returns
     * silently. A port of 0 means SMS is not set up, so the user is told it is missing.
     */
    static void openSms(DialerService service, final String number) {
        if (!SIPProvider.registered)
            Toast.makeText(service, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        else {
            if (null == service.sipProvider || null == SIPProvider.smsServer)
                return;
            if (SIPProvider.smsServer.getPort() == 0) {
                Toast.makeText(service, service.getText(R.string.sms_missing_prompt), Toast.LENGTH_LONG).show();
            } else {
                // The dialpad opens the SMS screen for its result, which it hands back as "sendsms".
                LocalBroadcastManager.getInstance(service).sendBroadcast(
                        new Intent("com.elvalio.dialer.dialpad_intent_filter").putExtra("newsms", number));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    public Message obtainMessage() {
        // Hands out messages bound to the service handler. Their what values are the MSG_
        // constants, plus 1 for a voice call.
        return handler.obtainMessage();
    }

    ///////////////////////////////////////////////////////////////////////////

    public void sendMessage(Message msg, Runnable callback) {
        // Queues the message on the handler thread, where ServiceHandler dispatches it by its what
        // value.
        handler.sendMessage(msg);
    }

    public static enum Dialer {
        EXPRESS, LITE, PLUS, SILVER
    }

    public static enum DialerType {
        EXPRESS_GOLD, EXPRESS_PLATINUM, LITE_GOLD, LITE_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, SILVER_GOLD, TEST, AIRTEL
    }

    /**
     * The "MobileDialer" preferences, assigned in onCreate. getOpCode loads them itself when they
     * are still null.
     */
    private SharedPreferences prefs;
    /**
     * Both locks are acquired in onCreate for the service's lifetime and released in onDestroy
     * only if held.
     */
    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Details of the latest call-through, overwritten by each startCallThrough.
     */
    private CallInfo callInfo = new CallInfo();

    /**
     * Screen on cancels any pending pause alarm, then resumes a paused registration if possible,
     * or restarts the provider when it is missing or inactive. Screen off schedules the pause
     * three minutes later.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("DialerService", "Screen is ON: " + Intent.ACTION_SCREEN_ON);
                if (alarmManager != null) {
                    alarmManager.cancel(pauseIntent);
                }
                if (sipProvider != null && sipProvider.isRegistrationPaused() && sipProvider.canResume()) {
                    Log.i("DialerService", "screenOnOffReceiver resuming registration");
                    sipProvider.resume();
                } else if (sipProvider == null || !sipProvider.isActive()) {
                    Log.i("DialerService", "screenOnOffReceiver restarting SIPProvider");
                    restartSipProvider();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("DialerService", "Screen is OFF: " + Intent.ACTION_SCREEN_OFF);
                schedulePauseRegistration();
            }
        }
    };

    /**
     * Returns "" when no op code is saved. restartSipProvider treats fewer than two characters as
     * no operator.
     */
    public String getOpCode() {
        if (prefs == null) {
            prefs = DialerService.this.getSharedPreferences("MobileDialer", 0);
        }
        return prefs.getString("op_code", "");
    }

    long lastChangeTime = 0;
    /**
     * Throttle for the contact observer: at most one sync is queued per 2000 ms.
     */
    long lastSyncTime = 0, syncIntervalMs = 2000;// 2sec



    /**
     * Keeps contactNames, lastContacts and the provider's contact subscriptions in step with the
     * device's phone numbers. With a null Handler, onChange runs on the thread that delivers the
     * change, so the actual sync is posted to the service handler.
     */
    private final ContentObserver contactObserver = new ContentObserver(null) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Only an explicit IM-off setting stops the sync. While stunInfo is still null the
            // sync goes ahead.
            if (null != stunInfo && !stunInfo.IM) {
                return;
            }

            if (sipProvider == null || !SIPProvider.registered) {
                return;
            }

            // A change inside the 2000 ms window is dropped, not queued. With the last sync at
            // 10000 ms, a change at 11500 is skipped and one at 12100 syncs.
            lastChangeTime = System.currentTimeMillis();
            if (lastChangeTime - lastSyncTime > syncIntervalMs) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Context context = DialerService.instance;
                        // Builds a list of every phone number on the device, reduced to digits
                        // only so it matches the keys of contactNames.
                        ArrayList<String> deviceContacts = new ArrayList<>();
                        if (context != null && context.getContentResolver() != null) {
                            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                            if (cursor != null) {
                                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                while (cursor.moveToNext()) {
                                    String number = cursor.getString(numberIndex);
                                    if (number != null) {
                                        number = number.replaceAll("\\D", "");
                                        deviceContacts.add(number);
                                    }
                                }
                                cursor.close();
                            }
                        }

                        // Numbers known before but no longer on the device are dropped from both
                        // collections and sent subscription value 1. Chat subscriptions are
                        // cancelled where present.
                        ArrayList<String> addingContacts = new ArrayList<>(deviceContacts);
                        Set<String> allContacts = DialerService.contactNames.keySet();
                        ArrayList<String> removingContacts = new ArrayList<>(allContacts);
                        removingContacts.removeAll(addingContacts);
                        for (int i = 0; i < removingContacts.size(); i++) {
                            DialerService.contactNames.remove(removingContacts.get(i));
                            DialerService.lastContacts.remove(removingContacts.get(i));
                            sipProvider.setContactSubscription(removingContacts.get(i), 1);
                            if (chatStore.isSubscribed(removingContacts.get(i))) {
                                chatStore.unsubscribe(removingContacts.get(i));
                                Log.i("kaito", "kaito testing sending unsubsribe" + removingContacts.get(i));


                            }
                        }

                        // Numbers on the device that are not yet known get a resolved name, join
                        // lastContacts and are sent subscription value 0.
                        addingContacts.removeAll(DialerService.contactNames.keySet());
                        String contactName;
                        for (int i = 0; i < addingContacts.size(); i++) {
                            contactName = ContactNameResolver.resolveName(DialerService.this, addingContacts.get(i));
                            DialerService.contactNames.put(addingContacts.get(i), contactName);
                            DialerService.lastContacts.add(addingContacts.get(i));
                            sipProvider.setContactSubscription(addingContacts.get(i), 0);
                            Log.i("kaito", "kaito testing sending subscribe" + addingContacts.get(i));
                        }
                        // Runs after both passes so the chat store sees the final set.
                        chatStore.refreshSubscriptions();
                    }
                });
                // Stamped when the sync is queued, not when it finishes.
                lastSyncTime = System.currentTimeMillis();
            }
        }
    };

    /**
     * Decodes GUI commands by extras key. Only the first matching key in this else-if chain is
     * handled, so an intent carrying both "startcall" and "startvideocall" places a voice call.
     */
    private BroadcastReceiver guiCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // These values are what placeCall stores as pendingAction, which startVoipCall uses to
            // choose the call screen.
            final int VOICE_CALL = 0;
            final int VIDEO_CALL = 1;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("requesttype")) {
                    String data = extras.getString("requesttype");
                    if (data != null) {
                        // These post runnables to the handler thread that send provider requests
                        // 100, 102 and 101.
                        if (data.equalsIgnoreCase("signup")) {
                            handler.post(signupRunnable);
                        } else if (data.equalsIgnoreCase("voicecall")) {
                            handler.post(voiceCallRunnable);
                        } else if (data.equalsIgnoreCase("pinverification")) {
                            handler.post(pinRunnable);
                        }
                    }
                } else if (extras.containsKey("shownumber")) {
                    String from = extras.getString("shownumber");
                    sendNumber(from);
                } else if (extras.containsKey("startcall")) {
                    String number = extras.getString("startcall");
                    placeCall(DialerService.this, number, VOICE_CALL);
                } else if (extras.containsKey("startvideocall")) {
                    String videocallNumber = extras.getString("startvideocall");
                    placeCall(DialerService.this, videocallNumber, VIDEO_CALL);
                } else if (extras.containsKey("callivr")) {
                    // Each service extension is dialed as a voice call only when the operator gave
                    // a nonempty one.
                    if (stunInfo.IVR_EXTENSION.length != 0) {
                        String phoneNumber = stunInfo.IVR_EXTENSION.toString();
                        placeCall(DialerService.this, phoneNumber, VOICE_CALL);
                    }
                } else if (extras.containsKey("callvoicemail")) {
                    if (stunInfo.VOICE_MAIL_EXTENSION.length != 0) {
                        String phoneNumber = stunInfo.VOICE_MAIL_EXTENSION.toString();
                        placeCall(DialerService.this, phoneNumber, VOICE_CALL);
                    }
                } else if (extras.containsKey("callsupport")) {
                    if (stunInfo.SUPPORT_EXTENSION.length != 0) {
                        String phoneNumber = stunInfo.SUPPORT_EXTENSION.toString();
                        placeCall(DialerService.this, phoneNumber, VOICE_CALL);
                    }
                } else if (extras.containsKey("acceptcall")) {
                    // Accepting reuses the current pendingAction, so a ringing video call is
                    // answered as video. The empty number is not used on the accept path.
                    placeCall(DialerService.this, "", sipProvider.pendingAction);
                } else if (extras.containsKey("rejectcall")) {
                    rejectCall(DialerService.this);
                } else if (extras.containsKey("sendsms")) {
                    // The same text goes to each target, each number normalized against the local
                    // username. Nothing is sent unless registered with at least one target.
                    String[] targets = extras.getStringArray("to1");
                    String message = extras.getString("compose");
                    if (sipProvider != null) {
                        if (SIPProvider.registered && (null != targets) && (targets.length != 0)) {
                            for (int i = 0; i < targets.length; ++i)
                                sipProvider.sendSms(AppUtil.normalizeNumber(targets[i], getLocalUsername()), message);
                        }
                    }
                } else if (extras.containsKey("startsms")) {
                    String number = extras.getString("startsms");

                    openSms(DialerService.this, number);
                }

                else if (extras.containsKey("settopupcredential")) {
                    showTopUp();
                } else if (extras.containsKey("creategroup")) {
                    // Expects at least two entries, passed to the provider in order.
                    String[] data = extras.getStringArray("creategroup");
                    sipProvider.createGroup(data[0], data[1]);
                } else if (extras.containsKey("startims")) {
                    String number = extras.getString("startims");

                    openImChat(DialerService.this, number);
                } else if (extras.containsKey("outgoingmessage")) {
                    // data[0] is the recipient and data[1] the text. An empty recipient drops the
                    // message.
                    String[] data = extras.getStringArray("outgoingmessage");
                    if (data == null || data[0] == null || data[0].length() == 0) {
                        return;
                    }

                    sipProvider.sendOutgoingMessage(data[0], data[1], false);//Text message
                } else if (extras.containsKey("outgoingfile")) {
                    String[] data = extras.getStringArray("outgoingfile");
                    // A toast is shown when the file is unusable; a usable one is sent by the SIP provider.
                    if (data != null && data[0] != null && data[0].length() > 1) {
                        File file = new File(data[1]);
                        if (!file.exists() || !file.canRead() || file.length() <= 0)
                            Toast.makeText(DialerService.this, R.string.invalid_file_can_not_send, Toast.LENGTH_LONG).show();
                        else
                            sipProvider.sendFile(data[0], data[1]);
                    }
                } else if (extras.containsKey("outgoinggroupmessage")) {
                    String[] data = extras.getStringArray("outgoinggroupmessage");
                    if (data == null || data[0] == null || data[0].length() == 0) {
                        return;
                    }

                    sipProvider.sendOutgoingMessage(data[0], data[1], true);//Group message
                } else if (extras.containsKey("changegroupname")) {
                    String[] data = extras.getStringArray("changegroupname");
                    if (data == null || data[0] == null || data[0].length() == 0) {
                        return;
                    }
                    sipProvider.changeGroupName(data[0], data[1]);
                } else if (extras.containsKey("addgroupmember")) {
                    String[] data = extras.getStringArray("addgroupmember");
                    if (data == null || data[0] == null || data[0].length() == 0) {
                        return;
                    }
                    sipProvider.addGroupMember(data[0], data[1]);
                } else if (extras.containsKey("removegroupmember")) {
                    String[] data = extras.getStringArray("removegroupmember");
                    if (data == null || data[0] == null || data[0].length() == 0) {
                        return;
                    }
                    sipProvider.removeGroupMember(data[0], data[1]);
                } else if (extras.containsKey("leavegroup")) {
                    // Leaving a group is sent as removing the local username from it.
                    String groupID = extras.getString("leavegroup");
                    sipProvider.removeGroupMember(groupID, DialerService.this.getLocalUsername());
                } else if (extras.containsKey("changestatus")) {
                    // Presence is sent only while registered, through statusRunnable on the
                    // handler thread.
                    if (sipProvider != null && SIPProvider.registered) {
                        handler.post(statusRunnable);
                    }
                } else if (extras.containsKey("get_rate_duration")) {
                    String number = extras.getString("get_rate_duration");
                    if (number != null)
                        fetchRate(number);

                } else if (extras.containsKey("from_call")) {
                    // The in-call screen's commands. Accept and reject act like acceptcall and
                    // rejectcall, and the rest switch Bluetooth, speaker and mute on the provider.
                    String msg = extras.getString("from_call");
                    if (msg == "accept") {
                        placeCall(DialerService.this, "", sipProvider.pendingAction);
                    } else if (msg == "reject") {
                        rejectCall(DialerService.this);
                    } else if (msg == "start_bluetooth") {
                        sipProvider.audioRouter.startBluetooth();
                    } else if (msg == "stop_bluetooth") {
                        sipProvider.audioRouter.stopBluetooth();
                    } else if (msg == "start_speaker") {
                        sipProvider.audioRouter.startSpeaker();
                    } else if (msg == "stop_speaker") {
                        sipProvider.audioRouter.stopSpeaker();
                    } else if (msg == "start_mute") {
                        sipProvider.callControls.mute();
                    } else if (msg == "stop_mute") {
                        sipProvider.callControls.unmute();
                    }
                } else if (extras.containsKey("send_dtmf")) {
                    String dtmf = extras.getString("send_dtmf");
                    // Only the first character of the extra is sent as the DTMF tone.
                    sipProvider.callControls.sendDtmf(dtmf.charAt(0));
                } else if (extras.containsKey("restart_sip_provider")) {
                    // Registration paused for a signup goes on with the new credentials.
                    if (sipProvider != null) sipProvider.resume();
                    // restartSipProvider ignores calls that come less than 500 ms after the
                    // previous one.
                    restartSipProvider();

                } else if (extras.containsKey("start_registration")) {
                    startRegistration(DialerService.this);
                } else if (extras.containsKey("send_register")) {
                    // The register command sends 60 and the unregister command sends 0 to
                    // sendRegister.
                    if (sipProvider != null)
                        sipProvider.sendRegister(60);
                } else if (extras.containsKey("send_unregister")) {
                    if (sipProvider != null)
                        sipProvider.sendRegister(0);
                } else if (extras.containsKey("GET_REGISTRATION_STATUS")) {
                    // Refreshes a newly shown dialpad. When registered, the balance reads as the
                    // balance_colon string, then the balance, a space and the currency; otherwise
                    // it is cleared.
                    String txtBal = "";
                    if (SIPProvider.registered) {
                        txtBal = getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency;
                    }
                    updateBalance(txtBal);
                    broadcastRegistrationImage(SIPProvider.registered);
                    updateDisplayStatus(SIPProvider.registered ? getString(R.string.registered) : getString(R.string.registering));
                    if (stunProcessed) {
                        onStunProcessed();
                    }
                }
            }
        }
    };



    /**
     * One reused task. onIncomingMessage fills its fields and posts it, so the notification is
     * built on the handler thread.
     */
    PendingMessageTask pendingMessage = new PendingMessageTask();
    class PendingMessageTask implements Runnable {
        String user;
        String content;
        String groupId;

        @Override
        public void run() {

            notifyChatMessage(user, content, groupId);

        }
    }

    private NotificationHelper notificationHelper;
    private ChatDatabase chatStore;

    /**
     * Stays quiet when the chat screen is in front showing this conversation: a one-to-one chat
     * with the same user when groupId is empty, or the same group otherwise. groupId must be
     * non-null.
     */
    public void notifyChatMessage(String user, String content, String groupId) {
        if (SendMessageActivity.isForeground &&
            ((groupId.length() == 0 && user.equalsIgnoreCase(SendMessageActivity.contactNumber)) ||
            (groupId.equalsIgnoreCase(SendMessageActivity.groupId)))) {
            return;
        }
        notificationHelper = NotificationHelper.getInstance(DialerService.this);
        notificationHelper.showNotification(user, content);
    }


    // listener for incoming call
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            inCall = state != TelephonyManager.CALL_STATE_IDLE;
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                        sipProvider.callOffhook = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                        sipProvider.callOffhook = false;
                    }
                    break;
            }
        }
    }

    /**
     * Stores an incoming chat message and announces it. An unknown group is first saved with
     * membership 0, and joining it is reported to the provider. The message is then saved as
     * incoming (direction 1, status 200), marked read only if its conversation is on screen, and a
     * notification is queued.
     */
    public void onIncomingMessage(String smsId, com.elvalio.itelmobiledialer.newMessaging.Message message) {
        if (message.getGroupId().length() != 0 && !this.chatStore.hasGroup(message.getGroupId())) {
            this.chatStore.saveGroup(message.getGroupId(), message.getGroupName(), message.getGroupMembers(), 0);
            sipProvider.sendGroupJoined(message.getGroupId());
        }

        SendMessageActivity.pendingSend = true;
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.content = message.getMsgContent();
        chatMessage.user = message.getFromUser();
        chatMessage.status = 200;
        chatMessage.timestamp = message.getTimeStamp();
        chatMessage.direction = 1;

        chatMessage.groupId = message.getGroupId();
        if( SendMessageActivity.isForeground &&
            ((chatMessage.groupId.length() == 0 && chatMessage.user.equalsIgnoreCase(SendMessageActivity.contactNumber)) ||
            (chatMessage.groupId.equalsIgnoreCase(SendMessageActivity.groupId))) ) {
            chatMessage.read = 1;
        } else {
            chatMessage.read = 0;
        }
        chatMessage.callId = smsId;

        if (message.getGroupId().length() == 0)
            this.chatStore.saveMessage(chatMessage);
        else
            this.chatStore.saveGroupMessage(chatMessage);

        // The splash screen is told to flag the chat tab before the notification task is posted.
        broadcastSplash("show_tab_notification", "");
        this.pendingMessage.user = chatMessage.user;
        this.pendingMessage.content = chatMessage.content;
        this.pendingMessage.groupId = chatMessage.groupId;
        handler.post(this.pendingMessage);
    }

    /**
     * These four relay group events from the provider to the message screens on the messageintent
     * action.
     */
    public void sendGroupJoined(String groupID) {
        this.broadcastMessage("group_joined", groupID);
    }

    public void sendGroupLeft(String groupID) {
        this.broadcastMessage("group_left", groupID);
    }

    public void sendGroupMembers(String groupID) {
        this.broadcastMessage("update_group_members", groupID);
    }

    public void sendGroupName(String groupID) {
        this.broadcastMessage("update_group_name", groupID);
    }

    /**
     * Stores a new group and adds a system message to it. When the local user created the group, a
     * single text is both stored and notified. Otherwise the creator's number is replaced by a
     * resolved name where one is found. The stored text then differs from the notification, which
     * also names the group.
     */
    public void onGroupCreated(String contact, String smsId, String groupId, String groupName, String members, int membership) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("com.elvalio.itelmobiledialer.message.group_created", groupId);
        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);

        chatStore.saveGroup(groupId, groupName, members, membership);

        if (contact.equals(getLocalUsername())) {
            String systemMessage = DialerService.this.getString(R.string.a_group_has_been_created);
            chatStore.saveSystemMessage(smsId, groupId, systemMessage);
            notifyChatMessage(contact, systemMessage, groupId);
        } else {
            String contactedName = ContactNameResolver.resolveName(DialerService.this, contact);
            if (contactedName != null) {
                contact = contactedName;
            }
            String systemMessage = String.format(DialerService.this.getString(R.string.someone_has_added_you_to_this_group), contact);
            chatStore.saveSystemMessage(smsId, groupId, systemMessage);

            systemMessage = String.format(DialerService.this.getString(R.string.someone_has_added_you_to_the_group), contact, groupName);
            notifyChatMessage(contact, systemMessage, groupId);
        }
    }

    /**
     * Tells the message screens first, then saves the new name, members, membership and
     * subscription.
     */
    public void onGroupInfoUpdated(String contact, String groupId, String groupName, String members, int membership, int subscribed) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("update_group_info", groupId);
        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
        chatStore.updateGroupInfo(groupId, groupName, members, membership, subscribed);
    }



    /**
     * Startup order matters. instance is set before ChatDatabase.getInstance reads it, and the
     * handler and preferences must exist before the receivers that use them are registered.
     */
    @Override
    public void onCreate() {
        ////////////////////////////////
        isPaused = false;

        // The startup task runs on its own thread. Its callback restarts SIP even though onCreate
        // also restarts it below, and the 500 ms guard in restartSipProvider may drop one of the
        // two calls.
        new Thread(new StartupTask(this, new StartupTask.Callback() {
            @Override
            public void onComplete(int returnCode) {
                restartSipProvider();

                if ((registrationState == 104 ||
                        registrationState == 107) &&
                        !NetworkLogSharingManager.isSharingEnabled()) {

                    // share network logs for roughly half of the starts
                    int randomResult = AppUtil.nextRandom() % 10;
                    if (randomResult == 1 || randomResult == 3 || randomResult == 5 || randomResult == 7 || randomResult == 9) {
                        new Thread(new LogSharingTask()).start();
                    }
                }
            }
        })).start();


        ///////////////////////////////
        mediaController = new MediaController(this);
        signupChecked = false;
        notificationHelper = NotificationHelper.getInstance(DialerService.this);
        notificationHelper.attach(DialerService.this);
        instance = this;
        new ServiceBootstrap(this).init();

        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        chatStore = ChatDatabase.getInstance(DialerService.instance);
        // Background-priority thread. Every handler.post in this class runs here, one task at a
        // time.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new ServiceHandler(thread.getLooper());
        prefs = getSharedPreferences("MobileDialer", 0);

        (new ContactsLoader()).execute();


        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(DialerService.this, DialerService.class);
        intent.putExtra("stop_registration_and_unpublish", "");

        // Request code 9478 with FLAG_CANCEL_CURRENT keeps a single pause intent, which
        // schedulePauseRegistration replaces and the screen-on path cancels.
        pauseIntent = PendingIntent.getService(DialerService.this, 9478, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Registered on the local broadcast manager, so only senders inside this process reach it.
        LocalBroadcastManager.getInstance(DialerService.this).registerReceiver(guiCommandReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        registerReceiver(newCallReceiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
        // From API 33 a receiver must state whether it is exported. Older versions guard it with
        // the app's own permission instead.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        IntentFilter screenOnOffFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(screenReceiver, screenOnOffFilter);

        // Watches the whole Contacts tree, descendants included.
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);

        restartSipProvider();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        try {
            // A partial wake lock keeps the CPU running with the screen off for as long as the
            // service lives.
            cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "service:");
            cpuWakeLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "CpuLock: ", e);
        }

        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // A full Wi-Fi lock keeps the radio on alongside the CPU lock.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "WifiLock: ", e);
        }

        // Chat groups and messages are loaded on a separate thread, groups before messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                chatStore.loadGroups();
                chatStore.loadMessages();
            }
        }).start();
        // Toasts once when video calling is unsupported on this device, and otherwise configures
        // it from preferences.
        if (VideoCallSupport.isSupported()) {
            VideoCallSupport.enabled = true;
            VideoCallSupport.configure(this.prefs);
        } else {
            VideoCallSupport.enabled = false;
            Toast.makeText(DialerService.this, R.string.video_calling_is_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * As a side effect, copies the saved MX flag into SIPProvider.sigDomainMx. The result is the
     * saved domain, or failing that the operator's first signalling domain, or "" when there is
     * none.
     */
    public String getSignallingDomain() {
        try {
            SIPProvider.sigDomainMx = prefs.getBoolean("sig_domain_dns_type_mx", false);
            return prefs.getString("sig_domain", (SIPProvider.getStunInfo().duSignallingDomain.size() > 0 ? SIPProvider.getStunInfo().duSignallingDomain.get(0) : ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SIPProvider.getStunInfo().duSignallingDomain.size() > 0 ? SIPProvider.getStunInfo().duSignallingDomain.get(0) : "";
    }

    public void saveSigDomain(String sigDomain) {
        // The domain and the current MX flag are saved together, so getSignallingDomain restores
        // them as a pair.
        this.prefs.edit().putString("sig_domain", sigDomain).putBoolean("sig_domain_dns_type_mx", SIPProvider.sigDomainMx).commit();
    }

    public int getSigSol() {
        return this.prefs.getInt("sig_sol", 0);
    }

    public void saveSigSol(int sigSol) {
        this.prefs.edit().putInt("sig_sol", sigSol).commit();
    }

    public int getVersionCode() {
        return this.prefs.getInt("version_code", 0);
    }

    public void saveVersionCode() {
        // Stores a fixed code, which getVersionCode then returns instead of its default of 0.
        this.prefs.edit().putInt("version_code", 4010030).commit();
    }

    public String getUsername() {
        // Reads the same "username" key as getLocalUsername.
        return prefs.getString("username", "");
    }

    public String getPhone() {
        return prefs.getString("phone", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    public void updateDisplayStatus(String status) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_display_status", status);
    }

    public void sendDisplayDuration(String duration) {
        broadcastFromDialer("display_duration", duration);
    }

    public void sendDisplayStatus(String status) {
        broadcastFromDialer("display_status", status);
    }

    public void updateInfo(String info) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_info", info);
    }

    public void sendNumber(String number) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_number", number);
    }

    /**
     * Synchronized, so the network check, the 500 ms guard and the op-code check run one caller at
     * a time. Once they pass, SipStarter runs on a new thread, which creates the provider if
     * needed and starts a session.
     */
    private synchronized void restartSipProvider() {

        if (!DialerService.serviceActive && !AppUtil.isNetworkAvailable(DialerService.this)) {
            // The splash key is sent spelled exactly as shown, and the receiver must match it.
            broadcastSplash("newtork_unavialble", "");
            return;
        }

        // Calls closer than 500 ms apart are dropped, and each dropped call also moves
        // lastStartTime forward. A steady burst of calls every 400 ms therefore never starts the
        // provider, and only a gap of 500 ms or more lets one through.
        if ((System.currentTimeMillis()-lastStartTime)<500){
            lastStartTime = System.currentTimeMillis();
            return;
        }
        lastStartTime = System.currentTimeMillis();

        if (getOpCode().length() < 2) {
            // Without an op code of at least two characters, the splash screen is asked to get the
            // operator instead.
            broadcastSplash("get_operator", "");
            return;
        }
        new Thread(sipStarter).start();
    }

    /**
     * Does nothing unless rate lookup is enabled. Otherwise the provider's rate request runs on
     * the handler thread.
     */
    public void fetchRate(final String num) {
        if (!SIPProvider.rateEnabled) {
            return;
        }

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                sipProvider.requestRateDetails(num);
            }
        });

    }

    public String getLocalUsername() {
        return prefs.getString("username", "");
    }

    public String getSwitchIp() {
        return prefs.getString("switch_ip", "0.0.0.0");
    }

    public int getSwitchPort() {
        // Stored as a string. A value that is not numeric makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(prefs.getString("switch_port", "0"));
    }

    public byte[] getIvr() {
        // Uses the platform default charset, and an unsaved value gives an empty array.
        return prefs.getString("ivr", "").getBytes();
    }

    public void updateUsername(String username) {
        // Only a nonempty name that differs from the saved one reaches the chat store; the
        // preferences are not changed here.
        if (username.length() > 0 && !username.equals(getLocalUsername())) {
            chatStore.setUsername(username);

        }
    }

    public String getPrimaryOpcode() {
        return this.getString(R.string.primary_opcode);
    }

    /**
     * Maps status codes 1 to 27 to display strings, for example 2 to unregistered and 3 to
     * registered. Any other code gives "".
     */
    public String getStatusText(int status) {
        switch (status) {
            case 1:
                return getString(R.string.registering);
            case 2:
                return getString(R.string.unregistered);
            case 3:
                return getString(R.string.registered);
            case 4:
                return getString(R.string.connected);
            case 5:
                return getString(R.string.invalid_code);
            case 6:
                return getString(R.string.incoming_call);
            case 7:
                return getString(R.string.invalid_login);
            case 8:
                return getString(R.string.call_progressing);
            case 9:
                return getString(R.string.group_has_been_created);
            case 10:
                return getString(R.string.someone_has_added_you_to_this_group);
            case 11:
                return getString(R.string.you_have_left_the_group);
            case 12:
                return getString(R.string.someone_has_added_someone_to_group);
            case 13:
                return getString(R.string.you_have_changed_group_name);
            case 14:
                return getString(R.string.someone_has_changed_group_name);
            case 15:
                return getString(R.string.you_have_added_someone_to_this_group);
            case 16:
                return getString(R.string.someone_has_removed_you_from_the_group);
            case 17:
                return getString(R.string.you_left_the_group);
            case 18:
                return getString(R.string.someone_left_group);
            case 19:
                return getString(R.string.you_have_removed_someone_from_group);
            case 20:
                return getString(R.string.someone_has_removed_someone_from_the_group);
            case 21:
                return getString(R.string.balance_colon);
            case 22:
                return getString(R.string.opcode);
            case 23:
                return getString(R.string.someone_has_added_someone_to_group_notification);
            case 24:
                return getString(R.string.someone_has_removed_you_from_the_group_notification);
            case 25:
                return getString(R.string.someone_left_group_notification);
            case 26:
                return getString(R.string.someone_has_removed_someone_from_the_group_notification);
            case 27:
                return getString(R.string.initializing);

            default:
                break;
        }
        return "";
    }

    public void clearNumber() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_number", "");

    }

    public void setOperatorName(String name) {
        this.operatorName = name;
        Log.i("liora-test", "operatorName " + operatorName);
        // The match ignores case. Only this exact name sends the corrupted-dialer message to the
        // dialpad.
        if (this.operatorName.equalsIgnoreCase("Dialer Corrupted")) {
            Log.i("liora-test", "display error message");
            broadcastDialpad("com.elvalio.itelmobiledialer.message.dialer_corrupted_message", "");
        }
    }

    public void sendOperatorWebsite() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_operator_website", "");
    }

    public void updateBalance(String data) {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.update_balance", data);
        Log.d("DialerService", "called update blance: " + data);
    }

    /**
     * The status_changed broadcast goes out only when the open chat is with this user. The general
     * changestatus broadcast always goes out.
     */
    public void updateContactStatus(String user, int status, String content) {
        chatStore.updateStatus(user, status, content);
        if (user.equals(SendMessageActivity.contactNumber)) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
            intent.putExtra("status_changed", status);
            LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
        }
        Intent changeIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        changeIntent.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(changeIntent);
    }

    public void broadcastRegistrationImage(boolean status) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", status);

        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
    }


    private void broadcastFromDialer(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(key, value);

        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
    }

    public void broadcastOperatorName() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("operator_name", this.operatorName);
        // The website extra is always sent as null.
        intent.putExtra("operator_website", (String) null);
        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
    }

    public void sendStopDialogue() {
        broadcastFromDialer("stop_dialogue", "");
    }

    /**
     * Saves a message the user sent: direction 0, already read, status -1, unlike the 200 given to
     * incoming ones. It goes to the group or direct table depending on the groupId.
     */
    public void storeMessage(com.elvalio.itelmobiledialer.newMessaging.Message message, String content) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.content = content;
        chatMessage.user = message.getUser();
        chatMessage.timestamp = message.getTimeStamp();
        chatMessage.direction = 0;
        chatMessage.read = 1;
        chatMessage.status = -1;
        chatMessage.callId = message.getCallID();
        chatMessage.groupId = message.getGroupId();

        if (message.getGroupId().length() != 0)
            chatStore.saveGroupMessage(chatMessage);
        else
            chatStore.saveMessage(chatMessage);
    }

    public void showToast(final String msg) {
        // Posted to the handler thread, which has a Looper, so this can be called from any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DialerService.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reports validity to the recharge screen at once. On the handler thread, a valid pin for a
     * different username replaces the saved credentials; a valid pin for the same username changes
     * nothing and shows no toast.
     */
    public void onPinValidityChecked(final String username, final String password, final boolean valid) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.recharge");
        intent.putExtra("CHECK_PIN_VALIDITY", valid);
        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    if (!getLocalUsername().equals(username)) {
                        Toast.makeText(DialerService.this, "Your pin is successfully changed.", Toast.LENGTH_LONG).show();
                        prefs.edit().putString("username", username).putString("password", password).commit();
                    }
                } else {
                    Toast.makeText(DialerService.this, "Pin information is not valid. Please check.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Turns a failed call into one error dialog. The reason text, at most 300 characters, is taken
     * after "text=" up to the carriage return, and only when "Reason: " appears after index 0.
     * Reason checks come before plain response codes: a 486 whose reason says "Call Limit
     * Exceeded" becomes 809 (call limit exceeded), not busy.
     */
    public void onCallFailed(int responseCode, String response) {
        ByteArray responseBytes = new ByteArray(response);
        ByteArray reason = new ByteArray(300);
        if (responseBytes.iTelStrstr("Reason: ") > 0) {
            responseBytes.getStrValueUptoSlashR("text=", reason, 300);
        }
        int errorType;
        // A 403 whose reason says "Service Unavailable" is shown as an invalid number, and so is a
        // missing originating client.
        if (reason.toString().contains("Originating client not found")
                || (responseCode == 403 && reason.toString().contains("Service Unavailable"))) {
            errorType = 404;
        } else if (response.contains("crossed max allowed concurrent number of call")
                || reason.toString().contains("Call Limit Exceeded")) {
            errorType = 809;
        } else if (reason.toString().contains("Client  balance is Zero or Negative")
                || reason.toString().contains("Client Does not have sufficient balance to make call")) {
            errorType = 1003;
        } else if (reason.toString().contains("Client Does Not Have Rate For")) {
            errorType = 1001;
        } else if (responseCode == 4004) {
            errorType = 4004;
        } else if (responseCode == 486) {
            errorType = 486;
        } else if (responseCode == 408) {
            errorType = 408;
        } else if (responseCode == 503) {
            errorType = 503;
        } else if (responseCode == 404) {
            errorType = 404;
        } else if (responseCode == 480) {
            errorType = 480;
        } else {
            // Anything unmatched, such as a plain 403 without these reasons, becomes 1000, which
            // shows the extracted reason text itself.
            errorType = 1000;
        }

        Intent intent = new Intent();
        intent.setClass(this, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (errorType) {
            case 403:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.FORBIDDEN);
                startActivity(intent);
                break;
            case 404:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.INVALID_NUMBER);
                startActivity(intent);
                break;
            case 408:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.TIME_OUT);
                startActivity(intent);
                break;
            case 480:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.TEMPORARILY_NOT_AVAILABLE);
                startActivity(intent);
                break;
            case 486:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.BUSY);
                startActivity(intent);
                break;
            case 503:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.SERVICE_UNAVAILABLE);
                startActivity(intent);
                break;
            case 809:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.CALL_LIMIT_EXCEED);
                startActivity(intent);
                break;
            case 1003:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.INSUFFICIENT_BALANCE);
                startActivity(intent);
                break;
            case 4004:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.LIMITED_CONNECTIVITY);
                startActivity(intent);
                break;
            case 1000:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.ERROR_REASON);
                intent.putExtra("KEY_DIALOG_MESSAGE", reason.toString());
                startActivity(intent);
                break;
            case 1001:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.DESTINATION_NOT_ALLOWED);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * These helpers each send one string extra on the message, splash or signup action.
     */
    private void broadcastMessage(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra(key, value);

        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
    }

    private void broadcastSplash(String key, String value) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(key, value);

        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
    }

    private void broadcastSignup(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(key, value);

        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
    }

    public void sendMobileDialerFingerPrint() {
    }

    public void resumeRcBeforeUnpause() {
    }

    public void releaseResources() {
    }

    public class LocalBinder extends Binder {
        /**
         * Lets a bound client in the same process get the service object directly.
         */
        public DialerService getService() {
            return DialerService.this;
        }
    }

    /**
     * Creates the provider on first run and starts a session on each run. Its synchronized run
     * means two restart threads never create two providers.
     */
    public class SipStarter implements Runnable {
        @Override
        public synchronized void run() {
            if (sipProvider == null) {
                sipProvider = new SIPProvider(DialerService.this);
            }
            sipProvider.startSession();
        }
    }

    /**
     * Static, so it holds no reference to the service and reaches it through instance.
     */
    private static final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    placeCall(instance, (String) msg.obj, 0);
                    break;
                case MSG_OPEN_SMS:
                    openSms(instance, (String) msg.obj);
                    break;
                case MSG_OPEN_IMCHAT:
                    openImChat(instance, (String) msg.obj);
                    break;
                case MSG_STOP_SELF:
                    if (instance != null) {
                        instance.stopSelf();
                        Log.i("MobileDialer", "service stopped");
                    }
                    break;
                case MSG_OPEN_CALL_THROUGH:
                    // The routing dialog's VoIP choice is a voice call.
                    if (instance.sipProvider != null) instance.sipProvider.pendingAction = 0;
                    instance.startVoipCall((String) msg.obj);
                    break;
                // This message, not MSG_OPEN_CALL_THROUGH, leads to a native call-through.
                case MSG_OPEN_CALL_THROUGH_ACTIVITY:
                    instance.startCallThrough((String) msg.obj);
                    break;
                case MSG_OPEN_VIDEO_CALL:
                    placeCall(instance, (String) msg.obj, 1);
                    break;
                case MSG_REJECT_CALL:
                    rejectCall(instance);
                    break;
                case MSG_START_REGISTRATION:
                    startRegistration(instance);
                    break;
                case MSG_SET_IVR:
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        if (intent != null && intent.getExtras() != null)
        {

            // Delivered by the pause alarm. The pause runs on the handler thread, and the alarm is
            // cancelled afterwards.
            if (intent.hasExtra("stop_registration_and_unpublish")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("DialerService", "PauseRegistration pausing registration now...");

                            pauseRegistration(DialerService.this);

                            if (alarmManager != null) {
                                alarmManager.cancel(pauseIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

            // Resume if paused or restart if stopped
            if (intent.hasExtra("got_push"))
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        try {
                            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                            // A dim-screen wake lock is held only while this task runs.
                            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GCM:");
                            wakeLock.acquire();

                            // A register is sent only when the operator's switch address and port
                            // are valid.
                            if (sipProvider != null && !SIPProvider.getStunInfo().isSwitchIpIntAndPortInvalid()) {
                                Log.i("DialerService", "GOT_PUSH sending registration");
                                sipProvider.sendRegister(60);
                            }

                            if (sipProvider != null && sipProvider.isRegistrationPaused() && sipProvider.canResume()) {
                                Log.i("DialerService", "GOT_PUSH resuming registration");
                                sipProvider.resume();
                            } else if (sipProvider == null || !sipProvider.isActive()) {
                                Log.i("DialerService", "GOT_PUSH restarting SIPProvider");

                                restartSipProvider();
                            }

                            wakeLock.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Releases the wake lock of the starting broadcast as soon as the task is queued,
                // not after it runs.
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
        }

        boolean screenOn = false;
        // From API 20, the screen counts as on if any display is not off. Older versions ask
        // PowerManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            screenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                    break;
                }
            }
        } else {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager.isScreenOn()) {
                screenOn = true;
            }
        }

        // A start with the screen off, for example from a push, still schedules the pause.
        if (screenOn == false) {
            Log.d("DialerService", "Screen is off. scheduling PauseRegistration");
            schedulePauseRegistration();
        }

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved called");
        // Swiping the app away flushes and closes the chat database, turns SIP off and stops the
        // service.
        super.onTaskRemoved(rootIntent);
        stopSipAndCleanup();

        stopSelf();

    }

    @Override
    public void onDestroy() {
        // The root activity shows the splash screen again on its next start.
        RootActivity.showSplash = true;

        serviceActive = false;
        stopForeground(true);
        instance = null;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(DialerService.this).unregisterReceiver(guiCommandReceiver);
        this.unregisterReceiver(networkReceiver);
        this.unregisterReceiver(newCallReceiver);
        this.unregisterReceiver(shutdownReceiver);
        this.unregisterReceiver(outgoingCallReceiver);
        this.unregisterReceiver(screenReceiver);
        getApplicationContext().getContentResolver().unregisterContentObserver(contactObserver);

        if(wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        if(cpuWakeLock != null && cpuWakeLock.isHeld())
            cpuWakeLock.release();

        stopSipAndCleanup();
        // Quitting the looper drops any tasks still queued on the handler.
        handler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Resumes the provider and sends a register with 60, the same value the send_register command
     * uses.
     */
    public void resumeRegistration() {
        if (sipProvider != null) {
            Log.w("DialerService", "resuming registration");
            sipProvider.resume();

            sipProvider.sendRegister(60);
        }

    }

    public void schedulePauseRegistration() {
        // Schedule PauseRegistration 3 minutes later from the last startService with stop_registration_and_unpublish.
        if (alarmManager != null) {
            // Cancelling first means each call pushes the deadline back. Three minutes is 3 * 60 *
            // 1000 = 180000 ms of elapsed realtime, which keeps counting during sleep and wakes
            // the device.
            alarmManager.cancel(pauseIntent);
            Log.d("AlarmManager", "Registration cancelled");
        }
        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT < 19) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3 * 60 * 1000, pauseIntent);
            } else {
                // From API 19, set may deliver late, so setExact is used to keep the three
                // minutes.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3 * 60 * 1000, pauseIntent);
            }
            Log.d("DialerService", "PauseRegistration scheduled");
        }
    }

    /**
     * The username and phone are saved only when a username comes with them. The pin is kept as
     * TEMP_PIN, sent by pinRunnable, and becomes the password only in onSignupSuccess.
     */
    public void onSignupPinReceived(String username, String phone, String pin) {
        Log.d("DialerService", "onSignupPinReceived: USER: " + username + " PHONE: " + phone);

        if (username != null && username.length() != 0) {
            prefs.edit().putString("username", username).commit();
            prefs.edit().putString("phone", phone).commit();
        }

        prefs.edit().putString("TEMP_PIN", pin).commit();
        broadcastSignup("requesttype", "pin_received");
    }

    public void onSignupSuccess() {
        // Promotes the pending pin to the saved password, and gives an empty one if no pin was
        // received.
        String pin = prefs.getString("TEMP_PIN", "");

        prefs.edit().putString("password", pin).commit();

        broadcastSignup("requesttype", "success");
    }

    public void onSignupError(String message) {
        // The switch's reason goes with it, for the signup screen to show.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra("requesttype", "failed");
        intent.putExtra("failed", message);
        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
    }

    public void onSignupFailed() {
        broadcastSignup("requesttype", "failed");
    }

    public void sendResetText() {
        broadcastDialpad("com.elvalio.itelmobiledialer.message.reset_text", "");
    }

    public void sendSmsAck() {
        broadcastSignup("requesttype", "sms_ack");
    }

    public void sendVideoAccept(int status) {
        broadcastFromDialer("video_accept", status+"");
    }

    public void sendRateDuration(String value) {
        broadcastDialpad("rate_duration", value);
    }

    /**
     * Request codes 100, 101 and 102 go to the provider from these runnables on the handler
     * thread.
     */
    Runnable signupRunnable = new Runnable() {

        @Override
        public void run() {

            sipProvider.sendRequest(100, null);
        }
    };

    Runnable pinRunnable = new Runnable() {

        @Override
        public void run() {
            sipProvider.sendRequest(101, prefs.getString("TEMP_PIN", ""));

        }
    };

    Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            // An empty note becomes the capitalized status word. An unknown status with no note is
            // sent with an empty note.
            String status = prefs.getString("presence_status", "available");
            String note = prefs.getString("presence_note", "");

            if (note.length() == 0) {
                switch (status) {
                    case "available":
                        note = "Available";
                        break;
                    case "away":
                        note = "Away";
                        break;
                    case "busy":
                        note = "Busy";
                        break;
                }
            }

            sipProvider.setPresence(status, note);
        }
    };

    Runnable voiceCallRunnable = new Runnable() {
        @Override
        public void run() {
            sipProvider.sendRequest(102, null);
        }
    };

    /**
     * Catches native outgoing calls while integration with the native dialer is on, which is the
     * default. Unless the app placed the call itself, setResultData(null) cancels the native call,
     * and a popup offers the number to the app instead.
     */
    private BroadcastReceiver newCallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (prefs.getInt("integratewithdialer", R.id.integrate_native_yes) != R.id.integrate_native_yes)
                return;

            if (callHandledInternally == false && callAllowed) {
                String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                setResultData(null);
                Intent popupIntent = new Intent(context, OutgoingCallDialogue.class);
                popupIntent.putExtra("phonenumber", phoneNumber);
                // The number is also sent to the dialpad display.
                sendNumber(phoneNumber);
                popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(popupIntent);
            } else {
                callHandledInternally = false;
                // The native call the app let through has gone; the next one is offered again.
                callAllowed = true;
            }
        }

    };
    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On device shutdown the chat database is flushed and closed and SIP is stopped.
            stopSipAndCleanup();
        }
    };

    /**
     * Reads every phone contact into a map from digit-only number to display name, skipping
     * entries with no digits. It then restores lastContacts from LAST_CONTACT.txt and notifies
     * anyone waiting on contactsLock.
     */
    private class ContactsLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Context context = DialerService.this;
            ContactMap<String, String> contacts = new ContactMap<>();
            if (context != null && context.getContentResolver() != null) {
                Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                if (cursor != null) {
                    int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    while (cursor.moveToNext()) {
                        String number = cursor.getString(numberIndex);
                        String digits = "";
                        if (number != null) {
                            digits = cursor.getString(numberIndex).replaceAll("\\D", "");
                        }
                        if (digits.length() > 0) {
                            contacts.put(digits, cursor.getString(nameIndex));
                        }
                    }
                    cursor.close();
                }
            }
            // The new map is published only once the scan is done, so readers see either the old
            // map or the full new one.
            DialerService.contactNames = contacts;

            try {
                ObjectInputStream stream = new ObjectInputStream(DialerService.this.openFileInput("LAST_CONTACT.txt"));
                // Any read failure, including a missing file, leaves lastContacts as an empty
                // list.
                DialerService.lastContacts = (List<String>) stream.readObject();
                stream.close();
            } catch (IOException e) {
                DialerService.lastContacts = new ArrayList<String>();
            } catch (Exception e) {
                DialerService.lastContacts = new ArrayList<String>();
            }

            try {
                synchronized (DialerService.contactsLock) {
                    // notify wakes at most one thread waiting on contactsLock.
                    DialerService.contactsLock.notify();
                }
            } catch (Exception e) {

            }

            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }



}
