/*
 * Pauses the activity's image loader while the list is flinging and resumes it on any other scroll
 * state, so image fetching waits until a fast scroll settles. Per-item scroll callbacks are
 * ignored.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;
import android.widget.AbsListView;

class ImageFetcherScrollListener implements AbsListView.OnScrollListener {
    final SendMessageActivity activity;

    ImageFetcherScrollListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only SCROLL_STATE_FLING pauses the loader. Both idle and touch-scroll states resume it.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            Log.d("Jdoe", "Image fetcher paused");
            activity.imageLoader.setPaused(true);
        } else {
            Log.d("Jdoe", "Image fetcher resumed");
            activity.imageLoader.setPaused(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
