/*
 * Drives MoneyTransferActivity under Robolectric against a local MoneyServer reached over
 * 127.0.0.1. setUp clears the ChatDatabase singleton, starts the server, points the operator
 * settings' money_transfer entry at its port and starts MobileMoneySession for one user. Two tests
 * fill the input form through openAndFill; every test except the closed-screen one polls with
 * waitUntil, which idles the main looper between checks so work posted to the UI thread runs.
 * Results are read from two shared places: the database's stored accounts and the latest alert
 * dialog's message. The controller field lets tearDown close whichever activity a test kept open.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.inaani.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import data.chat.local.db.ChatDatabase;
import data.chat.local.db.TransferRecord;
import stubs.money.MoneyServer;

/** The money screen against the stand-in: a transfer stored and its status updated, a refusal, stored statuses. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTransferActivityTest {

    /**
     * Started afresh in each setUp and closed in tearDown; its port feeds both the settings line
     * and the session start.
     */
    private MoneyServer server;
    /**
     * JUnit makes a new instance per test, so this stays null unless the test assigned it, and
     * tearDown then skips the lifecycle calls.
     */
    private ActivityController<MoneyTransferActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A fresh process: no database left from an earlier test.
        java.lang.reflect.Field db = ChatDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        // The field is static, so Field.set ignores its target and null is passed; clearing it
        // keeps an instance from an earlier test from being reused.
        db.set(null, null);
        // Started before the settings are parsed, because the settings text needs the port the
        // server is listening on.
        server = MoneySessionTest.startServer();
        SIPProvider.setStunInfo(StunInfo.parse(new ByteArrayInputStream(
                ("VOIP=1\nmoney_transfer=127.0.0.1:" + server.getPort() + "\n").getBytes(StandardCharsets.UTF_8))));
        // Uses the same host and port; the last test reaches this session again through
        // getInstance and its static clientId and secret.
        MobileMoneySession.start("alice", "alice123", "127.0.0.1", server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // setup leaves the activity resumed, so it is walked down to destroyed before the
            // server it talks to is closed.
            controller.pause().stop().destroy();
        }
        server.close();
    }

    /**
     * Polls for up to 10 seconds: each round first idles the main looper so runnables posted by
     * background threads run before the check, then sleeps 20 ms. On timeout it fails with the
     * description, e.g. "timed out waiting for the refusal"; an exception from the condition ends
     * the wait at once.
     */
    private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Returns an empty string when no dialog exists, it is no longer showing or it has no message,
     * so callers can use contains and equals without null checks.
     */
    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null) return "";
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * True only for an attached fragment with that tag that is currently visible; a removed
     * fragment is not found and a hidden one reads false.
     */
    private static boolean visible(MoneyTransferActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isVisible();
    }

    /**
     * Fills country, receiver phone, receiver name and amount and clicks continue, then returns
     * without waiting, so the caller decides what the click should lead to: the confirm form or a
     * refusal. The controller is kept so tearDown closes the screen.
     */
    private MoneyTransferActivity openAndFill(String amount) throws Exception {
        controller = Robolectric.buildActivity(MoneyTransferActivity.class).setup();
        final MoneyTransferActivity activity = controller.get();
        waitUntil("the input form", () -> visible(activity, "MoneyTransferInputFragment"));
        // The country list must already hold three entries before index 0 is selected.
        assertEquals(3, activity.countries.size());
        ((Spinner) activity.findViewById(R.id.money_country)).setSelection(0);
        ((EditText) activity.findViewById(R.id.money_receiver_phone)).setText("254712345678");
        ((EditText) activity.findViewById(R.id.money_receiver_name)).setText("Jane");
        ((EditText) activity.findViewById(R.id.money_amount)).setText(amount);
        activity.findViewById(R.id.money_continue).performClick();
        return activity;
    }

    @Test
    public void transferIsStoredPendingThenDone() throws Exception {
        // An amount of 100 is one the server accepts, unlike the 2 in the refusal test.
        final MoneyTransferActivity activity = openAndFill("100");
        waitUntil("the confirm form", () -> visible(activity, "MoneyTransferConfirmFragment"));
        activity.findViewById(R.id.money_confirm).performClick();
        final ChatDatabase db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The pending row appears after the confirm is answered, and exactly one account, 5001, is
        // stored.
        waitUntil("the pending transfer stored", () -> db.getStoredAccounts().length == 1);
        assertArrayEquals(new String[] { "5001" }, db.getStoredAccounts());
        // The row leaves the stored accounts once the final status arrives, so the count falling
        // back to 0 marks the update.
        waitUntil("the final status", () -> db.getStoredAccounts().length == 0);
        waitUntil("the server's message", () -> latestMessage().contains("is done"));
    }

    @Test
    public void closedScreenGetsNoBalance() throws Exception {
        // The activity is fully destroyed before the broadcast, while the returned instance keeps
        // its view tree readable.
        MoneyTransferActivity activity = Robolectric.buildActivity(MoneyTransferActivity.class).setup().pause().stop().destroy().get();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter")
                .putExtra("com.elvalio.itelmobiledialer.message.update_balance", "9.99"));
        // Runs any delivery the broadcast queued on the main thread before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The info text would show 9.99 only if the destroyed screen still handled the balance
        // update.
        assertNotEquals("9.99", ((TextView) activity.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void refusedAmountShowsTheCodesMessage() throws Exception {
        final MoneyTransferActivity activity = openAndFill("2");
        // Amount 2 is refused; the dialog text must equal the app's amount_is_too_low string, so
        // the refusal is shown through that resource.
        waitUntil("the refusal", () -> latestMessage().equals(activity.getString(R.string.amount_is_too_low)));
        // After a refusal the screen stays on the input form rather than moving on to the confirm
        // form.
        assertTrue(visible(activity, "MoneyTransferInputFragment"));
    }

    @Test
    public void storedPendingTransfersAreUpdatedAtLogin() throws Exception {
        // a transfer made earlier on another connection, still pending in the local store
        MobileMoneySession session = MobileMoneySession.getInstance(RuntimeEnvironment.getApplication());
        // A connection of its own, opened before any activity exists, so the confirm below is sent
        // outside the screen.
        session.connect();
        // Confirms a transfer of 50 KES to a KE number straight through the socket, with the
        // session's client id, secret and user name; the last argument is passed empty.
        MoneySocketSender.send(session.getSocket(), MoneyRequestFactory.buildConfirmTransferRequest(
                MobileMoneySession.clientId, MobileMoneySession.secret, MoneySocketSender.userName,
                "50", "254700000001", "Omar", "KES", "KE", ""));
        // The fixed pause gives the server time to take the transfer before the connection is
        // dropped.
        Thread.sleep(300);
        session.disconnect();
        ChatDatabase db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Writes the local row with id 5001 and the current time, so getStoredAccounts counts it
        // before the screen opens.
        db.insertTransfer(new TransferRecord(5001, "254700000001", "Omar", 2, System.currentTimeMillis()));
        Thread.sleep(1200);

        // Opening the screen logs in; the test passes once the stored row's status is updated and
        // it drops out of the stored accounts.
        controller = Robolectric.buildActivity(MoneyTransferActivity.class).setup();
        waitUntil("the stored status updated", () -> db.getStoredAccounts().length == 0);
    }
}
