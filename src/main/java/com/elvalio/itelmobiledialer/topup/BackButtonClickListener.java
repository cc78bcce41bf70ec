package com.elvalio.itelmobiledialer.topup;

import android.view.View;

/**
 * Handles Back in two steps: from the operator stage it returns to country selection; from any
 * other stage it closes the activity.
 */
class BackButtonClickListener implements View.OnClickListener
{
    
    final MobileTopUpActivity activity;
    
    BackButtonClickListener(MobileTopUpActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        // 1 is the operator stage, 0 the country stage
        if (this.activity.stage == 1)
        {
            // back is clicked
            // move back to country
            this.activity.nextButton.setVisibility(View.VISIBLE);
            this.activity.continueButton.setVisibility(View.GONE);
            
            this.activity.lowerLayout.setVisibility(View.GONE);
            
            // The country spinner was disabled on Proceed; it must be re-enabled here or the user
            // could not pick another country.
            this.activity.countrySpinner.setEnabled(true);
            this.activity.stage = 0;
        }
        else
        {
            // we're on country select stage when back is clicked.
            // exit completely
            this.activity.finish();
        }
    }
    
}
