package com.elvalio.itelmobiledialer.ims;

/**
 * After an older page has been put on top, keeps the row that was at the top in view. Pages are
 * 50 rows, and the one before held whole pages, so the rows just added are the count past the
 * last whole page: e.g. 50 rows plus 12 older ones gives 62 and the old first row is now row 12.
 */
class LoadMoreScrollRunnable implements Runnable {
    final SendMessageActivity activity;

    LoadMoreScrollRunnable(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The -1 and +1 make a full page count as 50 rather than 0: with 100 rows the old first
        // row is row 50.
        int added = ((activity.cursorCount - 1) % 50) + 1;
        activity.messageList.setSelection(added);
    }
}
