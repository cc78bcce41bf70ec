/*
 * Cancel listener that finishes the given DialogActivity whenever its dialog is cancelled.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;

class DialogCancelFinisher implements DialogInterface.OnCancelListener {
	final DialogActivity activity;

	DialogCancelFinisher(final DialogActivity dA) {
		activity = dA;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		activity.finish();
	}
}
