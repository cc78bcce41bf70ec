/*
 * A Runnable posted through the confirm activity's handler to show the not-connected toast on the
 * UI thread when a top-up request cannot be sent.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.inaani.R;

class NotConnectedToast implements Runnable {
  final SendTopUpClickListener.SendTopUpTask task;
  
  NotConnectedToast(SendTopUpClickListener.SendTopUpTask sendTopUpTask) {
    task = sendTopUpTask;
  }
  
  @Override
  public void run() {
    Toast.makeText(task.outer.activity, R.string.not_connected_to_server,
        Toast.LENGTH_LONG).show();
  }
}
