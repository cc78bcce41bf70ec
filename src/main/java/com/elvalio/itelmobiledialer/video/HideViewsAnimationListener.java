/*
 * Animation listener that hides the activity's call controls and duration view once an animation
 * finishes; start and repeat events do nothing.
 */
package com.elvalio.itelmobiledialer.video;

import android.view.View;
import android.view.animation.Animation;

class HideViewsAnimationListener implements Animation.AnimationListener {

    final VideoCallFrameActivity activity;

    HideViewsAnimationListener(VideoCallFrameActivity activity) {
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
        // INVISIBLE rather than GONE keeps both views' layout space, so nearby views do not shift
        // when these hide.
        activity.callControlsView.setVisibility(View.INVISIBLE);
        activity.durationView.setVisibility(View.INVISIBLE);
    }
}
