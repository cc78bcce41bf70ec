/*
 * Runnable posted to RateActivity's handler that sets the background of the registration status
 * image to the chosen drawable.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.inaani.R;

class RegistrationIconUpdater implements Runnable {
	final RateActivity activity;
	final int iconRes;

	RegistrationIconUpdater(RateActivity activity_, int iconRes) {
		this.activity = activity_;
		this.iconRes = iconRes;
	}

	@Override
	public void run() {
		((ImageView) activity.findViewById(R.id.registration_status)).setBackgroundResource(this.iconRes);
	}
}
