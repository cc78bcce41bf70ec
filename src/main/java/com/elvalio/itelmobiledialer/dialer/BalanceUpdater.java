package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.elvalio.mobiledialer.inaani.R;

/**
 * Runnable that shows the balance text in the rate screen; it must run on the UI thread after
 * setContentView.
 */
class BalanceUpdater implements Runnable {
	final RateActivity activity;
	final String balance;

	/**
	 * Holds the text until run, so the update can be handed over as a Runnable.
	 */
	BalanceUpdater(RateActivity activity_, String balance) {
		this.activity = activity_;
		this.balance = balance;
	}

	@Override
	public void run() {
		// The balance arrives as a display text ("Balance: 10.00 USD"); null shows nothing.
		((TextView) activity.findViewById(R.id.info)).setText(balance == null ? "" : balance);
	}
}
