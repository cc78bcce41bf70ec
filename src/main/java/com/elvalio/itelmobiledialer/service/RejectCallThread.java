package com.elvalio.itelmobiledialer.service;

/**
 * Rejects a waiting call, cancels an unanswered one or hangs up, off the caller's thread.
 */
public class RejectCallThread extends Thread {

    private final DialerService service;

    public RejectCallThread(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Without a provider there is no session and no call to end.
        if (service.sipProvider != null) {
            service.sipProvider.endCall();
        }
    }
}
