/*
 * Click listener that stops the stored DialogActivity by finishing it each time its view is
 * tapped.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;

class DialogTapStopListener implements View.OnClickListener {
															final DialogActivity activity;

															DialogTapStopListener(
																	final DialogActivity dialogActivity) {
																activity = dialogActivity;
															}

															@Override
															public void onClick(
																	final View v) {
																// The activity reference was fixed at construction;
																// the view is not used.
																activity.finish();
															}
														}
