/*
 * Cancel listener that finishes the stored DialogActivity as soon as the dialog it is attached to
 * is cancelled.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.DialogInterface;

class DialogBackFinisher implements DialogInterface.OnCancelListener {
	final DialogActivity activity;

	DialogBackFinisher(final DialogActivity dA) {
		activity = dA;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		activity.finish();
	}
}
