/*
 * Click listener that only dismisses the dialog it holds; DialogProvider uses it as the default
 * positive button action.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Dialog;
import android.view.View;

final class DialogDismissClickListener implements View.OnClickListener {
    final Dialog dialog;
    DialogDismissClickListener(Dialog dialog) { this.dialog = dialog; }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
