/*
 * Click listener that quits the DialogActivity passed to its constructor whenever the view it is
 * set on is tapped.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;

class DialogTapQuitListener implements View.OnClickListener {
																	final DialogActivity activity;

																	DialogTapQuitListener(
																			final DialogActivity dialogActivity) {
																		activity = dialogActivity;
																	}

																	@Override
																	public void onClick(
																			final View v) {
																		// Finishing is the only effect; the tapped view is
																		// not used.
																		activity.finish();
																	}
																}
