/*
 * Cancel listener that closes the DialogActivity given to its constructor whenever the dialog it
 * listens to is cancelled.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;

class DialogCancelCloseListener implements DialogInterface.OnCancelListener {
																	final DialogActivity activity;

																	DialogCancelCloseListener(
																			final DialogActivity dialogActivity) {
																		activity = dialogActivity;
																	}

																	@Override
																	public void onCancel(
																			final DialogInterface dialog) {
																		// The dialog argument is not used; only the stored
																		// activity is finished.
																		activity.finish();
																	}
																}
