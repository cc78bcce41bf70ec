/*
 * Runnable that sets a drawable resource as the background of the activity's registration-status
 * ImageView when it is posted to the activity's Handler.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;

import com.elvalio.mobiledialer.inaani.R;

class RegistrationIconSetter implements Runnable {

	final SendMessageActivity activity;
	final int iconRes;
	
	RegistrationIconSetter(SendMessageActivity activity, int iconRes) {
		this.activity = activity;
		this.iconRes = iconRes;
	}
	
	@Override
	public void run() {
		((ImageView) activity.findViewById(R.id.registration_status)).setBackgroundResource(iconRes);
	}

}
