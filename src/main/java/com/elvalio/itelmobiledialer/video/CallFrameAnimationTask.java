/*
 * Timer task that, each time it runs, starts the call-controls slide-down animation and the
 * duration slide-up animation, both held by VideoCallFrameActivity.
 */
package com.elvalio.itelmobiledialer.video;

import java.util.TimerTask;

class CallFrameAnimationTask extends TimerTask {

    final VideoCallFrameActivity activity;

    CallFrameAnimationTask(VideoCallFrameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // run() executes on the Timer's background thread, so the animation starts are posted to
        // the UI thread, the only thread allowed to touch views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.callControlsView
                        .startAnimation(activity.slideDownAnimation);
                activity.durationView
                        .startAnimation(activity.durationSlideUpAnimation);

            }
        });

    }
}
