package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

class LoginErrorListener implements DialogInterface.OnClickListener {

    final MoneyTransferActivity activity;
    final boolean finishActivity;

    LoginErrorListener(MoneyTransferActivity activity, boolean finishActivity) {
        this.activity = activity;
        this.finishActivity = finishActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (finishActivity) {
            activity.finish();
        }
    }
}
