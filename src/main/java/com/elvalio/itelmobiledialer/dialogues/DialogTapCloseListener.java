/*
 * Click listener that closes the DialogActivity passed to its constructor whenever the view it is
 * attached to is tapped.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;

class DialogTapCloseListener implements View.OnClickListener {
																	final DialogActivity activity;

																	DialogTapCloseListener(
																			final DialogActivity dialogActivity) {
																		activity = dialogActivity;
																	}

																	@Override
																	public void onClick(
																			final View v) {
																		// The tapped view is not inspected; every tap ends
																		// the activity.
																		activity.finish();
																	}
																}
