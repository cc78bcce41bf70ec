/*
 * STAND-IN for the operator's switch (the real one can't be had). Plain Java, UDP on 127.0.0.1 only.
 * It is a small SIP registrar and relay working from its data files (accounts.txt, rates.txt,
 * operator.txt): REGISTER with a digest (MD5) password check, balance and currency in the 200 OK
 * (X-Balance, X-Currency); calls between registered accounts are relayed, calls to numbers with a
 * rate are answered by the stand-in itself with the RTP echoed back and charged per started minute;
 * the failure responses carry the Reason texts the app tells apart. It also relays IM (texts and file parts) and group
 * messages, keeps presence (SUBSCRIBE/PUBLISH -> NOTIFY, with the profile-picture hash the picture
 * stand-in reports; also X-Pic-Hash in the REGISTER 200 OK), takes operator SMS, answers rate queries
 * and signup/PIN requests.
 */
package stubs.operator;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SwitchStandIn implements AutoCloseable {

    /** An account from accounts.txt. */
    public static class Account {
        public final String username;
        public volatile String password;
        public volatile double balance;
        public final String currency;
        public final int maxCalls;
        volatile InetSocketAddress address;
        volatile int activeCalls;
        volatile String status = "offline";
        volatile String note = "";
        /** The hash of the account's profile picture, as the picture server stored it ("" for none). */
        volatile String picHash = "";

        Account(String username, String password, double balance, String currency, int maxCalls) {
            this.username = username;
            this.password = password;
            this.balance = balance;
            this.currency = currency;
            this.maxCalls = maxCalls;
        }
    }

    /** One SIP message. */
    static class Msg {
        boolean request;
        String method;
        String uri;
        int code;
        String phrase;
        final List<String[]> headers = new ArrayList<String[]>();
        byte[] body = new byte[0];
        byte[] raw;

        /**
         * Headers are found by their full names only, so SIP's compact forms, such as i for
         * Call-ID or l for Content-Length, are not recognised here, though a SIP stack must accept
         * them.
         */
        String header(String name) {
            for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1];
            return null;
        }

        List<String> all(String name) {
            List<String> l = new ArrayList<String>();
            for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) l.add(h[1]);
            return l;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        Map<String, String> fields() {
            Map<String, String> f = new LinkedHashMap<String, String>();
            for (String line : text().split("\r?\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) f.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            return f;
        }

        static Msg parse(byte[] data, int len) {
            int split = -1;
            for (int i = 0; i + 3 < len; i++) {
                if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                    split = i;
                    break;
                }
            }
            if (split < 0) return null;
            String[] lines = new String(data, 0, split, StandardCharsets.ISO_8859_1).split("\r\n");
            String[] first = lines[0].split(" ", 3);
            if (first.length < 3) return null;
            Msg m = new Msg();
            if (first[0].startsWith("SIP/")) {
                m.code = Integer.parseInt(first[1]);
                m.phrase = first[2];
            } else {
                m.request = true;
                m.method = first[0];
                m.uri = first[1];
            }
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) m.headers.add(new String[]{lines[i].substring(0, c).trim(), lines[i].substring(c + 1).trim()});
            }
            int start = split + 4;
            int n = len - start;
            String cl = m.header("Content-Length");
            if (cl != null) n = Math.min(n, Integer.parseInt(cl.trim()));
            m.body = new byte[Math.max(0, n)];
            System.arraycopy(data, start, m.body, 0, m.body.length);
            m.raw = new byte[len];
            System.arraycopy(data, 0, m.raw, 0, len);
            return m;
        }

        byte[] bytes() {
            StringBuilder sb = new StringBuilder();
            sb.append(request ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + code + " " + phrase).append("\r\n");
            for (String[] h : headers) {
                if (!h[0].equalsIgnoreCase("Content-Length")) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
            byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[head.length + body.length];
            System.arraycopy(head, 0, out, 0, head.length);
            System.arraycopy(body, 0, out, head.length, body.length);
            return out;
        }
    }

    /** A call: relayed between two accounts, or answered by the stand-in (echo). */
    class Dialog {
        final String callId;
        final Account caller;
        final InetSocketAddress callerAddress;
        final Account callee;
        final InetSocketAddress calleeAddress;
        final double rate;
        Msg invite;
        String toTag;
        DatagramSocket echo;
        DatagramSocket videoEcho;
        volatile boolean answered;
        volatile boolean ended;
        long answeredAt;

        Dialog(String callId, Account caller, InetSocketAddress callerAddress, Account callee, double rate) {
            this.callId = callId;
            this.caller = caller;
            this.callerAddress = callerAddress;
            this.callee = callee;
            this.calleeAddress = callee == null ? null : callee.address;
            this.rate = rate;
        }
    }

    static class Group {
        final String id;
        volatile String name;
        final Set<String> members = Collections.synchronizedSet(new LinkedHashSet<String>());

        Group(String id, String name) {
            this.id = id;
            this.name = name;
        }

        String memberList() {
            synchronized (members) {
                StringBuilder sb = new StringBuilder();
                for (String m : members) {
                    if (sb.length() > 0) sb.append(';');
                    sb.append(m);
                }
                return sb.toString();
            }
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final List<String[]> rates = new ArrayList<String[]>();
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private final Map<String, Dialog> dialogs = new ConcurrentHashMap<String, Dialog>();
    private final Set<String> nonces = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final Map<String, Group> groups = new ConcurrentHashMap<String, Group>();
    /** MESSAGE requests already handled (Call-ID and CSeq), with the answer given, so a retransmission is not acted on twice. */
    private final Map<String, Object> handledMessages = new ConcurrentHashMap<String, Object>();
    /** watched user -> subscribers */
    private final Map<String, Set<String>> watchers = new ConcurrentHashMap<String, Set<String>>();
    private final Map<String, String> pendingPins = new ConcurrentHashMap<String, String>();
    /** Operator SMS taken: "from -> to: text". */
    public final List<String> smsLog = Collections.synchronizedList(new ArrayList<String>());
    /** DTMF digits sent in calls the stand-in answered: "caller: digit". */
    public final List<String> dtmfLog = Collections.synchronizedList(new ArrayList<String>());
    /** Logs shared by clients. */
    public final List<String> sharedLogs = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom random = new SecureRandom();
    private final DatagramSocket socket;
    private final String realm;
    private final Thread thread;
    private int groupCounter;

    public SwitchStandIn(int port, File dataDir) throws IOException {
        for (String[] f : read(new File(dataDir, "accounts.txt"))) {
            accounts.put(f[0], new Account(f[0], f[1], Double.parseDouble(f[2]), f[3], Integer.parseInt(f[4])));
        }
        rates.addAll(read(new File(dataDir, "rates.txt")));
        for (String[] f : read(new File(dataDir, "operator.txt"))) {
            String line = f[0];
            int eq = line.indexOf('=');
            settings.put(line.substring(0, eq), line.substring(eq + 1));
        }
        realm = setting("realm", "operator");
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "switch-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static List<String[]> read(File f) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            rows.add(line.split("\\s+"));
        }
        return rows;
    }

    private String setting(String key, String def) {
        String v = settings.get(key);
        return v == null ? def : v;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public Account account(String username) {
        return accounts.get(username);
    }

    /** Whether the account is bound to an address now. */
    public boolean isRegistered(String username) {
        Account a = accounts.get(username);
        return a != null && a.address != null;
    }

    @Override
    public void close() {
        socket.close();
        for (Dialog d : dialogs.values()) {
            if (d.echo != null) d.echo.close();
            if (d.videoEcho != null) d.videoEcho.close();
        }
    }

    private void loop() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                break;
            }
            Msg m = Msg.parse(p.getData(), p.getLength());
            if (m == null) continue;
            try {
                handle(m, (InetSocketAddress) p.getSocketAddress());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(Msg m, InetSocketAddress from) {
        String callId = m.header("Call-ID");
        Dialog d = callId == null ? null : dialogs.get(callId);
        if (!m.request) {
            if (d != null && d.callee != null) relayResponse(d, m, from);
            return;
        }
        switch (m.method) {
            case "REGISTER":
                register(m, from);
                return;
            case "INVITE":
                if (d != null) {
                    // A re-INVITE is passed on only when it comes from the caller's address. One
                    // from the callee gets no answer, whereas in SIP either party to a call may
                    // send one.
                    if (d.callee != null && from.equals(d.callerAddress)) forward(m, d.calleeAddress);
                    return;
                }
                invite(m, from);
                return;
            case "ACK":
            case "BYE":
            case "CANCEL":
            case "INFO":
                inDialog(m, d, from);
                return;
            case "MESSAGE":
                Object answered = handledMessages.putIfAbsent(callId + " " + m.header("CSeq"), Boolean.TRUE);
                // Repeated MESSAGE requests are matched by Call-ID and CSeq, not by the Via branch
                // that a SIP server transaction uses, and the entries are kept for the switch's
                // whole life. A repeat that arrives before the first answer has been stored gets
                // no reply at all.
                if (answered instanceof Msg) send((Msg) answered, from);
                if (answered == null) message(m, from);
                return;
            case "SUBSCRIBE":
                subscribe(m, from);
                return;
            case "PUBLISH":
                publish(m, from);
                return;
            case "OPTIONS":
                respond(m, from, 200, "OK");
                return;
            default:
                // A SIP 405 answer must list the allowed methods in an Allow header; this one
                // carries none.
                respond(m, from, 405, "Method Not Allowed");
        }
    }

    // ------------------------------------------------------------------ registrar

    private void register(Msg m, InetSocketAddress from) {
        String user = user(m.header("To"));
        Account a = accounts.get(user);
        String auth = m.header("Authorization");
        if (auth == null) {
            String nonce = Long.toHexString(random.nextLong());
            nonces.add(nonce);
            Msg r = response(m, 401, "Unauthorized");
            r.headers.add(new String[]{"WWW-Authenticate", "Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\", algorithm=MD5"});
            send(r, from);
            return;
        }
        String nonce = param(auth, "nonce");
        String uri = param(auth, "uri");
        String response = param(auth, "response");
        // Every failed check ends in 403. That includes a nonce this switch never issued and one
        // already spent by an earlier successful REGISTER, which a SIP registrar would answer with
        // a fresh 401 challenge. The digest uri comes from the Authorization header and is not
        // compared with the request line.
        boolean ok = a != null && nonce != null && nonces.contains(nonce) && response != null && user.equals(param(auth, "username"));
        if (ok) {
            String ha1 = md5(a.username + ":" + realm + ":" + a.password);
            String ha2 = md5("REGISTER:" + uri);
            String qop = param(auth, "qop");
            String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                    : md5(ha1 + ":" + nonce + ":" + param(auth, "nc") + ":" + param(auth, "cnonce") + ":" + qop + ":" + ha2);
            ok = expected.equals(response);
        }
        if (!ok) {
            Msg r = response(m, 403, "Forbidden");
            r.headers.add(new String[]{"Reason", "SIP;cause=403;text=\"Invalid username or password\""});
            send(r, from);
            return;
        }
        nonces.remove(nonce);
        // Without an Expires header the binding counts as 60 seconds, and the Contact's own
        // expires parameter is not read. The binding never lapses on its own either, and the 200
        // OK lists no Contact bindings, although a SIP registrar's answer must.
        int expires = 60;
        String e = m.header("Expires");
        if (e != null) expires = Integer.parseInt(e.trim());
        Msg r = response(m, 200, "OK");
        r.headers.add(new String[]{"Expires", String.valueOf(expires)});
        if (expires > 0) {
            boolean was = a.address != null;
            // The binding is the packet's source address, not the Contact URI as in SIP, so later
            // messages to this account go wherever the REGISTER came from.
            a.address = from;
            r.headers.add(new String[]{"X-Balance", String.format(Locale.US, "%.2f", a.balance)});
            r.headers.add(new String[]{"X-Currency", a.currency});
            // The call-through access number, dialled before the number when a call goes through the phone network.
            if (settings.containsKey("access_number")) r.headers.add(new String[]{"X-Access", settings.get("access_number")});
            if (a.picHash.length() > 0) r.headers.add(new String[]{"X-Pic-Hash", a.picHash});
            send(r, from);
            if (!was) {
                if (a.status.equals("offline")) a.status = "available";
                notifyWatchers(a);
            }
        } else if (from.equals(a.address)) {
            a.address = null;
            a.status = "offline";
            send(r, from);
            notifyWatchers(a);
        } else {
            // Another client's unregistering leaves the account's binding as it is.
            send(r, from);
        }
    }

    private Account registeredAt(InetSocketAddress from, String user) {
        Account a = accounts.get(user);
        return a != null && from.equals(a.address) ? a : null;
    }

    // ------------------------------------------------------------------ calls

    private double rateFor(String number) {
        String best = null;
        double rate = -1;
        for (String[] r : rates) {
            if (number.startsWith(r[0]) && (best == null || r[0].length() > best.length())) {
                best = r[0];
                rate = r[1].equals("onnet") ? -2 : Double.parseDouble(r[1]);
            }
        }
        return rate;
    }

    private void fail(Msg m, InetSocketAddress from, int code, String phrase, String reason) {
        Msg r = response(m, code, phrase);
        if (reason != null) r.headers.add(new String[]{"Reason", "SIP;cause=" + code + ";text=\"" + reason + "\""});
        send(r, from);
    }

    private void invite(final Msg m, InetSocketAddress from) {
        // Callers are not challenged for credentials, as a SIP proxy would do with a 407. An
        // INVITE is taken only when its From user is registered at the very address it comes from.
        Account caller = registeredAt(from, user(m.header("From")));
        if (caller == null) {
            fail(m, from, 403, "Forbidden", "Originating client not found");
            return;
        }
        if (caller.activeCalls >= caller.maxCalls) {
            fail(m, from, 403, "Forbidden", "crossed max allowed concurrent number of call");
            return;
        }
        String number = user(m.uri);
        Account callee = accounts.get(number);
        double rate = rateFor(number);
        if (callee != null) {
            if (callee.address == null) {
                fail(m, from, 480, "Temporarily Unavailable", null);
                return;
            }
            if (callee.activeCalls > 0) {
                fail(m, from, 486, "Busy Here", null);
                return;
            }
            Dialog d = new Dialog(m.header("Call-ID"), caller, from, callee, 0);
            d.invite = m;
            dialogs.put(d.callId, d);
            caller.activeCalls++;
            callee.activeCalls++;
            forward(m, callee.address);
            ringTimeout(d);
            return;
        }
        if (rate == -2) {
            fail(m, from, 404, "Not Found", null);
            return;
        }
        if (rate < 0) {
            fail(m, from, 403, "Forbidden", "Client Does Not Have Rate For " + number);
            return;
        }
        if (rate > 0 && caller.balance <= 0) {
            fail(m, from, 403, "Forbidden", "Client  balance is Zero or Negative");
            return;
        }
        if (caller.balance < rate) {
            fail(m, from, 403, "Forbidden", "Client Does not have sufficient balance to make call");
            return;
        }
        final Dialog d = new Dialog(m.header("Call-ID"), caller, from, null, rate);
        d.invite = m;
        d.toTag = Long.toHexString(random.nextLong());
        dialogs.put(d.callId, d);
        caller.activeCalls++;
        send(response(m, 100, "Trying"), from);
        send(withTag(response(m, 180, "Ringing"), d.toTag), from);
        final long delay = Long.parseLong(setting("answer_delay_ms", "300"));
        Thread answer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
                answerEcho(d);
            }
        });
        answer.setDaemon(true);
        answer.start();
    }

    /** A relayed call the callee leaves ringing for ring_timeout_ms ends: 408 to the caller, CANCEL to the callee. */
    private void ringTimeout(final Dialog d) {
        // The default of 30 seconds is far shorter than the timer of more than three minutes that
        // a SIP proxy keeps for an unanswered INVITE. The CANCEL reuses the INVITE's Via headers
        // because the INVITE went out without a Via of this switch. After end, the callee's
        // answers to the CANCEL find no dialog and are dropped.
        final long timeout = Long.parseLong(setting("ring_timeout_ms", "30000"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (SwitchStandIn.this) {
                    if (d.answered || d.ended) return;
                    Msg cancel = new Msg();
                    cancel.request = true;
                    cancel.method = "CANCEL";
                    cancel.uri = d.invite.uri;
                    for (String v : d.invite.all("Via")) cancel.headers.add(new String[]{"Via", v});
                    cancel.headers.add(new String[]{"From", d.invite.header("From")});
                    cancel.headers.add(new String[]{"To", d.invite.header("To")});
                    cancel.headers.add(new String[]{"Call-ID", d.callId});
                    cancel.headers.add(new String[]{"CSeq", d.invite.header("CSeq").trim().split("\\s+")[0] + " CANCEL"});
                    send(cancel, d.calleeAddress);
                    send(response(d.invite, 408, "Request Timeout"), d.callerAddress);
                    end(d);
                }
            }
        }, "ring-timeout");
        t.setDaemon(true);
        t.start();
    }

    private synchronized void answerEcho(final Dialog d) {
        if (d.ended) return;
        String offer = d.invite.text();
        // The answer takes the first of payloads 0 and 8 listed in the offer, or 0 when the offer
        // lists neither, and always answers video as H.264 on payload 99. SIP offer/answer
        // requires an answer to choose from the offered formats and to keep the offer's dynamic
        // payload numbers.
        int pt = sdpPayload(offer);
        boolean video = offer.contains("m=video ") && !offer.contains("m=video 0 ");
        try {
            d.echo = echoSocket();
            if (video) d.videoEcho = echoSocket();
        } catch (IOException e) {
            fail(d.invite, d.callerAddress, 500, "Server Internal Error", null);
            end(d);
            return;
        }
        String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + d.echo.getLocalPort() + " RTP/AVP " + pt + "\r\n"
                + (pt == 8 ? "a=rtpmap:8 PCMA/8000\r\n" : "a=rtpmap:0 PCMU/8000\r\n") + "a=sendrecv\r\n";
        if (video) {
            sdp += "m=video " + d.videoEcho.getLocalPort() + " RTP/AVP 99\r\na=rtpmap:99 H264/90000\r\na=fmtp:99 packetization-mode=1\r\n";
        }
        Msg ok = withTag(response(d.invite, 200, "OK"), d.toTag);
        ok.headers.add(new String[]{"Contact", "<sip:" + user(d.invite.uri) + "@127.0.0.1:" + getPort() + ">"});
        ok.headers.add(new String[]{"Content-Type", "application/sdp"});
        ok.body = sdp.getBytes(StandardCharsets.UTF_8);
        d.answered = true;
        d.answeredAt = System.currentTimeMillis();
        send(ok, d.callerAddress);
    }

    /** A 127.0.0.1 socket that sends every packet back to where it came from. */
    private static DatagramSocket echoSocket() throws IOException {
        final DatagramSocket echo = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[65535];
                while (!echo.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        echo.receive(p);
                        echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        }, "rtp-echo");
        t.setDaemon(true);
        t.start();
        return echo;
    }

    private void inDialog(Msg m, Dialog d, InetSocketAddress from) {
        if (d == null) {
            if (!m.method.equals("ACK")) respond(m, from, 481, "Call/Transaction Does Not Exist");
            return;
        }
        if (d.callee != null) {
            InetSocketAddress other = from.equals(d.callerAddress) ? d.calleeAddress : d.callerAddress;
            forward(m, other);
            return;
        }
        // the stand-in is the far end
        if (m.method.equals("ACK")) return;
        if (m.method.equals("CANCEL")) {
            respond(m, from, 200, "OK");
            synchronized (this) {
                if (!d.answered) {
                    send(withTag(response(d.invite, 487, "Request Terminated"), d.toTag), from);
                    end(d);
                }
            }
            return;
        }
        if (m.method.equals("BYE")) {
            respond(m, from, 200, "OK");
            charge(d);
            end(d);
            return;
        }
        if (m.method.equals("INFO")) {
            String signal = m.fields().get("Signal");
            if (signal != null) dtmfLog.add(d.caller.username + ": " + signal);
        }
        respond(m, from, 200, "OK");
    }

    private void charge(Dialog d) {
        if (!d.answered || d.rate <= 0) return;
        long seconds = (System.currentTimeMillis() - d.answeredAt + 999) / 1000;
        long minutes = Math.max(1, (seconds + 59) / 60);
        synchronized (d.caller) {
            d.caller.balance -= minutes * d.rate;
        }
    }

    private void end(Dialog d) {
        if (d.ended) return;
        d.ended = true;
        dialogs.remove(d.callId);
        d.caller.activeCalls--;
        if (d.callee != null) d.callee.activeCalls--;
        if (d.echo != null) d.echo.close();
        if (d.videoEcho != null) d.videoEcho.close();
    }

    private void relayResponse(Dialog d, Msg r, InetSocketAddress from) {
        InetSocketAddress other = from.equals(d.callerAddress) ? d.calleeAddress : d.callerAddress;
        forward(r, other);
        String cseq = r.header("CSeq");
        if (cseq == null || r.code < 200) return;
        if (cseq.endsWith("INVITE")) {
            if (r.code >= 300) end(d);
            else d.answered = true;
        } else if (cseq.endsWith("BYE")) {
            end(d);
        }
    }

    private void forward(Msg m, InetSocketAddress to) {
        if (to == null) return;
        try {
            // Messages go on as the exact bytes received. No Via of this switch is added,
            // Max-Forwards is not lowered and the Request-URI is not changed, all of which a SIP
            // proxy does. Responses then find their way back by Call-ID and source address rather
            // than by Via.
            socket.send(new DatagramPacket(m.raw, m.raw.length, to));
        } catch (IOException e) {
            // the client is gone
        }
    }

    private static int sdpPayload(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=audio ")) {
                String[] p = line.split(" ");
                for (int i = 3; i < p.length; i++) if (p[i].equals("0") || p[i].equals("8")) return Integer.parseInt(p[i]);
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------ MESSAGE

    private void message(Msg m, InetSocketAddress from) {
        String type = m.header("Content-Type");
        type = type == null ? "text/plain" : type.toLowerCase(Locale.US);
        String fromUser = user(m.header("From"));
        if (type.startsWith("application/x-signup")) {
            signup(m, from);
            return;
        }
        Account sender = registeredAt(from, fromUser);
        if (sender == null) {
            fail(m, from, 403, "Forbidden", "Originating client not found");
            return;
        }
        if (type.startsWith("application/x-rate-request")) {
            String number = m.fields().get("number");
            double rate = number == null ? -1 : rateFor(number);
            if (rate == -2 && accounts.containsKey(number)) rate = 0;
            if (rate < 0) {
                respond(m, from, 404, "Not Found");
            } else {
                Msg r = response(m, 200, "OK");
                r.headers.add(new String[]{"Content-Type", "application/x-rate"});
                r.body = ("rate=" + String.format(Locale.US, "%.4f", rate) + "\r\n").getBytes(StandardCharsets.UTF_8);
                send(r, from);
            }
            return;
        }
        if (type.startsWith("application/x-operator-sms")) {
            String number = user(m.uri);
            double rate = rateFor(number);
            if (rate == -2) rate = accounts.containsKey(number) ? 0 : -1;
            if (rate < 0) {
                fail(m, from, 403, "Forbidden", "Client Does Not Have Rate For " + number);
                return;
            }
            synchronized (sender) {
                if (sender.balance < rate || (rate > 0 && sender.balance <= 0)) {
                    fail(m, from, 403, "Forbidden", "Client Does not have sufficient balance to send SMS");
                    return;
                }
                sender.balance -= rate;
            }
            smsLog.add(fromUser + " -> " + number + ": " + m.text());
            respond(m, from, 200, "OK");
            return;
        }
        if (type.startsWith("application/x-log")) {
            sharedLogs.add(fromUser + ": " + m.text());
            respond(m, from, 200, "OK");
            return;
        }
        if (type.startsWith("application/x-group")) {
            groupControl(m, from, sender);
            return;
        }
        String groupId = m.header("X-Group-Id");
        if (groupId != null) {
            Group g = groups.get(groupId);
            if (g == null || !g.members.contains(fromUser)) {
                respond(m, from, 404, "Not Found");
                return;
            }
            respond(m, from, 200, "OK");
            for (String member : snapshot(g.members)) {
                if (member.equals(fromUser)) continue;
                Account a = accounts.get(member);
                if (a == null || a.address == null) continue;
                Msg out = outgoing("MESSAGE", member, fromUser);
                out.headers.add(new String[]{"X-Group-Id", g.id});
                out.headers.add(new String[]{"X-Group-Name", g.name});
                out.headers.add(new String[]{"X-Group-Members", g.memberList()});
                text(out, m);
                send(out, a.address);
            }
            return;
        }
        String to = user(m.uri);
        Account target = accounts.get(to);
        if (target == null) {
            respond(m, from, 404, "Not Found");
            return;
        }
        if (target.address == null) {
            respond(m, from, 480, "Temporarily Unavailable");
            return;
        }
        respond(m, from, 200, "OK");
        // The switch answers 200 itself before delivery and sends a new MESSAGE with its own
        // Call-ID, tags and Via, instead of proxying the sender's request. The recipient's answer
        // is therefore not passed back, and only Content-Type, X-Timestamp and X-File- headers
        // travel with the body.
        Msg out = outgoing("MESSAGE", to, fromUser);
        text(out, m);
        send(out, target.address);
    }

    private static void text(Msg out, Msg in) {
        out.headers.add(new String[]{"Content-Type", in.header("Content-Type") == null ? "text/plain" : in.header("Content-Type")});
        out.headers.add(new String[]{"X-Timestamp", String.valueOf(System.currentTimeMillis())});
        for (String[] h : in.headers) if (h[0].toLowerCase(Locale.US).startsWith("x-file-")) out.headers.add(h);
        out.body = in.body;
    }

    private static List<String> snapshot(Set<String> s) {
        synchronized (s) {
            return new ArrayList<String>(s);
        }
    }

    private void groupControl(Msg m, InetSocketAddress from, Account sender) {
        Map<String, String> f = m.fields();
        String op = f.get("op");
        String user = sender.username;
        if ("create".equals(op)) {
            Group g;
            synchronized (this) {
                g = new Group("g" + (++groupCounter), value(f.get("name")));
            }
            g.members.add(user);
            for (String mem : value(f.get("members")).split(";")) if (mem.trim().length() > 0) g.members.add(mem.trim());
            groups.put(g.id, g);
            respond(m, from, 200, "OK");
            groupEvent(g, snapshot(g.members), "op=created\r\ngroup=" + g.id + "\r\nname=" + g.name + "\r\nmembers=" + g.memberList() + "\r\nby=" + user + "\r\n");
            return;
        }
        Group g = groups.get(value(f.get("group")));
        if (g == null || !g.members.contains(user)) {
            respond(m, from, 404, "Not Found");
            return;
        }
        respond(m, from, 200, "OK");
        List<String> before = snapshot(g.members);
        String event;
        if ("rename".equals(op)) {
            g.name = value(f.get("name"));
            event = "rename";
        } else if ("add".equals(op)) {
            for (String mem : value(f.get("members")).split(";")) if (mem.trim().length() > 0) g.members.add(mem.trim());
            event = "add";
        } else if ("remove".equals(op)) {
            for (String mem : value(f.get("members")).split(";")) g.members.remove(mem.trim());
            event = value(f.get("members")).equals(user) ? "leave" : "remove";
        } else if ("joined".equals(op)) {
            groupEvent(g, Collections.singletonList(user), "op=joined\r\ngroup=" + g.id + "\r\n");
            return;
        } else {
            return;
        }
        Set<String> told = new LinkedHashSet<String>(before);
        told.addAll(snapshot(g.members));
        groupEvent(g, new ArrayList<String>(told), "op=updated\r\nevent=" + event + "\r\ngroup=" + g.id + "\r\nname=" + g.name
                + "\r\nmembers=" + g.memberList() + "\r\nby=" + user + "\r\n");
    }

    private void groupEvent(Group g, List<String> to, String body) {
        for (String member : to) {
            Account a = accounts.get(member);
            if (a == null || a.address == null) continue;
            Msg out = outgoing("MESSAGE", member, "group");
            out.headers.add(new String[]{"Content-Type", "application/x-group"});
            out.body = body.getBytes(StandardCharsets.UTF_8);
            send(out, a.address);
        }
    }

    private void signup(Msg m, InetSocketAddress from) {
        Map<String, String> f = m.fields();
        String type = value(f.get("type"));
        String username = value(f.get("username"));
        String phone = value(f.get("phone"));
        String number = username.length() > 0 ? username : phone;
        if (type.equals("100")) {
            if (number.length() == 0) {
                fail(m, from, 400, "Bad Request", "No phone number");
                return;
            }
            if (accounts.containsKey(number)) {
                fail(m, from, 403, "Forbidden", "Account already exists");
                return;
            }
            String pin = String.format(Locale.US, "%04d", random.nextInt(10000));
            pendingPins.put(number, pin);
            Msg r = response(m, 200, "OK");
            r.headers.add(new String[]{"Content-Type", "application/x-signup"});
            r.body = "result=sms_ack\r\n".getBytes(StandardCharsets.UTF_8);
            send(r, from);
            Msg out = outgoing("MESSAGE", number, "signup");
            out.headers.add(new String[]{"Content-Type", "application/x-signup"});
            out.body = ("type=pin\r\nusername=" + number + "\r\nphone=" + number + "\r\npin=" + pin + "\r\n").getBytes(StandardCharsets.UTF_8);
            send(out, from);
        } else if (type.equals("101")) {
            String pin = pendingPins.get(number);
            Account done = accounts.get(number);
            if (pin == null && done != null && done.password.equals(f.get("pin"))) {
                // The app repeats the verification until it hears; a repeat for the new account succeeds again.
                Msg r = response(m, 200, "OK");
                r.headers.add(new String[]{"Content-Type", "application/x-signup"});
                r.body = "result=success\r\n".getBytes(StandardCharsets.UTF_8);
                send(r, from);
                return;
            }
            if (pin == null || !pin.equals(f.get("pin"))) {
                fail(m, from, 403, "Forbidden", "Invalid PIN");
                return;
            }
            pendingPins.remove(number);
            accounts.put(number, new Account(number, pin, Double.parseDouble(setting("signup_balance", "0")),
                    setting("signup_currency", "USD"), 1));
            Msg r = response(m, 200, "OK");
            r.headers.add(new String[]{"Content-Type", "application/x-signup"});
            r.body = "result=success\r\n".getBytes(StandardCharsets.UTF_8);
            send(r, from);
        } else if (type.equals("102")) {
            if (!accounts.containsKey(number)) {
                fail(m, from, 404, "Not Found", "Unknown number");
                return;
            }
            Msg r = response(m, 200, "OK");
            r.headers.add(new String[]{"Content-Type", "application/x-signup"});
            r.body = "result=voicecall\r\n".getBytes(StandardCharsets.UTF_8);
            send(r, from);
        } else {
            fail(m, from, 400, "Bad Request", "Unknown request type");
        }
    }

    // ------------------------------------------------------------------ presence

    private void subscribe(Msg m, InetSocketAddress from) {
        String subscriber = user(m.header("From"));
        if (registeredAt(from, subscriber) == null) {
            fail(m, from, 403, "Forbidden", "Originating client not found");
            return;
        }
        String watched = user(m.uri);
        String e = m.header("Expires");
        boolean remove = e != null && e.trim().equals("0");
        Set<String> w = watchers.get(watched);
        if (w == null) {
            w = Collections.synchronizedSet(new LinkedHashSet<String>());
            watchers.put(watched, w);
        }
        if (remove) w.remove(subscriber);
        else w.add(subscriber);
        Msg r = response(m, 200, "OK");
        // The answer grants 3600 seconds whatever the SUBSCRIBE asked for, though a SIP notifier
        // may shorten a subscription but not lengthen it, and the subscription never lapses. The
        // Event header is not checked, an unsubscribe gets no final NOTIFY, and a name with no
        // account gets no NOTIFY at all.
        r.headers.add(new String[]{"Expires", remove ? "0" : "3600"});
        send(r, from);
        Account a = accounts.get(watched);
        if (!remove && a != null) notify(subscriber, a);
    }

    private void publish(Msg m, InetSocketAddress from) {
        Account a = registeredAt(from, user(m.header("From")));
        if (a == null) {
            fail(m, from, 403, "Forbidden", "Originating client not found");
            return;
        }
        String e = m.header("Expires");
        if (e != null && e.trim().equals("0")) {
            a.status = "offline";
            a.note = "";
        } else {
            Map<String, String> f = m.fields();
            a.status = value(f.get("status")).length() > 0 ? f.get("status") : "available";
            a.note = value(f.get("note"));
        }
        // The 200 OK carries no SIP-ETag, which SIP presence requires in a PUBLISH answer, and
        // Expires 0 clears the account's whole status rather than one entity tag's publication.
        respond(m, from, 200, "OK");
        notifyWatchers(a);
    }

    /** The picture server stored a new profile picture of that account: its watchers learn the hash. */
    public void pictureChanged(String username, String hash) {
        Account a = accounts.get(username);
        if (a == null) return;
        a.picHash = hash;
        notifyWatchers(a);
    }

    private void notifyWatchers(Account a) {
        Set<String> w = watchers.get(a.username);
        if (w == null) return;
        for (String s : snapshot(w)) notify(s, a);
    }

    private void notify(String subscriber, Account watched) {
        Account s = accounts.get(subscriber);
        if (s == null || s.address == null) return;
        // Each NOTIFY is a new request with its own Call-ID and tags, outside the dialog the
        // SUBSCRIBE set up, where SIP sends NOTIFYs inside that dialog. Its body is key=value
        // lines rather than the XML presence document SIP presence uses.
        Msg out = outgoing("NOTIFY", subscriber, watched.username);
        out.headers.add(new String[]{"Event", "presence"});
        out.headers.add(new String[]{"Subscription-State", "active"});
        out.headers.add(new String[]{"Content-Type", "application/x-presence"});
        String status = watched.address == null ? "offline" : watched.status;
        out.body = ("status=" + status + "\r\nnote=" + watched.note + "\r\npichash=" + watched.picHash + "\r\n").getBytes(StandardCharsets.UTF_8);
        send(out, s.address);
    }

    // ------------------------------------------------------------------ helpers

    private Msg outgoing(String method, String to, String from) {
        Msg m = new Msg();
        m.request = true;
        m.method = method;
        m.uri = "sip:" + to + "@" + realm;
        m.headers.add(new String[]{"Via", "SIP/2.0/UDP 127.0.0.1:" + getPort() + ";branch=z9hG4bK" + Long.toHexString(random.nextLong())});
        m.headers.add(new String[]{"Max-Forwards", "70"});
        m.headers.add(new String[]{"From", "<sip:" + from + "@" + realm + ">;tag=" + Long.toHexString(random.nextLong())});
        m.headers.add(new String[]{"To", "<sip:" + to + "@" + realm + ">"});
        m.headers.add(new String[]{"Call-ID", Long.toHexString(random.nextLong()) + "@" + realm});
        m.headers.add(new String[]{"CSeq", "1 " + method});
        return m;
    }

    private Msg response(Msg req, int code, String phrase) {
        Msg r = new Msg();
        r.code = code;
        r.phrase = phrase;
        for (String v : req.all("Via")) r.headers.add(new String[]{"Via", v});
        r.headers.add(new String[]{"From", req.header("From")});
        String to = req.header("To");
        if (code > 100 && param(to, "tag") == null) to = to + ";tag=" + Long.toHexString(random.nextLong());
        r.headers.add(new String[]{"To", to});
        r.headers.add(new String[]{"Call-ID", req.header("Call-ID")});
        r.headers.add(new String[]{"CSeq", req.header("CSeq")});
        return r;
    }

    private static Msg withTag(Msg r, String tag) {
        for (String[] h : r.headers) {
            if (h[0].equalsIgnoreCase("To")) {
                String v = h[1];
                int t = v.indexOf(";tag=");
                h[1] = (t >= 0 ? v.substring(0, t) : v) + ";tag=" + tag;
            }
        }
        return r;
    }

    private void respond(Msg req, InetSocketAddress to, int code, String phrase) {
        send(response(req, code, phrase), to);
    }

    private void send(Msg m, InetSocketAddress to) {
        if (!m.request && handledMessages.containsKey(m.header("Call-ID") + " " + m.header("CSeq"))) {
            handledMessages.put(m.header("Call-ID") + " " + m.header("CSeq"), m);
        }
        byte[] b = m.bytes();
        try {
            socket.send(new DatagramPacket(b, b.length, to));
        } catch (IOException e) {
            // the client is gone
        }
    }

    private static String value(String v) {
        return v == null ? "" : v;
    }

    static String user(String value) {
        if (value == null) return "";
        // Only sip: URIs yield a user; a sips: or tel: URI gives an empty string, though SIP
        // accepts both. With no @ the rest of the value is taken, so <sip:bob> gives bob> with the
        // bracket.
        int s = value.indexOf("sip:");
        if (s < 0) return "";
        int e = value.indexOf('@', s);
        if (e < 0) e = value.length();
        return value.substring(s + 4, e);
    }

    static String param(String value, String name) {
        if (value == null) return null;
        for (String part : value.split("[;,]")) {
            part = part.trim();
            if (part.startsWith("Digest ")) part = part.substring(7).trim();
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = part.substring(eq + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    static String md5(String text) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
