/*
 * Moves the screen from the country stage to the operator stage when proceed is pressed, provided
 * countries have been loaded. The buttons and lower layout switch at once. The selected country's
 * operator list is then requested on a background thread, using the shared progress dialog and
 * posting an error toast if no connection can be made. The country spinner is disabled while the
 * operator stage is shown; BackButtonClickListener undoes these view changes and the stage value.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.inaani.R;

import java.net.Socket;

class ProceedClickListener implements View.OnClickListener
{
    
    final MobileTopUpActivity activity;
    
    ProceedClickListener(MobileTopUpActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        // With null or empty country data there is no id to look up by spinner position, so the
        // stage is not advanced.
        if (this.activity.topUpSession.countryData == null
                || this.activity.topUpSession.countryData.countries.size() == 0)
        {
            Toast.makeText(this.activity, R.string.country_not_loaded_please_restart, Toast.LENGTH_SHORT).show();
        }
        else
        {
            
            // operator stage
            this.activity.stage = 1;
            
            // hide proceed
            // show continue
            // focus the operator spinner
            this.activity.operatorSpinner.requestFocus();
            // The view changes happen before the request is sent and are not rolled back if it
            // fails.
            this.activity.nextButton.setVisibility(View.GONE);
            this.activity.continueButton.setVisibility(View.VISIBLE);
            this.activity.lowerLayout.setVisibility(View.VISIBLE);
            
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
                        Socket socket = activity.topUpSession.getSocket();
                        
                        String input = activity.topUpSession.countryData.password + TopUpEngine.userName
                                + TopUpEngine.accessKey;
                        // The spinner position is read when the background task runs, not at click
                        // time.
                        TopUpProtocol.sendOperatorListRequest(socket, input,
                                activity.topUpSession.countryData.countries
                                        .get(activity.countrySpinner.getSelectedItemPosition()).getId(),
                                TopUpEngine.userName);
                    }
                    else
                    {
                        // Closes the dialog from onPreExecute before the error toast is posted to
                        // the UI thread.
                        TopUpEngine.progressDialog.dismiss();
                        activity.handler.post(new ProceedErrorRunnable(ProceedClickListener.this));
                    }
                    
                    return null;
                }
                
                @Override
                protected void onPreExecute()
                {
                    // progressDialog must already be non-null, since dismiss is called on it
                    // unconditionally.
                    TopUpEngine.progressDialog.dismiss();
                    TopUpEngine.progressDialog = ProgressDialog.show(activity, "",
                            activity.getString(R.string.please_wait));
                    TopUpEngine.progressDialog.setCancelable(true);
                    
                }
                
            }.execute("");
            
            // Runs on the UI thread right after execute() returns, while the request may still be
            // in progress.
            this.activity.countrySpinner.setEnabled(false);
            
        }
    }
    
}
