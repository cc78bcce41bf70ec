package com.elvalio.itelmobiledialer.service;

/**
 * Answers the waiting incoming call off the caller's thread.
 */
public class AcceptCallThread extends Thread {

    private final DialerService service;

    public AcceptCallThread(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // With no SIP provider on the service the thread ends without answering.
        if (service.sipProvider != null) {
            service.sipProvider.acceptCall();
        }
    }
}
