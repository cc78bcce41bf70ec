/*
 * Drives the top-up flow end to end under Robolectric against a local TopUpServer that reads its
 * accounts, rates and settings from a temporary text file. setUp clears the static TopUpEngine and
 * ChatDatabase instances, writes the data, starts the server and points the engine at it; this has
 * to happen before any activity is built. The main test walks MobileTopUpActivity through its
 * stages, replays the recorded intent into ConfirmTopUpActivity, checks the stored history row,
 * then opens TopUpLogReportActivity and checks the row after the server is asked again. A second
 * test checks that TopUpDialogue finishes on the dialer's local stop broadcast.
 */
package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialogues.TopUpDialogue;
import com.elvalio.mobiledialer.inaani.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import data.chat.local.db.ChatDatabase;
import stubs.topup.TopUpServer;

/** The top-up job through its screens: choose, price, confirm, log, and the history refreshed from the server. */
@RunWith(RobolectricTestRunner.class)
public class TopUpScreensTest {

    /**
     * Pipe-separated records for the stub server: settings, one user whose name and password match
     * the engine parameters set in setUp, one country, one operator and one service. The expected
     * cost of 1.02 USD agrees with 100 / 129.50 + 0.25 = 1.022.
     */
    private static final String DATA = String.join("\n",
            "setting|system_currency|USD", "setting|fee|0.25", "setting|processing_seconds|1",
            "setting|first_request_id|1001", "user|alice|alice123|40.00",
            "country|254|Kenya|KES|129.50", "operator|7|254|Safaricom|2547|10|5000|",
            "service|9|7|Airtime");

    /**
     * Started in setUp and closed in tearDown, so each test gets its own server and port.
     */
    private TopUpServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh process: no engine or database left from an earlier test.
        for (Class<?> type : new Class<?>[] { TopUpEngine.class, ChatDatabase.class }) {
            // Both fields are private statics, so reflection is needed, and set(null, null)
            // ignores the target object. Without this reset, getInstance would return an engine or
            // database left over from an earlier test, still tied to that test's server.
            java.lang.reflect.Field field = type.getDeclaredField(type == TopUpEngine.class ? "tEngine" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        File data = File.createTempFile("topup", ".txt");
        Files.write(data.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port, which is then read back with getPort.
        server = TopUpServer.start(0, data.toPath());
        TopUpEngine.setConnectionParams("alice", "alice123", "127.0.0.1", server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects the engine before closing the server.
        TopUpEngine.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        server.close();
    }

    /**
     * Polls for up to 10 seconds. On each pass it first runs the tasks pending on the paused main
     * looper, so callbacks that background threads posted reach the views, then checks the
     * condition and sleeps 20 ms. On timeout it fails with the given description.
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

    @Test
    public void topUpJobThroughTheScreens() throws Exception {
        // setup() takes the activity through create, start and resume.
        ActivityController<MobileTopUpActivity> main = Robolectric.buildActivity(MobileTopUpActivity.class).setup();
        final MobileTopUpActivity activity = main.get();
        // DATA holds exactly one country, so a count of 1 means the list has been loaded.
        waitUntil("the country list", () -> activity.countrySpinner.getAdapter() != null
                && activity.countrySpinner.getAdapter().getCount() == 1);
        activity.nextButton.performClick();
        waitUntil("the operator list", () -> activity.operatorSpinner.getAdapter() != null
                && activity.serviceSpinner.getAdapter() != null && activity.stage == 1);
        assertEquals("Safaricom", activity.operatorSpinner.getSelectedItem().toString());
        assertEquals("Airtime", activity.serviceSpinner.getSelectedItem().toString());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.topup_amount)).setText("100");
        ((EditText) activity.findViewById(R.id.mobile_number)).setText("254712345678");
        // Robolectric records the started activity without launching it. The test reads that
        // record and builds the confirm screen from the recorded intent, so the extras carry over.
        activity.continueButton.performClick();
        final ShadowActivity shadow = shadowOf(activity);
        waitUntil("the confirm screen", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals(12322, next.requestCode);

        ActivityController<ConfirmTopUpActivity> confirm =
                Robolectric.buildActivity(ConfirmTopUpActivity.class, next.intent).setup();
        final ConfirmTopUpActivity confirmActivity = confirm.get();
        assertEquals("254712345678", ((TextView) confirmActivity.findViewById(R.id.mobile_number)).getText().toString());
        assertEquals("100 KES", ((TextView) confirmActivity.findViewById(R.id.topup_amount)).getText().toString());
        // Only the end of the text is checked, so any label in front of the amount does not
        // matter.
        assertTrue(((TextView) confirmActivity.findViewById(R.id.cost)).getText().toString().endsWith("1.02 USD"));
        confirmActivity.findViewById(R.id.confirm_button).performClick();
        confirm.pause(); // the user leaves, e.g. for a call, while the reply is on its way
        waitUntil("the top-up reply", confirmActivity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirmActivity).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("accepted"));

        // The first history row is the request that was just made. Right after the reply, its
        // status is 2.
        ChatDatabase db = ChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        Cursor c = db.getHistoryCursor();
        assertTrue(c.moveToFirst());
        assertEquals("254712345678", c.getString(c.getColumnIndex("number")));
        assertEquals(2, c.getInt(c.getColumnIndex("status")));
        c.close();

        // the history screen asks the server again and shows the request done
        Thread.sleep(1200);
        // The log screen is built after a 1200 ms pause, which is longer than the 1-second
        // processing_seconds setting. Once its list shows two items, the status of the same
        // database row reads 1, so the screen wrote the server's new answer back.
        ActivityController<TopUpLogReportActivity> log = Robolectric.buildActivity(TopUpLogReportActivity.class).setup();
        final ListView list = (ListView) log.get().findViewById(R.id.topup_history);
        waitUntil("the refreshed history", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        Cursor after = db.getHistoryCursor();
        assertTrue(after.moveToFirst());
        assertEquals(1, after.getInt(after.getColumnIndex("status")));
        after.close();
        // Building the view for position 1 without an exception checks the adapter's row binding.
        assertNotNull(list.getAdapter().getView(1, null, list));
    }

    @Test
    public void topUpDialogueClosesOnTheDialersStopRequest() {
        Activity dialogue = Robolectric.buildActivity(TopUpDialogue.class).setup().get();
        // The stop request is a local broadcast with the dialer's action and a stop_dialogue
        // extra.
        LocalBroadcastManager.getInstance(dialogue).sendBroadcast(new Intent("com.elvalio.dialer.broadcastfromdialer").putExtra("stop_dialogue", ""));
        // Local broadcasts are delivered through the main looper, so idling it hands the intent to
        // the dialogue's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogue.isFinishing());
    }
}
