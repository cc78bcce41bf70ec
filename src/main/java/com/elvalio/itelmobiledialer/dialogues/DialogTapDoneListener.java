/*
 * Click listener that finishes the stored DialogActivity when its view is tapped.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;

class DialogTapDoneListener implements View.OnClickListener {
																final DialogActivity activity;

																DialogTapDoneListener(
																		final DialogActivity dialogActivity) {
																	// The activity is kept in a final field, so the
																	// listener always ends the same activity.
																	activity = dialogActivity;
																}

																@Override
																public void onClick(
																		final View v) {
																	activity.finish();
																}
															}
