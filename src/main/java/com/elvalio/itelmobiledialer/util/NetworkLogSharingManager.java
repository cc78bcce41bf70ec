package com.elvalio.itelmobiledialer.util;

/**
 * Whether continuous network-log sharing is on. No setting of the app turns it on, so each start
 * with registration trouble decides by itself whether to send its log (DialerService.onCreate).
 */
public class NetworkLogSharingManager {

    public static boolean isSharingEnabled() {
        // Always false, so callers never take the continuous-sharing path.
        return false;
    }
}
