/*
 * Cancel listener that exits the stored DialogActivity when the dialog it is set on is cancelled.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;

class DialogCancelExitListener implements DialogInterface.OnCancelListener {
														final DialogActivity activity;

														DialogCancelExitListener(
																final DialogActivity dialogActivity) {
															activity = dialogActivity;
														}

														@Override
														public void onCancel(
																final DialogInterface dialog) {
															// Only the activity is finished; the cancelled
															// dialog itself is not touched here.
															activity.finish();

														}
													}
