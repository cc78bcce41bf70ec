/*
 * Drives operator SMS, the SMS log and self-signup from start to end. Each test seeds the
 * MobileDialer preferences through HostSession.seed, starts the host and waits for the dialer or a
 * signup screen. It then taps and types through host actions and checks toasts, the screen dump,
 * the chat database and the saved credentials. The seeded operator code picks the path: with 12
 * the balance shows 25.00 USD and SMS works, and with 56 SMS is refused. Empty credentials lead to
 * a signup screen instead of the dialer.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.SubscriptionManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import data.chat.local.db.ChatDatabase;
import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;

/** [sms-signup]: operator SMS, the SMS log and self-signup, with the stand-in switch answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class})
public class SmsSignupTest extends HostSession {

    // Opens the composer through the sms item and the yes button of its dialog, then fills the
    // three recipient fields and the text and sends. The 1.5 second settle lets the toast and the
    // log rows exist before the caller checks them.
    private void composeAndSend(String to1, String to2, String to3, String text) throws Exception {
        host.act("tap sms");
        host.act("tap dialogue_yes");
        host.act("type to1 " + to1);
        host.act("type to2 " + to2);
        host.act("type to3 " + to3);
        host.act("type compose " + text);
        host.act("tap sms_send");
        host.settle(1500);
    }

    // Counts the rows in the SMS log and closes the cursor in finally, so a failed count still
    // releases it.
    private int logged() {
        Cursor log = ChatDatabase.getInstance(app).getSmsLog();
        try {
            return log.getCount();
        } finally {
            log.close();
        }
    }

    @Test
    public void operatorSmsToEachNonEmptyRecipientIsKeptInTheLog() throws Exception {
        seed("12", "15555550100", "s3cret");
        start();
        assertTrue(shows("25.00 USD", 8000));
        composeAndSend("15555550101", "", "15555550102", "hello");
        assertEquals("SMS sent.", toast());
        // Two rows, not three: the empty second recipient is skipped, and each non-empty recipient
        // gets its own log entry.
        assertEquals(2, logged());
        // A single space counts as no number, so nothing is sent and the log stays at two rows.
        composeAndSend(" ", "", "", "nobody");
        assertEquals("No number found", toast());
        assertEquals(2, logged());
    }

    @Test
    public void smsRefusedWhenTheOperatorOffersNone() throws Exception {
        seed("56", "15555550100", "s3cret");
        start();
        assertTrue(shows("25.00 USD", 8000));
        // Operator 56 first shows an update prompt, which has to be dismissed before the sms item
        // can be tapped.
        host.act("tap dont_update_button");
        host.act("tap sms");
        host.act("tap dialogue_yes");
        assertEquals("SMS is not available for your operator.", toast());
        assertFalse(host.screen().contains("== SmsActivity"));
    }

    @Test
    public void smsLogNewestFirstWithForwardAndReply() throws Exception {
        seed("12", "15555550100", "s3cret");
        // These rows go in after seed cleared the database instance, so they land in the database
        // the app will open. Timestamps 1000 and 2000 fix the order the log must show.
        ChatDatabase.getInstance(app).saveSmsLog("15555550101", "older text", 1000);
        ChatDatabase.getInstance(app).saveSmsLog("15555550102", "newer text", 2000);
        start();
        assertTrue(shows("25.00 USD", 8000));
        host.act("tap sms");
        // dialogue_no opens the SMS log instead of the composer.
        host.act("tap dialogue_no");
        String log = host.screen();
        assertTrue(log.indexOf("newer text") < log.indexOf("older text"));
        host.act("tap older text");
        host.act("tap Forward");
        assertTrue(host.screen().contains("[compose] edit: older text"));
        // Forward keeps the text but leaves the first recipient showing its (To) hint.
        assertTrue(host.screen().contains("[to1] edit: (To)"));
        host.act("tap sms_cancel");
        host.act("tap sms");
        host.act("tap dialogue_no");
        host.act("tap newer text");
        host.act("tap Reply");
        // Reply fills the first recipient with the number the message was logged for.
        assertTrue(host.screen().contains("[to1] edit: 15555550102"));
    }

    @Test
    public void numberPickerKeepsTheContactsNumbersWhenTurned() throws Exception {
        // The saved state holds a contact name followed by its numbers. The name becomes the
        // picker's title, and the two numbers become its two rows.
        Bundle saved = new Bundle();
        saved.putSerializable("phoneList", new LinkedList<>(Arrays.asList("Carol Chen", "5550199", "5550198")));
        ActivityController<SmsActivity> sms = Robolectric.buildActivity(SmsActivity.class).setup(saved);
        sms.get().showDialog(com.elvalio.mobiledialer.inaani.R.id.contact1);
        sms.recreate(); // turned: the system builds the dialog that was shown again (the shadow keeps no managed dialogs)
        // The dialog is shown again on the recreated activity, so the picker is built from the
        // restored list.
        sms.get().showDialog(com.elvalio.mobiledialer.inaani.R.id.contact1);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Carol Chen", shadowOf(picker).getTitle());
        assertEquals(2, picker.getListView().getCount());
    }

    @Test
    public void smsSignupTurnedWhileWaitingSendsNoRequestOfTheOldScreen() throws Exception {
        seed("12", "", "");
        start();
        assertTrue(shows("== SignupActivityWithSMS", 8000));
        host.act("tap terms_checkbox");
        host.act("tap signup");
        // SMS Sent. shows that the signup screen is now waiting for its reply.
        assertTrue(shows("SMS Sent.", 3000));
        // The phone is turned while the screen waits: the system makes the screen anew.
        List<?> running = ReflectionHelpers.getField(host, "stack");
        ((ActivityController<?>) ReflectionHelpers.getField(running.get(running.size() - 1), "controller")).recreate();
        // The long settle lets the old screen's pending work finish. An empty username afterwards
        // shows that nothing was stored from it.
        host.settle(8000);
        assertEquals("", prefs.getString("username", ""));
    }

    @Test
    public void smsSignupWithThePickedLineNumberStoresCredentialsAndRegisters() throws Exception {
        seed("12", "", "");
        SubscriptionManager subscriptions = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // One active subscription whose number the signup can offer as this phone's line.
        shadowOf(subscriptions).setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(1).setNumber("+15555550160").buildSubscriptionInfo());
        start();
        assertTrue(shows("== SignupActivityWithSMS", 8000));
        host.act("tap terms_checkbox");
        host.act("tap signup");
        assertTrue(shows("== ConfirmDialogue", 3000));
        // The confirm dialog also lists another number; item_select and OK lead to the
        // subscription's number being stored.
        assertTrue(host.screen().contains("5555550150"));
        host.act("tap item_select");
        host.act("tap OK");
        // A new account shows 0.00 USD. The long wait covers the SMS round trip and the
        // registration.
        assertTrue(shows("0.00 USD", 30000));
        // The stored username is the subscription number without its leading +1.
        assertEquals("5555550160", prefs.getString("username", ""));
        // Only the length of the generated password is checked: four characters.
        assertEquals(4, prefs.getString("password", "").length());
        assertTrue(SIPProvider.registered);
    }

    @Test
    public void signupWithATypedNumberAndPinRegisters() throws Exception {
        seed("56", "", "");
        start();
        assertTrue(shows("== SignupActivity", 8000));
        host.act("type phone 15555550177");
        host.act("tap terms_checkbox");
        host.act("tap signup");
        assertTrue(shows("0.00 USD", 10000));
        assertEquals("15555550177", prefs.getString("username", ""));
        assertTrue(SIPProvider.registered);
    }

    @Test
    public void refusedSignupShowsTheSwitchsMessage() throws Exception {
        seed("56", "", "");
        start();
        assertTrue(shows("== SignupActivity", 8000));
        host.act("tap terms_checkbox");
        // The switch already has an account for this number, so the signup is refused with its
        // message.
        host.act("type phone 15555550101");
        host.act("tap signup");
        host.settle(1500);
        assertEquals("Account already exists", toast());
        // After the refusal the resend control stays on screen, and no registration takes place.
        assertTrue(host.screen().contains("[resend]"));
        assertFalse(SIPProvider.registered);
    }

    @Test
    public void passwordByVoiceCallIsRequestedForAKnownNumberOnly() throws Exception {
        seed("56", "", "");
        start();
        assertTrue(shows("== SignupActivity", 8000));
        // The switch does not know this number, so the voice-call password request is refused with
        // a toast.
        host.act("type phone 15555550999");
        host.act("tap voice");
        host.act("tap OK");
        host.settle(1000);
        assertEquals("Unknown number", toast());
        host.act("type phone 15555550101");
        host.act("tap voice");
        host.act("tap OK");
        host.settle(1000);
        // The success toast comes from the app's own string resource, so the test reads it through
        // the application instead of writing the text out.
        assertEquals(RuntimeEnvironment.getApplication().getString(com.elvalio.mobiledialer.inaani.R.string.password_call_requested), toast());
    }
}
