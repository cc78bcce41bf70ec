/*
 * Cancel listener that ends the DialogActivity passed to its constructor when the attached dialog
 * is cancelled.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;

class DialogCancelDoneListener implements DialogInterface.OnCancelListener {
																final DialogActivity activity;

																DialogCancelDoneListener(
																		final DialogActivity dialogActivity) {
																	activity = dialogActivity;
																}

																@Override
																public void onCancel(
																		final DialogInterface dialog) {
																	// The qualified this reaches the same field as a
																	// plain activity reference would, and the dialog
																	// argument goes unused.
																	DialogCancelDoneListener.this.activity
																			.finish();
																}
															}
