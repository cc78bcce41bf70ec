package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app (15555550100) with a second registered client (15555550101) through the switch stand-in:
 * IM both ways, presence, an incoming call answered and hung up, operator SMS and rate queries.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerTest {

    private ServiceHarness h;
    private TestPeer peer;
    private DialerService service;
    private final List<Intent> messageIntents = Collections.synchronizedList(new ArrayList<Intent>());
    private final BroadcastReceiver messages = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            messageIntents.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        h = new ServiceHarness("15555550100", "s3cret");
        LocalBroadcastManager.getInstance(h.app).registerReceiver(messages, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
        LocalBroadcastManager.getInstance(h.app).registerReceiver(messages, new IntentFilter("splash_intent"));
        service = h.start();
        assertTrue(h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SIPProvider.registered;
            }
        }, 10000));
        peer = new TestPeer("15555550101", h.standIn.sipSwitch.getPort());
        assertEquals(200, peer.register("pass101"));
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(h.app).unregisterReceiver(messages);
        if (peer != null) peer.close();
        h.close();
    }

    private boolean sawExtra(final String key) throws Exception {
        return h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (messageIntents) {
                    for (Intent i : messageIntents) if (i.hasExtra(key)) return true;
                }
                return false;
            }
        }, 5000);
    }

    @Test
    public void instantMessagesBothWays() throws Exception {
        SIPProvider.current().sendOutgoingMessage("15555550101", "hello peer", false);
        SipMessage got = peer.nextRequest("MESSAGE");
        assertNotNull(got);
        assertEquals("hello peer", got.bodyText());
        assertEquals("15555550100", SipMessage.user(got.header("From")));

        SipMessage m = peer.request("MESSAGE", "15555550100");
        m.setBody("text/plain;charset=UTF-8", "hi app");
        peer.send(m);
        assertEquals(200, peer.nextResponse().code);
        assertTrue("stored and announced", sawExtra("show_tab_notification"));
    }

    @Test
    public void presenceOfASubscribedContact() throws Exception {
        SIPProvider.current().setContactSubscription("+1 555 555 0101", 0);
        assertTrue(sawExtra("changestatus"));
    }

    @Test
    public void incomingCallIsAnsweredAndHungUp() throws Exception {
        SipMessage invite = peer.request("INVITE", "15555550100");
        invite.setBody("application/sdp", "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + peer.socket.getLocalPort() + " RTP/AVP 0\r\n");
        peer.send(invite);
        assertTrue("call screen", h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent i = shadowOf(h.app).peekNextStartedActivity();
                while (i != null && !(i.getComponent() != null && i.getComponent().getClassName().equals(CallFrameGUIActivity.class.getName()))) {
                    shadowOf(h.app).getNextStartedActivity();
                    i = shadowOf(h.app).peekNextStartedActivity();
                }
                return i != null && "incoming".equals(i.getStringExtra("from_dialer")) && "15555550101".equals(i.getStringExtra("number"));
            }
        }, 5000));
        assertEquals(1, SIPProvider.current().getCallStatus());

        SIPProvider.current().acceptCall();
        SipMessage ok = null;
        for (int i = 0; i < 5 && ok == null; i++) {
            SipMessage r = peer.nextResponse();
            if (r != null && r.code == 200 && r.cseqMethod().equals("INVITE")) ok = r;
        }
        assertNotNull("200 OK with SDP", ok);
        assertTrue(ok.bodyText().contains("m=audio "));
        assertTrue(h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return h.sawFromDialer("display_status", "Connected");
            }
        }, 3000));

        SipMessage bye = peer.request("BYE", "15555550100");
        bye.set("Call-ID", invite.header("Call-ID"));
        bye.set("From", invite.header("From"));
        bye.set("To", ok.header("To"));
        peer.send(bye);
        assertTrue(h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return h.sawFromDialer("call_finish", "Call End") && SIPProvider.current().getCallStatus() == 0;
            }
        }, 5000));
    }

    @Test
    public void operatorSmsAndRates() throws Exception {
        SIPProvider.current().sendSms("447700900123", "via operator");
        assertTrue(h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return h.standIn.sipSwitch.smsLog.contains("15555550100 -> 447700900123: via operator");
            }
        }, 5000));
        SIPProvider.current().requestRateDetails("+44 7700 900123");
        assertTrue(h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return h.sawDialpad("rate_duration", "0.0500");
            }
        }, 5000));
    }
}
