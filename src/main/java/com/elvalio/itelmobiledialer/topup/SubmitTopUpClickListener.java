/*
 * Submits the top-up when the user confirms. Validation must pass and an operator list must be
 * loaded. A background task then connects if needed, turns the chosen operator and service type
 * into ids and writes a packet under message code 268 carrying the typed amount, both ids, the
 * user name and the hashed key. The matched operator's index is stored in the activity's
 * operatorIndex field, not in a local variable. Like the other listeners, it replaces the static
 * progress dialog first; on connection or write failure it dismisses the dialog and posts a toast
 * through the handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.inaani.R;

import java.net.Socket;

class SubmitTopUpClickListener implements View.OnClickListener
{
    
    final MobileTopUpActivity activity;
    
    SubmitTopUpClickListener(MobileTopUpActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v)
    {
        // Failed validation ends the click here; nothing is sent and no dialog is shown.
        if (this.activity.validateInput())
        {
            
            // Only null is rejected; an empty list passes, and then get(0) below throws.
            if (this.activity.topUpSession.operatorList == null)
            {
                Toast.makeText(this.activity, R.string.operator_not_loaded,
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                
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
                            // Reset, then counted up to the first operator whose name equals the
                            // spinner's selected text. Example: operators X, Y, Z and selection
                            // "Z" give 2. With no match it ends at the list size and the lookups
                            // below throw.
                            activity.operatorIndex = 0;
                            for (OperatorItem operator : activity.topUpSession.operatorList.operators)
                            {
                                if (operator.getName().equals(activity.operatorSpinner.getSelectedItem().toString()))
                                {
                                    break;
                                }
                                activity.operatorIndex++;
                            }
                            
                            Socket socket = activity.topUpSession.getSocket();
                            // The amount goes into the packet as the raw typed text in a string
                            // field and is not parsed as a number.
                            String amount = activity.amountInput.getText().toString();
                            
                            int operatorId = activity.topUpSession.operatorList.operators.get(activity.operatorIndex).getId();
                            // serviceTypes is indexed first by the same operator index, then by
                            // the service spinner position, so it needs one inner list per
                            // operator in operators' order. Example: operatorIndex 1 and service
                            // position 0 read serviceTypes.get(1).get(0).
                            int amountId = activity.topUpSession.operatorList.serviceTypes.get(activity.operatorIndex).get(
                                    activity.serviceSpinner.getSelectedItemPosition())
                                    .getId();
                            String userName = TopUpEngine.userName;
                            // Same key string as the other requests, hashed with TopUpProtocol.md5
                            // when written below.
                            String input = activity.topUpSession.countryData.password + TopUpEngine.userName
                                    + TopUpEngine.accessKey;
                            Log.v("TopUpEngine", "sendTopupAmountRequest ");
                            
                            // Unlike the operator-list and amount-list requests, this one adds the
                            // amount under 774 and a service id under 803, next to the operator id
                            // under 802.
                            PacketWriter writer = new PacketWriter(268);
                            writer.writeHeader();
                            writer.writeStringField(774, amount);
                            writer.writeIntField(802, operatorId);
                            writer.writeIntField(803, amountId);
                            writer.writeStringField(769, userName);
                            writer.writeStringField(770, TopUpProtocol.md5(input));
                            
                            try
                            {
                                // Any exception while getting the stream or writing leads to the
                                // dialog being closed and the error toast.
                                socket.getOutputStream().write(PacketWriter.copyOfMessage(writer.getBytes()));
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                Log.e("TopUpEngine", "while writing socket closed!!");
                                TopUpEngine.progressDialog.dismiss();
                                activity.handler.post(new TopUpErrorRunnable(SubmitTopUpClickListener.this));
                            }
                            
                        }
                        else
                        {
                            // No connection could be made, so no packet is built.
                            TopUpEngine.progressDialog.dismiss();
                            activity.handler.post(new TopUpErrorRunnable(SubmitTopUpClickListener.this));
                        }
                        
                        return null;
                    }
                    
                    @Override
                    protected void onPreExecute()
                    {
                        // progressDialog must be non-null before the first submit, since it is
                        // dismissed without a check.
                        TopUpEngine.progressDialog.dismiss();
                        TopUpEngine.progressDialog = ProgressDialog.show(activity,
                                "", activity.getString(R.string.please_wait));
                        TopUpEngine.progressDialog.setCancelable(true);
                    }
                    
                }.execute("");
            }
        }
    }
    
}
