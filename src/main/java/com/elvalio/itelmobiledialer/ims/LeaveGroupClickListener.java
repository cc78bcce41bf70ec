/*
 * Asks for the current group to be left by broadcasting its id under "leavegroup" on the dialer's
 * local intent action, then closes the chat screen. The leaving itself is handled by whatever
 * receives that broadcast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

class LeaveGroupClickListener implements View.OnClickListener{
    final SendMessageActivity activity;
    LeaveGroupClickListener(SendMessageActivity activity) {
	    this.activity = activity;
    }

	@Override
	public void onClick(View v) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("leavegroup", SendMessageActivity.groupId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.finish();
	}
}
