package com.elvalio.itelmobiledialer.util;

/**
 * Whether automatic network-log sharing has been turned on.
 */
public class NetworkLogSharingManager {
    private static volatile boolean sharingEnabled;

    public static boolean isSharingEnabled() {
        // TODO([signalling]) the log upload (protocol.domain.LogSharingTask) decides when sharing is on;
        // nothing turns it on yet.
        return sharingEnabled;
    }
}
