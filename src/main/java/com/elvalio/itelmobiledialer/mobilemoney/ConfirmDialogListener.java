package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {

    final MoneyTransferActivity activity;

    ConfirmDialogListener(MoneyTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
