/*
 * Click listener for confirming a dialog: a tap finishes the stored DialogActivity and does
 * nothing else.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;

class DialogTapOkListener implements View.OnClickListener {
														final DialogActivity activity;

														DialogTapOkListener(
																final DialogActivity dialogActivity) {
															activity = dialogActivity;
														}

														@Override
														public void onClick(
																final View v) {
															// The view is ignored, so this listener can be
															// shared by several buttons.
															activity.finish();
														}
													}
