package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Opens or closes the pad under the input box for this button.
 */
class EmoticonClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    EmoticonClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Passes the tapped button itself; FileTransferClickListener makes the same call with its
        // own button.
        SendMessageActivity.toggleEmoPad(activity, v);
    }
}
