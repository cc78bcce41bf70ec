package com.elvalio.itelmobiledialer.customview;

import android.view.MotionEvent;

/**
 * Receives every touch event ParallaxScrollView gets.
 */
public interface TouchListener {
    /**
     * Only observes: with no return value it cannot consume the event.
     */
    void onTouch(MotionEvent ev);
}
