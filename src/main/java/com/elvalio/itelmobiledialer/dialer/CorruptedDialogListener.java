package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * OK of the "Dialer Corrupted" dialog: the dialer cannot be used, so it closes.
 */
class CorruptedDialogListener implements DialogInterface.OnClickListener {
    final ITelMobileDialerGUI gui;

    CorruptedDialogListener(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The pressed button (which) is ignored; any button closes the app.
        ITelMobileDialerGUI.exitApp(gui);
    }
}
