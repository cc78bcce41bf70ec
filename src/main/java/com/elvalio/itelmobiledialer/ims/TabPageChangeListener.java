/*
 * Keeps the three tab labels of an IMSFragmentActivity in step with its ViewPager. When a page is
 * selected, the matching tab gets its selected background and white text and the other two get
 * their plain background and black text. Then a static activity method is called: pages 0 and 1
 * share one, page 2 has its own. Drag-start and idle scroll states are forwarded to handler
 * objects held by the activity. The activity's fields are read directly, so the tabs and handlers
 * must be set before the pager fires events.
 */
package com.elvalio.itelmobiledialer.ims;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.mobiledialer.inaani.R;

class TabPageChangeListener implements ViewPager.OnPageChangeListener {
    /**
     * Kept for the listener's lifetime; every callback reads the tabs, resources and handlers
     * through it.
     */
    final IMSFragmentActivity activity;

    TabPageChangeListener(IMSFragmentActivity activity) {
        this.activity = activity;
    }

    // Scroll state changed: 0 is idle, 1 is dragging
    @Override
    public void onPageScrollStateChanged(int state) {
        // SCROLL_STATE_SETTLING matches neither case and is ignored.
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                activity.scrollStartHandler.onPageDragStarted();
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                activity.scrollIdleHandler.onPageScrollIdle();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // Page selected: highlights the matching tab
    @Override
    public void onPageSelected(int position) {

        // Positions other than 0, 1 and 2 change no tab and call no activity method.
        switch (position) {
            case 0:
                // Each case sets all three backgrounds and text colours, so the highlight is
                // correct whichever tab was selected before.
                activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
                activity.leftTab.setTextColor(activity.getResources().getColor(android.R.color.white));
                activity.middleTab.setTextColor(activity.getResources().getColor(android.R.color.black));
                activity.rightTab.setTextColor(activity.getResources().getColor(android.R.color.black));
                // Pages 0 and 1 share this call, so anything that must tell them apart has to use
                // something other than this callback.
                IMSFragmentActivity.onLeftOrMiddleTabSelected(activity);
                break;

            case 1:
                activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
                activity.leftTab.setTextColor(activity.getResources().getColor(android.R.color.black));
                activity.middleTab.setTextColor(activity.getResources().getColor(android.R.color.white));
                activity.rightTab.setTextColor(activity.getResources().getColor(android.R.color.black));
                IMSFragmentActivity.onLeftOrMiddleTabSelected(activity);
                break;

            case 2:
                activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
                activity.leftTab.setTextColor(activity.getResources().getColor(android.R.color.black));
                activity.middleTab.setTextColor(activity.getResources().getColor(android.R.color.black));
                activity.rightTab.setTextColor(activity.getResources().getColor(android.R.color.white));
                // Only page 2 reaches this method.
                IMSFragmentActivity.onRightTabSelected(activity);
                break;
        }
    }
}
