package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.inaani.R;

class CountryListRunnable implements Runnable {

    final MoneyTransferActivity.CountryListTask task;

    CountryListRunnable(MoneyTransferActivity.CountryListTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(MoneyTransferActivity.session.context, R.string.not_connected_to_server,
                Toast.LENGTH_LONG).show();
    }
}
