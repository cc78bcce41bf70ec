/*
 * Runnable posted on AboutActivity's handler that sets the registration_status image view's
 * background to a drawable resource fixed at construction.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.inaani.R;

class RegistrationStatusUpdater implements Runnable {
    final AboutActivity activity;
    final int resource;

    RegistrationStatusUpdater(AboutActivity activity, int resource) {
        this.activity = activity;
        this.resource = resource;
    }

    @Override
    public void run() {
        ImageView statusView = (ImageView) activity.findViewById(R.id.registration_status);
        statusView.setBackgroundResource(resource);
    }
}
