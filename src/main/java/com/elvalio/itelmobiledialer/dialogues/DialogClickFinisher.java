/*
 * Click listener that finishes the given DialogActivity on any tap of its view.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;

class DialogClickFinisher implements View.OnClickListener {
	final DialogActivity activity;

	DialogClickFinisher(final DialogActivity dA) {
		activity = dA;
	}

	@Override
	public void onClick(final View v) {
		activity.finish();
	}
}
