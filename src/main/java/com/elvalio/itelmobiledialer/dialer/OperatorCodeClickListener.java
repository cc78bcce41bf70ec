package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK of the dialpad's operator-code dialog: an entered code is stored in "op_code" and the dialer
 * is refreshed with it, as RootActivity's dialog 100 does. An empty entry is ignored.
 */
class OperatorCodeClickListener implements DialogInterface.OnClickListener {
    final ITelMobileDialerGUI gui;
    final EditText input;

    OperatorCodeClickListener(ITelMobileDialerGUI gui, EditText input) {
        this.gui = gui;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Spaces are trimmed, so a blank entry counts as empty and keeps the stored code.
        String code = input.getText().toString().trim();
        if (code.length() != 0) {
            // commit writes before the refresh. getParent() must be a RootActivity, or the cast
            // below throws.
            gui.prefs.edit().putString("op_code", code).commit();
            ((RootActivity) gui.getParent()).refreshDialer();
        }
    }
}
