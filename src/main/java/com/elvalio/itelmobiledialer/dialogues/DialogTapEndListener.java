/*
 * Click listener that ends the DialogActivity passed to its constructor on each tap of its view.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;

class DialogTapEndListener implements View.OnClickListener {
														final DialogActivity activity;

														DialogTapEndListener(
																final DialogActivity dialogActivity) {
															activity = dialogActivity;
														}

														@Override
														public void onClick(
																final View v) {
															// The view argument goes unused; finishing is the
															// only effect.
															activity.finish();
														}
													}
