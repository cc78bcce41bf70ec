/*
 * Cancel listener that finishes the DialogActivity it was built with whenever the attached dialog
 * is cancelled.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;

class DialogCancelQuitListener implements DialogInterface.OnCancelListener {
																	final DialogActivity activity;

																	DialogCancelQuitListener(
																			final DialogActivity dialogActivity) {
																		activity = dialogActivity;
																	}

																	@Override
																	public void onCancel(
																			final DialogInterface dialog) {
																		// The dialog argument is ignored, so the same
																		// listener works for any dialog the activity shows.
																		activity.finish();

																	}
																}
