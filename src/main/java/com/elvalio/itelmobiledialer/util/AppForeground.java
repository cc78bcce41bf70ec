package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * App-wide state shared between screens and threads.
 */
public class AppForeground {
    /** Set when the user leaves a screen on purpose (onUserLeaveHint, e.g. the Home button). */
    public static volatile boolean userLeaving;
    /** Set when a screen goes to the background (onPause). */
    public static volatile boolean paused;
    /** When set, the next packetizer run continues from savedTimestamp. */
    public static volatile boolean resuming;
    /** RTP timestamp saved when a packetizer stops; -1 when there is none. */
    public static volatile long savedTimestamp = -1;

    /** Whether the dialer service has its SIP provider and operator settings (needed for signup). */
    public static boolean isReady() {
        // Both must be present; either being null means signup cannot start yet.
        return SIPProvider.current() != null && SIPProvider.getStunInfo() != null;
    }
}
