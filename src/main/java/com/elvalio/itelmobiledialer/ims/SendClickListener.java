package com.elvalio.itelmobiledialer.ims;

import android.view.View;

class SendClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    SendClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SendMessageActivity.sendText(activity);
    }
}
