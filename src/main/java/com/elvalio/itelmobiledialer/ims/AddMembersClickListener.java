/*
 * Opens the people picker and sends it the numbers already in the conversation as
 * "existingnumbers". The activity receives the picker's result under request code 1001.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

class AddMembersClickListener implements View.OnClickListener{
    final SendMessageActivity activity;
    AddMembersClickListener(SendMessageActivity activity) {
	    this.activity = activity;
    }

	@Override
	public void onClick(View v) {
        activity.toggleOptions();
        Intent intent = new Intent(activity, IMSPeopleSelectionActivity.class);
        // In a one-to-one chat, the single contact number is sent and the picker is also asked to
        // show a group-name field. In a group chat, the current member list is sent.
        if(!SendMessageActivity.isGroup){
            intent.putExtra("showgroupname", true);
			intent.putExtra("existingnumbers", new String[]{SendMessageActivity.contactNumber});
        }
		else{
			intent.putExtra("existingnumbers", activity.groupMembers);
		}

        activity.startActivityForResult(intent, 1001);
	}
}
