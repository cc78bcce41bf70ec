/*
 * Unit tests, with no Robolectric runner, of SipMessage parsing and writing and of SIPProvider's
 * static helpers. parse returns null on input that is not SIP or has no blank line ending the
 * headers. Header lookup ignores case, and the body is cut at Content-Length. A message built with
 * request, add and setBody reads back the same. reasonText, md5 and presenceCode are checked on
 * fixed inputs.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;

import java.util.Map;

/** The SIP text format the app and the switch exchange. */
public class SipMessageTest {

    /**
     * Wraps the text in the ByteArray type that parse takes.
     */
    private static ByteArray bytes(String s) {
        return new ByteArray(s);
    }

    @Test
    public void parsesAResponseWithChallengeAndBody() {
        SipMessage m = SipMessage.parse(bytes("SIP/2.0 401 Unauthorized\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:4000;branch=z9hG4bKabc;rport\r\n"
                + "From: <sip:15555550100@inaani.test>;tag=1\r\n"
                + "To: <sip:15555550100@inaani.test>;tag=2\r\n"
                + "Call-ID: x@reg\r\n"
                + "CSeq: 7 REGISTER\r\n"
                + "WWW-Authenticate: Digest realm=\"inaani.test\", nonce=\"abc123\", algorithm=MD5\r\n"
                + "Content-Length: 5\r\n\r\nhello+ignored"));
        // A status line gives request false, and the code and reason phrase come from it.
        assertFalse(m.request);
        assertEquals(401, m.code);
        assertEquals("Unauthorized", m.reasonPhrase);
        // branch comes from the Via parameter; the CSeq value "7 REGISTER" is split into the
        // number 7 and the method.
        assertEquals("z9hG4bKabc", m.branch());
        assertEquals(7, m.cseqNumber());
        assertEquals("REGISTER", m.cseqMethod());
        // The lowercase and mixed-case header names find the same header, and param returns the
        // quoted realm and nonce without their quotes.
        assertEquals("inaani.test", SipMessage.param(m.header("www-authenticate"), "realm"));
        assertEquals("abc123", SipMessage.param(m.header("WWW-Authenticate"), "nonce"));
        assertEquals("2", SipMessage.param(m.header("To"), "tag"));
        // Content-Length 5 limits the body to "hello"; the "+ignored" bytes after it are dropped.
        assertEquals("hello", m.bodyText());
    }

    @Test
    public void parsesARequestAndItsFields() {
        SipMessage m = SipMessage.parse(bytes("MESSAGE sip:15555550100@inaani.test SIP/2.0\r\n"
                + "From: <sip:group@inaani.test>;tag=9\r\n"
                + "Content-Type: application/x-group\r\n"
                + "Content-Length: 40\r\n\r\n"
                + "op=created\r\ngroup=g1\r\nname=Team\r\nby=1\r\n"));
        assertTrue(m.request);
        assertEquals("MESSAGE", m.method);
        // user keeps the part between "sip:" and "@", with or without angle brackets and trailing
        // ";tag" parameters, as the From value shows.
        assertEquals("15555550100", SipMessage.user(m.uri));
        assertEquals("group", SipMessage.user(m.header("From")));
        // bodyFields splits the body into its key=value lines.
        Map<String, String> f = m.bodyFields();
        assertEquals("created", f.get("op"));
        assertEquals("g1", f.get("group"));
        assertEquals("Team", f.get("name"));
    }

    @Test
    public void refusesWhatIsNotSip() {
        // The first input has no SIP start line. The second has one but lacks the blank line that
        // ends the headers, so both give null.
        assertNull(SipMessage.parse(bytes("hello world\r\n\r\n")));
        assertNull(SipMessage.parse(bytes("SIP/2.0 200 OK\r\nVia: x\r\n")));
    }

    @Test
    public void writesWhatItReads() {
        SipMessage m = SipMessage.request("INVITE", "sip:4440001@inaani.test");
        m.add("Via", "SIP/2.0/UDP 127.0.0.1:5000;branch=z9hG4bK1");
        m.add("Call-ID", "c1");
        m.add("CSeq", "3 INVITE");
        m.setBody("application/sdp", "v=0\r\n");
        SipMessage back = SipMessage.parse(m.toByteArray());
        assertEquals("INVITE", back.method);
        assertEquals("sip:4440001@inaani.test", back.uri);
        assertEquals("c1", back.header("call-id"));
        // setBody fills Content-Length from the body: "v=0\r\n" is 5 bytes.
        assertEquals("5", back.header("Content-Length"));
        assertEquals("v=0\r\n", back.bodyText());
    }

    @Test
    public void reasonTextOfAFailure() {
        SipMessage m = SipMessage.parse(bytes("SIP/2.0 403 Forbidden\r\n"
                + "Reason: SIP;cause=403;text=\"Client Does Not Have Rate For 999\"\r\n"
                + "Content-Length: 0\r\n\r\n"));
        // reasonText prefers the text parameter of a Reason header; with no Reason header it falls
        // back to the reason phrase.
        assertEquals("Client Does Not Have Rate For 999", SIPProvider.reasonText(m));
        SipMessage plain = SipMessage.parse(bytes("SIP/2.0 486 Busy Here\r\nContent-Length: 0\r\n\r\n"));
        assertEquals("Busy Here", SIPProvider.reasonText(plain));
    }

    @Test
    public void digestIsMd5Hex() {
        // md5 returns lowercase hex; the empty-string digest is the well-known MD5 value, and any
        // input gives 32 characters.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", SIPProvider.md5(""));
        assertEquals(32, SIPProvider.md5("15555550100:inaani.test:s3cret").length());
    }

    @Test
    public void presenceWordsMapToTheChatCodes() {
        // The words map to 1 to 4 in the order available, busy, away, offline; null counts as
        // offline.
        assertEquals(1, SIPProvider.presenceCode("available"));
        assertEquals(2, SIPProvider.presenceCode("busy"));
        assertEquals(3, SIPProvider.presenceCode("away"));
        assertEquals(4, SIPProvider.presenceCode("offline"));
        assertEquals(4, SIPProvider.presenceCode(null));
    }
}
