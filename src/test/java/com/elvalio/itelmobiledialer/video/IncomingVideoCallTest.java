/*
 * Drives the incoming video call prompt under Robolectric and checks what it shows, what it
 * broadcasts on answer and decline, and that it closes when the dialer reports the call ended.
 * Each test builds the activity through prompt(), which keeps the controller so tearDown can
 * pause, stop and destroy it. A DialerCommands receiver records every from_call command the screen
 * sends. setUp saves the shared static SIPProvider.callState and sets it to _200_OK, and tearDown
 * puts the saved value back, so a test that changes the state leaves the others unaffected.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.inaani.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The prompt for an incoming video call: answer or decline. */
@RunWith(RobolectricTestRunner.class)
public class IncomingVideoCallTest {

    private VideoCallTestSupport.DialerCommands dialer;
    private CallState savedState;
    private ActivityController<IncomingVideoCallAcitivity> screen;

    @Before
    public void setUp() {
        dialer = new VideoCallTestSupport.DialerCommands();
        // Saved because callState is static and outlives the test;
        // promptOfAnEndedCallClosesOnResume overwrites it before building the screen.
        savedState = SIPProvider.callState;
        SIPProvider.callState = CallState._200_OK;
    }

    @After
    public void tearDown() {
        // The controller is null when a test failed before prompt() assigned it, and calling
        // pause() on it then would hide the real failure.
        if (screen != null)
            screen.pause().stop().destroy();
        // Unregistering keeps a receiver from an earlier test from collecting the next test's
        // commands.
        dialer.unregister();
        SIPProvider.callState = savedState;
    }

    private ActivityController<IncomingVideoCallAcitivity> prompt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncomingVideoCallAcitivity.class);
        intent.putExtra("from_dialer", "incoming");
        intent.putExtra("number", "8801711000222");
        // The codec extra must reach the call screen unchanged; answerOpensTheCallScreenAndAccepts
        // checks it on the started intent.
        intent.putExtra("codec_type", "264");
        // setup() runs create, start and resume, so any check the activity makes on resume has
        // already run when prompt() returns.
        screen = Robolectric.buildActivity(IncomingVideoCallAcitivity.class, intent).setup();
        return screen;
    }

    /** The layout's button with the given text (the buttons are wired by android:onClick). */
    private static Button button(IncomingVideoCallAcitivity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, so a renamed string or a second view with the same text
        // fails here instead of clicking the wrong view.
        assertEquals(1, found.size());
        return (Button) found.get(0);
    }

    @Test
    public void promptShowsTheCaller() {
        IncomingVideoCallAcitivity activity = prompt().get();
        assertEquals("8801711000222", ((TextView) activity.findViewById(R.id.numtview)).getText().toString());
        // No contact for the number: the unknown label.
        assertEquals(activity.getString(R.string.unknown), ((TextView) activity.findViewById(R.id.nametview)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void answerOpensTheCallScreenAndAccepts() {
        IncomingVideoCallAcitivity activity = prompt().get();
        button(activity, R.string.video_answer).performClick();
        // Idling the main looper delivers the posted local broadcast and runs any queued work
        // before the assertions read the results.
        shadowOf(activity.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoCallFrameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("264", next.getStringExtra("codec_type"));
        assertEquals("8801711000222", next.getStringExtra("number"));
        // The list must equal exactly ["accept"], so a second command or a missing one fails.
        assertEquals(Arrays.asList("accept"), dialer.commands);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declineRejects() {
        IncomingVideoCallAcitivity activity = prompt().get();
        button(activity, R.string.video_decline).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(Arrays.asList("reject"), dialer.commands);
        // Decline must start no activity at all, unlike answer, which starts
        // VideoCallFrameActivity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promptClosesWhenTheCallEnds() {
        IncomingVideoCallAcitivity activity = prompt().get();
        // Sends call_finish the same way the dialer service does; the idle below delivers it to
        // the open prompt.
        VideoCallTestSupport.fromDialer("call_finish", "");
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promptOfAnEndedCallClosesOnResume() {
        // Set before prompt() so that the resume inside setup() already sees READY rather than
        // _200_OK and finishes the screen without any click.
        SIPProvider.callState = CallState.READY;
        IncomingVideoCallAcitivity activity = prompt().get();
        assertTrue(activity.isFinishing());
    }
}
