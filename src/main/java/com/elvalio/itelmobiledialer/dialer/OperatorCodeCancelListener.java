package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Cancelling the operator-code dialog leaves the dialer without an operator, so it closes.
 */
class OperatorCodeCancelListener implements DialogInterface.OnCancelListener {
    final ITelMobileDialerGUI gui;

    OperatorCodeCancelListener(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Any cancel of the dialog, such as Back, closes the whole app, not just the dialog.
        ITelMobileDialerGUI.exitApp(gui);
    }
}
