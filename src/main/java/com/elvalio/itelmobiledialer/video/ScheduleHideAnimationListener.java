/*
 * Animation listener that, when an animation ends, asks VideoCallFrameActivity to schedule its own
 * hide task on its own hide timer with a delay argument of 5000.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.animation.Animation;

class ScheduleHideAnimationListener implements Animation.AnimationListener {

    final VideoCallFrameActivity activity;

    ScheduleHideAnimationListener(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The timer and task are the activity's fields, so scheduling works on state the activity
        // shares with its other listeners and tasks.
        activity.scheduleHide(activity.hideTimer, activity.hideTask,
                5000);
    }

}
