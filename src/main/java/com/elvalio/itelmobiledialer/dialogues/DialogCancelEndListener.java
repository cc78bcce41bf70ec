/*
 * Cancel listener that finishes the DialogActivity passed to its constructor once the dialog is
 * cancelled.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;

class DialogCancelEndListener implements DialogInterface.OnCancelListener {
														final DialogActivity activity;

														DialogCancelEndListener(
																final DialogActivity dialogActivity) {
															// The activity reference is fixed at construction
															// and is final, so one listener always targets one
															// activity.
															activity = dialogActivity;
														}

														@Override
														public void onCancel(
																final DialogInterface dialog) {
															activity.finish();
														}
													}
