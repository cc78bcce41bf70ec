/*
 * Cancel listener that stops the stored DialogActivity by finishing it once the attached dialog is
 * cancelled.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;

class DialogCancelStopListener implements DialogInterface.OnCancelListener {
																final DialogActivity activity;

																DialogCancelStopListener(
																		final DialogActivity dialogActivity) {
																	activity = dialogActivity;
																}

																@Override
																public void onCancel(
																		final DialogInterface dialog) {
																	// Finishing is the only action taken; the dialog
																	// passed in is not used.
																	activity.finish();
																}
															}
