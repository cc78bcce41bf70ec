/*
 * When a spinner entry is selected, copies that item's toString() text into the activity's amount
 * input field; clearing the selection does nothing.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;
import android.widget.AdapterView;

class ItemTextSelectedListener implements AdapterView.OnItemSelectedListener
{
    
    final MobileTopUpActivity activity;
    
    ItemTextSelectedListener(MobileTopUpActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        activity.amountInput.setText(parent.getItemAtPosition(position).toString());
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
    
}
