/*
 * Scroll view that resizes a header image during touch drags. Downward drags stretch the header up
 * to maxHeight, and upward drags shrink it back to minHeight before the content itself scrolls.
 * setParallaxImage chooses between two modes: a header fixed at maxHeight, or registration of the
 * overscroll and touch listeners. overScrollBy passes every scroll step to those listeners, and
 * onTouchEvent passes every touch event, so lifting a finger animates the header back. minHeight
 * and maxHeight are computed once, after layout, from the image's laid-out size and its drawable's
 * intrinsic size.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.elvalio.itelmobiledialer.phonebook.ShowDetailsFragment;

import com.elvalio.mobiledialer.inaani.R;

import java.util.ArrayList;

public class ParallaxScrollView extends ScrollView {
    private ImageView image;
    private ArrayList<OverScrollListener> overScrollListeners = new ArrayList<>();
    private ArrayList<TouchListener> touchListeners = new ArrayList<>();

    /**
     * A value of -1 means not yet measured; updateMaxHeight fills both bounds once the image has
     * been laid out.
     */
    private int maxHeight = -1;
    private int minHeight = -1;

    /**
     * Growth follows half the drag distance. For example, with height 300, min 300, max 500 and
     * deltaY -40, the new height is 300+20=320. A drag that would pass 500 is capped at 500.
     */
    private OverScrollListener overScrollListener = new OverScrollListener() {
        @Override
        public boolean onOverScroll(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            // If header <= maxHeight AND touchevent
            if (image.getHeight() <= maxHeight && isTouchEvent) {
                // On scroll down
                if (deltaY < 0) {
                    // Only grow while the new height stays at least minHeight
                    if ((image.getHeight() - (deltaY / 2)) >= minHeight) {
                        //Update new image's height, capped at maxHeight
                        image.getLayoutParams().height = (image.getHeight() - (deltaY / 2) < maxHeight) ? image.getHeight() - (deltaY / 2) : maxHeight;
                        image.requestLayout();
                    }
                } else {
                    // On an upward drag the header shrinks by the full deltaY and is clamped at
                    // minHeight. For example, height 320 with deltaY 50 gives 270, which is not
                    // above 300, so the height becomes 300.
                    if (image.getHeight() > minHeight) {
                        image.getLayoutParams().height = (image.getHeight() - deltaY) > minHeight ? image.getHeight() - deltaY : minHeight;
                        image.requestLayout();
                        // Returning true makes overScrollBy skip super, so the content does not
                        // scroll while the header is still shrinking.
                        return true;
                    }
                }

            }
            // Growing returns false, so the default scroll handling still runs alongside the
            // stretch.
            return false;
        }
    };

    private TouchListener touchListener = new TouchListener() {
        @Override
        public void onTouch(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // Because the heights are ints, this holds whenever the height is at least
                // minHeight. Every finger lift then starts a 200 ms HeightAnimation toward
                // minHeight.
                if (minHeight - 1 < image.getHeight()) {
                    Animation a = new HeightAnimation(image, minHeight, false);
                    a.setDuration(200);
                    image.startAnimation(a);
                }
            }
        }
    };

    /**
     * Read from the layout attribute; updateMaxHeight only applies it when it is above 1.
     */
    private double scaleFactor = 1;

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ParallaxScrollView, 0, 0);
            // Index 0 (scaleFactor) is the only attribute read. The default scale is 1.
            scaleFactor = a.getFloat(0, 1);
            a.recycle();
        }
        // Posting defers the measurement until after layout, when the image has a real size. The
        // measurement is skipped entirely when ShowDetailsFragment.hasNoArguments is set.
        this.post(new Runnable() {
            @Override
            public void run() {
                if (!ShowDetailsFragment.hasNoArguments) {
                    updateMaxHeight(scaleFactor);
                }
            }
        });
    }

    public void setParallaxImage(ImageView image) {
        // Center-crop keeps the image filling the view as its height changes.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.image = image;
        // When data is already shown, the header is fixed at maxHeight and gets no stretch
        // behaviour. maxHeight is known only once the image is laid out, so the height is set after
        // layout.
        if (ShowDetailsFragment.dataShown) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    updateMaxHeight(scaleFactor);
                    image.getLayoutParams().height = maxHeight;
                    image.requestLayout();
                }
            });
        } else {
            // The lists are not checked for duplicates, so calling this twice would register each
            // listener twice.
            overScrollListeners.add(overScrollListener);
            touchListeners.add(touchListener);
        }
    }

    /**
     * Runs only while minHeight is still -1. minHeight takes the current height, and maxHeight is
     * the drawable's height scaled to the view width. For example, a 1000x800 drawable in a
     * 500-wide view gives a ratio of 2 and a maxHeight of 400, or 600 with a scale of 1.5.
     */
    public void updateMaxHeight(double scale){

        if (minHeight == -1){
            minHeight = image.getHeight();
            double imageRatio = (double)image.getDrawable().getIntrinsicWidth() / (double)image.getWidth();
            maxHeight = (int) ((double) image.getDrawable().getIntrinsicHeight() / imageRatio * (scale > 1 ? scale : 1));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event reaches each listener before the normal ScrollView handling runs.
        for(int i = 0; i < touchListeners.size(); i++) {
            touchListeners.get(i).onTouch(ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        boolean returnValue = false;
        // Every listener is called even after one has returned true; the results are OR-ed
        // together.
        for(int i = 0; i < overScrollListeners.size(); i++) {
            if (overScrollListeners.get(i).onOverScroll(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent) || returnValue) {
                returnValue = true;
            }
        }
        // The default overscroll runs only when no listener consumed the step.
        if (!returnValue)
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

        return true;
    }

    /**
     * Both constructors share init, so the scale attribute and the post-layout measurement apply
     * in either case.
     */
    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
}
