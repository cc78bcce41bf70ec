/*
 * Hides the video call controls once a set delay has passed with no tap, posting the check to the
 * activity's main-thread handler because the timer runs on its own thread.
 */
package com.elvalio.itelmobiledialer.video;

import java.util.TimerTask;

class HideTimerTask extends TimerTask {
    final VideoCallFrameActivity activity;
    final long delay;

    HideTimerTask(VideoCallFrameActivity activity, long delay) {
        this.activity = activity;
        this.delay = delay;
    }

    @Override
    public void run() {
        activity.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                long current = System.currentTimeMillis();
                // A tap since scheduling makes this difference smaller than delay, so the controls
                // stay up.
                if ((current - activity.lastTouchTime) >= delay) {
                    activity.callControlsView.startAnimation(activity.slideDownAnimation);
                    activity.durationView.startAnimation(activity.durationSlideUpAnimation);
                }
            }
        });
    }
}
