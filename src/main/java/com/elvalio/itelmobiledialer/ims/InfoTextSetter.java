/*
 * Runnable that writes a given text into the activity's info TextView; posting it through the
 * activity's Handler makes the change run on that handler's thread.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.TextView;

import com.elvalio.mobiledialer.inaani.R;

/**
 * Sets the info line from a posted runnable.
 */
class InfoTextSetter implements Runnable {

    final SendMessageActivity activity;
    final CharSequence text;

    InfoTextSetter(SendMessageActivity activity, CharSequence text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        ((TextView) activity.findViewById(R.id.info)).setText(text);
    }
}
