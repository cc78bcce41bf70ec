/*
 * Shows a long "not connected to server" toast using MoneyTransferActivity.session's context; it
 * must run on a thread with a Looper, such as the UI thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.AsyncTask;
import android.widget.Toast;

import com.elvalio.mobiledialer.inaani.R;

class StatusErrorRunnable implements Runnable {

    final AsyncTask<String, Integer, Void> task;

    StatusErrorRunnable(AsyncTask<String, Integer, Void> task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(MoneyTransferActivity.session.context, R.string.not_connected_to_server,
                Toast.LENGTH_LONG).show();
    }
}
