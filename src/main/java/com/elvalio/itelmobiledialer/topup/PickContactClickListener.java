/*
 * Clears the mobile number field, then asks the ContactPicker singleton to pick a contact for the
 * activity under request code 12321, so no stale number remains if picking yields nothing.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactPicker;

class PickContactClickListener implements View.OnClickListener
{
    
    final MobileTopUpActivity activity;
    
    PickContactClickListener(MobileTopUpActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v)
    {
        this.activity.mobileInput.setText("");
        ContactPicker.getInstance().pickContact(this.activity, 12321);
    }
    
}
