/*
 * Shows the long "not connected to server" toast after ProceedClickListener's background task
 * fails to connect, using the listener's activity as context.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.inaani.R;

class ProceedErrorRunnable implements Runnable
{
    
    final ProceedClickListener listener;
    
    ProceedErrorRunnable(ProceedClickListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    public void run()
    {
        Toast.makeText(this.listener.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }
    
}
