/*
 * Handles a newly chosen operator. First it loads service types for the selected name on the UI
 * thread. Then a background task connects if needed, finds the operator's id by name, switches the
 * UI to a free-text amount field and writes an amount-list request packet. The packet is built
 * inline with PacketWriter under message code 529 and carries the operator id, the user name and
 * the MD5 key. A failure to connect or write dismisses the shared progress dialog and posts a
 * connection-error toast.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.elvalio.mobiledialer.inaani.R;

import java.net.Socket;

class OperatorSelectedListener implements AdapterView.OnItemSelectedListener
{
    
    final MobileTopUpActivity activity;
    
    OperatorSelectedListener(MobileTopUpActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Runs on the UI thread before the network task starts, using the selected item's text.
        MobileTopUpActivity.loadServiceTypes(activity, this.activity.operatorSpinner.getSelectedItem().toString());

        // Captured as final so the background task matches the name selected when this event
        // fired.
        final String selectedOperator = this.activity.operatorSpinner.getSelectedItem().toString();
        Log.i("topup-debug", "operatorSelected = " + selectedOperator);
        Log.i("topup-debug", "position = " + position);
        
        new AsyncTask<String, Void, Object>()
        {
            
            @Override
            protected Object doInBackground(String... params)
            {
                if (!activity.topUpSession.isConnected())
                {
                    activity.topUpSession.connect();
                }
                
                if (activity.topUpSession.isConnected())
                {
                    // Linear search by name, first match wins. Example: operators A (id 5), B (id
                    // 9) and selection "B" give pos 1 and id 9. The name must be present;
                    // otherwise pos equals the list size and get(pos) below throws.
                    int pos = 0;
                    for (OperatorItem operator : activity.topUpSession.operatorList.operators)
                    {
                        if (operator.getName().equals(selectedOperator))
                        {
                            break;
                        }
                        pos++;
                    }
                    
                    Log.i("topup-debug", "pos = " + pos + " id =" + activity.topUpSession.operatorList.operators.get(pos).getId());
                    
                    // Posted before the packet is written, so the amount field switches to free
                    // text even when the write then fails.
                    activity.handler.post(new ShowAmountFieldRunnable(OperatorSelectedListener.this));
                    
                    Socket socket = activity.topUpSession.getSocket();
                    int operatorId = activity.topUpSession.operatorList.operators.get(pos).getId();
                    String userName = TopUpEngine.userName;
                    // Same key string as the operator-list request: password, user name, access
                    // key, hashed below by TopUpProtocol.md5.
                    String input = activity.topUpSession.countryData.password + TopUpEngine.userName
                            + TopUpEngine.accessKey;
                    Log.v("TopUpEngine", "sendAmountListRequest: " + operatorId + " : " + userName);
                    
                    // After writeHeader the fields are added in order: operator id under 802, then
                    // user name and hashed key under the same 769 and 770 codes the other requests
                    // use.
                    PacketWriter writer = new PacketWriter(529);
                    writer.writeHeader();
                    writer.writeIntField(802, operatorId);
                    writer.writeStringField(769, userName);
                    writer.writeStringField(770, TopUpProtocol.md5(input));
                    
                    try
                    {
                        // Any exception from getting the stream or writing, not only an I/O error,
                        // takes the error path below.
                        socket.getOutputStream().write(PacketWriter.copyOfMessage(writer.getBytes()));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.e("Socket closed", "while writing socket closed!!");
                        TopUpEngine.progressDialog.dismiss();
                        activity.handler.post(new ShowConnectionErrorRunnable(OperatorSelectedListener.this));
                    }
                }
                else
                {
                    // The connection attempt failed, so no packet is built and only the dialog and
                    // toast are handled.
                    TopUpEngine.progressDialog.dismiss();
                    activity.handler.post(new ShowConnectionErrorRunnable(OperatorSelectedListener.this));
                }
                
                return null;
            }
            
            @Override
            protected void onPreExecute()
            {
                // Same dialog handoff as the other listeners: progressDialog must be non-null
                // here, since it is dismissed without a check.
                TopUpEngine.progressDialog.dismiss();
                TopUpEngine.progressDialog = ProgressDialog.show(activity, "",
                        activity.getString(R.string.please_wait));
                TopUpEngine.progressDialog.setCancelable(true);
            }
            
        }.execute("");
        
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
}
