package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * A tap on the chat header of a group lists its members.
 */
class ContactInfoClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    ContactInfoClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Taps on a one-to-one header do nothing. A group header does nothing while groupMembers
        // is null.
        if (SendMessageActivity.isGroup && activity.groupMembers != null) {
            SendMessageActivity.showMembersDialog(activity, activity.groupMembers);
        }
    }
}
