/*
 * On click, runs a background task that sends a type 269 top-up request over the confirm
 * activity's session. The request combines the chosen operator, mobile number and amount held by
 * the activity and session with the shared user name and an md5 password digest. onPreExecute
 * replaces the shared progress dialog, and the reply arrives on the session's reader thread, not
 * here. When connecting or writing fails, the dialog is dismissed and a not-connected toast is
 * posted to the UI thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.elvalio.mobiledialer.inaani.R;

import java.net.Socket;

class SendTopUpClickListener implements View.OnClickListener {
  final ConfirmTopUpActivity activity;
  
  SendTopUpClickListener(ConfirmTopUpActivity confirmTopUpActivity) {
    activity = confirmTopUpActivity;
  }
  
  @Override
  public void onClick(View view) {
    // doInBackground never reads the String argument.
    new SendTopUpTask(this).execute(new String[]{""});
  }
  
  static class SendTopUpTask extends AsyncTask {
    final SendTopUpClickListener outer;
    
    SendTopUpTask(SendTopUpClickListener sendTopUpClickListener) {
      outer = sendTopUpClickListener;
    }
    
    @Override
    protected Object doInBackground(Object[] params) {
      if (!outer.activity.topUpSession.isConnected())
        outer.activity.topUpSession.connect();
      if (outer.activity.topUpSession.isConnected()) {
        Socket socket = outer.activity.topUpSession.getSocket();
        // operatorIndex selects from the operator list parsed earlier, so that list and amountInfo
        // must already be loaded before a click.
        int operatorId = outer.activity.topUpSession.operatorList
            .operators.get(outer.activity.operatorIndex).getId();
        String mobile = outer.activity.mobile;
        String topUpAmount = outer.activity.topUpSession.amountInfo.topUpAmount;
        String userName = TopUpEngine.userName;
        String countryPassword = outer.activity.topUpSession.countryData.password;
        // The digest input is the country-list password followed by the user name and access key,
        // concatenated in that order.
        String passwordSource = countryPassword + TopUpEngine.userName
            + TopUpEngine.accessKey;
        Log.v("TopUpEngine", "sendDialerTopupRequest ");
        PacketWriter packetWriter = new PacketWriter(269);
        packetWriter.writeHeader();
        
        // The operator id goes out as a 2-byte int field, while the mobile number, amount and user
        // name go as string fields.
        packetWriter.writeIntField(802, operatorId);
        
        packetWriter.writeStringField(773, mobile);
        packetWriter.writeStringField(774, topUpAmount);
        packetWriter.writeStringField(769, userName);
        packetWriter.writeStringField(770, TopUpProtocol.md5(passwordSource));
        try {
          socket.getOutputStream().write(PacketWriter.copyOfMessage(packetWriter.getBytes()));
        } catch (Exception e) {
          e.printStackTrace();
          Log.e("TopUpEngine", "while writing socket closed!!");
          TopUpEngine.progressDialog.dismiss();
          outer.activity.handler.post(new NotConnectedToast(this));
        }
      } else {
        TopUpEngine.progressDialog.dismiss();
        outer.activity.handler.post(new NotConnectedToast(this));
      }
      
      return null;
    }
    
    @Override
    protected void onPreExecute() {
      // The shared dialog is dismissed before being replaced, so an earlier task's dialog does not
      // stay on screen.
      TopUpEngine.progressDialog.dismiss();
      TopUpEngine.progressDialog = ProgressDialog.show(outer.activity, "",
          outer.activity.getString(R.string.please_wait));
      TopUpEngine.progressDialog.setCancelable(true);
    }
  }
}
