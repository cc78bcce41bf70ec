/*
 * Click listener that finishes the given DialogActivity on each tap.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.view.View;

class DialogTapFinisher implements View.OnClickListener {
	final DialogActivity activity;

	DialogTapFinisher(final DialogActivity dA) {
		activity = dA;
	}

	@Override
	public void onClick(final View v) {
		activity.finish();
		
	}
}
