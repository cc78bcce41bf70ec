/*
 * Broadcast receiver that starts RootActivity in a new task, marked as a launcher entry, when the
 * boolean "autostart" in the "MobileDialer" preferences is true.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean autostart = true;
    // A missing key gives false, so nothing starts. A value stored with another type throws
    // ClassCastException, which leaves the initial true, so the app still starts.
    try {
      autostart = context.getSharedPreferences("MobileDialer",
          Context.MODE_PRIVATE).getBoolean("autostart", false);
    } catch (ClassCastException e) {
    }
    if (autostart) {
      Intent autostartIntent = new Intent(context, RootActivity.class);
      autostartIntent.setAction(Intent.ACTION_MAIN);
      autostartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      // Needed because a receiver's context is not an activity and cannot start one without a new
      // task.
      autostartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(autostartIntent);
    }

  }
}
