package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The in-call DTMF pad's drawer. It is the framework SlidingDrawer (layout attributes
 * android:handle, android:content and android:orientation), so OnDrawerOpenListener,
 * OnDrawerCloseListener, open(), close() and isOpened() are inherited.
 */
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	/**
	 * SlidingDrawer needs the handle and content attributes, so this view can only be built from a
	 * layout.
	 */
	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
