/*
 * Runs a background status check for the top-up log screen. onPreExecute replaces the shared
 * progress dialog. doInBackground connects the activity's session if needed and writes a type 270
 * request; the session's reader thread reads the reply later, not this task. Each failure path
 * dismisses the dialog, refreshes the list from existing data and posts a toast through the
 * activity handler, because doInBackground runs off the UI thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.net.Socket;
import java.util.Arrays;

import app.util.common.shared.AppUtils;

class CheckTopUpStatusTask extends AsyncTask {
  final TopUpLogReportActivity activity;
  
  CheckTopUpStatusTask(TopUpLogReportActivity topUpLogReportActivity) {
    activity = topUpLogReportActivity;
  }
  
  @Override
  protected Object doInBackground(Object[] params) {
    // Only one connect attempt is made; if it fails, the next check takes the not-connected
    // branch.
    if (!activity.topUpSession.isConnected()) {
      activity.topUpSession.connect();
    }
    if (activity.topUpSession.isConnected()) {
      // With no stored ids nothing is sent, and the list is simply refreshed.
      if (activity.requestIds.length > 0) {
        Socket socket = activity.topUpSession.getSocket();
        String[] tids = activity.requestIds;
        String userName = TopUpEngine.userName;
        Log.v("TopUpEngine", AppUtils.newBuilder("sendCheckTopupStatusRequest ").append(
            Arrays.toString(tids)).toString());
        PacketWriter packetWriter = new PacketWriter(270);
        packetWriter.writeHeader();
        // One 784 field is written per id, then the 769 user name, so ids {a, b} give three
        // fields.
        for (int i = 0; i < tids.length; i++) {
          packetWriter.writeStringField(784, tids[i]);
        }
        
        packetWriter.writeStringField(769, userName);
        try {
          socket.getOutputStream().write(PacketWriter.copyOfMessage(packetWriter.getBytes()));
        } catch (Exception e) {
          e.printStackTrace();
          Log.e("TopUpEngine", "while writing socket closed!!");
          TopUpEngine.progressDialog.dismiss();
          TopUpLogReportActivity.refreshList(activity);
          activity.handler.post(new LogFailureToast(this));
        }
      } else {
        TopUpLogReportActivity.refreshList(activity);
        TopUpEngine.progressDialog.dismiss();
      }
    } else {
      TopUpEngine.progressDialog.dismiss();
      TopUpLogReportActivity.refreshList(activity);
      activity.handler.post(new LogFailureToast(this));
    }
    
    return null;
  }
  
  @Override
  protected void onPreExecute() {
    // The previous shared dialog is dismissed before a new one is shown, so only one stays on
    // screen.
    TopUpEngine.progressDialog.dismiss();
    TopUpEngine.progressDialog = ProgressDialog.show(activity, "Getting Data",
        "Please wait..");
    TopUpEngine.progressDialog.setCancelable(true);
  }
}
