package com.elvalio.itelmobiledialer.util;

/**
 * State of the current SIP call: READY when no call is up (or it has ended), _200_OK once the
 * call is answered.
 */
public enum CallState {
    READY,
    _200_OK
}
