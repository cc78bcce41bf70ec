/*
 * Click listener that exits the stored DialogActivity by finishing it whenever its view is tapped.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;

class DialogTapExitListener implements View.OnClickListener {
														final DialogActivity activity;

														DialogTapExitListener(
																final DialogActivity dialogActivity) {
															activity = dialogActivity;
														}

														@Override
														public void onClick(
																final View v) {
															// No check on which view was tapped; any tap
															// finishes the activity.
															activity.finish();
														}
													}
