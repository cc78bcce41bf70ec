package com.elvalio.itelmobiledialer.util;

/**
 * State of the current SIP call: READY when no call is up (or it has ended), RINGING while a call
 * is being set up, _200_OK once the call is answered.
 */
public enum CallState {
    READY,
    RINGING,
    /**
     * The leading underscore is needed because a Java name cannot start with a digit.
     */
    _200_OK
}
