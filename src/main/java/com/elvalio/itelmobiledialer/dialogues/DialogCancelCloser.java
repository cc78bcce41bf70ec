/*
 * Cancel listener that finishes its stored DialogActivity when the dialog it listens to is
 * cancelled, and leaves that dialog untouched.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;

class DialogCancelCloser implements DialogInterface.OnCancelListener {
										final DialogActivity activity;

										DialogCancelCloser(
												final DialogActivity dialogActivity) {
											activity = dialogActivity;
										}

										@Override
										public void onCancel(
												final DialogInterface dialog) {
											activity.finish();
										}
									}
