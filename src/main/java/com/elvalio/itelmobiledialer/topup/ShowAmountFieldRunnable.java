/*
 * Posted to the UI thread by OperatorSelectedListener: hides the amount spinner and shows the
 * amount text field emptied, so the user types an amount instead of picking one.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

class ShowAmountFieldRunnable implements Runnable
{
    
    final OperatorSelectedListener listener;
    
    ShowAmountFieldRunnable(OperatorSelectedListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    public void run()
    {
        this.listener.activity.amountSpinner.setVisibility(View.GONE);
        this.listener.activity.amountInput.setText("");
        this.listener.activity.amountInput.setVisibility(View.VISIBLE);
    }
    
}
