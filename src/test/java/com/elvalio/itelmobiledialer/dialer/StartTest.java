/*
 * Covers the launch path and the main tabs. Each test seeds preferences through HostSession.seed,
 * starts the host, waits for a screen text, then drives the splash, operator-code dialog, Options,
 * network check, update prompt, More page, About, rates or password change. The seeded operator
 * code picks the path: 1 brings up the operator-code dialog, 34 with no credentials opens Options,
 * 56 offers an update, and 12 reaches the tabs with a 25.00 USD balance. The boot test calls
 * AutoStart directly, without the host.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;

/** [start]: the dialer from its launcher activity, with the stand-in switch answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class})
public class StartTest extends HostSession {

    @Test
    public void splashThenTabsWithRegistrationAndBalance() throws Exception {
        seed("12", "15555550100", "s3cret");
        start();
        // The balance text marks that the splash is over and the switch has answered.
        assertTrue(shows("25.00 USD", 8000));
        assertTrue(host.screen().contains("== tab ITelMobileDialerGUI"));
        assertTrue(shows("Registered", 3000));
        assertTrue(SIPProvider.registered);
        // Taps tabs 0 to 4 in order; the last one is the More page.
        for (int tab = 0; tab < 5; tab++) {
            host.act("tap tab " + tab);
        }
        assertTrue(host.screen().contains("== tab MorePageActivity"));
    }

    @Test
    public void operatorCodeDialogRefusesEmptyInput() throws Exception {
        seed("1", "15555550100", "s3cret");
        start();
        assertTrue(shows("Operator code", 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(1000);
        // The stored code is unchanged and no tab screen has opened, which shows the empty input
        // was refused.
        assertEquals("1", prefs.getString("op_code", ""));
        assertFalse(host.screen().contains("== tab"));
    }

    @Test
    public void missedCallIntentWhileTheSplashShowsKeepsTheApp() throws Exception {
        seed("1", "15555550100", "s3cret");
        start();
        assertTrue(shows("Operator code", 5000));
        // A missed-call intent sent to the root activity while the operator dialog shows must
        // neither replace that dialog nor close the app.
        app.startActivity(new Intent(app, RootActivity.class).putExtra("missed", "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle(500);
        assertTrue(host.screen().contains("Operator code"));
    }

    @Test
    public void operatorCodeDialogStoresTheCodeAndGoesOn() throws Exception {
        seed("1", "15555550100", "s3cret");
        start();
        assertTrue(shows("Operator code", 5000));
        host.settle(1500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The code field is found by searching the dialog's decor view for its first EditText.
        editText(dialog.getWindow().getDecorView()).setText("12");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shows("Operator code changed", 3000));
        assertEquals("12", prefs.getString("op_code", ""));
        // OK closes the changed-code notice, and only then does the tab screen appear.
        host.act("tap OK");
        assertTrue(shows("== tab ITelMobileDialerGUI", 8000));
    }

    @Test
    public void optionsOpenWithoutCredentialsAndRegisterOnOk() throws Exception {
        // Empty credentials send the app to Options instead of the tabs.
        seed("34", "", "");
        start();
        assertTrue(shows("== Options", 8000));
        host.act("type username 15555550100");
        host.act("type password s3cret");
        host.act("tap options_ok");
        assertTrue(shows("25.00 USD", 8000));
        assertEquals("15555550100", prefs.getString("username", ""));
    }

    @Test
    public void cancelledOptionsShowTheEmptyCredentialsDialog() throws Exception {
        seed("34", "", "");
        start();
        assertTrue(shows("== Options", 8000));
        host.act("tap options_cancel");
        assertTrue(shows("Credentials missing", 2000));
        host.act("tap No");
        // An empty screen dump means no activity is left, so the app has exited.
        assertEquals("", host.screen());
    }

    @Test
    public void noNetworkDialogThenWorkOfflineExits() throws Exception {
        seed("12", "15555550100", "s3cret");
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes the app's connectivity check find no network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertTrue(shows("No network", 5000));
        host.act("tap Work offline");
        assertEquals("", host.screen());
    }

    @Test
    public void backOnTheDialpadAsksThenExits() throws Exception {
        seed("12", "15555550100", "s3cret");
        start();
        assertTrue(shows("25.00 USD", 8000));
        host.act("back");
        assertTrue(host.screen().contains("Do you want to exit the dialer?"));
        host.act("tap Yes");
        assertEquals("", host.screen());
    }

    @Test
    public void updatePromptWhenTheOperatorOffersOne() throws Exception {
        seed("56", "15555550100", "s3cret");
        start();
        assertTrue(shows("[update_button]", 8000));
        assertTrue(host.screen().contains("[dont_ask_again_button]"));
        // dont_ask_again turns off automatic update checks. The preference is read back below with
        // a default of true, so a key that was never written would fail the check.
        host.act("tap dont_ask_again_button");
        host.act("tap dont_update_button");
        assertFalse(prefs.getBoolean("check_update_automatically", true));
        host.act("tap tab 4");
        host.act("tap About");
        // A manual check from About still shows the prompt, but without the don't-ask-again
        // button.
        host.act("tap update_check_button");
        assertTrue(shows("[update_button]", 2000));
        assertFalse(host.screen().contains("[dont_ask_again_button]"));
        host.act("tap update_button");
        // The update button sends a VIEW intent out of the app. host.outside collects such
        // intents, and the last entry is the newest.
        Intent browser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8090/update/dialer.apk", browser.getDataString());
    }

    @Test
    public void morePageItemsOpenTheirScreensOrSendTheirRequests() throws Exception {
        seed("12", "15555550100", "s3cret");
        start();
        assertTrue(shows("25.00 USD", 8000));
        host.act("tap tab 4");
        String more = host.screen();
        // Each item must fill a whole line of the dump, with the closing bracket before it and a
        // newline after. A longer name that merely starts with the item therefore does not count.
        for (String item : new String[]{"SMS", "Invite friends", "Top-up", "IVR", "Support", "Voice mail", "Rates", "Settings", "Mobile money", "About"}) {
            assertTrue(item, more.contains("] " + item + "\n"));
        }
        host.act("tap SMS");
        assertTrue(host.screen().contains("== SmsActivity"));
        host.act("tap sms_cancel");
        host.act("tap Settings");
        assertTrue(host.screen().contains("== Options"));
        // back leaves Options and returns to the More page.
        host.act("back");
        host.act("tap IVR");
        assertTrue(shows("== CallFrameGUIActivity", 5000));
        // IVR places a call to the operator extension that the call screen shows.
        assertTrue(host.screen().contains("4440001"));
    }

    @Test
    public void aboutShowsVersionBalanceAndUpdateCheck() throws Exception {
        seed("12", "15555550100", "s3cret");
        start();
        assertTrue(shows("25.00 USD", 8000));
        host.act("tap tab 4");
        host.act("tap About");
        String about = host.screen();
        assertTrue(about.contains("[aboutAppVersion] Version "));
        assertTrue(about.contains("[tvbalance] ") && about.contains("25.00 USD"));
        host.act("tap update_check_button");
        assertEquals("No update is available.", toast());
    }

    @Test
    public void ratesOnTheRateScreenAndUnderTheDialpadNumber() throws Exception {
        seed("12", "15555550100", "s3cret");
        start();
        assertTrue(shows("25.00 USD", 8000));
        host.act("type number 4420");
        // Typing a number shows its rate under the dialpad. With a 25.00 balance and a rate of
        // 0.0500, the minutes are 25.00 / 0.0500 = 500, shown as 500:00 min.
        assertTrue(shows("0.0500", 3000));
        assertTrue(host.screen().contains("500:00 min"));
        host.act("tap tab 4");
        host.act("tap Rates");
        host.act("type input 4420");
        assertTrue(shows("[output] 0.0500", 3000));
        // A prefix with no rate shows the not-available text.
        host.act("type input 99999");
        assertTrue(shows("[output] Rate Not Available", 3000));
    }

    @Test
    public void passwordChangeReRegisters() throws Exception {
        seed("12", "15555550100", "s3cret");
        start();
        assertTrue(shows("25.00 USD", 8000));
        host.act("tap tab 4");
        host.act("tap Settings");
        host.act("tap options_change_password");
        host.act("type old_password wrong");
        host.act("type new_password other");
        host.act("tap password_change");
        // A wrong old password is refused, and the stored password stays as seeded.
        assertEquals("Invalid password.", toast());
        assertEquals("s3cret", prefs.getString("password", ""));
        host.act("type old_password s3cret");
        host.act("type new_password other");
        host.act("tap password_change");
        // The right old password stores the new one at once.
        assertEquals("other", prefs.getString("password", ""));
        host.settle(2000);
        // The app registers again with the new password, the switch refuses it, and so registered
        // ends false.
        assertFalse("the switch refuses the new password", SIPProvider.registered);
    }

    @Test
    public void autostartAtBootOnlyWhenSet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // With autostart false, the boot receiver starts no activity.
        context.getSharedPreferences("MobileDialer", 0).edit().putBoolean("autostart", false).commit();
        new AutoStart().onReceive(context, boot);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        context.getSharedPreferences("MobileDialer", 0).edit().putBoolean("autostart", true).commit();
        new AutoStart().onReceive(context, boot);
        // With autostart true, the boot receiver starts RootActivity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(RootActivity.class.getName(), started.getComponent().getClassName());
    }

    // Depth-first search that returns the first EditText in the view tree, or null when there is
    // none.
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
