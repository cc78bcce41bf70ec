/*
 * Carries the app's SIP signalling over one UDP socket. startSession loads the operator settings
 * that StartupTask wrote, resolves the switch address, opens the socket with its receiver thread
 * and registers. Each outgoing request is wrapped in a Transaction that is stored under its Via
 * branch. The Receiver thread parses each datagram, and handle() either routes a response to its
 * transaction (retrying once with digest authentication on 401/407) or passes a request to
 * onRequest. Static volatile fields share registration, call and media state with DialerService
 * and the media code, and a single daemon timer thread runs retransmissions, timeouts, register
 * refreshes and the call clock.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Environment;
import android.util.Log;

import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.StartupTask;
import com.elvalio.itelmobiledialer.signalling.transport.ConnectionHelper;
import com.elvalio.itelmobiledialer.util.AppUtil;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.inaani.R;

import data.chat.local.db.ChatDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's SIP user agent over UDP. Every request goes to the operator's switch (SMS to the SMS
 * server); REGISTER is answered with a digest (MD5) challenge. Balance and currency come back in the
 * X-Balance and X-Currency headers of the REGISTER 200 OK. IM, group control, SMS, rate queries and
 * signup requests are MESSAGE requests told apart by Content-Type (a file goes in parts with X-File-* headers);
 * presence uses SUBSCRIBE, NOTIFY and PUBLISH; calls use INVITE/ACK/BYE/CANCEL with an SDP offering G.711 (PCMU, PCMA).
 */
public class SIPProvider {

    private static final String TAG = "SIPProvider";
    static final String USER_AGENT = "MobileDialer";
    static final String CT_GROUP = "application/x-group";
    static final String CT_SIGNUP = "application/x-signup";
    static final String CT_RATE = "application/x-rate-request";
    static final String CT_PRESENCE = "application/x-presence";
    static final String CT_SMS = "application/x-operator-sms";
    static final String CT_LOG = "application/x-log";
    /**
     * Sent as the Expires header of every REGISTER and used to time the refresh: with 60,
     * scheduleRefresh re-registers after 48 seconds.
     */
    static final int REGISTER_EXPIRES = 60;
    /**
     * Bytes per MESSAGE when sending a file. For example, a 70,000-byte file goes out as three
     * parts at offsets 0, 32768 and 65536, and the last part holds 4464 bytes.
     */
    static final int FILE_PART = 32 * 1024;

    /**
     * Shared with the service and UI; ServiceBootstrap clears these three when a new service
     * starts, and this class sets them from register responses and call progress.
     */
    public static volatile boolean registered;
    public static volatile boolean sessionActive;
    public static volatile boolean callInProgress;
    public static volatile boolean reregisterOnNetwork;
    public static volatile boolean sigDomainMx;
    public static volatile boolean rateEnabled;
    public static volatile boolean signupRequested;
    /**
     * Moves from READY to RINGING (sendOutgoing, onIncomingInvite), then to _200_OK (connected),
     * and back to READY in finishCall.
     */
    public static volatile CallState callState = CallState.READY;
    /**
     * Refreshed on every openSocket; localAddress falls back to it when no route to the switch can
     * be probed.
     */
    public static volatile ByteArray localIp = new ByteArray("");
    public static volatile InetSocketAddress topUpServer;
    public static volatile InetSocketAddress smsServer;
    public static volatile String balance;
    public static volatile String currency;
    public static volatile String loginUrlPrefix = "";
    /**
     * Set in openSocket; on close it is cleared only while it still holds the closing socket, so
     * another provider's socket is left in place.
     */
    public static volatile DatagramSocket socket;
    public static volatile DatagramSocket videoRtpSocket;
    public static volatile SocketAddress videoRemoteAddress;
    /** The audio stream of the current call, read by MediaController. */
    public static volatile DatagramSocket audioRtpSocket;
    public static volatile SocketAddress audioRemoteAddress;
    public static volatile int audioPayloadType;
    public static volatile boolean audioMuted;

    /**
     * Static, so settings loaded by one provider remain visible to a later one; startSession
     * relies on this when no settings file can be read.
     */
    private static volatile StunInfo stunInfo;
    /**
     * The most recently constructed provider; the constructor overwrites it, and isAudioHeld reads
     * it.
     */
    private static volatile SIPProvider current;

    /**
     * Set to 1 once a settings file has been parsed.
     */
    public int stunState;
    /**
     * Read when a call is placed: a value of 1 makes the outgoing call a video call with its own
     * video RTP socket.
     */
    public volatile int pendingAction;
    public volatile boolean callOffhook;
    public final AudioRouter audioRouter = new AudioRouter();
    public final CallControls callControls = new CallControls();

    private final DialerService service;
    /**
     * One thread runs every scheduled task in turn, so refreshes, retransmissions, timeouts and
     * the call clock never run at the same time. It is a daemon thread, so it does not keep the
     * process alive.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "sip-timer");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Pending client transactions, keyed by the branch put in their Via. The receiver thread and
     * the timer thread both add and remove entries, which is why a concurrent map is used.
     */
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<String, Transaction>();
    /**
     * A single counter for all requests; each send, a resend with credentials included, takes the
     * next number.
     */
    private final AtomicInteger cseq = new AtomicInteger(1);
    private final SecureRandom random = new SecureRandom();
    /**
     * Fixed for the provider's lifetime, so every REGISTER, refresh and unregister shares one
     * Call-ID and From tag.
     */
    private final String registerCallId = newId() + "@reg";
    private final String registerTag = newId();
    private volatile boolean active;
    private volatile boolean paused;
    /**
     * Null when resolveSwitch found no target; send and transmit then drop the message without any
     * callback.
     */
    private volatile InetSocketAddress switchAddress;
    private volatile String domain = "";
    private volatile Thread receiver;
    private volatile ScheduledFuture<?> refreshTask;
    /**
     * Makes the contact SUBSCRIBE burst happen only after the first successful registration of
     * this provider.
     */
    private volatile boolean subscribedContacts;
    private volatile Call call;
    /** This provider's signalling socket; the static socket names the running one. */
    private volatile DatagramSocket sock;

    public SIPProvider(DialerService service) {
        this.service = service;
        current = this;
    }

    // ------------------------------------------------------------------ settings

    public static StunInfo getStunInfo() {
        return stunInfo;
    }

    /** Sets the operator settings directly (also used by ConnectionHelper and tests). */
    public static void setStunInfo(StunInfo info) {
        stunInfo = info;
        if (info != null) {
            topUpServer = info.topUpServer;
            smsServer = info.smsServer;
            loginUrlPrefix = info.loginUrlPrefix;
            rateEnabled = info.rateEnabled;
            reregisterOnNetwork = info.reregisterOnNetwork;
        }
    }

    /** Whether the call's audio is held because a GSM call is off-hook. */
    public static boolean isAudioHeld() {
        // Reads the latest provider, so the result is false until one has been constructed.
        SIPProvider p = current;
        return p != null && p.callOffhook;
    }

    public static SIPProvider current() {
        return current;
    }

    private SharedPreferences prefs() {
        return service.getSharedPreferences("MobileDialer", 0);
    }

    /** Loads STUN_INFO_<op_code>[_n] from the app's files. */
    private boolean loadStunInfo(int fileSuffix) {
        String name = "STUN_INFO_" + service.getOpCode() + (fileSuffix == 0 ? "" : ("_" + fileSuffix));
        InputStream in = null;
        try {
            in = new FileInputStream(service.getFileStreamPath(name));
            setStunInfo(StunInfo.parse(in));
            stunState = 1;
            return true;
        } catch (IOException e) {
            Log.w(TAG, "no usable " + name + ": " + e.getMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * ConnectionHelper is told the signalling solution again only when a settings file was
     * actually loaded.
     */
    public void applyStunInfo(int fileSuffix) {
        if (loadStunInfo(fileSuffix)) {
            ConnectionHelper.applySigSol(service.getSigSol());
        }
    }

    /** Picks the switch address: the saved switch_ip/port, else the settings, else the signalling domain. */
    public void resolveSwitch() {
        StunInfo info = stunInfo;
        InetSocketAddress target = null;
        try {
            String ip = service.getSwitchIp();
            int port = service.getSwitchPort();
            if (!ip.equals("0.0.0.0") && port > 0) {
                target = new InetSocketAddress(InetAddress.getByName(ip), port);
            }
        } catch (Exception e) {
            target = null;
        }
        if (target == null && info != null) {
            if (!info.getCurrentSignalingProtocol().getAddressList().isEmpty()) {
                target = info.getCurrentSignalingProtocol().getAddressList().get(0);
            } else if (!info.isSwitchIpIntAndPortInvalid()) {
                target = new InetSocketAddress(info.switchIp, info.switchPort);
            }
        }
        String sigDomain = service.getSignallingDomain();
        if (target == null && sigDomain.length() > 0) {
            try {
                // The domain is resolved and tried on 5060 only when every earlier source gave
                // nothing; it is saved only when it resolves.
                target = new InetSocketAddress(InetAddress.getByName(sigDomain), 5060);
                service.saveSigDomain(sigDomain);
            } catch (IOException e) {
                target = null;
            }
        }
        switchAddress = target;
        // The domain goes into every request URI and every From/To header. The signalling domain
        // is preferred, then the switch's IP literal, and otherwise an empty string.
        domain = sigDomain.length() > 0 ? sigDomain : (target == null ? "" : target.getAddress().getHostAddress());
    }

    // ------------------------------------------------------------------ session

    public synchronized void startSession() {
        if (!loadStunInfo(prefs().getInt("stun_info_suffix", 0))) {
            // first start: wait for the settings that StartupTask is fetching
            if (StartupTask.awaitIdle(20000) && loadStunInfo(prefs().getInt("stun_info_suffix", 0))) {
                stunState = 1;
            } else if (stunInfo == null) {
                service.updateDisplayStatus(service.getStatusText(StartupTask.refused ? 5 : 27));
                return;
            }
        }
        // The signalling solution is handed to ConnectionHelper before the switch is resolved from
        // the settings.
        ConnectionHelper.applySigSol(service.getSigSol());
        resolveSwitch();
        // Without a socket the session is not marked active, and the status text 2 is shown.
        if (!openSocket()) {
            service.updateDisplayStatus(service.getStatusText(2));
            return;
        }
        active = true;
        DialerService.serviceActive = true;
        service.setOperatorName(stunInfo.operatorName);
        service.onStunProcessed();
        // Registration starts only when not paused and both username and password are saved;
        // otherwise the session stays active but unregistered.
        if (!paused && service.getLocalUsername().length() > 0 && service.getPassword().length() > 0) {
            register();
        }
    }

    /**
     * Reuses a socket that is still open. A new socket gets its own Receiver thread bound to it,
     * so that thread ends when the socket closes. The local IP is re-read on every call, even when
     * the socket is reused.
     */
    private boolean openSocket() {
        try {
            DatagramSocket s = sock;
            if (s == null || s.isClosed()) {
                s = new DatagramSocket();
                sock = s;
                socket = s;
                Thread t = new Thread(new Receiver(s), "sip-receiver");
                t.setDaemon(true);
                receiver = t;
                t.start();
            }
            String ip = AppUtil.getLocalIpAddress();
            localIp = new ByteArray(ip == null ? "" : ip);
            return true;
        } catch (SocketException e) {
            Log.e(TAG, "socket", e);
            return false;
        }
    }

    /**
     * Closing the old socket makes its Receiver's receive fail, which ends that thread. The switch
     * is then resolved again and a new socket is opened. The provider re-registers only when
     * active, not paused and a username is saved.
     */
    public void refreshNetwork() {
        DatagramSocket old = sock;
        sock = null;
        if (socket == old) socket = null;
        if (old != null) {
            old.close();
        }
        resolveSwitch();
        if (openSocket() && active && !paused && service.getLocalUsername().length() > 0) {
            sendRegister(REGISTER_EXPIRES);
        }
    }

    /**
     * Passing true only sets the flag; it opens no socket. Passing false unregisters (Expires 0)
     * and ends any call before the socket is closed, because sendRegister and the call's BYE or
     * CANCEL both need the open socket.
     */
    public void setSipActive(boolean value) {
        if (value) {
            active = true;
            return;
        }
        if (registered) {
            sendRegister(0);
        }
        active = false;
        registered = false;
        sessionActive = false;
        cancelRefresh();
        if (call != null) {
            endCall();
        }
        DatagramSocket s = sock;
        sock = null;
        if (socket == s) socket = null;
        if (s != null) {
            s.close();
        }
    }

    /**
     * True only while the session is active and its socket is open.
     */
    public boolean isActive() {
        return active && sock != null && !sock.isClosed();
    }

    /**
     * Stops the refresh timer only; no unregister is sent, so the last registration is not
     * withdrawn.
     */
    public void pauseSip() {
        paused = true;
        cancelRefresh();
    }

    /**
     * Restarts the refresh on the 48-second schedule, but only when currently registered.
     */
    public void resume() {
        paused = false;
        if (registered) {
            scheduleRefresh(REGISTER_EXPIRES);
        }
    }

    public boolean isRegistrationPaused() {
        return paused;
    }

    /**
     * Also requires loaded settings, which startSession needs before it can go on.
     */
    public boolean canResume() {
        return active && sock != null && !sock.isClosed() && stunInfo != null;
    }

    public String getLocalUsername() {
        return service.getLocalUsername();
    }

    // ------------------------------------------------------------------ registration

    public void register() {
        paused = false;
        service.updateDisplayStatus(service.getStatusText(1));
        sendRegister(REGISTER_EXPIRES);
    }

    /**
     * An expires value of 0 unregisters. With no username or socket nothing is sent. With no
     * switch, a status is shown only for a real registration, so an unregister fails silently.
     */
    public void sendRegister(final int expires) {
        final String user = service.getLocalUsername();
        if (user.length() == 0 || sock == null) {
            return;
        }
        if (switchAddress == null) {
            if (expires > 0) {
                service.updateDisplayStatus(service.getStatusText(2));
            }
            return;
        }
        SipMessage m = SipMessage.request("REGISTER", "sip:" + domain);
        m.add("From", "<sip:" + user + "@" + domain + ">;tag=" + registerTag);
        m.add("To", "<sip:" + user + "@" + domain + ">");
        m.add("Expires", String.valueOf(expires));
        m.add("X-Version", String.valueOf(service.getVersionCode()));
        String push = service.getGcmRegistrationId();
        // The push token is sent only when a push registration id has been stored.
        if (push.length() > 0) {
            m.add("X-Push-Token", push);
        }
        // Uses the fixed registration Call-ID; the From tag was set above from registerTag.
        send(new Transaction(m, registerCallId, switchAddress) {
            @Override
            void onResponse(SipMessage r) {
                onRegisterResponse(r, expires);
            }

            @Override
            void onTimeout() {
                // A timed-out unregister is ignored; only a timed-out registration clears the
                // state and shows status 2.
                if (expires > 0) {
                    registered = false;
                    service.broadcastRegistrationImage(false);
                    service.updateDisplayStatus(service.getStatusText(2));
                }
            }
        });
    }

    /**
     * Provisional responses are ignored. A 2xx to an unregister only clears registered. A 2xx to a
     * registration records balance, currency and access, refreshes the UI and arms the refresh.
     * Any other final response clears the session and shows an error status.
     */
    void onRegisterResponse(SipMessage r, int expires) {
        if (r.code < 200) {
            return;
        }
        if (r.code >= 200 && r.code < 300) {
            if (expires == 0) {
                registered = false;
                return;
            }
            registered = true;
            sessionActive = true;
            String b = r.header("X-Balance");
            String c = r.header("X-Currency");
            if (b != null) balance = b;
            if (c != null) currency = c;
            String access = r.header("X-Access");
            if (access != null) service.saveAccess(access);
            service.broadcastRegistrationImage(true);
            service.updateDisplayStatus(service.getStatusText(3));
            // Built from the last known balance and currency, so a 200 OK without those headers
            // repeats the earlier values.
            service.updateBalance(service.getStatusText(21) + balance + " " + currency);
            String picHash = r.header("X-Pic-Hash");
            // A picture is fetched only when the switch sends a hash and the settings carry a
            // picture base URL.
            if (picHash != null && picHash.length() > 0 && stunInfo.profilePictureBaseUrl.length > 0) {
                service.downloadMyProfilePic(picHash);
            }
            scheduleRefresh(expires);
            // Contacts are subscribed once, and only when the settings enable IM.
            if (!subscribedContacts && stunInfo.IM) {
                subscribedContacts = true;
                subscribeContacts();
            }
            return;
        }
        registered = false;
        sessionActive = false;
        cancelRefresh();
        service.broadcastRegistrationImage(false);
        service.updateBalance("");
        // A 401 or 407 gets here only after one authenticated retry, when no password is saved, or
        // when the challenge header is missing, so these codes and 403 show the credentials status
        // 7.
        if (r.code == 401 || r.code == 403 || r.code == 407) {
            service.updateDisplayStatus(service.getStatusText(7));
        } else {
            service.updateDisplayStatus(service.getStatusText(2));
        }
    }

    /**
     * Any earlier refresh is cancelled first, so at most one is pending. The delay is 4/5 of
     * expires with a floor of 5 s: 60 gives 48 s, and 5 gives 4, which is raised to 5 s. The task
     * checks active and paused again when it runs.
     */
    private void scheduleRefresh(int expires) {
        cancelRefresh();
        if (paused) {
            return;
        }
        long delay = Math.max(5, expires * 4 / 5);
        refreshTask = timer.schedule(new Runnable() {
            @Override
            public void run() {
                if (active && !paused) sendRegister(REGISTER_EXPIRES);
            }
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * cancel(false) lets a refresh that has already started finish its send.
     */
    private void cancelRefresh() {
        ScheduledFuture<?> f = refreshTask;
        if (f != null) f.cancel(false);
        refreshTask = null;
    }

    /**
     * Subscribes to every key of DialerService.contactNames; nothing is sent while that map is
     * null.
     */
    private void subscribeContacts() {
        if (DialerService.contactNames == null) {
            return;
        }
        for (String n : DialerService.contactNames.keySet()) {
            setContactSubscription(n, 0);
        }
    }

    // ------------------------------------------------------------------ presence

    public void setContactSubscription(String number, int op) {
        String n = number.replaceAll("\\D", "");
        if (n.length() == 0) return;
        SipMessage m = dialogless("SUBSCRIBE", n);
        m.add("Event", "presence");
        m.add("Expires", op == 0 ? "3600" : "0");
        send(new Transaction(m, newId(), switchAddress));
    }

    /**
     * The body carries two CRLF-terminated lines, status= and note=, published for 3600 s.
     */
    public void setPresence(String status, String note) {
        SipMessage m = dialogless("PUBLISH", service.getLocalUsername());
        m.add("Event", "presence");
        m.add("Expires", "3600");
        m.setBody(CT_PRESENCE, "status=" + status + "\r\nnote=" + note + "\r\n");
        send(new Transaction(m, newId(), switchAddress));
    }

    /**
     * Expires 0 with no body withdraws the published presence.
     */
    public void unpublish() {
        SipMessage m = dialogless("PUBLISH", service.getLocalUsername());
        m.add("Event", "presence");
        m.add("Expires", "0");
        send(new Transaction(m, newId(), switchAddress));
    }

    /**
     * Matching ignores case under the US locale, so "ONLINE" gives 1. A null or unknown status
     * gives 4.
     */
    static int presenceCode(String status) {
        if (status == null) return 4;
        switch (status.toLowerCase(Locale.US)) {
            case "available":
            case "online":
                return 1;
            case "busy":
                return 2;
            case "away":
                return 3;
            default:
                return 4;
        }
    }

    // ------------------------------------------------------------------ IM, groups, SMS

    public void sendOutgoingMessage(String to, String text, boolean isGroup) {
        String callId = newId();
        Message message = new Message(callId, to, service.getLocalUsername(), text,
                isGroup ? to : "", "", "", System.currentTimeMillis());
        service.storeMessage(message, text);
        SipMessage m = dialogless("MESSAGE", isGroup ? service.getLocalUsername() : to);
        if (isGroup) {
            m.add("X-Group-Id", to);
        }
        m.setBody("text/plain;charset=UTF-8", text);
        final String messageId = callId;
        send(new Transaction(m, callId, switchAddress) {
            @Override
            void onResponse(SipMessage r) {
                if (r.code >= 200) {
                    setDeliveryStatus(messageId, r.code == 202 ? 100 : (r.code < 300 ? 200 : 404));
                }
            }

            @Override
            void onTimeout() {
                setDeliveryStatus(messageId, 404);
            }
        });
    }

    /**
     * Updates the stored message whose id is this Call-ID.
     */
    private void setDeliveryStatus(String callId, int status) {
        ChatDatabase.getInstance(service).updateMessageStatus(callId, status);
    }

    /** A file goes as "[file]:path" with status 1000 while its parts go out one after the other (200 when all are taken). */
    public void sendFile(String to, String path) {
        // This id is both the stored message's id and the X-File-Id of every part.
        String callId = newId();
        String content = "[file]:" + path;
        service.storeMessage(new Message(callId, to, service.getLocalUsername(), content, "", "", "",
                System.currentTimeMillis()), content);
        setDeliveryStatus(callId, 1000);
        sendFilePart(to, new File(path), callId, 0);
    }

    /**
     * Reads up to FILE_PART bytes starting at offset. The next part is sent only after a 2xx for
     * this one, so parts arrive in order. Any read error, error response or timeout marks the
     * whole file 404. An empty file goes as one empty part and is then marked 200.
     */
    private void sendFilePart(final String to, final File file, final String fileId, long offset) {
        byte[] part;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            part = new byte[(int) Math.min(FILE_PART, in.length() - offset)];
            in.seek(offset);
            in.readFully(part);
        } catch (IOException e) {
            setDeliveryStatus(fileId, 404);
            return;
        }
        final long next = offset + part.length;
        SipMessage m = dialogless("MESSAGE", to);
        m.add("X-File-Id", fileId);
        m.add("X-File-Name", file.getName());
        m.add("X-File-Offset", String.valueOf(offset));
        m.add("X-File-Size", String.valueOf(file.length()));
        // The raw bytes are put straight into the body, so the Content-Type header is added here
        // by hand. Each part uses a fresh Call-ID.
        m.add("Content-Type", "application/octet-stream");
        m.body = part;
        send(new Transaction(m, newId(), switchAddress) {
            @Override
            void onResponse(SipMessage r) {
                if (r.code >= 300) {
                    setDeliveryStatus(fileId, 404);
                } else if (r.code >= 200) {
                    if (next < file.length()) sendFilePart(to, file, fileId, next);
                    else setDeliveryStatus(fileId, 200);
                }
            }

            @Override
            void onTimeout() {
                setDeliveryStatus(fileId, 404);
            }
        });
    }

    /**
     * Goes to the SMS server from the settings, not to the switch. Nothing is sent, and no toast
     * is shown, when no SMS server is set or its port is 0.
     */
    public void sendSms(String number, String text) {
        InetSocketAddress target = smsServer;
        if (target == null || target.getPort() == 0) return;
        SipMessage m = dialogless("MESSAGE", number);
        m.setBody(CT_SMS, text);
        send(new Transaction(m, newId(), target) {
            @Override
            void onResponse(SipMessage r) {
                // Only a 2xx writes the SMS log. Every final response shows a sent or not-sent
                // toast, and so does a timeout.
                if (r.code >= 200 && r.code < 300) {
                    // A sent message is kept in the SMS log.
                    ChatDatabase.getInstance(service).saveSmsLog(number, text, System.currentTimeMillis());
                }
                if (r.code >= 200) {
                    service.showToast(service.getString(r.code < 300 ? R.string.sms_sent : R.string.sms_not_sent));
                }
            }

            @Override
            void onTimeout() {
                service.showToast(service.getString(R.string.sms_not_sent));
            }
        });
    }

    /**
     * Group control requests are addressed to the user's own URI and told apart by the op= line in
     * their application/x-group body.
     */
    private void sendGroupControl(String body) {
        SipMessage m = dialogless("MESSAGE", service.getLocalUsername());
        m.setBody(CT_GROUP, body);
        send(new Transaction(m, newId(), switchAddress));
    }

    public void createGroup(String members, String groupName) {
        sendGroupControl("op=create\r\nmembers=" + members + "\r\nname=" + groupName + "\r\n");
    }

    public void changeGroupName(String groupId, String name) {
        sendGroupControl("op=rename\r\ngroup=" + groupId + "\r\nname=" + name + "\r\n");
    }

    public void addGroupMember(String groupId, String members) {
        sendGroupControl("op=add\r\ngroup=" + groupId + "\r\nmembers=" + members + "\r\n");
    }

    public void removeGroupMember(String groupId, String members) {
        sendGroupControl("op=remove\r\ngroup=" + groupId + "\r\nmembers=" + members + "\r\n");
    }

    public void sendGroupJoined(String groupId) {
        sendGroupControl("op=joined\r\ngroup=" + groupId + "\r\n");
    }

    // ------------------------------------------------------------------ rate, signup

    public void requestRateDetails(String number) {
        SipMessage m = dialogless("MESSAGE", service.getLocalUsername());
        m.setBody(CT_RATE, "number=" + number.replaceAll("\\D", "") + "\r\n");
        send(new Transaction(m, newId(), switchAddress) {
            @Override
            void onResponse(SipMessage r) {
                if (r.code < 200) return;
                String rate = r.code < 300 ? r.bodyFields().get("rate") : null;
                service.sendRateDuration(rate != null ? rate : service.getString(R.string.undefined));
            }
        });
    }

    /** 100 = signup for the saved username/phone, 101 = PIN verification (data = PIN), 102 = password by voice call. */
    public void sendRequest(final int type, String data) {
        SharedPreferences p = prefs();
        String body = "type=" + type + "\r\nusername=" + p.getString("username", "") + "\r\nphone=" + p.getString("phone", "") + "\r\n";
        if (data != null) {
            body += "pin=" + data + "\r\n";
        }
        SipMessage m = dialogless("MESSAGE", "signup");
        m.remove("From");
        m.add("From", "<sip:" + p.getString("username", "") + "@" + domain + ">;tag=" + newId());
        m.setBody(CT_SIGNUP, body);
        send(new Transaction(m, newId(), switchAddress) {
            @Override
            void onResponse(SipMessage r) {
                onSignupResponse(type, r);
            }
        });
    }

    /**
     * Error responses: a 401 or 403 to a PIN check (type 101) calls onSignupFailed, and any other
     * error calls onSignupError with the reason text. A 2xx is dispatched on its result field, and
     * an unknown result is ignored.
     */
    void onSignupResponse(int type, SipMessage r) {
        if (r.code < 200) return;
        Map<String, String> f = r.bodyFields();
        if (r.code >= 300) {
            if (type == 101 && (r.code == 403 || r.code == 401)) {
                service.onSignupFailed();
            } else {
                service.onSignupError(reasonText(r));
            }
            return;
        }
        String result = f.get("result");
        if ("sms_ack".equals(result)) {
            service.sendSmsAck();
        } else if ("success".equals(result)) {
            service.onSignupSuccess();
        } else if ("voicecall".equals(result)) {
            service.showToast(service.getString(R.string.password_call_requested));
        }
    }

    /**
     * Prefers the text parameter of the Reason header and falls back to the status line's phrase.
     */
    static String reasonText(SipMessage r) {
        String reason = SipMessage.param(r.header("Reason"), "text");
        return reason != null ? reason : r.reasonPhrase;
    }

    /** Sends the app's log to the switch (LogSharingTask). */
    public void shareLog(String log) {
        SipMessage m = dialogless("MESSAGE", service.getLocalUsername());
        m.setBody(CT_LOG, log);
        send(new Transaction(m, newId(), switchAddress));
    }

    // ------------------------------------------------------------------ calls

    public int getCallStatus() {
        Call c = call;
        if (c == null) return 0;
        return (c.incoming && !c.answered) ? 1 : (c.answered ? 3 : 2);
    }

    /**
     * The call slot is claimed under the provider's lock, so a second dial while a call exists
     * returns at once. Only digits, *, # and + are kept from the number. If the RTP socket cannot
     * be opened, the call is reported failed with 4004 before it is stored.
     */
    public void sendOutgoing(ByteArray number) {
        final Call c;
        synchronized (this) {
            if (call != null) return;
            String n = number.toString().replaceAll("[^0-9*#+]", "");
            try {
                c = new Call(newId(), n, false, pendingAction == 1);
            } catch (SocketException e) {
                service.onCallFailed(4004, "");
                service.sendDisplayStatus("Call End");
                service.onCallFinished();
                return;
            }
            call = c;
        }
        // With no switch or socket, the new call is finished at once; finishCall closes its RTP
        // sockets and logs it as an outgoing call.
        if (switchAddress == null || sock == null) {
            finishCall(c);
            service.onCallFailed(4004, "");
            return;
        }
        callState = CallState.RINGING;
        SipMessage m = SipMessage.request("INVITE", "sip:" + c.number + "@" + domain);
        m.add("From", "<sip:" + service.getLocalUsername() + "@" + domain + ">;tag=" + c.localTag);
        m.add("To", "<sip:" + c.number + "@" + domain + ">");
        m.setBody("application/sdp", c.sdp());
        service.sendDisplayStatus(service.getStatusText(8));
        Transaction t = new Transaction(m, c.callId, switchAddress) {
            @Override
            void onResponse(SipMessage r) {
                onInviteResponse(c, this, r);
            }

            @Override
            void onTimeout() {
                // The timeout only acts on the same, still unanswered call; an INVITE's timeout is
                // 60 s.
                if (call == c && !c.answered) {
                    finishCall(c);
                    service.onCallFailed(4004, "");
                }
            }
        };
        c.invite = t;
        send(t);
    }

    /**
     * Provisional responses mark the call as provisional, so endCall will send CANCEL instead of
     * only stopping retransmission. A 2xx is ACKed in a new transaction and then hangs up at once
     * if the call was cancelled or replaced meanwhile. A final error response is ACKed reusing the
     * INVITE's Via, and it is reported unless the user cancelled.
     */
    void onInviteResponse(Call c, Transaction t, SipMessage r) {
        if (r.code < 200) {
            c.provisional = true;
            if (r.code == 180 || r.code == 183) {
                service.sendDisplayStatus(service.getString(R.string.ringing));
            }
            return;
        }
        String toTag = SipMessage.param(r.header("To"), "tag");
        if (r.code < 300) {
            c.remoteTag = toTag;
            c.toHeader = r.header("To");
            sendAck(c, r.cseqNumber(), true);
            if (call != c || c.cancelled) {
                sendBye(c);
                return;
            }
            c.applyRemoteSdp(r.bodyText());
            connected(c);
            return;
        }
        // non-2xx final response: acknowledged in the same transaction
        c.toHeader = r.header("To");
        sendAck(c, r.cseqNumber(), false);
        if (call == c) {
            finishCall(c);
            if (!c.cancelled) {
                service.onCallFailed(r.code, r.raw);
            }
        }
    }

    /**
     * Sent once with transmit and not tracked as a transaction. The CSeq number comes from the
     * response, with ACK as its method.
     */
    private void sendAck(Call c, int cseqNo, boolean newTransaction) {
        SipMessage m = SipMessage.request("ACK", c.invite.message.uri);
        m.add("Via", newTransaction ? via(newBranch()) : c.invite.message.header("Via"));
        m.add("From", c.invite.message.header("From"));
        m.add("To", c.toHeader);
        m.add("Call-ID", c.callId);
        m.add("CSeq", cseqNo + " ACK");
        m.add("Max-Forwards", "70");
        transmit(m, switchAddress);
    }

    /** Answers the waiting incoming call (AcceptCallThread). */
    public void acceptCall() {
        Call c = call;
        if (c == null || !c.incoming || c.answered) return;
        SipMessage ok = responseTo(c.inviteRequest, 200, "OK");
        ok.add("Contact", contact());
        ok.setBody("application/sdp", c.sdp());
        c.okResponse = ok;
        transmit(ok, switchAddress);
        connected(c);
    }

    /** Rejects a waiting call, cancels an unanswered outgoing one or hangs up (RejectCallThread). */
    public void endCall() {
        Call c = call;
        if (c == null) return;
        if (c.incoming && !c.answered) {
            transmit(responseTo(c.inviteRequest, 603, "Decline"), switchAddress);
        } else if (!c.incoming && !c.answered) {
            c.cancelled = true;
            if (c.provisional) {
                SipMessage m = SipMessage.request("CANCEL", c.invite.message.uri);
                m.add("Via", c.invite.message.header("Via"));
                m.add("From", c.invite.message.header("From"));
                m.add("To", c.invite.message.header("To"));
                m.add("Call-ID", c.callId);
                m.add("CSeq", c.invite.message.cseqNumber() + " CANCEL");
                m.add("Max-Forwards", "70");
                transmit(m, switchAddress);
            } else if (c.invite != null) {
                c.invite.stop();
            }
        } else {
            sendBye(c);
        }
        finishCall(c);
    }

    /**
     * Tracked and retransmitted like any request, under the call's Call-ID.
     */
    private void sendBye(Call c) {
        SipMessage m = inDialog(c, "BYE");
        send(new Transaction(m, c.callId, switchAddress));
    }

    /**
     * For an incoming call, From is the INVITE's To (with the call's local tag added when it had
     * none) and To is the INVITE's From. This matches the tag that responseTo put in this call's
     * responses. For an outgoing call, the To stored from the response, with its tag, is used when
     * known.
     */
    private SipMessage inDialog(Call c, String method) {
        SipMessage m;
        if (c.incoming) {
            m = SipMessage.request(method, "sip:" + c.number + "@" + domain);
            m.add("From", c.inviteRequest.header("To") + (SipMessage.param(c.inviteRequest.header("To"), "tag") == null ? ";tag=" + c.localTag : ""));
            m.add("To", c.inviteRequest.header("From"));
        } else {
            m = SipMessage.request(method, c.invite.message.uri);
            m.add("From", c.invite.message.header("From"));
            m.add("To", c.toHeader != null ? c.toHeader : c.invite.message.header("To"));
        }
        return m;
    }

    /**
     * The call's RTP sockets and the peer's addresses are published in the static fields before
     * startMedia reads them. The clock shows whole seconds since the answer: for example, 75 s is
     * shown as "01:15".
     */
    private void connected(final Call c) {
        c.answered = true;
        callState = CallState._200_OK;
        callInProgress = true;
        audioRtpSocket = c.rtp;
        audioRemoteAddress = c.remoteAudio;
        audioPayloadType = c.payloadType;
        if (c.video && c.videoRtp != null && c.remoteVideo != null) {
            videoRtpSocket = c.videoRtp;
            videoRemoteAddress = c.remoteVideo;
            if (!c.incoming) {
                // Only the calling side sends the video accept, with the value 264.
                service.sendVideoAccept(264);
            }
        }
        service.startMedia(true);
        service.sendDisplayStatus("Connected");
        c.started = System.currentTimeMillis();
        c.clock = timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long s = (System.currentTimeMillis() - c.started) / 1000;
                service.sendDisplayDuration(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Only the caller that still finds this call in the slot goes on, so a BYE and a hangup
     * arriving together end the call once. Media is stopped only if the call was answered. The RTP
     * sockets are always closed. An outgoing call is logged as type 2 whether or not it was
     * answered, with a duration of 0 when it was not.
     */
    private void finishCall(Call c) {
        synchronized (this) {
            if (call != c) return;
            call = null;
        }
        if (c.clock != null) c.clock.cancel(false);
        boolean hadMedia = c.answered;
        callState = CallState.READY;
        callInProgress = false;
        if (hadMedia) {
            service.stopMedia();
        }
        audioRtpSocket = null;
        audioRemoteAddress = null;
        audioMuted = false;
        if (c.videoRtp != null) {
            videoRtpSocket = null;
            videoRemoteAddress = null;
            c.videoRtp.close();
        }
        c.rtp.close();
        // Every call goes in the call log: 1 incoming, 2 outgoing, 3 missed; duration in ms.
        ChatDatabase.getInstance(service).saveCallLog(c.number, c.incoming ? (c.answered ? 1 : 3) : 2, c.created,
                c.answered ? System.currentTimeMillis() - c.started : 0);
        service.sendDisplayStatus("Call End");
        service.onCallFinished();
        if (hadMedia && !c.incoming && active) {
            // The switch charges the call when it ends; registering again brings the new balance
            // (not when the call ends because the session is shutting down).
            sendRegister(REGISTER_EXPIRES);
        }
    }

    /**
     * A retransmitted INVITE for the current incoming call gets the stored 200 if answered, and
     * 180 otherwise. Any other INVITE during a call gets 486.
     */
    private void onIncomingInvite(SipMessage req) {
        String callId = req.header("Call-ID");
        Call existing = call;
        if (existing != null) {
            if (existing.incoming && existing.callId.equals(callId)) {
                // retransmission
                transmit(existing.answered && existing.okResponse != null ? existing.okResponse : responseTo(req, 180, "Ringing"), switchAddress);
            } else {
                transmit(responseTo(req, 486, "Busy Here"), switchAddress);
            }
            return;
        }
        String from = SipMessage.user(req.header("From"));
        String sdp = req.bodyText();
        // The offer counts as video only when it has an m=video line whose port is not 0, so a
        // declined stream such as "m=video 0 RTP/AVP 99" gives a voice call.
        boolean video = sdp.contains("m=video") && !sdp.contains("m=video 0 ");
        Call c;
        try {
            c = new Call(callId, from, true, video);
        } catch (SocketException e) {
            transmit(responseTo(req, 500, "Server Internal Error"), switchAddress);
            return;
        }
        c.inviteRequest = req;
        c.applyRemoteSdp(sdp);
        // The slot is checked again under the lock, because another call may have been stored
        // while the sockets were being opened; the losing call's socket is closed here.
        synchronized (this) {
            if (call != null) {
                transmit(responseTo(req, 486, "Busy Here"), switchAddress);
                c.rtp.close();
                return;
            }
            call = c;
        }
        // The caller is sent 100 Trying and then 180 Ringing before the incoming call screen
        // opens.
        transmit(responseTo(req, 100, "Trying"), switchAddress);
        transmit(responseTo(req, 180, "Ringing"), switchAddress);
        callState = CallState.RINGING;
        service.updateDisplayStatus(service.getStatusText(6));
        if (video) {
            service.openVideoCall("incoming", from, "264");
        } else {
            service.openCallFrame("incoming", from);
        }
    }

    // ------------------------------------------------------------------ inbound

    public void handleByteArray(ByteArray data) {
        handle(data, switchAddress);
    }

    /**
     * A response is matched by the branch of its Via; an unknown branch is dropped. A provisional
     * response cancels the pending retransmission and is passed on. A final response removes and
     * stops the transaction first, and only then runs the callback or the single authenticated
     * retry.
     */
    void handle(ByteArray data, InetSocketAddress source) {
        SipMessage m = SipMessage.parse(data);
        if (m == null) {
            return;
        }
        if (!m.request) {
            String branch = m.branch();
            Transaction t = branch == null ? null : transactions.get(branch);
            if (t == null) {
                return;
            }
            if (m.code < 200) {
                t.provisional();
                t.onResponse(m);
                return;
            }
            transactions.remove(branch);
            t.stop();
            // The retry happens once per transaction (authTried), and only when a password is
            // saved; otherwise the 401 or 407 goes to the callback.
            if ((m.code == 401 || m.code == 407) && !t.authTried && service.getPassword().length() > 0) {
                resendWithAuth(t, m);
                return;
            }
            t.onResponse(m);
            return;
        }
        onRequest(m, source);
    }

    /**
     * INVITE is handled first, because it may start a new call. BYE and CANCEL get 200 only for
     * the current call's Call-ID and 481 for any other. MESSAGE and NOTIFY are acknowledged with
     * 200 before their content is processed, INFO and OPTIONS just get 200, and any other method
     * gets 405. All these replies go to the sender's address.
     */
    private void onRequest(SipMessage req, InetSocketAddress source) {
        String method = req.method;
        if (method.equals("INVITE")) {
            onIncomingInvite(req);
            return;
        }
        Call c = call;
        String callId = req.header("Call-ID");
        boolean ofCall = c != null && c.callId.equals(callId);
        if (method.equals("ACK")) {
            return;
        }
        if (method.equals("BYE")) {
            transmit(responseTo(req, ofCall ? 200 : 481, ofCall ? "OK" : "Call/Transaction Does Not Exist"), source);
            if (ofCall) finishCall(c);
            return;
        }
        if (method.equals("CANCEL")) {
            transmit(responseTo(req, ofCall ? 200 : 481, ofCall ? "OK" : "Call/Transaction Does Not Exist"), source);
            // For a ringing incoming call, the original INVITE also gets 487 before the dialogue
            // is closed and the call finished.
            if (ofCall && c.incoming && !c.answered) {
                transmit(responseTo(c.inviteRequest, 487, "Request Terminated"), source);
                service.sendStopDialogue();
                finishCall(c);
            }
            return;
        }
        if (method.equals("MESSAGE")) {
            transmit(responseTo(req, 200, "OK"), source);
            onIncomingMessage(req);
            return;
        }
        if (method.equals("NOTIFY")) {
            transmit(responseTo(req, 200, "OK"), source);
            onNotify(req);
            return;
        }
        if (method.equals("INFO") || method.equals("OPTIONS")) {
            transmit(responseTo(req, 200, "OK"), source);
            return;
        }
        transmit(responseTo(req, 405, "Method Not Allowed"), source);
    }

    /**
     * The body is chosen by Content-Type, lowercased, with text/plain when the header is missing.
     * Group control comes first, then signup, then any message with X-File-Id, then plain text.
     * Other types are dropped after their 200.
     */
    private void onIncomingMessage(SipMessage req) {
        String type = req.header("Content-Type");
        type = type == null ? "text/plain" : type.toLowerCase(Locale.US);
        String from = SipMessage.user(req.header("From"));
        String callId = req.header("Call-ID");
        Map<String, String> f;
        if (type.startsWith(CT_GROUP)) {
            f = req.bodyFields();
            String op = f.get("op");
            String group = value(f, "group");
            String name = value(f, "name");
            String members = value(f, "members");
            // The by field names who made the change; without it, the sender is used. Membership
            // is looked up in the semicolon-separated members field.
            String by = f.containsKey("by") ? f.get("by") : from;
            boolean member = isMember(members, service.getLocalUsername());
            if ("created".equals(op)) {
                service.onGroupCreated(by, callId, group, name, members, 1);
            } else if ("updated".equals(op)) {
                service.onGroupInfoUpdated(by, group, name, members, member ? 1 : 0, member ? 1 : 0);
                String event = value(f, "event");
                // The change is kept in the chat as one of the service's group texts (getStatusText 12-20),
                // and another's change, but a rename, is notified with its notification text (23-26).
                boolean mine = by.equals(service.getLocalUsername());
                // Worked cases: an add by someone else gives 12, and its notification uses 23. A
                // rename by someone else gives 14 and is not notified. An unnamed event by someone
                // else gives 20 while the user is still a member, or 16 (notified with 24) once
                // removed. Any event by the user other than rename, add or leave gives 19.
                int text = event.equals("rename") ? (mine ? 13 : 14) : event.equals("add") ? (mine ? 15 : 12)
                        : event.equals("leave") ? (mine ? 17 : 18) : mine ? 19 : member ? 20 : 16;
                ChatDatabase.getInstance(service).saveSystemMessage(callId, group, service.getStatusText(text));
                if (!mine && text != 14) {
                    service.notifyChatMessage(by, service.getStatusText(text == 12 ? 23 : text == 16 ? 24 : text == 18 ? 25 : 26), group);
                }
                // A user who is no longer a member is told the group was left; otherwise the name
                // or the member list is refreshed.
                if (!member) {
                    service.sendGroupLeft(group);
                } else if (event.equals("rename")) {
                    service.sendGroupName(group);
                } else {
                    service.sendGroupMembers(group);
                }
            } else if ("joined".equals(op)) {
                service.sendGroupJoined(group);
            }
        } else if (type.startsWith(CT_SIGNUP)) {
            f = req.bodyFields();
            if ("pin".equals(f.get("type"))) {
                service.onSignupPinReceived(value(f, "username"), value(f, "phone"), value(f, "pin"));
            }
        } else if (req.header("X-File-Id") != null) {
            receiveFilePart(from, req);
        } else if (type.startsWith("text/plain")) {
            // X-Timestamp replaces the arrival time only when it parses as a long after trimming.
            long ts = System.currentTimeMillis();
            String t = req.header("X-Timestamp");
            if (t != null) {
                try {
                    ts = Long.parseLong(t.trim());
                } catch (NumberFormatException e) {
                    // keep the arrival time
                }
            }
            String groupId = req.header("X-Group-Id");
            // The local user is stored as receiver and the sender as author. Missing group headers
            // become empty strings.
            Message message = new Message(callId, service.getLocalUsername(), from, req.bodyText(),
                    groupId == null ? "" : groupId,
                    value(req.header("X-Group-Name")), value(req.header("X-Group-Members")), ts);
            service.onIncomingMessage(callId, message);
        }
    }

    /** The parts of a contact's file are written in order under <app_name>/media; the last one stores the message. */
    private void receiveFilePart(String from, SipMessage req) {
        String id = req.header("X-File-Id");
        File dir = new File(Environment.getExternalStorageDirectory(), service.getString(R.string.app_name) + File.separator + "media");
        dir.mkdirs();
        File file = new File(dir, id + "_" + new File(value(req.header("X-File-Name"))).getName());
        try (FileOutputStream out = new FileOutputStream(file, !"0".equals(req.header("X-File-Offset")))) {
            out.write(req.body);
        } catch (IOException e) {
            return;
        }
        if (String.valueOf(file.length()).equals(req.header("X-File-Size"))) {
            service.onIncomingMessage(id, new Message(id, service.getLocalUsername(), from,
                    "[file]:" + file.getAbsolutePath(), "", "", "", System.currentTimeMillis()));
        }
    }

    /**
     * Only presence events are used; the body's status and note update the contact, and a
     * non-empty pichash triggers a picture download when the settings have a picture base URL.
     */
    private void onNotify(SipMessage req) {
        String event = req.header("Event");
        if (event == null || !event.toLowerCase(Locale.US).startsWith("presence")) {
            return;
        }
        Map<String, String> f = req.bodyFields();
        String user = SipMessage.user(req.header("From"));
        service.updateContactStatus(user, presenceCode(f.get("status")), value(f, "note"));
        String hash = f.get("pichash");
        if (hash != null && hash.length() > 0 && stunInfo != null && stunInfo.profilePictureBaseUrl.length > 0) {
            service.downloadContactPic(user, hash);
        }
    }

    /**
     * Entries are trimmed before they are compared, so "a; b" contains "b".
     */
    private static boolean isMember(String members, String user) {
        for (String m : members.split(";")) {
            if (m.trim().equals(user)) return true;
        }
        return false;
    }

    private static String value(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v;
    }

    private static String value(String v) {
        return v == null ? "" : v;
    }

    // ------------------------------------------------------------------ transport

    private SipMessage dialogless(String method, String toUser) {
        SipMessage m = SipMessage.request(method, "sip:" + toUser + "@" + domain);
        m.add("From", "<sip:" + service.getLocalUsername() + "@" + domain + ">;tag=" + newId());
        m.add("To", "<sip:" + toUser + "@" + domain + ">");
        return m;
    }

    /**
     * Advertises the address that routes to the switch and the socket's port (0 when there is no
     * socket), and sets rport.
     */
    private String via(String branch) {
        DatagramSocket s = sock;
        return "SIP/2.0/UDP " + localAddress() + ":" + (s == null ? 0 : s.getLocalPort()) + ";branch=" + branch + ";rport";
    }

    private String contact() {
        DatagramSocket s = sock;
        return "<sip:" + service.getLocalUsername() + "@" + localAddress() + ":" + (s == null ? 0 : s.getLocalPort()) + ">";
    }

    /** The local address that routes to the switch. */
    String localAddress() {
        InetSocketAddress target = switchAddress;
        if (target != null) {
            DatagramSocket probe = null;
            try {
                probe = new DatagramSocket();
                probe.connect(target);
                InetAddress a = probe.getLocalAddress();
                if (a != null && !a.isAnyLocalAddress()) return a.getHostAddress();
            } catch (IOException e) {
                // fall back below
            } finally {
                if (probe != null) probe.close();
            }
        }
        String ip = localIp.toString();
        return ip.length() > 0 ? ip : "127.0.0.1";
    }

    /**
     * All Via headers are copied in order. Every response above 100 gets a To tag when the
     * request's To had none: the current call's localTag when the Call-ID matches, so its 180, 200
     * and 487 share one tag, and a random tag otherwise.
     */
    private SipMessage responseTo(SipMessage req, int code, String phrase) {
        SipMessage r = SipMessage.response(code, phrase);
        for (String v : req.headers("Via")) r.add("Via", v);
        r.add("From", req.header("From"));
        String to = req.header("To");
        if (code > 100 && SipMessage.param(to, "tag") == null) {
            Call c = call;
            to = to + ";tag=" + (c != null && c.callId.equals(req.header("Call-ID")) ? c.localTag : newId());
        }
        r.add("To", to);
        r.add("Call-ID", req.header("Call-ID"));
        r.add("CSeq", req.header("CSeq"));
        r.add("User-Agent", USER_AGENT);
        return r;
    }

    /**
     * Every send gets a new branch and the next CSeq, so an authenticated resend is a new
     * transaction. The transaction is put in the map before its first datagram leaves, so a quick
     * reply finds it. With no socket or destination, the request is dropped with no callback and
     * no timeout.
     */
    void send(Transaction t) {
        DatagramSocket s = sock;
        InetSocketAddress dest = t.destination;
        if (s == null || dest == null) {
            return;
        }
        SipMessage m = t.message;
        String branch = newBranch();
        t.branch = branch;
        m.set("Via", via(branch));
        m.set("Max-Forwards", "70");
        m.set("Call-ID", t.callId);
        m.set("CSeq", cseq.getAndIncrement() + " " + m.method);
        m.set("Contact", contact());
        m.set("User-Agent", USER_AGENT);
        transactions.put(branch, t);
        t.start();
    }

    /**
     * The digest is computed as HA1 = md5(user:realm:password) and HA2 = md5(method:uri). With qop
     * auth, the response is md5(HA1:nonce:00000001:cnonce:auth:HA2); otherwise it is
     * md5(HA1:nonce:HA2). If the challenge header is missing, the challenge goes to the callback
     * as a failure.
     */
    private void resendWithAuth(Transaction t, SipMessage challenge) {
        String header = challenge.code == 407 ? "Proxy-Authenticate" : "WWW-Authenticate";
        String value = challenge.header(header);
        if (value == null) {
            t.onResponse(challenge);
            return;
        }
        String realm = SipMessage.param(value, "realm");
        String nonce = SipMessage.param(value, "nonce");
        String qop = SipMessage.param(value, "qop");
        String user = service.getLocalUsername();
        String uri = t.message.uri;
        String ha1 = md5(user + ":" + realm + ":" + service.getPassword());
        String ha2 = md5(t.message.method + ":" + uri);
        StringBuilder auth = new StringBuilder("Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", algorithm=MD5");
        if (qop != null && qop.contains("auth")) {
            String cnonce = newId();
            String nc = "00000001";
            auth.append(", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\", response=\""
                    + md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2) + "\"");
        } else {
            auth.append(", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"");
        }
        t.message.set(challenge.code == 407 ? "Proxy-Authorization" : "Authorization", auth.toString());
        t.authTried = true;
        send(t);
    }

    /**
     * Returns 32 lowercase hex digits; every byte gives exactly two digits because of %02x and the
     * 0xff mask.
     */
    static String md5(String text) {
        try {
            MessageDigest d = MessageDigest.getInstance("MD5");
            byte[] h = d.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One datagram with no retransmission; a send error is only logged. Used for ACKs and for
     * responses.
     */
    void transmit(SipMessage m, InetSocketAddress dest) {
        DatagramSocket s = sock;
        if (s == null || dest == null) return;
        byte[] bytes = m.toByteArray().getBytes();
        try {
            s.send(new DatagramPacket(bytes, bytes.length, dest));
        } catch (IOException e) {
            Log.w(TAG, "send " + e.getMessage());
        }
    }

    /**
     * A non-negative random long in hex followed by up to four hex digits, so ids are at most 20
     * characters long.
     */
    private String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Integer.toHexString(random.nextInt() & 0xffff);
    }

    /**
     * Branches begin with z9hG4bK, the prefix that RFC 3261 requires of branch ids.
     */
    private String newBranch() {
        return "z9hG4bK" + newId();
    }

    /** A client transaction: retransmitted at 0.5, 1, 2, 4 s until a response comes; times out after 16 s. */
    class Transaction {
        final SipMessage message;
        final String callId;
        final InetSocketAddress destination;
        String branch;
        boolean authTried;
        private volatile ScheduledFuture<?> retransmit;
        private volatile ScheduledFuture<?> timeout;
        private volatile boolean gotProvisional;
        /** Each start's retransmissions run only until the next start or stop (a response may come before the first is scheduled). */
        private volatile int generation;

        Transaction(SipMessage message, String callId, InetSocketAddress destination) {
            this.message = message;
            this.callId = callId;
            this.destination = destination;
        }

        /**
         * The bytes and the socket are captured when start runs, so a changed message needs
         * another start, which send does. The first copy goes out at once, and the intervals 500,
         * 1000, 2000, 4000 and 4000 ms give six sends, at 0, 0.5, 1.5, 3.5, 7.5 and 11.5 s.
         */
        void start() {
            final byte[] bytes = message.toByteArray().getBytes();
            final DatagramSocket s = sock;
            final int mine = ++generation;
            Runnable tx = new Runnable() {
                int interval = 500;
                int sent = 0;

                @Override
                public void run() {
                    // A newer start or a stop changes the generation and ends this chain of sends.
                    // An INVITE also stops resending once a provisional response has come.
                    if (generation != mine || gotProvisional && message.method.equals("INVITE")) return;
                    try {
                        s.send(new DatagramPacket(bytes, bytes.length, destination));
                    } catch (IOException e) {
                        Log.w(TAG, "send " + e.getMessage());
                    }
                    sent++;
                    if (sent < 6 && generation == mine) {
                        retransmit = timer.schedule(this, interval, TimeUnit.MILLISECONDS);
                        interval = Math.min(interval * 2, 4000);
                    }
                }
            };
            tx.run();
            // An INVITE waits 60 s for a final response; every other method waits 16 s.
            long limit = message.method.equals("INVITE") ? 60000 : 16000;
            timeout = timer.schedule(new Runnable() {
                @Override
                public void run() {
                    // Whichever of the final response or the timeout removes the branch first
                    // wins, so onTimeout never follows a handled final response.
                    if (transactions.remove(branch) != null) {
                        stop();
                        onTimeout();
                    }
                }
            }, limit, TimeUnit.MILLISECONDS);
        }

        /**
         * Cancels only the pending resend; the timeout stays armed until a final response arrives.
         */
        void provisional() {
            gotProvisional = true;
            ScheduledFuture<?> r = retransmit;
            if (r != null) r.cancel(false);
        }

        /**
         * Raising the generation keeps a send that is already running from scheduling another one.
         */
        void stop() {
            generation++;
            transactions.remove(branch);
            ScheduledFuture<?> r = retransmit;
            if (r != null) r.cancel(false);
            ScheduledFuture<?> t = timeout;
            if (t != null) t.cancel(false);
        }

        /**
         * By default responses and timeouts are ignored; senders override what they need.
         */
        void onResponse(SipMessage response) {
        }

        void onTimeout() {
        }
    }

    /** One voice or video call and its RTP sockets. */
    class Call {
        final String callId;
        final String number;
        final boolean incoming;
        final boolean video;
        /**
         * Used as the From tag of outgoing requests and as the To tag of this call's responses.
         */
        final String localTag = newId();
        final long created = System.currentTimeMillis();
        final DatagramSocket rtp;
        final DatagramSocket videoRtp;
        String remoteTag;
        String toHeader;
        Transaction invite;
        SipMessage inviteRequest;
        SipMessage okResponse;
        /**
         * These flags are written and read from the receiver, timer and UI threads.
         */
        volatile boolean answered;
        volatile boolean cancelled;
        volatile boolean provisional;
        InetSocketAddress remoteAudio;
        InetSocketAddress remoteVideo;
        /**
         * 0 (PCMU) until an offer or answer selects 8.
         */
        int payloadType = 0;
        long started;
        ScheduledFuture<?> clock;

        Call(String callId, String number, boolean incoming, boolean video) throws SocketException {
            this.callId = callId;
            this.number = number;
            this.incoming = incoming;
            this.video = video;
            // The sockets are opened when the call is created. Each call therefore ends in
            // finishCall, or has its socket closed directly, as in the busy case of
            // onIncomingInvite.
            this.rtp = new DatagramSocket();
            this.videoRtp = video ? new DatagramSocket() : null;
        }

        /**
         * An outgoing call offers PCMU and PCMA. An incoming call answers with the one payload
         * chosen from the offer. H.264 on payload 99 is added only when the call has a video
         * socket.
         */
        String sdp() {
            String ip = localAddress();
            StringBuilder sb = new StringBuilder();
            sb.append("v=0\r\n");
            sb.append("o=- ").append(Math.abs(callId.hashCode())).append(" 1 IN IP4 ").append(ip).append("\r\n");
            sb.append("s=-\r\n");
            sb.append("c=IN IP4 ").append(ip).append("\r\n");
            sb.append("t=0 0\r\n");
            if (incoming) {
                sb.append("m=audio ").append(rtp.getLocalPort()).append(" RTP/AVP ").append(payloadType).append("\r\n");
                sb.append(payloadType == 8 ? "a=rtpmap:8 PCMA/8000\r\n" : "a=rtpmap:0 PCMU/8000\r\n");
            } else {
                sb.append("m=audio ").append(rtp.getLocalPort()).append(" RTP/AVP 0 8\r\n");
                sb.append("a=rtpmap:0 PCMU/8000\r\n");
                sb.append("a=rtpmap:8 PCMA/8000\r\n");
            }
            sb.append("a=sendrecv\r\n");
            if (videoRtp != null) {
                sb.append("m=video ").append(videoRtp.getLocalPort()).append(" RTP/AVP 99\r\n");
                sb.append("a=rtpmap:99 H264/90000\r\n");
                sb.append("a=fmtp:99 packetization-mode=1\r\n");
            }
            return sb.toString();
        }

        /** Reads c=, m=audio and m=video; the first of PCMU/PCMA offered is used. */
        void applyRemoteSdp(String sdp) {
            String host = null;
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("c=IN IP4 ")) {
                    host = line.substring(9).trim();
                } else if (line.startsWith("m=audio ") || line.startsWith("m=video ")) {
                    String[] p = line.split(" ");
                    if (p.length < 4 || host == null) continue;
                    int port;
                    try {
                        port = Integer.parseInt(p[1]);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if (port == 0) continue;
                    InetSocketAddress a = new InetSocketAddress(host, port);
                    if (line.startsWith("m=audio ")) {
                        remoteAudio = a;
                        for (int i = 3; i < p.length; i++) {
                            if (p[i].equals("0") || p[i].equals("8")) {
                                payloadType = Integer.parseInt(p[i]);
                                break;
                            }
                        }
                    } else {
                        remoteVideo = a;
                    }
                }
            }
        }
    }

    /**
     * Reads datagrams until its socket closes, whether the provider closes it or a read fails.
     */
    private class Receiver implements Runnable {
        private final DatagramSocket s;

        Receiver(DatagramSocket s) {
            this.s = s;
        }

        @Override
        public void run() {
            // The buffer holds the largest UDP payload and is reused, so each datagram is copied
            // into a new ByteArray before it is handled.
            byte[] buf = new byte[65535];
            while (!s.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (IOException e) {
                    break;
                }
                ByteArray data = new ByteArray(p.getLength());
                for (int i = 0; i < p.getLength(); i++) {
                    data.appendByte(buf[p.getOffset() + i]);
                }
                try {
                    handle(data, (InetSocketAddress) p.getSocketAddress());
                } catch (RuntimeException e) {
                    // A failure while handling one message is logged, and the loop goes on to the
                    // next datagram.
                    Log.e(TAG, "handling a message", e);
                }
            }
        }
    }

    /** Speaker and bluetooth routing of the call's audio. */
    public class AudioRouter {
        private AudioManager audio() {
            return (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        }

        public void startSpeaker() {
            audio().setSpeakerphoneOn(true);
        }

        public void stopSpeaker() {
            audio().setSpeakerphoneOn(false);
        }

        /**
         * Starts the SCO link before routing audio to it; stopBluetooth reverses the order.
         */
        public void startBluetooth() {
            AudioManager a = audio();
            a.startBluetoothSco();
            a.setBluetoothScoOn(true);
        }

        public void stopBluetooth() {
            AudioManager a = audio();
            a.setBluetoothScoOn(false);
            a.stopBluetoothSco();
        }
    }

    /** Mute and DTMF during a call. DTMF goes out as INFO application/dtmf-relay. */
    public class CallControls {
        /**
         * Only sets the shared flag; finishCall clears it when the call ends.
         */
        public void mute() {
            audioMuted = true;
        }

        public void unmute() {
            audioMuted = false;
        }

        /**
         * Sent only on an answered call, as an in-dialog INFO with a fixed 160 ms duration.
         */
        public void sendDtmf(char digit) {
            Call c = call;
            if (c == null || !c.answered) return;
            SipMessage m = inDialog(c, "INFO");
            m.setBody("application/dtmf-relay", "Signal=" + digit + "\r\nDuration=160\r\n");
            send(new Transaction(m, c.callId, switchAddress));
        }
    }
}
