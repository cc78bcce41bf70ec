package com.elvalio.itelmobiledialer.ims;

/**
 * After a send, shows the newest message at the bottom of the list.
 */
class SendScrollRunnable implements Runnable {
    final SendMessageActivity activity;

    SendScrollRunnable(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.messageList.setSelection(activity.messageList.getCount() - 1);
    }
}
