package com.elvalio.itelmobiledialer.ims;

/**
 * When the last reload brought no older rows, the list is left at its first row.
 */
class AllLoadedScrollRunnable implements Runnable {
    final SendMessageActivity activity;

    AllLoadedScrollRunnable(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Selection 0 puts the first row of the list at the top of the view.
        activity.messageList.setSelection(0);
    }
}
