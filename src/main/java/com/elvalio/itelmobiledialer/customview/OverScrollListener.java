/*
 * Callback that receives a scroll view's overscroll arguments; ParallaxScrollView treats a true
 * return as the scroll being consumed.
 */
package com.elvalio.itelmobiledialer.customview;

public interface OverScrollListener {
    public boolean onOverScroll(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
}
