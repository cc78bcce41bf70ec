/*
 * Reacts to a country chosen in the spinner by asking the top-up server for that country's
 * operator list on a background thread. onPreExecute runs first on the UI thread and replaces the
 * shared static progress dialog with a fresh cancelable "please wait" dialog. doInBackground then
 * connects the session if needed and writes the request. No reply is read here. If no connection
 * can be made, it dismisses the dialog and posts an error toast through the activity's handler,
 * because toasts need the UI thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.elvalio.mobiledialer.inaani.R;

import java.net.Socket;

class CountrySelectedListener implements AdapterView.OnItemSelectedListener
{
    
    final MobileTopUpActivity activity;
    
    CountrySelectedListener(MobileTopUpActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
    {
        // country selected
        Log.i("topup-debug", "selected country id " + this.activity.topUpSession.countryData.countries.get(position));
        
        new AsyncTask<String, Void, Object>()
        {
            
            @Override
            protected Object doInBackground(String... params)
            {
                // Connection is made lazily; connect() is tried once, and the second isConnected()
                // check decides whether it worked.
                if (!activity.topUpSession.isConnected())
                {
                    activity.topUpSession.connect();
                }
                
                if (activity.topUpSession.isConnected())
                {
                    Log.i("topup-debug", "sending request for operator list...");
                    Socket socket = activity.topUpSession.getSocket();
                    
                    // Key material is the country data password, then the user name, then the
                    // access key; sendOperatorListRequest hashes this string with MD5, so changing
                    // the order changes what the server receives.
                    String input = activity.topUpSession.countryData.password + TopUpEngine.userName
                            + TopUpEngine.accessKey;
                    // The country id is looked up by the spinner position captured as final, so
                    // the countries list must be in the same order as the spinner entries.
                    TopUpProtocol.sendOperatorListRequest(socket, input,
                            activity.topUpSession.countryData.countries.get(position).getId(),
                            TopUpEngine.userName);
                }
                else
                {
                    Log.i("topup-debug", "could not send request for operator list...not connected");
                    // The wait dialog opened in onPreExecute is closed before the failure is
                    // reported.
                    TopUpEngine.progressDialog.dismiss();
                    activity.handler.post(new OperatorListErrorRunnable(CountrySelectedListener.this));
                }
                
                return null;
            }
            
            @Override
            protected void onPreExecute()
            {
                // dismiss is called without a null check, so the static progressDialog must
                // already hold a dialog before the first request; replacing it keeps a single wait
                // dialog on screen.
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
