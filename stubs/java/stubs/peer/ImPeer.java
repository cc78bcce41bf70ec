/*
 * Stand-in for the other phone, not part of the app: a small SIP client that registers a second account with the
 * switch stand-in (127.0.0.1), sends IM text, files, group control and presence the way the app's SIPProvider does,
 * uploads its profile picture to the picture stand-in as the app's ProfilePicManager does, answers 200 OK to what it gets and keeps every request it receives, so a host run or a test can see what reached
 * the other account.
 */
package stubs.peer;

import com.elvalio.itelmobiledialer.signalling.SipMessage;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.pictures.PictureServer;

public class ImPeer implements AutoCloseable {

    public final String user;
    private final String realm;
    private final DatagramSocket socket;
    private final InetSocketAddress switchAddress;
    public final LinkedBlockingQueue<SipMessage> requests = new LinkedBlockingQueue<SipMessage>();
    private final LinkedBlockingQueue<SipMessage> responses = new LinkedBlockingQueue<SipMessage>();
    private int cseq = 1;

    public ImPeer(String user, int switchPort, String realm) throws IOException {
        this.user = user;
        this.realm = realm;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        switchAddress = new InetSocketAddress("127.0.0.1", switchPort);
        Thread t = new Thread(this::receive, "peer-" + user);
        t.setDaemon(true);
        t.start();
    }

    private void receive() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            ByteArray data = new ByteArray(p.getLength());
            for (int i = 0; i < p.getLength(); i++) data.appendByte(buf[i]);
            SipMessage m = SipMessage.parse(data);
            if (m == null) continue;
            if (m.request) {
                // An INVITE gets this same 200 OK with no SDP and no 180 first, unlike a SIP
                // phone, which answers an offer with SDP of its own.
                if (!m.method.equals("ACK")) send(response(m, 200, "OK"));
                requests.add(m);
            } else {
                responses.add(m);
            }
        }
    }

    private SipMessage response(SipMessage req, int code, String phrase) {
        SipMessage r = SipMessage.response(code, phrase);
        for (String v : req.headers("Via")) r.add("Via", v);
        r.add("From", req.header("From"));
        String to = req.header("To");
        r.add("To", SipMessage.param(to, "tag") == null ? to + ";tag=peer" : to);
        r.add("Call-ID", req.header("Call-ID"));
        r.add("CSeq", req.header("CSeq"));
        return r;
    }

    private SipMessage request(String method, String to) {
        SipMessage m = SipMessage.request(method, "sip:" + to + "@" + realm);
        m.add("Via", "SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + System.nanoTime());
        m.add("From", "<sip:" + user + "@" + realm + ">;tag=p" + System.nanoTime());
        m.add("To", "<sip:" + to + "@" + realm + ">");
        m.add("Call-ID", System.nanoTime() + "@peer");
        m.add("CSeq", (cseq++) + " " + method);
        return m;
    }

    private void send(SipMessage m) {
        byte[] b = m.toByteArray().getBytes();
        try {
            socket.send(new DatagramPacket(b, b.length, switchAddress));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private SipMessage ask(SipMessage m) throws InterruptedException {
        send(m);
        // The request is sent once, and the next response of any kind within 5 s is taken, 1xx
        // included, with no matching of CSeq or Call-ID. A SIP client resends over UDP and pairs
        // each response with its own request.
        return responses.poll(5, TimeUnit.SECONDS);
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** REGISTER with the digest answer to the switch's challenge; gives the final status code. */
    public int register(String password) throws InterruptedException {
        SipMessage m = request("REGISTER", user);
        m.add("Expires", "3600");
        SipMessage challenge = ask(m);
        if (challenge == null || challenge.code != 401) return challenge == null ? 0 : challenge.code;
        String auth = challenge.header("WWW-Authenticate");
        String r = SipMessage.param(auth, "realm");
        String nonce = SipMessage.param(auth, "nonce");
        String ha1 = md5(user + ":" + r + ":" + password);
        String ha2 = md5("REGISTER:" + m.uri);
        SipMessage again = request("REGISTER", user);
        again.add("Expires", "3600");
        again.add("Authorization", "Digest username=\"" + user + "\", realm=\"" + r + "\", nonce=\"" + nonce
                + "\", uri=\"" + m.uri + "\", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"");
        SipMessage ok = ask(again);
        return ok == null ? 0 : ok.code;
    }

    /** Sends an IM (to a number, or with a group id to the group); gives the switch's answer code. */
    public int sendText(String to, String groupId, String text) throws InterruptedException {
        SipMessage m = request("MESSAGE", groupId == null ? to : user);
        if (groupId != null) m.add("X-Group-Id", groupId);
        m.setBody("text/plain;charset=UTF-8", text);
        SipMessage r = ask(m);
        return r == null ? 0 : r.code;
    }

    /** Sends a file in parts of 32 KiB as the app does; gives the switch's answer code to the last part sent. */
    public int sendFile(String to, String name, byte[] data) throws InterruptedException {
        String id = "f" + System.nanoTime();
        int code = 0;
        for (int off = 0; off < data.length && (off == 0 || code == 200); off += 32 * 1024) {
            SipMessage m = request("MESSAGE", to);
            m.add("X-File-Id", id);
            m.add("X-File-Name", name);
            m.add("X-File-Offset", String.valueOf(off));
            m.add("X-File-Size", String.valueOf(data.length));
            m.add("Content-Type", "application/octet-stream");
            m.body = Arrays.copyOfRange(data, off, Math.min(data.length, off + 32 * 1024));
            SipMessage r = ask(m);
            code = r == null ? 0 : r.code;
        }
        return code;
    }

    /** Sends group control fields (op=..., group=..., members=..., name=...) as the app does. */
    public int groupControl(String fields) throws InterruptedException {
        SipMessage m = request("MESSAGE", user);
        m.setBody("application/x-group", fields.replace(" ", "\r\n") + "\r\n");
        SipMessage r = ask(m);
        return r == null ? 0 : r.code;
    }

    /** Publishes own presence. */
    public int publish(String status, String note) throws InterruptedException {
        SipMessage m = request("PUBLISH", user);
        m.add("Event", "presence");
        m.add("Expires", "3600");
        m.setBody("application/x-presence", "status=" + status + "\r\nnote=" + note + "\r\n");
        SipMessage r = ask(m);
        return r == null ? 0 : r.code;
    }

    /** Watches another account's presence. */
    public int subscribe(String other) throws InterruptedException {
        SipMessage m = request("SUBSCRIBE", other);
        m.add("Event", "presence");
        m.add("Expires", "3600");
        SipMessage r = ask(m);
        return r == null ? 0 : r.code;
    }

    /** Uploads a JPEG as this account's profile picture, with the nonce handshake of the app's ProfilePicManager; gives the status code. */
    public int uploadPicture(String url, String password, byte[] jpeg) throws IOException {
        String hash = String.valueOf(PictureServer.fletcher32(jpeg));
        MultipartEntity ask = new MultipartEntity();
        ask.addPart("requesttype", new StringBody("getNonce"));
        ask.addPart("username", new StringBody(user));
        ask.addPart("hash", new StringBody(hash));
        String nonce = post(url, ask).replaceAll(".*nonce=", "");
        MultipartEntity upload = new MultipartEntity();
        upload.addPart("requesttype", new StringBody("uploadImage"));
        upload.addPart("username", new StringBody(user));
        upload.addPart("password", new StringBody(PictureServer.md5Hex(nonce + user + password)));
        upload.addPart("nonce", new StringBody(nonce));
        upload.addPart("hash", new StringBody(hash));
        upload.addPart("imageFile", new ByteArrayBody(jpeg, "image/jpeg", "temp.jpg"));
        return Integer.parseInt(post(url, upload).replaceAll("status=(\\d+).*", "$1"));
    }

    private static String post(String url, MultipartEntity parts) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(parts);
        return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()).trim();
    }

    /** The next request of that method that reached this account within the time, or null. */
    public SipMessage next(String method, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            SipMessage m = requests.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && m.method.equals(method)) return m;
        }
        return null;
    }

    @Override
    public void close() {
        socket.close();
    }
}
