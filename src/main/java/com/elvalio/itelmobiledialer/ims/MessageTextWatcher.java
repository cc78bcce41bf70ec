package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * With file transfer on, the send button replaces the voice-note button while there is text to
 * send, and the voice-note button comes back when the input is empty.
 */
class MessageTextWatcher implements TextWatcher {
    final SendMessageActivity activity;

    MessageTextWatcher(SendMessageActivity activity) {
        this.activity = activity;
    }

    /**
     * Only the final text matters, so nothing is done before or during the change.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only text counts as empty and shows the voice-note button.
        if (s.toString().trim().length() > 0) {
            activity.sendButton.setVisibility(View.VISIBLE);
            activity.soundButton.setVisibility(View.GONE);
        } else {
            activity.sendButton.setVisibility(View.GONE);
            activity.soundButton.setVisibility(View.VISIBLE);
        }
    }
}
