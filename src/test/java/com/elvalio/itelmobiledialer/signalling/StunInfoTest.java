/*
 * Checks StunInfo.parse on key=value text. Lines starting with # are skipped, and flags accept 1,
 * true or 0. Lists split on commas, host:port values become addresses, and signalling_protocols
 * becomes protocol entries whose addresses are separated by "|". A line without "=" makes parse
 * throw IOException.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** The STUN_INFO file format. */
public class StunInfoTest {

    private static StunInfo parse(String text) throws IOException {
        // Feeds the text to parse as UTF-8 bytes through a stream.
        return StunInfo.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    @Test
    public void readsFlagsListsAndAddresses() throws IOException {
        StunInfo info = parse("# comment\noperator_name=Test Op\nswitch=127.0.0.1:5070\nVOIP=1\nIM=true\nSMS=0\n"
                + "DID_AUTHENTICATION_TYPE=2\nIVR_EXTENSION=4440001\nsignup_numbers=111, 222\n"
                + "sms_server=127.0.0.1:0\ntopup_server=127.0.0.1:9500\nmoney_transfer=127.0.0.1:9600\n"
                + "signalling_protocols=udp:127.0.0.1:5070|127.0.0.1:5071,tcp:127.0.0.1:5080\nrate_enabled=1\n");
        assertEquals("Test Op", info.operatorName);
        // VOIP=1 and IM=true both read as true and SMS=0 as false; CALLTHROUGH, which is absent,
        // defaults to false.
        assertTrue(info.VOIP);
        assertTrue(info.IM);
        assertFalse(info.SMS);
        assertFalse(info.CALLTHROUGH);
        assertEquals(2, info.DID_AUTHENTICATION_TYPE);
        assertEquals("4440001", info.IVR_EXTENSION.toString());
        // An absent VOICE_MAIL_EXTENSION is an empty value of length 0, not null.
        assertEquals(0, info.VOICE_MAIL_EXTENSION.length);
        assertEquals(2, info.signupNumbers.size());
        // "111, 222" gives "222" as the second entry, with the space after the comma removed.
        assertEquals("222", info.signupNumbers.get(1));
        // Port 0 is kept as written and not rejected.
        assertEquals(0, info.smsServer.getPort());
        assertEquals(9500, info.topUpServer.getPort());
        assertEquals("127.0.0.1", info.topUpServer.getAddress().getHostAddress());
        // money_transfer is split into moneyTransferIP and moneyTransferPort.
        assertEquals("127.0.0.1", info.moneyTransferIP.toString());
        assertEquals(9600, info.moneyTransferPort);
        assertFalse(info.isSwitchIpIntAndPortInvalid());
        // The first protocol, udp, is current by default and holds the two addresses from its "|"
        // list; index 1 selects tcp, whose first port is 5080.
        assertEquals(2, info.getCurrentSignalingProtocol().getAddressList().size());
        info.setCurrentSignalingProtocol(1);
        assertEquals(5080, info.getCurrentSignalingProtocol().getAddressList().get(0).getPort());
        assertTrue(info.rateEnabled);
    }

    @Test
    public void aMissingSwitchIsInvalid() throws IOException {
        // With no switch line, the switch address counts as invalid.
        assertTrue(parse("VOIP=1\n").isSwitchIpIntAndPortInvalid());
    }

    @Test(expected = IOException.class)
    public void refusesAMalformedLine() throws IOException {
        // A line without "=" is an error, not skipped.
        parse("VOIP\n");
    }
}
