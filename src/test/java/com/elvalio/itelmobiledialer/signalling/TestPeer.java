package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second SIP client for the tests: registers with the switch stand-in, records every request it
 * gets (answering 200 OK, or 180 Ringing to an INVITE) and every response.
 */
class TestPeer implements AutoCloseable {

    final String user;
    final DatagramSocket socket;
    final InetSocketAddress switchAddress;
    final LinkedBlockingQueue<SipMessage> requests = new LinkedBlockingQueue<SipMessage>();
    final LinkedBlockingQueue<SipMessage> responses = new LinkedBlockingQueue<SipMessage>();
    private int cseq = 1;

    TestPeer(String user, int switchPort) throws IOException {
        this.user = user;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        switchAddress = new InetSocketAddress("127.0.0.1", switchPort);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        });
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
                if (!m.method.equals("ACK")) {
                    send(response(m, m.method.equals("INVITE") ? 180 : 200, m.method.equals("INVITE") ? "Ringing" : "OK"));
                }
                requests.add(m);
            } else {
                responses.add(m);
            }
        }
    }

    SipMessage response(SipMessage req, int code, String phrase) {
        SipMessage r = SipMessage.response(code, phrase);
        for (String v : req.headers("Via")) r.add("Via", v);
        r.add("From", req.header("From"));
        String to = req.header("To");
        r.add("To", SipMessage.param(to, "tag") == null ? to + ";tag=peer" : to);
        r.add("Call-ID", req.header("Call-ID"));
        r.add("CSeq", req.header("CSeq"));
        return r;
    }

    SipMessage request(String method, String to) {
        SipMessage m = SipMessage.request(method, "sip:" + to + "@inaani.test");
        m.add("Via", "SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + System.nanoTime());
        m.add("From", "<sip:" + user + "@inaani.test>;tag=p" + System.nanoTime());
        m.add("To", "<sip:" + to + "@inaani.test>");
        m.add("Call-ID", System.nanoTime() + "@peer");
        m.add("CSeq", (cseq++) + " " + method);
        return m;
    }

    void send(SipMessage m) {
        byte[] b = m.toByteArray().getBytes();
        try {
            socket.send(new DatagramPacket(b, b.length, switchAddress));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    SipMessage nextResponse() throws InterruptedException {
        return responses.poll(5, TimeUnit.SECONDS);
    }

    SipMessage nextRequest(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            SipMessage m = requests.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && m.method.equals(method)) return m;
        }
        return null;
    }

    /** REGISTER with the digest answer to the stand-in's challenge; returns the final status. */
    int register(String password) throws InterruptedException {
        SipMessage m = request("REGISTER", user);
        m.set("To", "<sip:" + user + "@inaani.test>");
        m.add("Expires", "60");
        send(m);
        SipMessage challenge = nextResponse();
        String auth = challenge.header("WWW-Authenticate");
        String realm = SipMessage.param(auth, "realm");
        String nonce = SipMessage.param(auth, "nonce");
        String ha1 = SIPProvider.md5(user + ":" + realm + ":" + password);
        String ha2 = SIPProvider.md5("REGISTER:" + m.uri);
        SipMessage again = request("REGISTER", user);
        again.set("To", "<sip:" + user + "@inaani.test>");
        again.add("Expires", "60");
        again.add("Authorization", "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + m.uri + "\", response=\"" + SIPProvider.md5(ha1 + ":" + nonce + ":" + ha2) + "\"");
        send(again);
        return nextResponse().code;
    }

    @Override
    public void close() {
        socket.close();
    }
}
