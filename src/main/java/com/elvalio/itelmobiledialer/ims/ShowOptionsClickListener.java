/*
 * Shows a dialog asking for a group name. When OK is pressed with a non-null name, it calls
 * SendMessageActivity.changeGroupName, and both buttons close the dialog. The options panel is
 * toggled when the dialog is opened, not when it is answered.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

class ShowOptionsClickListener implements View.OnClickListener{
    final SendMessageActivity activity;
    ShowOptionsClickListener(SendMessageActivity activity) {
	    this.activity = activity;
    }

	@Override
	public void onClick(View v) {
        final SendMessageActivity.GroupNameDialog dialog = new SendMessageActivity.GroupNameDialog();
        dialog.setOnOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog.getGroupName()!=null){
                    SendMessageActivity.changeGroupName(activity, dialog.getGroupName());
                }
                dialog.dismiss();

            }
        });
        dialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // DialogFragment.show only schedules a fragment transaction, so this toggle runs before
        // the user responds.
        activity.toggleOptions();
	}
}
