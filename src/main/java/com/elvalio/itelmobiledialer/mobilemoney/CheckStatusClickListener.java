package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import appdata.local.store.db.ChatDatabase;

class CheckStatusClickListener implements View.OnClickListener {

    final ReportFragment reportFragment;

    CheckStatusClickListener(ReportFragment reportFragment) {
        this.reportFragment = reportFragment;
    }

    @Override
    public void onClick(View v) {
        String[] numbers = ChatDatabase.getInstance(reportFragment.g()).getStoredAccounts();
        if (numbers.length > 0) {
            if (!MoneyTransferActivity.transferInProgress) {
                ReportFragment.statusRequested = true;
                ((MoneyTransferActivity) reportFragment.g()).checkMobileMoneyStatus(numbers);
            }
        }
    }
}
