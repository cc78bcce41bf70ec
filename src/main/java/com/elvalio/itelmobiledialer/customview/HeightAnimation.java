package com.elvalio.itelmobiledialer.customview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from its current height to targetHeight (or, with grow
 * false, the same: the flag says only in which direction the change is expected).
 */
public class HeightAnimation extends Animation {
    private final View view;
    private final int targetHeight;
    private final int startHeight;

    public HeightAnimation(View view, int targetHeight, boolean grow) {
        this.view = view;
        this.targetHeight = targetHeight;
        // Taken at construction, so a view that has not been laid out yet starts from 0.
        this.startHeight = view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, going from 100 to 300 at interpolatedTime 0.25 gives 150.
        view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework the view's bounds change on every frame.
        return true;
    }
}
