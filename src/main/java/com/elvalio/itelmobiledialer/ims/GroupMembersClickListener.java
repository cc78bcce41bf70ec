/*
 * Opens the people picker limited to the current group's members by passing "showonlygroupmembers"
 * and the member list. The activity receives the picker's result under request code 1002.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

class GroupMembersClickListener implements View.OnClickListener{
    final SendMessageActivity activity;
    GroupMembersClickListener(SendMessageActivity activity) {
	    this.activity = activity;
    }

	@Override
	public void onClick(View v) {
        activity.toggleOptions();
        Intent intent = new Intent(activity, IMSPeopleSelectionActivity.class);
        intent.putExtra("showonlygroupmembers", true);
		intent.putExtra("existingnumbers", activity.groupMembers);
        activity.startActivityForResult(intent, 1002);
	}
}
