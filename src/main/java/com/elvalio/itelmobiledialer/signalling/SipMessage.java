/*
 * Builds, parses and serializes SIP messages held as a start line, an ordered map of header names
 * to value lists, and a byte body. parse finds the first blank line, reads the start line and
 * headers as ISO-8859-1 text, then cuts the body by Content-Length. toByteArray does the reverse
 * and always writes a Content-Length computed from the body. add, set, remove, header and headers
 * all match names without case but keep the spelling first stored, so one entry per name holds
 * every value in arrival order. The static helpers user and param pull pieces out of header values
 * such as From, Via or an authentication challenge.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One SIP request or response: start line, headers (names kept as sent, looked up without case)
 * and body. Lines end with CRLF; the body follows an empty line and Content-Length gives its size.
 */
public class SipMessage {

    /**
     * True for a request, which uses method and uri; false for a response, which uses code and
     * reasonPhrase, and the other pair stays unset.
     */
    public boolean request;
    public String method;
    public String uri;
    public int code;
    public String reasonPhrase;
    /**
     * Insertion-ordered, so headers go out in the order they were first added; each key keeps the
     * first spelling seen for a name, and its list grows with repeated headers.
     */
    public final LinkedHashMap<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
    public byte[] body = new byte[0];
    /** The whole message as received, for callers that show or search it. */
    public String raw = "";

    public static SipMessage request(String method, String uri) {
        SipMessage m = new SipMessage();
        m.request = true;
        m.method = method;
        m.uri = uri;
        return m;
    }

    public static SipMessage response(int code, String reasonPhrase) {
        SipMessage m = new SipMessage();
        m.request = false;
        m.code = code;
        m.reasonPhrase = reasonPhrase;
        return m;
    }

    /** Parses a datagram; returns null when it is not a SIP message. */
    public static SipMessage parse(ByteArray data) {
        byte[] bytes = data.getBytes();
        int split = -1;
        // Looks for the CRLFCRLF that ends the header block; split is the index of its first byte,
        // so the body begins at split + 4.
        for (int i = 0; i + 3 < bytes.length; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n' && bytes[i + 2] == '\r' && bytes[i + 3] == '\n') {
                split = i;
                break;
            }
        }
        // Without a blank line there is no complete header block, so the datagram is rejected
        // rather than half-parsed.
        if (split < 0) {
            return null;
        }
        String head = latin1(bytes, 0, split);
        String[] lines = head.split("\r\n");
        SipMessage m = new SipMessage();
        // The limit of 3 keeps spaces in the reason phrase: "SIP/2.0 404 Not Found" gives
        // "SIP/2.0", "404" and "Not Found".
        String[] first = lines[0].split(" ", 3);
        if (first.length < 3) {
            return null;
        }
        // A response starts with the version and a request ends with it, as in "INVITE sip:1@h
        // SIP/2.0"; a line matching neither is rejected.
        if (first[0].startsWith("SIP/")) {
            m.request = false;
            try {
                m.code = Integer.parseInt(first[1]);
            } catch (NumberFormatException e) {
                return null;
            }
            m.reasonPhrase = first[2];
        } else if (first[2].startsWith("SIP/")) {
            m.request = true;
            m.method = first[0];
            m.uri = first[1];
        } else {
            return null;
        }
        // Lines without a colon, or starting with one, are skipped; name and value are trimmed and
        // added in order, so repeated headers keep their order.
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c <= 0) {
                continue;
            }
            m.add(lines[i].substring(0, c).trim(), lines[i].substring(c + 1).trim());
        }
        // The body runs to the end of the datagram unless Content-Length is smaller, and a
        // negative length ends up as an empty body. Example: 120 bytes with split 100 gives start
        // 104; Content-Length 10 gives min(16, 10) = 10 body bytes.
        int start = split + 4;
        int length = bytes.length - start;
        String cl = m.header("Content-Length");
        if (cl != null) {
            try {
                length = Math.min(length, Integer.parseInt(cl.trim()));
            } catch (NumberFormatException e) {
                // the rest of the datagram is the body
            }
        }
        m.body = new byte[Math.max(length, 0)];
        System.arraycopy(bytes, start, m.body, 0, m.body.length);
        // raw holds the whole datagram, headers and body, decoded one byte per char.
        m.raw = latin1(bytes, 0, bytes.length);
        return m;
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so string offsets in the head match byte
     * offsets.
     */
    private static String latin1(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Appends to the entry whose name matches without case, else creates an entry under this
     * spelling; returns this for chaining.
     */
    public SipMessage add(String name, String value) {
        String key = name.toLowerCase(Locale.US);
        List<String> l = null;
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey().toLowerCase(Locale.US).equals(key)) {
                l = e.getValue();
            }
        }
        if (l == null) {
            l = new ArrayList<String>();
            headers.put(name, l);
        }
        l.add(value);
        return this;
    }

    /**
     * Drops every value of the header first, so the stored spelling becomes name.
     */
    public SipMessage set(String name, String value) {
        remove(name);
        return add(name, value);
    }

    public void remove(String name) {
        String key = name.toLowerCase(Locale.US);
        for (String k : new ArrayList<String>(headers.keySet())) {
            if (k.toLowerCase(Locale.US).equals(key)) {
                headers.remove(k);
            }
        }
    }

    /**
     * First value only, such as the top Via; null when the header is absent.
     */
    public String header(String name) {
        List<String> l = headers(name);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Returns the stored list itself, so changes to it change the message; when absent, returns a
     * fresh empty list that is not stored.
     */
    public List<String> headers(String name) {
        String key = name.toLowerCase(Locale.US);
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey().toLowerCase(Locale.US).equals(key)) {
                return e.getValue();
            }
        }
        return new ArrayList<String>();
    }

    public String bodyText() {
        try {
            return new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets Content-Type only; Content-Length is derived from body by toByteArray.
     */
    public void setBody(String contentType, String text) {
        try {
            body = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        set("Content-Type", contentType);
    }

    /** The number in "CSeq: 12 INVITE". */
    public int cseqNumber() {
        // A missing header, or a first word that is not a number, gives 0.
        String c = header("CSeq");
        if (c == null) return 0;
        try {
            return Integer.parseInt(c.trim().split("\\s+")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The method in "CSeq: 12 INVITE". */
    public String cseqMethod() {
        String c = header("CSeq");
        if (c == null) return "";
        String[] p = c.trim().split("\\s+");
        return p.length > 1 ? p[1] : "";
    }

    /** The branch parameter of the top Via. */
    public String branch() {
        return param(header("Via"), "branch");
    }

    /** The user part of the URI in a From/To header or a request URI: "<sip:123@host>;tag=x" gives "123". */
    public static String user(String value) {
        // Without an '@', the user part ends at '>', ';' or ':', so "sip:host;lr" gives "host";
        // without "sip:" the result is "".
        if (value == null) return "";
        int s = value.indexOf("sip:");
        if (s < 0) return "";
        int e = value.indexOf('@', s);
        if (e < 0) {
            e = s + 4;
            while (e < value.length() && value.charAt(e) != '>' && value.charAt(e) != ';' && value.charAt(e) != ':') e++;
        }
        return value.substring(s + 4, e);
    }

    /** A ";name=value" parameter of a header value, without quotes; null when absent. */
    public static String param(String value, String name) {
        if (value == null) return null;
        // Splitting on both ';' and ',' serves Via parameters and comma-separated Digest fields
        // alike, and the first match wins. Example: 'Digest realm="r", nonce="n"' with name nonce
        // gives n.
        for (String part : value.split("[;,]")) {
            part = part.trim();
            int eq = part.indexOf('=');
            String key = eq > 0 ? part.substring(0, eq).trim() : "";
            // "Digest realm=..." : the scheme comes before the first parameter
            key = key.substring(key.lastIndexOf(' ') + 1);
            // Parts without '=' get an empty key and never match.
            if (eq > 0 && key.equalsIgnoreCase(name)) {
                String v = part.substring(eq + 1).trim();
                // Only a value both starting and ending with a quote loses them; a lone quote
                // character stays.
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    /** "key=value" lines of a plain-text body. */
    public Map<String, String> bodyFields() {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // Accepts CRLF or LF line ends; lines without '=' or starting with it are skipped, and a
        // repeated key keeps its last value at its first position.
        for (String line : bodyText().split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return fields;
    }

    public ByteArray toByteArray() {
        // 512 bytes of headroom for the text part; ByteArray grows if that is not enough.
        ByteArray out = new ByteArray(512 + body.length);
        if (request) {
            // ByteArray.append keeps only the low byte of each char, so the text part must stay
            // within Latin-1.
            out.append(method + " " + uri + " SIP/2.0\r\n");
        } else {
            out.append("SIP/2.0 " + code + " " + reasonPhrase + "\r\n");
        }
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            // A stored Content-Length is skipped and replaced below by the real body size, so it
            // cannot go stale after setBody or edits to body.
            if (e.getKey().equalsIgnoreCase("Content-Length")) continue;
            for (String v : e.getValue()) {
                out.append(e.getKey() + ": " + v + "\r\n");
            }
        }
        out.append("Content-Length: " + body.length + "\r\n\r\n");
        for (byte b : body) {
            out.appendByte(b);
        }
        return out;
    }

    @Override
    public String toString() {
        // Body bytes become chars one by one, so a UTF-8 body appears here as Latin-1 text.
        return toByteArray().toString();
    }
}
