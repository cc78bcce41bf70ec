/*
 * Click listener that logs the tap, dismisses the dialog held by the DialogActivity and then
 * finishes that activity.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.util.Log;
import android.view.View;

class DialogDismissAndFinishListener implements View.OnClickListener {
										final DialogActivity activity;

										DialogDismissAndFinishListener(
												final DialogActivity dialogActivity) {
											activity = dialogActivity;
										}

										@Override
										public void onClick(final View v) {
											Log.e("DialogActivity",
													"SIPProvider, onClick in DialogActivity");
											// The dialog is dismissed before finish, so its window
											// is closed while the activity that owns it is still
											// alive.
											activity.dialog.dismiss();
											activity.finish();

										}
									}
