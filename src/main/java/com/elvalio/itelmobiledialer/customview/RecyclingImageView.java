package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.asyncloading.RecyclingBitmapDrawable;

public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * @param isCached
	 *            Whether the Drawable is being displayed
	 */
	private static void recycleDrawable(Drawable drawable, boolean isCached) {
		// Walks nested LayerDrawables so every RecyclingBitmapDrawable inside gets the displayed
		// flag.
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) drawable).setCached(isCached);
		} else if (drawable instanceof LayerDrawable) {
			LayerDrawable layerDrawable = (LayerDrawable) drawable;
			int numberOfLayers = layerDrawable.getNumberOfLayers();

			for (int i = 0; i < numberOfLayers; i++) {
				recycleDrawable(layerDrawable.getDrawable(i), isCached);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing the drawable on detach marks the old one as no longer displayed.
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Keep hold of previous Drawable
		final Drawable previousDrawable = getDrawable();

		// Call super to set new Drawable
		super.setImageDrawable(drawable);

		// Notify new Drawable that it is being displayed
		recycleDrawable(drawable, true);

		// Notify old Drawable so it is no longer being displayed
		recycleDrawable(previousDrawable, false);
	}

}
