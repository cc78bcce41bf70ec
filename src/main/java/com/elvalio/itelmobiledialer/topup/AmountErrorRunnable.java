/*
 * Runnable posted through the activity's handler that shows a long "not connected to server"
 * toast, using the stored top-up activity as the toast context.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.inaani.R;

class AmountErrorRunnable implements Runnable
{
    
    final MobileTopUpActivity task;
    
    AmountErrorRunnable(MobileTopUpActivity task)
    {
        this.task = task;
    }
    
    @Override
    public void run()
    {
        Toast.makeText(this.task, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }
    
}
