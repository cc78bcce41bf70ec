/*
 * Click handler that asks the hosting MoneyTransferActivity to query the status of the transfer
 * ids stored in ChatDatabase, but only when ids exist and no transfer is in progress.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import data.chat.local.db.ChatDatabase;

class CheckStatusClickListener implements View.OnClickListener {

    final ReportFragment reportFragment;

    CheckStatusClickListener(ReportFragment reportFragment) {
        this.reportFragment = reportFragment;
    }

    @Override
    public void onClick(View v) {
        // getActivity() must return a MoneyTransferActivity, because the cast below depends on it.
        String[] transferIds = ChatDatabase.getInstance(reportFragment.getActivity()).getStoredAccounts();
        if (transferIds.length > 0) {
            if (!MoneyTransferActivity.transferInProgress) {
                ReportFragment.statusRequested = true;
                ((MoneyTransferActivity) reportFragment.getActivity()).checkMobileMoneyStatus(transferIds);
            }
        }
    }
}
