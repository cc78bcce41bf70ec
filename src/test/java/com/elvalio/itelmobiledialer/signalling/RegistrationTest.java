/*
 * Drives DialerService registration through ServiceHarness, which sets up credentials, starts the
 * service and exposes the switch's record of registrations. Each test builds its own harness, may
 * change preferences before start, then polls with await for SIPProvider's static registered flag
 * or for dialpad broadcasts the service sent. Outcomes are checked on the app's flag and, where it
 * matters, on the switch's record or the saved settings file; the last test cycles unregistering
 * and registering again through service commands.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.inaani.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * DialerService fetches the operator settings from the provisioning stand-in and registers with
 * the switch stand-in; pauses and unregisters; re-registers on a push.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private ServiceHarness h;

    @After
    public void tearDown() throws Exception {
        if (h != null) h.close();
    }

    /**
     * One shared condition, polled by the first and last tests.
     */
    private final Callable<Boolean> registered = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return SIPProvider.registered;
        }
    };

    @Test
    public void fetchesSettingsAndRegisters() throws Exception {
        h = new ServiceHarness("15555550100", "s3cret");
        final DialerService service = h.start();
        assertTrue("registered", h.await(registered, 10000));
        // Provisioning supplies the operator name and is saved to a file named after op code 12,
        // while balance and currency come back with registration.
        assertNotNull(SIPProvider.getStunInfo());
        assertEquals("Inaani Test Operator", SIPProvider.getStunInfo().operatorName);
        assertTrue(service.getFileStreamPath("STUN_INFO_12").exists());
        assertEquals("25.00", SIPProvider.balance);
        assertEquals("USD", SIPProvider.currency);
        assertTrue(h.standIn.sipSwitch.isRegistered("15555550100"));
        // The dialpad must receive three broadcasts: registration image true, the registered
        // status text, and a balance line made of balance_colon plus "25.00 USD".
        assertTrue(h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return h.sawDialpad("com.elvalio.itelmobiledialer.message.update_registration_image", true)
                        && h.sawDialpad("com.elvalio.itelmobiledialer.message.update_display_status", service.getString(R.string.registered))
                        && h.sawDialpad("com.elvalio.itelmobiledialer.message.update_balance", service.getString(R.string.balance_colon) + "25.00 USD");
            }
        }, 3000));
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        h = new ServiceHarness("15555550100", "wrong");
        final DialerService service = h.start();
        assertTrue(h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A wrong password shows invalid_login, and neither the app nor the switch counts
                // the user as registered.
                return h.sawDialpad("com.elvalio.itelmobiledialer.message.update_display_status", service.getString(R.string.invalid_login));
            }
        }, 10000));
        assertFalse(SIPProvider.registered);
        assertFalse(h.standIn.sipSwitch.isRegistered("15555550100"));
    }

    @Test
    public void refusesAnUnknownOperatorCode() throws Exception {
        h = new ServiceHarness("15555550100", "s3cret");
        // Set before start, so settings are asked for op code 99, which is refused and leaves no
        // file saved under that code.
        h.app.getSharedPreferences("MobileDialer", 0).edit().putString("op_code", "99").commit();
        final DialerService service = h.start();
        assertTrue(h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return h.sawDialpad("com.elvalio.itelmobiledialer.message.update_display_status", service.getString(R.string.invalid_code));
            }
        }, 10000));
        assertFalse(SIPProvider.registered);
        assertFalse(service.getFileStreamPath("STUN_INFO_99").exists());
    }

    @Test
    public void pausesThenReregistersOnPush() throws Exception {
        h = new ServiceHarness("15555550101", "pass101");
        h.start();
        assertTrue(h.await(registered, 10000));

        // Unregistering must clear both the app's flag and the switch's record, and leave the
        // provider marked paused.
        h.command("stop_registration_and_unpublish");
        assertTrue("unregistered", h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !SIPProvider.registered && !h.standIn.sipSwitch.isRegistered("15555550101");
            }
        }, 5000));
        assertTrue(SIPProvider.current().isRegistrationPaused());

        // A push registers the user again on both sides and clears the paused mark.
        h.command("got_push");
        assertTrue("registered again", h.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SIPProvider.registered && h.standIn.sipSwitch.isRegistered("15555550101");
            }
        }, 5000));
        assertFalse(SIPProvider.current().isRegistrationPaused());
    }
}
