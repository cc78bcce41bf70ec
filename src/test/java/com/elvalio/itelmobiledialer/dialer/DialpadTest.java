/*
 * Drives the dialpad of an app launched with a registered account through AppHost actions, reading
 * the number field from the screen dump. Tones are counted with Robolectric's ShadowToneGenerator.
 * The copy and paste buttons are reached through the latest PopupWindow, and the copied text is
 * read back from the clipboard service.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.media.ToneGenerator;
import android.widget.PopupWindow;

import com.elvalio.mobiledialer.inaani.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import stubs.host.AppHost;
import stubs.host.HostContextImpl;
import stubs.host.HostTabHost;

/** The dialpad: keys with their tones, delete and clear, the length cap, copy and paste, the secret code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTabHost.class, HostContextImpl.class})
public class DialpadTest {

    private AppHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void popup(int button) {
        // The long press on the number field opens this popup; the wanted button is found by id in
        // its content view and clicked directly.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(button).performClick();
    }

    @Test
    public void keysDeleteCapCopyPasteAndSecretCode() throws Exception {
        host = CallsHost.launch("12", "15555550100", "s3cret");
        // Clears tones played during launch, so the counts below start at zero.
        ShadowToneGenerator.reset();
        host.act("tap button_1");
        host.act("tap button_2");
        host.act("tap button_star");
        assertTrue(host.screen().contains("[number] edit: 12*"));
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        // Each key plays one tone; the third key, the star, plays TONE_DTMF_S.
        assertEquals(ToneGenerator.TONE_DTMF_S, ShadowToneGenerator.getPlayedTones().get(2).type());
        host.act("tap delete");
        // The trailing newline marks the end of the field, so a leftover 12* would not match.
        assertTrue(host.screen().contains("[number] edit: 12\n"));
        host.act("long delete");
        // A long press on delete clears the whole field.
        assertTrue(host.screen().contains("[number] edit: \n"));

        host.act("type number 1234567890123456789012");
        host.act("tap button_5");
        // The typed number is 22 characters long and the field is full, so the extra 5 is dropped.
        assertTrue(host.screen().contains("[number] edit: 1234567890123456789012\n"));

        host.act("type number 447700900123");
        host.act("long number");
        popup(R.id.select_all_button);
        popup(R.id.copy_button);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("447700900123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Clearing the field first shows that the pasted text comes from the clipboard.
        host.act("long delete");
        host.act("long number");
        popup(R.id.paste_button);
        host.settle(200);
        assertTrue(host.screen().contains("[number] edit: 447700900123\n"));

        // Pressing call with this code opens a dialog with the account details instead of placing
        // a call.
        host.act("type number *#00*00*00#*");
        host.act("tap call");
        assertTrue(host.screen().contains("Dialer Information"));
        assertTrue(host.screen().contains("Username: 15555550100"));
        host.act("tap OK");
        assertTrue(!host.screen().contains("Dialer Information"));
    }
}
