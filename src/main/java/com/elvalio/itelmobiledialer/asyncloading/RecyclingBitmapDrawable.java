/*
 * Reference-counts a bitmap drawable by its display and cache holders, and recycles the bitmap
 * when both counts reach zero, but only if it was ever cached. setDisplayed and setCached change
 * the counts under the object lock, then call recycleIfUnused.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int			cacheCount;
	private int			displayCount;
	private boolean		hasBeenCached;

	private void recycleIfUnused() {
		synchronized (this) {
			if (displayCount <= 0 && cacheCount <= 0) {
				// A drawable that was displayed but never cached keeps its bitmap when both counts
				// reach zero.
				if(hasBeenCached) {
					boolean shouldRecycle;
					
					synchronized(this) {
						Bitmap bitmap = getBitmap();
						shouldRecycle = bitmap!=null ? !bitmap.isRecycled() : false;
					}
					
					if(shouldRecycle) {
						getBitmap().recycle();
					}
				}
			}
		}
	}

	public void setDisplayed(boolean beingDisplayed) {
		synchronized (this) {
			if (beingDisplayed) {
				displayCount++;
			} else {
				displayCount--;
			}
		}

		recycleIfUnused();
	}

	public void setCached(boolean beingCached) {
		synchronized (this) {
			if (beingCached) {
				cacheCount++;
				hasBeenCached = true;
			} else {
				cacheCount--;
			}
		}

		recycleIfUnused();
	}
}
