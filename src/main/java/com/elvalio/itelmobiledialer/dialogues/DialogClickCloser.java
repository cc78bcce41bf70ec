/*
 * Click listener that finishes its stored DialogActivity when the view it is set on is tapped, and
 * ignores the view itself.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;

class DialogClickCloser implements View.OnClickListener {
										final DialogActivity activity;

										DialogClickCloser(
												final DialogActivity dialogActivity) {
											activity = dialogActivity;
										}

										@Override
										public void onClick(final View v) {
											activity.finish();
										}
									}
