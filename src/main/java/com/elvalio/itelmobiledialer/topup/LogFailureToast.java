/*
 * A Runnable posted to the activity handler, so the "Updating log failed" toast appears on the UI
 * thread after a failed status check.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

class LogFailureToast implements Runnable {
  final CheckTopUpStatusTask task;
  
  LogFailureToast(CheckTopUpStatusTask checkTopUpStatusTask) {
    task = checkTopUpStatusTask;
  }
  
  @Override
  public void run() {
    Toast.makeText(task.activity, "Updating log failed! Showing previous data.",
        Toast.LENGTH_LONG).show();
  }
}
