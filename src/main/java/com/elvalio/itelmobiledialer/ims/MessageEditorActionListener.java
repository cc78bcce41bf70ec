/*
 * Calls SendMessageActivity.sendText on the activity given at construction for matching editor
 * actions, and returns false for all other actions so they keep their default handling.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Sends the typed text when the keyboard's send/done action or the Enter key is used.
 */
class MessageEditorActionListener implements TextView.OnEditorActionListener {
    final SendMessageActivity activity;

    MessageEditorActionListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Event is null for soft-keyboard actions, hence the check. Enter is taken only on
        // ACTION_DOWN, so its up event does not send again.
        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN)) {
            SendMessageActivity.sendText(activity);
            // True marks the action as handled.
            return true;
        }
        return false;
    }
}
