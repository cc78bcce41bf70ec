/*
 * STAND-IN for another subscriber's phone on the operator's switch (the far end of a call between two accounts).
 * Plain Java, UDP on 127.0.0.1 only. It registers one account of stubs/operator/accounts.txt with the switch
 * stand-in (digest), calls a number or takes a call (INVITE with an audio, and if asked a video, SDP), answers,
 * declines or hangs up, and keeps what it got: the requests (INVITE, BYE, CANCEL, INFO with its DTMF digit), the
 * final answer to its own INVITE, and the RTP of the call, which it sends back to where it came from.
 */
package stubs.phone;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class OtherPhone implements AutoCloseable {

    public final String user;
    private final String password;
    private final InetSocketAddress switchAddress;
    private final DatagramSocket socket;
    private final DatagramSocket rtp;
    private final DatagramSocket videoRtp;
    /** Start line and Call-ID of each request got, e.g. "INVITE 123@host", "BYE 123@host". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The DTMF digits of the INFO requests got. */
    public final StringBuffer dtmf = new StringBuffer();
    /** RTP packets got (and sent back). */
    public final AtomicInteger rtpPackets = new AtomicInteger();
    public final AtomicInteger videoRtpPackets = new AtomicInteger();
    /** The final response to the last REGISTER, and to this phone's own INVITE (0 until there is one). */
    public volatile int registerCode;
    public volatile int inviteCode;
    private volatile String challenge;
    private volatile String ringing;
    private volatile String dialogCallId;
    private volatile String dialogFrom;
    private volatile String dialogTo;
    private final String registerCallId = "reg" + System.nanoTime() + "@other-phone";
    private volatile boolean caller;
    private int cseq = 1;

    public OtherPhone(String user, String password, int switchPort) throws IOException {
        this.user = user;
        this.password = password;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        switchAddress = new InetSocketAddress(loopback, switchPort);
        socket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        rtp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        videoRtp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        start(new Runnable() {
            @Override
            public void run() {
                signalling();
            }
        });
        start(echo(rtp, rtpPackets));
        start(echo(videoRtp, videoRtpPackets));
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "other-phone");
        t.setDaemon(true);
        t.start();
    }

    private static Runnable echo(final DatagramSocket s, final AtomicInteger count) {
        return new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[65535];
                while (!s.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        s.receive(p);
                        count.incrementAndGet();
                        s.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
    }

    /** Registers the account; true when the switch accepts it. */
    public boolean register() throws InterruptedException {
        registerCode = 0;
        challenge = null;
        send(request("REGISTER", "sip:" + user + "@inaani.test", registerFrom(), "<sip:" + user + "@inaani.test>", registerCallId, "Expires: 60\r\n", ""));
        if (!waitFor(new Check() {
            public boolean ok() {
                return challenge != null || registerCode != 0;
            }
        }, 5000) || challenge == null) {
            return false;
        }
        String realm = param(challenge, "realm");
        String nonce = param(challenge, "nonce");
        String uri = "sip:" + user + "@inaani.test";
        // The answer leaves out the qop, cnonce and opaque fields, so it matches RFC 2617 only
        // when the switch's challenge asks for none of them; a full client would include those
        // fields when the challenge names them.
        String response = md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
        send(request("REGISTER", uri, registerFrom(), "<sip:" + user + "@inaani.test>", registerCallId, "Expires: 60\r\nAuthorization: Digest username=\"" + user
                + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\"\r\n", ""));
        waitFor(new Check() {
            public boolean ok() {
                return registerCode != 0;
            }
        }, 5000);
        return registerCode == 200;
    }

    /** Calls the number, a voice call or a video one. */
    public void call(String number, boolean video) {
        caller = true;
        inviteCode = 0;
        dialogCallId = System.nanoTime() + "@other-phone";
        dialogFrom = "<sip:" + user + "@inaani.test>;tag=o" + System.nanoTime();
        dialogTo = "<sip:" + number + "@inaani.test>";
        send(request("INVITE", "sip:" + number + "@inaani.test", dialogFrom, dialogTo, dialogCallId, "Content-Type: application/sdp\r\n", sdp(video)));
    }

    /** Waits for a call to this phone; true once one rings. */
    public boolean awaitCall(long millis) throws InterruptedException {
        return waitFor(new Check() {
            public boolean ok() {
                return ringing != null;
            }
        }, millis);
    }

    /** Waits for a request of this method (e.g. "BYE", "CANCEL", "INFO") to come in. */
    public boolean awaitRequest(final String method, long millis) throws InterruptedException {
        return waitFor(new Check() {
            public boolean ok() {
                synchronized (requests) {
                    for (String r : requests) {
                        if (r.startsWith(method + " ")) return true;
                    }
                }
                return false;
            }
        }, millis);
    }

    /** Waits for the final answer to this phone's INVITE. */
    public int awaitAnswer(long millis) throws InterruptedException {
        waitFor(new Check() {
            public boolean ok() {
                return inviteCode >= 200;
            }
        }, millis);
        return inviteCode;
    }

    /** Answers the ringing call. */
    public void answer() {
        String invite = ringing;
        if (invite == null) return;
        boolean video = invite.contains("m=video ") && !invite.contains("m=video 0 ");
        // The 200 OK goes out once and is not repeated while no ACK arrives, unlike an RFC 3261
        // phone over UDP, which resends its 2xx answer until the ACK comes.
        send(response(invite, 200, "OK", "Contact: <sip:" + user + "@127.0.0.1:" + socket.getLocalPort() + ">\r\nContent-Type: application/sdp\r\n", sdp(video)));
    }

    /** Declines the ringing call. */
    public void decline() {
        String invite = ringing;
        if (invite == null) return;
        ringing = null;
        send(response(invite, 603, "Decline", "Reason: SIP;cause=603;text=\"Call rejected by user\"\r\n", ""));
    }

    /** Hangs up the call in progress. */
    public void hangUp() {
        if (dialogCallId == null) return;
        String from = caller ? dialogFrom : dialogTo;
        String to = caller ? dialogTo : dialogFrom;
        send(request("BYE", "sip:" + user(to) + "@inaani.test", from, to, dialogCallId, "", ""));
    }

    @Override
    public void close() {
        socket.close();
        rtp.close();
        videoRtp.close();
    }

    // ------------------------------------------------------------------ SIP

    private String registerFrom() {
        return "<sip:" + user + "@inaani.test>;tag=r" + System.nanoTime();
    }

    private void signalling() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            String m = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            String first = m.substring(0, Math.max(0, m.indexOf("\r\n")));
            if (first.startsWith("SIP/2.0 ")) {
                onResponse(m, Integer.parseInt(first.split(" ")[1]));
            } else if (first.contains(" ")) {
                onRequest(m, first.substring(0, first.indexOf(' ')));
            }
        }
    }

    private void onResponse(String m, int code) {
        String cseq = header(m, "CSeq");
        if (cseq == null) return;
        if (cseq.endsWith("REGISTER")) {
            if (code == 401) challenge = header(m, "WWW-Authenticate");
            else if (code >= 200) registerCode = code;
        } else if (cseq.endsWith("INVITE") && code >= 200) {
            inviteCode = code;
            if (code < 300) {
                dialogTo = header(m, "To");
                send("ACK " + "sip:" + user(dialogTo) + "@inaani.test SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort()
                        + ";branch=z9hG4bK" + System.nanoTime() + "\r\nFrom: " + dialogFrom + "\r\nTo: " + dialogTo + "\r\nCall-ID: "
                        + dialogCallId + "\r\nCSeq: " + cseq.split(" ")[0] + " ACK\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n");
            } else {
                dialogCallId = null;
            }
        }
    }

    private void onRequest(String m, String method) {
        requests.add(method + " " + header(m, "Call-ID"));
        if (method.equals("ACK")) return;
        if (method.equals("INVITE")) {
            caller = false;
            ringing = m;
            dialogCallId = header(m, "Call-ID");
            dialogFrom = header(m, "From");
            dialogTo = header(m, "To") + ";tag=o" + System.nanoTime();
            send(response(m, 180, "Ringing", "", ""));
            return;
        }
        if (method.equals("INFO")) {
            String signal = m.substring(m.indexOf("\r\n\r\n") + 4);
            int i = signal.indexOf("Signal=");
            if (i >= 0) dtmf.append(signal.charAt(i + 7));
        }
        // A CANCEL here only clears the ringing call and gets 200 OK; a phone following RFC 3261
        // would also end the pending INVITE with 487 Request Terminated, which this code never
        // sends.
        if (method.equals("BYE") || method.equals("CANCEL")) {
            ringing = null;
            dialogCallId = null;
        }
        send(response(m, 200, "OK", "", ""));
    }

    private String sdp(boolean video) {
        String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtp.getLocalPort()
                + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n";
        if (video) {
            sdp += "m=video " + videoRtp.getLocalPort() + " RTP/AVP 99\r\na=rtpmap:99 H264/90000\r\na=fmtp:99 packetization-mode=1\r\n";
        }
        return sdp;
    }

    private synchronized String request(String method, String uri, String from, String to, String callId, String headers, String body) {
        return method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + System.nanoTime()
                + "\r\nFrom: " + from + "\r\nTo: " + to + "\r\nCall-ID: " + callId + "\r\nCSeq: " + (cseq++) + " " + method
                + "\r\nMax-Forwards: 70\r\n" + headers + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    private String response(String req, int code, String phrase, String headers, String body) {
        StringBuilder sb = new StringBuilder("SIP/2.0 " + code + " " + phrase + "\r\n");
        for (String line : req.substring(0, req.indexOf("\r\n\r\n")).split("\r\n")) {
            if (line.regionMatches(true, 0, "Via:", 0, 4) || line.regionMatches(true, 0, "From:", 0, 5)
                    || line.regionMatches(true, 0, "Call-ID:", 0, 8) || line.regionMatches(true, 0, "CSeq:", 0, 5)) {
                sb.append(line).append("\r\n");
            }
        }
        String to = header(req, "To");
        sb.append("To: ").append(req.startsWith("INVITE ") && header(req, "Call-ID").equals(dialogCallId) ? dialogTo
                : param(to, "tag") == null ? to + ";tag=o1" : to).append("\r\n");
        sb.append(headers).append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
        return sb.toString();
    }

    /**
     * Each message is sent exactly once, and a send error is dropped silently, whereas an RFC 3261
     * client on UDP retransmits requests until answered; here a lost datagram only makes the
     * waiting methods run to their time limit.
     */
    private void send(String m) {
        byte[] b = m.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(b, b.length, switchAddress));
        } catch (IOException e) {
            // closed
        }
    }

    private interface Check {
        boolean ok();
    }

    private static boolean waitFor(Check check, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    private static String header(String m, String name) {
        for (String line : m.substring(0, Math.max(0, m.indexOf("\r\n\r\n"))).split("\r\n")) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name)) return line.substring(c + 1).trim();
        }
        return null;
    }

    private static String user(String value) {
        int s = value.indexOf("sip:");
        if (s < 0) return value;
        int e = s + 4;
        while (e < value.length() && value.charAt(e) != '@' && value.charAt(e) != '>' && value.charAt(e) != ';') e++;
        return value.substring(s + 4, e);
    }

    private static String param(String value, String name) {
        if (value == null) return null;
        for (String part : value.split("[;,]")) {
            String p = part.trim();
            if (p.startsWith("Digest ")) p = p.substring(7).trim();
            if (p.startsWith(name + "=")) {
                String v = p.substring(name.length() + 1);
                return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
